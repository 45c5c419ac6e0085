/*
 * Shows the password screen for document access and checks the entered password with the server.
 * onCreate reads the "logintype" and "cat" extras and styles the toolbar and buttons from
 * StartActivity's colours. login() validates the input and sends a GET tagged GET_PASSWORD with a
 * Basic Authorization header; onResult handles the reply. On success docsView either opens
 * DocsViewActivity or returns RESULT_OK. The reset button opens DocsResetActivity; when a "cat"
 * code was passed, that screen's result is handed straight back to this activity's caller.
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
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class DocsPasswordActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
                                                                       NetworkController.ResultListener {
    // Tag passed to every Logger created here, paired with the method name.
    private final String mClass = "DocsPwdActivity";
    // Value of the "cat" extra. When non-null, resetView starts the reset screen for a result and
    // onActivityResult passes that result on. onActivityResult clears it after the first forward.
    private String mCatCodeFromProfile;
    // Value of the "logintype" extra, 0 when absent. docsView compares it with
    // DocsLoginActivity.LOGINTYPE_CHECKLOGIN to choose between showing the documents and only
    // reporting success.
    private int mLoginType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger logAct = new Logger(mClass, "onCreate");
        Intent intent = getIntent();
        // A missing intent gives the same state as an intent without extras: login type 0 and no
        // cat code.
        if (intent != null) {
            mLoginType =  intent.getIntExtra("logintype", 0);
            mCatCodeFromProfile = intent.getStringExtra("cat");

        } else {
            mLoginType = 0;
            mCatCodeFromProfile = null;
        }
        logAct.info("mCatCodeFromProfile " + mCatCodeFromProfile +
                    " loginType " + mLoginType);

        setContentView(R.layout.docpasswordview);

        Toolbar toolbar = findViewById(R.id.dp_toolbar);
        if (toolbar != null) {
            // The status bar colour is set only on API levels above Lollipop. The translucent flag
            // is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added so that setStatusBarColor has
            // an effect.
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

            toolbar.setTitle("Enter password");

            // setSupportActionBar must come before getSupportActionBar, which otherwise has no
            // toolbar to return.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

            }
            // The toolbar's up arrow goes through onBackPressed, so it finishes without setting a
            // result.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

        } else {
            logAct.error("Unable to retrieve toolbar");
        }

        // The continue button is lightened from the nav bar colour with factor 0.5 and the reset
        // button with 0.9. A button missing from the layout is skipped rather than failing.
        int buttonColor = Common.lighten(StartActivity.gNavBarColour, 0.5);
        Button button = findViewById(R.id.dp_continue);
        if (button != null) {
            button.setBackgroundColor(buttonColor);
        }

        buttonColor = Common.lighten(StartActivity.gNavBarColour, 0.9);
        button = findViewById(R.id.dp_reset);
        if (button != null) {
            button.setBackgroundColor(buttonColor);
        }
    }



    // Builds the Authorization header value for the docs login request from the global school
    // code, the given login and password, the stored phone id and the app version code.
    private String
    getBasicAuth(String login, String password) {
        Logger logAct = new Logger(mClass, "getBasicAuth");
        String encodedInfo = null;

        String phoneid = Data.getString("phoneid");

        // Stays 0 if the package lookup throws or returns null, so a header is still built.
        int    versionCode = 0;
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = info == null ? 0 : info.versionCode;

        } catch (Exception ex) {
            logAct.error("INfo Exc: " + ex.getMessage());
        }
        // The credential is school code, login, password, phone id and version code joined as
        // "school/login/password:phoneid/version"; the colon puts the phone id and version where
        // Basic auth expects the password. For example school "S1", login "v3-abc", password
        // "secret12", phone "p9" and version 42 give "S1/v3-abc/secret12:p9/42".
        String str =
                StartActivity.gSchoolCode + "/" + login +
                "/" + password +
                ":" + phoneid + "/" + versionCode;
        try {
            // NO_WRAP keeps the Base64 text free of line breaks, as one header value requires.
            encodedInfo = Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (Exception ex) {
            logAct.error("Encode Exc: " + ex.getMessage());
        }

        // If encoding throws, encodedInfo stays null and the header becomes the literal "Basic
        // null", so the request is still sent and the server decides.
        return "Basic " + encodedInfo;
    }



    // Button handler that takes the same path as the login menu item.
    public void onPasswordContinueClick(View view) {
        login();

    }



    // Opens the reset flow without contacting the server.
    @SuppressWarnings("unused")
    public void onPasswordResetClick(View view) {
        resetView();
    }

    // Validates the typed password and sends the check request. The outcome arrives asynchronously
    // in onResult, not here.
    private void
    login() {
        Logger logAct = new Logger(mClass, "login");

        TextInputEditText et = findViewById(R.id.dp_pwd1);
        String pwd1 = null;
        if (et != null) {
            pwd1 = et.getText().toString();
        }


        // Null, empty or whitespace-only input is rejected before the length check. The length is
        // measured after trimming, so "  abc1234  " becomes "abc1234" (7 characters) and is
        // refused.
        if (pwd1 == null || pwd1.trim().length() < 1) {
            Toast.makeText(getApplicationContext(), "Please enter your password", Toast.LENGTH_LONG).show();
            return;
        }

        pwd1 = pwd1.trim();

        if (pwd1.length() < 8) {
            Toast.makeText(getApplicationContext(), "Passwords must have at least eight characters", Toast.LENGTH_LONG).show();
            return;
        }

        String hId = "" + StartActivity.gHouseholdId;
        String sId = "" + StartActivity.gStudentId;
        // The server login is gDocLogin with a "v3-" prefix; for example "abc" becomes "v3-abc".
        // The reset screen uses a different prefix for the same login.
        String login = "v3-" + StartActivity.gDocLogin;


        HashMap<String, String> hdrs = new HashMap<>();
        hdrs.put("Authorization", this.getBasicAuth(login, pwd1));

        // GET_PASSWORD is passed as the request code, which onResult checks before navigating.
        // This activity is the result listener, and no request body is sent.
        NetworkController.getInstance().connect(this, UrlConstants.GET_PASSWORD, Request.Method.GET, hdrs, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // finish() without setResult, so a caller waiting for a result receives RESULT_CANCELED.
        Logger logAct = new Logger(mClass, "onBackClick");
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Tells StartActivity the work has ended before closing. This runs when a dialog reporting
        // to this listener is cancelled.
        StartActivity.workFinished();
        finish();
    }



    // Called only after a successful password check.
    public void
    docsView() {
        Logger logAct = new Logger(mClass, "docsView");
        logAct.info("mLoginType " + mLoginType);

        // For any login type other than LOGINTYPE_CHECKLOGIN, the documents screen opens and this
        // activity stays on the back stack. For a check-only login, it closes with RESULT_OK
        // instead.
        if (mLoginType != DocsLoginActivity.LOGINTYPE_CHECKLOGIN) {
            Intent myIntent = new Intent();
            myIntent.setClass(this, DocsViewActivity.class);

            startActivity(myIntent);

        } else {
            returnOkResult();
        }
    }


    // Sends RESULT_OK with an empty intent to the activity that started this one, then closes.
    private void
    returnOkResult() {
        Logger logAct = new Logger(mClass, "returnOkResult");
        logAct.info("Return to register");
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }



    // The request code is not checked, so any result is forwarded while a cat code is held.
    // Clearing the cat code and login type first means only the first result is passed on; later
    // ones are just logged.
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



    // Passes the given code, for example RESULT_OK or RESULT_CANCELED from the reset chain, back
    // to this activity's caller and closes.
    private void
    result(int resultCode) {
        Logger logAct = new Logger(mClass, "result");

        logAct.info("Return to register " + resultCode);
        Intent intent = new Intent();
        setResult(resultCode, intent);
        finish();
    }



    // With a cat code, the reset screen gets the same "cat" and "logintype" extras and is started
    // for a result with request code 50. Without one, it is started plainly and its outcome never
    // returns here.
    @SuppressWarnings("SameParameterValue")
    public void
    resetView() {
        Logger logAct = new Logger(mClass, "resetView");
        logAct.info("Called");
        Intent myIntent = new Intent();
        myIntent.setClass(this, DocsResetActivity.class);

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


    // Only the doclogin item is handled, by running login(). Anything else, including the home
    // arrow, falls through to the superclass.
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        Logger logAct = new Logger(mClass, "OnOptionsItemsSelected");

        //noinspection SwitchStatementWithTooFewBranches
        switch (item.getItemId()) {
        case R.id.doclogin:
            logAct.info("login pressed");
            login();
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
        // Adds the doclogin menu, then tints its icons with the nav bar text colour.
        getMenuInflater().inflate(R.menu.doclogin, menu);

        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        try {
            // Hex digits of the ARGB text colour with the first two (alpha) dropped; for example
            // 0xFF336699 gives "ff336699" and then "#336699". Any exception while building or
            // setting the up icon is logged, and the menu is still shown.
            String colour = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable icon = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            //noinspection ConstantConditions
            icon.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(icon);

        } catch (Exception ex) {
            logAct.error("Exc; " + ex.getMessage());
        }

        return true;
    }


    // Handles the reply to the password check. Every path dismisses the progress dialog if it is
    // showing.
    @Override
    public void
    onResult(int reqCode, boolean success, JSONObject jsonResp, VolleyError error, ProgressDialog progress) {
        boolean good = true;

        Logger logAct = new Logger(mClass, "onResult");
        logAct.info("-----------------------------------------");

        int statNet = 0;
        // Null when the reply had no JSON body; used only in log text.
        String str = jsonResp != null ? jsonResp.toString() : null;
        if (success) {
            logAct.info("ReqCode " + reqCode + " success " + success + " json >" + str + "<");

        } else {
            if (error != null) {
                if (error.networkResponse != null) {
                    statNet = error.networkResponse.statusCode;
                }
            }
            // statNet is 401 only when both the error and its networkResponse were non-null, which
            // the next line relies on. A wrong password leaves the screen open for another try.
            if (statNet == 401) {
                logAct.error("StatusCode " + error.networkResponse.statusCode + " Password incorrect");
                Toast.makeText(DocsPasswordActivity.this, "The password for the login is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                return;
            } else {
                // Covers every other failure, including a missing error or status (statNet 0). The
                // user is told and nothing is opened.
                logAct.error("Error for ReqCode " + reqCode + " success " + success + " json >" + str + "< ");
                Toast.makeText(DocsPasswordActivity.this, "Unrecognised or disabled login / Password, please correct and try again", Toast.LENGTH_LONG).show();
                good = false;
            }
        }

        if (good) {
            // Navigation needs success, a non-null JSON body and the GET_PASSWORD request code. An
            // exception from docsView is logged so the dialog is still dismissed.
            if (success && jsonResp != null) {
                if (reqCode == UrlConstants.GET_PASSWORD) {
                    try {
                        docsView();

                    } catch (Exception ex) {
                        logAct.error("Exc " + ex.getMessage());
                    }
                }
            }
        }

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

};
