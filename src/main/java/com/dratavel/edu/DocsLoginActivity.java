/*
 * Handles the first step of the family document login. The typed login is saved and sent to the
 * is-registered endpoint in a Basic Authorization header built from the school code, login, phone
 * id and app version code. The NetworkController result picks the next screen: success opens the
 * password screen, a 401 opens the one-time-key screen, and any other failure shows a toast. When
 * started with a "cat" extra, the next screen is started for a result; when that result returns,
 * this activity passes the same result code back to its own caller and finishes.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.Common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DocsLoginActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,NetworkController.ResultListener {
    private final String                     mClass = "DocsLogin";
    public static final int                  LOGINTYPE_VIEWDOCS = 0;
    public static final int                  LOGINTYPE_CHECKLOGIN = 1;
    /**
     * Read from the "logintype" extra, defaulting to 0 (LOGINTYPE_VIEWDOCS). It is only forwarded
     * to the next screen, and only in the profile case.
     */
    private int                              mLoginType;
    /**
     * When non-null, the next screen is started for a result, and this field is cleared once that
     * result arrives.
     */
    private String                           mCatCodeFromProfile;   // used if CheckLogin from Profile


    /*
     *************************************************************************************************************
     *                                              DocsLoginActivity
     + ************************************************************************************************************
     */
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger log = new Logger(mClass,"onCreate");
        
        setContentView(R.layout.docinitial);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0 for the type and null for the category, which is the same as
            // having no intent.
            mLoginType = intent.getIntExtra("logintype",0);
            mCatCodeFromProfile = intent.getStringExtra("cat");    
        } else {
            mCatCodeFromProfile = null;
            mLoginType = 0;
        }

        log.info("mCatCodeFromProfile >"+mCatCodeFromProfile+"< loginType "+mLoginType);

        Toolbar toolbar = findViewById(R.id.di_toolbar);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        if (toolbar != null) {
            // Status bar colouring runs only on versions newer than Lollipop. Clearing translucent
            // status and enabling bar backgrounds is what lets setStatusBarColor take effect.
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
            toolbar.setTitle("Family Login");
            
            // The toolbar becomes the action bar here, which gives the up-arrow settings below
            // something to act on.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            
            // The navigation icon goes through onBackPressed, which simply finishes this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Prefills the login saved by the last onInitialContinueClick.
            String lastLogin = Data.getString("docslogin");
            if (lastLogin != null) {
                EditText editLogin = findViewById(R.id.di_login);
                if (editLogin != null) {
                    editLogin.setText(lastLogin);
                }
            }
            int buttonColor = Common.lighten(StartActivity.gNavBarColour,0.5);
            Button button = findViewById(R.id.di_continue);
            if (button != null) {
                button.setBackgroundColor(buttonColor);
            }
        } else {
            log.error("Unable to retrieve choicetoolbar");
        }
    }
    
    /**
     * Builds "Basic " followed by the Base64 of "school/login/pwd:phoneId/versionCode", encoded as
     * UTF-8 without line wrapping. For example, school S1, login ---ann, pwd --- , phone id P and
     * version 275 encode "S1/---ann/---:P/275". A failed package lookup leaves the version at 0. A
     * failed encode leaves encodedInfo null, which is concatenated as the text null.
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

        return ("Basic " + encodedInfo);
    }
    
    /**
     * A blank or whitespace-only login only shows a toast. Otherwise the login is stored and sent
     * exactly as typed, without trimming, with "---" prefixed to it and "---" as the password
     * part.
     */
    public void onInitialContinueClick (View v) {
        boolean ok = true;
        String login = null;
        Logger log = new Logger(mClass,"onInitialContinueClick");
        
        EditText et = findViewById(R.id.di_login);
        if (et != null) {
            login = et.getText().toString();
            if (login.trim().length() <= 0) {
                ok = false;
            }
        } else {
            ok = false;
        }
        if (!ok) {
            Toast.makeText(getApplicationContext(),"Please enter your login",Toast.LENGTH_LONG).show();
        } else {
            Map<String,String> params = new HashMap<String,String>();
            String authval = getBasicAuth("---"+login,"---");
            params.put("Authorization",authval);
            
            // The login is kept both in StartActivity.gDocLogin and under "docslogin" before the
            // request goes out; DocsOTKActivity reads the stored value back.
            StartActivity.gDocLogin = login; 
            Data.writeString("docslogin",login);
            // The reply comes back to onResult, because this activity is passed in as the
            // listener.
            NetworkController.getInstance().connect(this,UrlConstants.GET_ISREGISTERED,Request.Method.GET,params,null,this);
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
        finish();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
    }
    /*
     *************************************************************************************************************
     *                                          Good path
     + ************************************************************************************************************
     */

    public void           docPasswordView () {
        Intent intent;
        Logger log;
        
        log = new Logger(mClass,"docPasswordView");
        intent = new Intent();
        intent.setClass(this,DocsPasswordActivity.class);
        // In the profile flow, the password screen is started for request 50 so that its outcome
        // can be relayed. Otherwise it is just opened, and this screen stays underneath it.
        if (mCatCodeFromProfile != null) {
            intent.putExtra("cat",mCatCodeFromProfile);
            intent.putExtra("logintype",mLoginType);
            log.info("startForResult ");
            startActivityForResult(intent,50);
        } else {
            log.info("startActivity ");
            startActivity(intent);
        }
    }

    public void           docOtkView () {
        Intent intent;
        Logger log;
        
        log = new Logger(mClass,"docOtkView");
        log.info("Called");
        intent = new Intent();
        intent.setClass(this,DocsOTKActivity.class);
        // In the profile flow, the one-time-key screen is started for request 55; otherwise it is
        // opened plainly.
        if (mCatCodeFromProfile != null) {
            intent.putExtra("cat",mCatCodeFromProfile);
            intent.putExtra("logintype",mLoginType);
            log.info("startForResult ");
            startActivityForResult(intent,55);
        } else {
            startActivity(intent);
        }
    }
    
    @Override
    protected void onActivityResult (int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Logger log = new Logger(mClass,"onActivityResult");
        if (resultCode == RESULT_OK) {
            log.info("ReqCode "+requestCode+" RESULT_OK");
        } else {
            log.info("ReqCode "+requestCode+" resultCode "+resultCode);
        }
        // Only the profile flow relays results: both fields are reset, and the child's result
        // code, OK or not, is passed back unchanged. Without a category this does nothing and the
        // screen stays open.
        if (mCatCodeFromProfile != null) {
            mCatCodeFromProfile = null;
            mLoginType = 0;
            result(resultCode);
        }
    }
    
    /**
     * Returns the given code with an empty data Intent and finishes, handing control back to
     * whoever started this screen for a result.
     */
    private void result (int resultCode) {
        Logger log = new Logger(mClass,"result");
        log.info("Return to register "+resultCode);
        setResult(resultCode,new Intent());
        finish();
    }
    
    /*
     **********************************************************************************************
     *                                      NetworkController.ResultListener
     + *********************************************************************************************
     */

    @Override
    public void onResult (int reqcode,boolean success,JSONObject obj,VolleyError error,ProgressDialog progress) {
        Logger log = new Logger(mClass,"onResult");
        if (obj != null) {
            String temp = obj.toString();
        }
        // A success is only logged here; the password screen is opened in the second success block
        // below.
        if (success) {
            int sCode;
            if (error != null && error.networkResponse != null) {
                sCode = error.networkResponse.statusCode;
            } else {
                sCode = 0;
            }
            log.info("ReqCode "+reqcode+" success "+success+" StatusCode "+sCode);
        } else {
            int sCode;
            if (error != null && error.networkResponse != null) {
                sCode = error.networkResponse.statusCode;
            } else {
                sCode = 0;
            }
            log.info("StatusCode "+sCode);
            
            // A 401 leads to the one-time-key screen. Any other failure, including no network
            // response (status 0), only shows a toast and stays on this screen.
            if (sCode == 401) {
                docOtkView();
            } else {
                log.error("Error for ReqCode "+reqcode+" success "+success+"< statusCode "+sCode);                
                Toast.makeText(this,"Unrecognised or disabled login, please try again later",Toast.LENGTH_LONG).show();
            }
        }

        if (success) {
            // An exception while opening the password screen is logged, and the progress dialog is
            // still dismissed below.
            try {
                docPasswordView();
            } catch (Exception e) {
                log.error("Exc "+e.getMessage());
            }
        }         
        // The dialog is dismissed on every path, after any navigation above.
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }
}
