/*
 * Handles the one-time-key step of the family document login, which the login screen opens when
 * the server answers 401. It shows the saved login and takes a key. checkOTK sends the stored
 * login, prefixed with "v2-", together with the key as the password part, in a Basic Authorization
 * header to the register endpoint; both the continue button and the save menu item trigger it. On
 * success the password-reset screen opens and receives the profile extras when present. A 401
 * keeps the user here with a wrong-key toast, and other failures show a general toast.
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
import java.util.Map;

import org.json.JSONObject;

public class DocsOTKActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,NetworkController.ResultListener {
    private final String                     mClass = "DocsOTKActivity";
    /**
     * Read from the "logintype" extra, default 0, and only forwarded to the reset-password screen.
     */
    private int                              mLoginType;
    /**
     * Unlike on the login screen, a non-null value does not change how the next screen starts; it
     * is just copied into that screen's intent.
     */
    private String                           mCatCodeFromProfile;   // used if CheckLogin from Profile


    /*
     *************************************************************************************************************
     *                                              DocsOTKActivity
     + ************************************************************************************************************
     */
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger log = new Logger(mClass,"onCreate");
        
        setContentView(R.layout.docotkview);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0 and null, the same as having no intent.
            mLoginType = intent.getIntExtra("logintype",0);
            mCatCodeFromProfile = intent.getStringExtra("cat");    
        } else {
            mCatCodeFromProfile = null;
            mLoginType = 0;
        }
        Toolbar toolbar = findViewById(R.id.do_toolbar);
        if (toolbar != null) {
            // Status bar colouring runs only on versions newer than Lollipop. Clearing translucent
            // status and enabling bar backgrounds lets setStatusBarColor take effect.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar,StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Setup password");
            
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            
            // The up arrow goes through onBackPressed, which finishes this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            
        } else {
            log.error("Unable to retrieve toolbar");
        }
        
        // Login is shown as "Login: name"; checkOTK sends the stored login, not this label.
        String lastLogin = Data.getString("docslogin");
        // When no login has been saved, the label keeps whatever text the layout gives it.
        if (lastLogin != null) {
            TextView loginLabel = findViewById(R.id.do_login);
            if (loginLabel != null) {
                loginLabel.setText("Login: " + lastLogin);
            }
        }
        // The button colour matches the login screen's, a lighter shade of the nav bar colour.
        int buttonColor = Common.lighten(StartActivity.gNavBarColour,0.5);
        Button button = findViewById(R.id.do_continue);
        if (button != null) {
            button.setBackgroundColor(buttonColor);
        }
    }

    /**
     * Uses the same header scheme as the login screen: "Basic " plus the Base64 of
     * "school/login/pwd:phoneId/versionCode". For example, login v2-ann and key K7 encode
     * "S1/v2-ann/K7:P/275". The log line records the login, phone id and version, but not the key.
     */
    private String getBasicAuth (String login,String pwd) {
        String phoneId,encodedInfo = null;
        int versionCode = 0;
        Logger log = new Logger(mClass,"getBasicAuth");
        
        phoneId = Data.getString("phoneid");
        // get build version
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            if (pInfo != null) {
                versionCode = pInfo.versionCode;
            }
        } catch (Exception exc) {
            log.error("INfo Exc: "+exc.getMessage());
        }
        String fullStr = StartActivity.gSchoolCode+"/"+login+"/"+pwd+":"+phoneId+"/"+versionCode;
        try {
            encodedInfo = Base64.encodeToString(fullStr.getBytes("UTF-8"),Base64.NO_WRAP);
        } catch (Exception exc) {
            log.error("Encode Exc: "+exc.getMessage());
        }
        log.info("Login >"+login+"< PhoneId >"+phoneId+"< Build >"+versionCode+"<");

        return ("Basic " + encodedInfo);
    }
    
    /**
     * The continue button and the save menu item both go through checkOTK, so they send identical
     * requests.
     */
    public void onOtkContinueClick (View v) {
        Logger log = new Logger(mClass,"onOtkContinueClick");
        log.info("pressed");
        checkOTK();
    } 

    private void checkOTK () {
        boolean ok = true;
        String login,otk;
        Logger log = new Logger(mClass,"checkOtk");
        
        // The login comes from storage, not from the screen. A missing or blank stored value shows
        // the enter-login toast and sends nothing.
        login = Data.getString("docslogin");
        if (login != null) {
            if (login.trim().length() < 1) {
                ok = false;
            }
        } else {  
            ok = false;
        }
        if (!ok) {
            Toast.makeText(getApplicationContext(),"Please enter your login",Toast.LENGTH_LONG).show();
        } else {
            // The stored login is trimmed before use; the stored value itself is left as it was.
            login = login.trim();
            EditText et = findViewById(R.id.do_otk);
            if (et != null) {
                otk = et.getText().toString();
                // A missing field, or an empty or whitespace-only key, falls through to the
                // one-time-key toast below.
                if (otk != null && otk.trim().length() >= 1) {
                    otk = otk.trim();
                    // The prefix goes only into the header; "docslogin" keeps the bare login.
                    login = "v2-"+login;    // important
                    Map<String,String> params = new HashMap<String,String>();
                    String authval = getBasicAuth(login,otk);
                    params.put("Authorization",authval);
                    // The key is stored before the reply arrives, so it stays stored even if the
                    // server refuses it.
                    Data.writeString("docsotk",otk);
                    log.info("Send to server");
                    // The reply arrives in onResult, because this activity is passed in as the
                    // listener.
                    NetworkController.getInstance().connect(this,UrlConstants.GET_REGISTER,Request.Method.GET,params,null,this);
                } else {
                    ok = false;
                }
            } else {
                ok = false;
            }
            if (!ok) {
                Toast.makeText(getApplicationContext(),"Please enter your one-time-key",Toast.LENGTH_LONG).show();
            }
        }
    } 
    
    @Override
    public void onResume () {
        super.onResume();
    }

    public void onBackClick (View v) {
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        Logger log = new Logger(mClass,"onBackClick");
        finish();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger log = new Logger(mClass,"OnOptionsItemsSelected");
        int id = item.getItemId();
        
        // The save item runs the same check and request as the continue button.
        if (id == R.id.savepassword) {
            log.info("Save password pressed");
            checkOTK();
            return (true);
        }

        log.warn("Unhandled Menu option: "+id);
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        String colourCode;
        Logger log = new Logger(mClass,"onCreateOptionsMenu");

        
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);

        // Icons are tinted with the nav bar text colour at alpha 204 of 255, which is 80% opacity.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);
        try {
            // Dropping the first two hex digits removes the alpha byte from an eight-digit colour.
            // For example, 0xFF336699 becomes "ff336699" and then "#336699", so the up arrow is
            // tinted opaque.
            colourCode = "#"+Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(),R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(colourCode), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception exc) {
            log.error("Exc; "+exc.getMessage());
        }

        // Returning true makes the inflated menu show.
        return (true);
    }
    
    /*
     **********************************************************************************************
     *                                      NetworkController.ResultListener
     + *********************************************************************************************
     */

    @Override
    public void onResult (int reqcode,boolean success,JSONObject obj,VolleyError error,ProgressDialog progress) {
        Logger log = new Logger(mClass,"onResult");
        log.info("-----------------------------------------");
        String json = null;
        if (obj != null) {
            json = obj.toString();
        }
        if (success) {
            log.info("ReqCode "+reqcode+" success "+success+" json >"+json+"<");
            log.info("SID "+StartActivity.gStudentId+" HID "+StartActivity.gHouseholdId+" Quest >"+StartActivity.gDocQuestion+"<");
        } else {
            int statusCode = 0;
            if (error != null && error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }
            // A 401 means the key was refused. The user stays here to retry, and because the early
            // return skips the shared dismissal at the end, the dialog is dismissed here instead.
            // error.networkResponse cannot be null inside this branch, since it is the only source
            // of 401.
            if (statusCode == 401) {
                log.error("StatusCode "+error.networkResponse.statusCode+" OTK code incorrect");                
                Toast.makeText(this,"The One-Time-Key is incorrect. Please re-enter.",Toast.LENGTH_LONG).show();
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                return;
            }
            // Any other failure shows a general toast, stays on this screen and falls through to
            // the dismissal below.
            log.error("Error for ReqCode "+reqcode+" success "+success+" json >"+json+"<");                
            Toast.makeText(this,"Unrecognised or disabled login / One-Time-Key, please try again later",Toast.LENGTH_LONG).show();
        }
        if (success) {
            try {
                // An exception while opening the reset screen is logged, and the dialog is still
                // dismissed.
                docsSetPassword();
            } catch (Exception e) {
                log.error("Exc "+e.getMessage());
            }
        }         
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    /**
     * Opens the reset-password screen with plain startActivity, even in the profile flow, and
     * passes "cat" and "logintype" along when a category is set. This screen stays on the stack
     * beneath it.
     */
    public void     docsSetPassword () {
        Intent intent;
        Logger log;
        
        log = new Logger(mClass,"docsView");
        log.info("Called");
        intent = new Intent();
        if (mCatCodeFromProfile != null) {
            intent.putExtra("cat",mCatCodeFromProfile);
            intent.putExtra("logintype",mLoginType);
        }
        intent.setClass(this,DocsResetPasswordActivity.class);
        startActivity(intent);
    }
}
