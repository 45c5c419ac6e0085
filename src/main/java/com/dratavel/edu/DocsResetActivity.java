/*
 * Handles the security-question step of resetting the documents password. onCreate reads the "cat"
 * and "logintype" extras, styles the toolbar and shows StartActivity.gDocQuestion. reset() sends
 * the trimmed answer with household and student ids in a GET tagged GET_ANSWER. Its Authorization
 * header uses a "---" login prefix and the stored phone id in place of the password. A successful
 * reply opens DocsResetPasswordActivity, whose result is passed back to this activity's caller
 * when a cat code was supplied.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class DocsResetActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
                                                                    NetworkController.ResultListener {
    /**
     * Log tag given to each Logger here.
     */
    private final String mClass = "DocsResetActivity";
    /**
     * The "cat" extra. Non-null means the next screen is started for a result, and that result is
     * forwarded once.
     */
    private String mCatCodeFromProfile;
    /**
     * The "logintype" extra, default 0. It is only passed on to the password reset screen.
     */
    private int mLoginType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger logAct = new Logger(mClass, "onCreate");

        // The layout is set before the extras are read, but neither step depends on the other.
        setContentView(R.layout.docresetview);

        Intent intent = getIntent();
        if (intent != null) {
            mLoginType = intent.getIntExtra("logintype", 0);
            mCatCodeFromProfile = intent.getStringExtra("cat");

        } else {
            mCatCodeFromProfile = null;
            mLoginType = 0;
        }
        logAct.info("mCatCodeFromProfile " + mCatCodeFromProfile +
                    " loginType " + mLoginType);

        Toolbar toolbar = findViewById(R.id.dr_toolbar);
        if (toolbar != null) {
            // Above Lollipop the translucent status flag is cleared and bar backgrounds enabled,
            // so the status bar takes the nav bar colour.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);

            toolbar.setTitle("Reset Question");

            // The toolbar must be installed as the action bar before the up arrow can be enabled
            // on it.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

        } else {
            logAct.error("Unable to retrieve toolbar");
        }

        // The question text comes from StartActivity.gDocQuestion as it is when the screen is
        // created; it is not refreshed later.
        TextView welcome = findViewById(R.id.dr_welcome);
        if (welcome != null) {
            String str = "To reset your password, please answer the following security question " +
                         "that you chose when you set your password:\n\n" + StartActivity.gDocQuestion;
            welcome.setText(str);
        }

        // The single reset button is lightened from the nav bar colour by factor 0.5, matching the
        // continue button on the password screen.
        int buttonColor = Common.lighten(StartActivity.gNavBarColour, 0.5);
        Button button = findViewById(R.id.dr_reset);
        if (button != null) {
            button.setBackgroundColor(buttonColor);
        }

    }



    /**
     * Same credential layout as the password screen, "school/login/password:phoneid/version", Base64
     * encoded without line breaks. A failed encode yields "Basic null".
     */
    private String
    getBasicAuth(String login, String password) {
        Logger logAct = new Logger(mClass, "getBasicAuth");
        String encodedInfo = null;

        String phoneid = Data.getString("phoneid");

        int    versionCode = 0;
        try {
            // If the lookup throws or returns null, the version part of the credential is 0.
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = info == null ? 0 : info.versionCode;

        } catch (Exception ex) {
            logAct.error("INfo Exc: " + ex.getMessage());
        }
        String str =
               StartActivity.gSchoolCode + "/" + login +
                "/" + password +
                ":" + phoneid + "/" + versionCode;
        try {
            // Encodes the UTF-8 bytes, so non-ASCII characters in the login or phone id are sent
            // as multi-byte sequences.
            encodedInfo = Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (Exception ex) {
            logAct.error("Encode Exc: " + ex.getMessage());
        }

        return "Basic " + encodedInfo;
    }

    @SuppressWarnings("unused")
    public void onResetContinueClick(View view) {
        Logger logAct = new Logger(mClass, "onResetContinueClick");
        logAct.info("pressed");

        reset();
    }



    /**
     * Validates the answer and sends it. The server's verdict arrives asynchronously in onResult.
     */
    @SuppressWarnings("ConstantConditions")
    private void
    reset() {
        Logger logAct = new Logger(mClass, "reset");

        EditText et = findViewById(R.id.dr_answer);
        String answer = null;
        if (et != null) {
            answer = et.getText().toString();
        }

        // Blank or whitespace-only answers are refused before anything is sent. Surrounding spaces
        // are then trimmed, so " blue " is sent as "blue".
        if (answer == null || answer.trim().length() < 1) {
            Toast.makeText(getApplicationContext(), "Please enter the answer to the reset security question", Toast.LENGTH_LONG).show();
            return;
        }

        answer = answer.trim();

        // The phone id stands in for the password while resetting
        String login = "---" + StartActivity.gDocLogin;
        // For example login "abc" and phone id "p9" give the credential
        // "school/---abc/p9:p9/version", since the phone id appears both as the password and after
        // the colon.
        String password = Data.getString("phoneid");
        String hId = "" + StartActivity.gHouseholdId;
        String sId = "" + StartActivity.gStudentId;

        HashMap<String, String> hdrs = new HashMap<String, String>();
        hdrs.put("Authorization", this.getBasicAuth(login, password));
        // The answer and the household and student ids travel as plain headers next to the encoded
        // Authorization value. The ids become text by concatenation, so a household id of 12 is
        // sent as "12".
        hdrs.put("answer", answer);
        hdrs.put("householdid", hId);
        hdrs.put("studentid", sId);


        logAct.info("Send to server");


        // GET_ANSWER is the request code that onResult checks. This activity is the listener, and
        // no body is sent.
        NetworkController.getInstance().connect(this, UrlConstants.GET_ANSWER, Request.Method.GET, hdrs, null, this);
    }

    /**
     * Any request code is accepted. While a cat code is held, the result is passed on once and the
     * stored state is cleared, so a second result is not forwarded.
     */
    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger logAct = new Logger(mClass, "onActivityResult");
        if (resultCode == RESULT_OK) {
            logAct.info("ReqCode " + requestCode + " RESULT_OK");
        } else {
            logAct.info("ReqCode " + requestCode + " resultCode " + resultCode);
        }

        if (mCatCodeFromProfile != null) {
            mCatCodeFromProfile = null;
            mLoginType = 0;
            result(resultCode);
        }
    }



    /**
     * Returns the given result code with an empty intent to the caller and closes, which continues
     * the chain back to the password screen.
     */
    private void
    result(int resultCode) {
        Logger logAct = new Logger(mClass, "result");

        logAct.info("Return to register " + resultCode);
        Intent intent = new Intent();
        setResult(resultCode, intent);
        finish();
    }






    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }


    /**
     * Closes without setting a result, so a waiting caller sees RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        Logger logAct = new Logger(mClass, "onBackClick");
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Signals StartActivity that the work is done before finishing, when a dialog reporting
        // here is cancelled.
        StartActivity.workFinished();
        finish();
    }



    @SuppressWarnings({"UnnecessaryBoxing", "SameParameterValue"})
    public void
    passwordResetView() {
        Logger logAct = new Logger(mClass, "pwdResetView");
        logAct.info("Called");
        Intent myIntent = new Intent();
        myIntent.setClass(this, DocsResetPasswordActivity.class);

        // Uses the same for-result rule as the password screen, with request code 50 and the cat
        // and login type passed along. Without a cat code the new screen is started plainly.
        if (mCatCodeFromProfile != null) {
            myIntent.putExtra("cat", mCatCodeFromProfile);
            myIntent.putExtra("logintype", mLoginType);
            logAct.info("startForResult ");
            startActivityForResult(myIntent, 50);

        } else {
            logAct.info("startActivity ");
            startActivity(myIntent);
        }
    }


    /**
     * Handles only the docreset item; other items, the home arrow included, go to the superclass.
     */
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        Logger logAct = new Logger(mClass, "OnOptionsItemsSelected");

        //noinspection SwitchStatementWithTooFewBranches
        switch (item.getItemId()) {
        case R.id.docreset:
            logAct.info("reset pressed");
            reset();
            break;

        default:
            logAct.warn("Unhandled Menu option: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        Logger logAct = new Logger(mClass, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.docreset, menu);

        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        try {
            // Drops the first two hex digits of the ARGB text colour to make an RGB string;
            // 0xFFFFFFFF becomes "#ffffff". If building the icon or setting it fails, the error is
            // logged and the menu still appears.
            String colour = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable icon = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            icon.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP);
            //noinspection ConstantConditions
            getSupportActionBar().setHomeAsUpIndicator(icon);

        } catch (Exception ex) {
            logAct.error("Exc; " + ex.getMessage());
        }

        return true;
    }


    @Override
    public void
    onResult(int reqCode, boolean success, JSONObject jsonResp, VolleyError error, ProgressDialog progress) {
        boolean good = true;

        Logger logAct = new Logger(mClass, "onResult");

        int statNet = 0;
        String str = jsonResp != null ? jsonResp.toString() : null;
        if (success) {
            logAct.info("ReqCode " + reqCode + " success " + success + " json >" + str + "<");

        } else {
            if (error != null) {
                if (error.networkResponse != null) {
                    statNet = error.networkResponse.statusCode;
                }
            }
            // A 401 can only be seen when networkResponse was present, so the next line reads its
            // status code again. The progress dialog is dismissed before the early return.
            if (statNet == 401) {
                logAct.error("StatusCode " + error.networkResponse.statusCode + " Answer incorrect");
                Toast.makeText(DocsResetActivity.this, "The answer to the reset question is incorrect. Please correct and re-enter.", Toast.LENGTH_LONG).show();
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                return;
            } else {
                // Reached for every non-401 failure, including when no status code was available.
                logAct.error("Error for ReqCode " + reqCode + " success " + success + " json >" + str + "<");
                Toast.makeText(DocsResetActivity.this, "Unrecognised answer for the security question, please correct and try again", Toast.LENGTH_LONG).show();
                good = false;
            }
        }

        if (good) {
            // Unlike the password screen, success here does not require a JSON body, only the
            // GET_ANSWER request code.
            if (success && reqCode == UrlConstants.GET_ANSWER) {
                if (reqCode == UrlConstants.GET_ANSWER) {
                    try {
                        passwordResetView();

                    } catch (Exception ex) {
                        logAct.error("Exc " + ex.getMessage());
                    }
                }
            }
        }

        // Reached on success and on non-401 failures; the 401 path dismissed the dialog itself.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

};
