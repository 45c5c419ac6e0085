/*
 * Collects a new password, its confirmation, a security question and its answer, checks them on
 * the device, and sends them as request headers in a PUT through NetworkController. The request
 * carries a Basic Authorization header built from StartActivity values, the stored phone id and
 * the app version code. onCreate reads the login type and category code from the launching intent
 * and colours the toolbar and continue button from StartActivity colours. The continue button and
 * the save menu item both lead to savePassword, and the server reply arrives in onResult. On
 * success, onResult calls docsView, which either returns RESULT_OK to the caller or opens
 * DocsViewActivity, depending on the login type.
 */
package com.dratavel.edu;

import android.app.Activity;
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

public class DocsResetPasswordActivity
        extends AppCompatActivity
        implements DialogInterface.OnCancelListener, NetworkController.ResultListener {

    private final String mClass = "DocsResetPwdActivity";
    /**
     * Shown as a long toast when the server answers the save request with HTTP 406.
     */
    private final String  mWeakPassword = "The password is too weak. We recommend that you avoid common words, names and addresses. Long passwords of more than nine characters are best";
    /**
     * Taken from the "cat" intent extra in onCreate; in this class it is only written to the log.
     */
    private String mCatCodeFromProfile;
    /**
     * Taken from the "logintype" extra, defaulting to 0; docsView compares it with
     * DocsLoginActivity.LOGINTYPE_CHECKLOGIN to choose between returning a result and opening the
     * document list.
     */
    private int mLoginType;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger l = new Logger(mClass, "onCreate");

        setContentView(R.layout.docresetpasswordview);

        Intent intent = getIntent();

        // When the extras are absent, getIntExtra yields the default 0 and getStringExtra yields
        // null, which are the same values the else branch sets.
        if (intent != null) {
            mLoginType = intent.getIntExtra("logintype", 0);
            mCatCodeFromProfile = intent.getStringExtra("cat");
        } else {
            mCatCodeFromProfile = null;
            mLoginType = 0;
        }

        l.info("mCatCodeFromProfile " + mCatCodeFromProfile + " loginType " + mLoginType);

        Toolbar toolbar = findViewById(R.id.drp_toolbar);
        if (toolbar != null) {

            // Apply status bar colour to match

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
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
            toolbar.setTitle("Reset password");

            // Set the support action bar to the toolbar so we can tint the back key
            setSupportActionBar(toolbar);

            // Enable the Up button
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The Up arrow goes through onBackPressed, which finishes this activity without
            // setting a result.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        } else {
            l.error("Unable to retrieve toolbar");
        }

        // Common.lighten is given the nav bar colour and a factor of 0.5 to derive the continue
        // button background.
        int buttonColor = Common.lighten(StartActivity.gNavBarColour, 0.5);

        Button button = findViewById(R.id.drp_continue);
        if (button != null) {
            button.setBackgroundColor(buttonColor);
        }

    } // End of onCreate

    /**
     * Create the value for an HTTP BASIC authorisation header.
     * @param login Login name
     * @param studentId Student id
     * @return The Authorization header value
     */
    private String getBasicAuth(String login, String studentId) {
        // Builds "school/login/student:phoneid/version" and Base64-encodes it. For example, school
        // "S1", login "vs-abc", student 42, phone id "P" and version 7 give "S1/vs-abc/42:P/7".
        // Basic authentication splits at the first colon, so the school, login and student form
        // the user part.
        Logger l = new Logger(mClass, "getBasicAuth");

        // Make the key required by the interface
        String phoneId = Data.getString("phoneid");

        // Stays 0 if the package lookup throws, so a header is still produced.
        int versionCode = 0;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            l.error("INfo Exc: " + e.getMessage());
        }

        // Encode the basic authorisation
        String userPassword = StartActivity.gSchoolCode + "/" + login + "/" + studentId + ":" + phoneId + "/" + versionCode;
        String encoding = null;

        try {
            // UTF-8 is a charset every Java platform must support, and NO_WRAP keeps the value on
            // one line, as a header value requires.
            encoding = Base64.encodeToString(userPassword.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            l.error("Encode Exc: " + e.getMessage());
        }

        return "Basic " + encoding;
    }
    // End of getBasicAuth

    public void onOtkContinueClick(View v) {
        final String mClass = "DocsResetPwdActivity";
        Logger l = new Logger(mClass, "onOtkContinueClick");
        l.info("pressed");
        // Takes the same path as the save menu item in onOptionsItemSelected.
        savePassword();
    }
    // End of onOtkContinueClick

    private void savePassword() {
        // Check the password first
        Logger l = new Logger(mClass, "save");

        // New password
        String s = null;
        // The checks run in a fixed order and stop at the first failure with a toast: empty
        // password, empty confirmation, fewer than eight characters, mismatch, empty question,
        // empty answer.
        TextInputEditText ti = findViewById(R.id.drp_pwd1);
        if (ti != null) {
            s = ti.getText().toString();
        }
        // A field holding only spaces counts as empty, because the length is taken after trim.
        if (s == null || s.trim().length() < 1) {
            Toast.makeText(getApplicationContext(), "Please enter your password", Toast.LENGTH_LONG).show();
            return;
        }

        // The trimmed text is what gets compared and sent, so leading and trailing spaces never
        // reach the server.
        String p1 = s.trim();

        // Confirmation of the new password
        s = null;
        ti = findViewById(R.id.drp_pwd2);
        if (ti != null) {
            s = ti.getText().toString();
        }
        if (s == null || s.trim().length() < 1) {
            Toast.makeText(getApplicationContext(), "Please re-enter your password", Toast.LENGTH_LONG).show();
            return;
        }

        String p2 = s.trim();

        // Only p1 is length-checked; p2 must then equal it. For example, "abcdefg" has seven
        // characters and is rejected here even when both fields match.
        if (p1.length() < 8) {
            Toast.makeText(getApplicationContext(), "Passwords must have at least eight characters", Toast.LENGTH_LONG).show();
            return;
        }

        // Check p1 ad p2 match
        if (!p1.equals(p2)) {
            Toast.makeText(getApplicationContext(), "Passwords do not match, please try again", Toast.LENGTH_LONG).show();
            return;
        }

        // Security question
        s = null;
        EditText et = findViewById(R.id.drp_question);
        if (et != null) {
            s = et.getText().toString();
        }
        if (s == null || s.trim().length() < 1) {
            Toast.makeText(getApplicationContext(), "Please provide a security question that you will be asked if you need to reset your password", Toast.LENGTH_LONG).show();
            return;
        }

        String question = s.trim();

        // Answer to the security question
        s = null;
        et = findViewById(R.id.drp_answer);
        if (et != null) {
            s = et.getText().toString();
        }
        if (s == null || s.trim().length() < 1) {
            Toast.makeText(getApplicationContext(), "Please provide the answer to the security question that you will be asked if you need to reset your password", Toast.LENGTH_LONG).show();
            return;
        }

        String answer = s.trim();

        // String concatenation turns the numeric StartActivity ids into decimal text for the
        // header values.
        String hhId = "" + StartActivity.gHouseholdId;

        HashMap<String, String> hdrs = new HashMap<>();

        String studentId = "" + StartActivity.gStudentId;

        // The login gets a "vs-" prefix, and the student id goes into the credentials rather than
        // into its own header.
        hdrs.put("Authorization", getBasicAuth("vs-" + StartActivity.gDocLogin, studentId));

        // The password, question, answer and household id travel as headers; the body argument of
        // connect is null.
        hdrs.put("password", p1);
        hdrs.put("question", question);
        hdrs.put("answer", answer);
        hdrs.put("householdid", hhId);

        // Set up the REST call
        NetworkController.getInstance().connect(this, UrlConstants.PUT_SAVE_PASSWORD,
                Request.Method.PUT,
                hdrs, null, this);


    } // End of savePassword

    @Override
    public void onResume() {
        super.onResume();

    } // End of onResume

    public void onBackClick(View view) {
        onBackPressed();

    } // End of onBackClick

    /**
     * No setResult is called here, so a caller waiting for a result receives the default
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        Logger l = new Logger(mClass, "onBackClick");

        // Close this activity
        finish();

    } // End of onBackPressed

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when a dialog this activity listens to is cancelled; it calls
        // StartActivity.workFinished and then closes the screen.
        StartActivity.workFinished();

        finish();
    }

    /**
     * Handle a selection from the action bar menu.
     *
     * @param item Menu item selected
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger l = new Logger(mClass, "OnOptionsItemsSelected");

        int id = item.getItemId();
        // This id comes from the R.menu.save resource inflated in onCreateOptionsMenu.
        if (id == R.id.savepassword) {
            l.info("Save password pressed");
            savePassword();
            return true;
        } else {
            l.warn("Unhandled Menu option: " + id);
        }

        // Ids other than the save item are left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Create the menu for the action bar.
     *
     * @param menu Reference to menu.
     * @return True for success
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger l = new Logger(mClass, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.save, menu);

        // An alpha of 204 out of 255 draws the menu icons at 80% opacity in the nav bar text
        // colour.
        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        try {

            // Drop the first two hex digits to strip out the alpha layer
            String colourOfTitle =
                    "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);

            Drawable backArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);

            // SRC_ATOP paints the colour only over the arrow's opaque pixels, so its shape is
            // kept.
            backArrow.setColorFilter(Color.parseColor(colourOfTitle), PorterDuff.Mode.SRC_ATOP);

            getSupportActionBar().setHomeAsUpIndicator(backArrow);

        } catch (Exception e) {
            // A failure here, such as a missing drawable or action bar, only loses the tinted
            // arrow; the menu is still shown because true is returned below.
            l.error("Exc; " + e.getMessage());
        }

        return true;

    } // End of onCreateOptionsMenu

    @Override
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd) {
        Logger l = new Logger(mClass, "onResult");

        l.info("-----------------------------------------");

        String jsonRet = null;
        if (json != null) {
            jsonRet = json.toString();
        }

        // Success and failure share the dialog dismissal at the end of the method unless an early
        // return is taken.
        if (success) {
            l.info("ReqCode " + reqCode + " success " + success + " json >" + jsonRet + "<");
        } else {
            // Stays 0 when the error has no network response. The failure then falls through to
            // the generic toast, which reads "0 : unexpected validation error."
            int statusCode = 0;
            if (error != null && error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }

            l.info("StatusCode " + statusCode + " Msg >" + error + "<");

            // 401 indicates bad password
            if (statusCode == 401) {
                l.error("OTK code incorrect");
                Toast.makeText(DocsResetPasswordActivity.this,
                        "The One-Time-Key is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                return;
            } else if (statusCode == 406) {
                l.error("406 - weak password");
                Toast.makeText(DocsResetPasswordActivity.this,
                        mWeakPassword, Toast.LENGTH_LONG).show();

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                return;
            }

            l.error("Error " + statusCode + " for ReqCode " + reqCode + " success " + success + " json >" + jsonRet + "<");

            Toast.makeText(this, "" + statusCode + " : unexpected validation error.", Toast.LENGTH_LONG).show();
        }

        if (success) {
            // Exceptions from docsView are caught and logged so that the progress dialog below is
            // still dismissed.
            try {

                docsView();


            } catch (Exception e) {
                l.error("Exc " + e.getMessage());
            }
        }

        // Stop the progress dialog
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

    }
    // End of onResult

    /**
     * Finish up and display the list of documents
     */
    public void docsView() {
        final String mClass = "DocsResetPwdActivity";

        Logger l = new Logger(mClass, "docsView");

        // Logged to show which of the two exits docsView takes.
        l.info("mLoginType " + mLoginType);

        // If we just need to return OK (i.e. we are in the regsiter mode), then close down command
        if (mLoginType == DocsLoginActivity.LOGINTYPE_CHECKLOGIN) {
            // Return ok so that register activity terminates
            returnOkResult();
        } else {

            // This activity stays open beneath the new one; DocsViewActivity's back button returns
            // to MenuViewActivity with FLAG_ACTIVITY_CLEAR_TOP instead.
            Intent intent = new Intent();

            intent.setClass(DocsResetPasswordActivity.this, DocsViewActivity.class);

            startActivity(intent);
        }

    } // End of docsView

    /**
     * Return an OK result
     */
    private void returnOkResult() {
        Logger l = new Logger(mClass, "returnOkResult");
        l.info("Return to register");
        Intent i = new Intent();
        // The caller gets RESULT_OK with an empty intent, so only the result code carries meaning.
        setResult(Activity.RESULT_OK, i);

        // Close off this activity
        finish();
    }
    // End of returnOkResult

}
// End of DocsResetPasswordActivity
