/*
 * Shows a contact details form for email, first name, surname and contact number, prefilled from
 * values kept in Data under the KEY_ constants. The save menu item runs saveProfile, which checks
 * the fields in order, writes them back to Data and then sends them with the stored registration
 * code in a PUT request through NetworkController. The reply arrives in onResult because the
 * activity passes itself as the listener. Success stores the returned site name and opens
 * ProfileViewActivity, and failure shows a toast. Toolbar and status bar colours come from
 * StartActivity's shared globals, and both up navigation and back just finish the activity.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class RegistrationViewActivity extends AppCompatActivity implements NetworkController.ResultListener
{
  /**
   * Tag passed to every Logger created in this class.
   */
  private static final String mClass = "Registration";


  /**
   * Keys for the form values in Data: onCreate prefills from them, saveChanges writes them, and
   * saveProfile and hasChanged compare against them.
   */
  public static final String KEY_EMAIL = "regemail";
  public static final String KEY_FIRSTNAME = "regfirstname";
  public static final String KEY_SURNAME = "regsurname";
  public static final String KEY_CONTACTNO = "regcontactno";


  /**
   * Styles the toolbar and status bar from StartActivity's colour and font globals, then copies
   * each stored value into its field, trimmed, but only when it is non-null and non-blank;
   * otherwise the field keeps its layout default.
   */
  @Override
  public void onCreate (Bundle icicle)
  {
    super.onCreate (icicle);
    Logger logger = new Logger (mClass, "onCreate");
    logger.info ("Called");
    setContentView (R.layout.registration);

    Toolbar toolbar = findViewById (R.id.reg_toolbar);
    toolbar.setTitleTextColor ( StartActivity.gNavBarTextColour);

    if (toolbar!=null)
    {
      int currentApiVersion = android.os.Build.VERSION.SDK_INT;
      // Status bar colouring runs only on API levels above LOLLIPOP, so from 22 up.
      // setStatusBarColor needs the system-bar background flag set and translucent status cleared
      // before the colour shows.
      if (currentApiVersion > android.os.Build.VERSION_CODES.LOLLIPOP)
      {
        Window window = getWindow();
        if (window != null)
        {
          // clear FLAG_TRANSLUCENT_STATUS flag:
          window.clearFlags (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
          window.addFlags (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          // finally change the color
          window.setStatusBarColor ( StartActivity.gNavBarColour);
        }
      }


      toolbar.setTitleTextColor ( StartActivity.gNavBarTextColour);
      StartActivity.applyFontForToolbarTitle (toolbar,  StartActivity.gLato);
      toolbar.setTitleTextColor ( StartActivity.gNavBarTextColour);
      toolbar.setBackgroundColor ( StartActivity.gNavBarColour);

      toolbar.setTitle ("Contact Details");
      setSupportActionBar (toolbar);
      if (getSupportActionBar() != null) {
        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
      }

      // Up navigation goes through onBackPressed, which finishes the activity, so it returns to
      // whatever started this screen.
      toolbar.setNavigationOnClickListener (new View.OnClickListener()
      {
        @Override
        public void onClick (View v)
        {
          onBackPressed();
        }
      });
    }
    else
    {
      logger.error ("Unable to retrieve choicetoolbar");
    }

    String stDefaultEmail = Data.getString (KEY_EMAIL);
    String stDefaultFirstname = Data.getString (KEY_FIRSTNAME);
    String stDefaultSurname = Data.getString (KEY_SURNAME);
    String stDefaultContactNo = Data.getString (KEY_CONTACTNO);

    if (stDefaultEmail!=null && stDefaultEmail.trim().length()>0)
    {
      EditText txtEmail = findViewById (R.id.reg_email);
      if (txtEmail != null)
        txtEmail.setText (stDefaultEmail.trim());
    }
    if (stDefaultFirstname!=null && stDefaultFirstname.trim().length()>0)
    {
      EditText txtFirstname = findViewById (R.id.reg_firstname);
      if (txtFirstname != null)
        txtFirstname.setText (stDefaultFirstname.trim());
    }
    if (stDefaultSurname!=null && stDefaultSurname.trim().length()>0)
    {
      EditText txtSurname = findViewById (R.id.reg_lastname);
      if (txtSurname != null)
        txtSurname.setText (stDefaultSurname.trim());
    }
    if (stDefaultContactNo!=null && stDefaultContactNo.trim().length()>0)
    {
      EditText txtContactNo = findViewById (R.id.reg_contactno);
      if (txtContactNo != null)
        txtContactNo.setText (stDefaultContactNo.trim());
    }
  }


  /**
   * Inflates the profile menu, tints its icons to the nav bar text colour at alpha 204 of 255
   * (about 80%), and recolours the up arrow to match.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    Logger logger = new Logger (mClass, "onCreateOptionsMenu");
    //Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate (R.menu.profile, menu);

    MenuTint.on(menu)
            .setMenuItemIconColor ( StartActivity.gNavBarTextColour) // All menu items
            .setMenuItemIconAlpha(204)
            .apply (this);

    try
    {
      // toHexString gives eight hex digits for an opaque colour, and substring(2) drops the alpha
      // pair. For example 0xFF336699 becomes "ff336699", then "#336699", which parseColor reads as
      // opaque.
      String stColor = "#" + Integer.toHexString ( StartActivity.gNavBarTextColour).substring (2);

      Drawable upArrow = ContextCompat.getDrawable (Utils.getContext(), R.drawable.nui_leftarrow);
      upArrow.setColorFilter (Color.parseColor (stColor), PorterDuff.Mode.SRC_ATOP);
      getSupportActionBar().setHomeAsUpIndicator (upArrow);
    }
    catch (Exception exc)
    {
      // A failure here, such as a missing drawable or action bar, is only logged; the menu still
      // shows because the method returns true.
      logger.error ("Exc; " + exc.getMessage());
    }

    return (true);
  }


  /**
   * Only the save item is handled; any other id is logged as unhandled and passed to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    Logger logger = new Logger (mClass, "OnOptionsItemsSelected");
    switch (item.getItemId())
    {
      case R.id.saveprofile :
        logger.info ("Save Profile pressed");
        saveProfile();
        return (true);

      default:
        logger.warn ("Unhandled Menu option: " + item.getItemId());
        return (super.onOptionsItemSelected (item));
    }
  }


  /**
   * Checks email, first name, surname and contact number in that order. The first failure sets
   * stError and later checks are skipped, so only one message is toasted. An email must be
   * non-blank and contain '@': "a@b" passes and "ab.com" fails. The other fields need only be
   * non-blank, and the values are kept untrimmed.
   */
  public void saveProfile()
  {
    String stEmail = null;
    String stFirstname = null;
    String stSurname = null;
    String stContactNo = null;
    String stError = null;

    Logger logger = new Logger (mClass,"saveProfile");
    logger.info ("pressed");

    EditText emailText = findViewById (R.id.reg_email);
    if (emailText != null)
    {
      stEmail = emailText.getText().toString();
      if (stEmail == null || (stEmail.trim().length() <= 0 || stEmail.indexOf ('@')==-1))
      {
        stError = getString (R.string.reginvalidemail);
      }
    }
    else
    {
      stError = getString (R.string.reginvalidemail);
    }

    if (stError == null)
    {
      EditText firstnameText = findViewById (R.id.reg_firstname);
      if (firstnameText != null)
      {
        stFirstname = firstnameText.getText().toString();
        if (stFirstname == null || (stFirstname.trim().length() <= 0))
        {
          stError = getString (R.string.reginvalidfirstname);;
        }
      }
      else
      {
        stError = getString (R.string.reginvalidfirstname);;
      }
    }

    if (stError == null)
    {
      EditText surNameText = findViewById (R.id.reg_lastname);
      if (surNameText != null)
      {
        stSurname = surNameText.getText().toString();
        if (stSurname == null || (stSurname.trim().length() <= 0))
        {
          stError = getString (R.string.reginvalidlastname);
        }
      }
      else
      {
        stError = getString (R.string.reginvalidlastname);
      }
    }

    if (stError == null)
    {
      EditText phoneNoText = findViewById (R.id.reg_contactno);
      if (phoneNoText != null)
      {
        stContactNo = phoneNoText.getText().toString();
        if (stContactNo == null || stContactNo.trim().length() <= 0)
        {
          stError = getString (R.string.reginvalidphoneno);
        }
      }
      else
      {
        stError = getString (R.string.reginvalidphoneno);
      }
    }

    // With every field valid, the values are stored locally before the request is sent, so they
    // stay saved whatever the server answers.
    if (stError==null)
    {
      String stExistingEmail = Data.getString (KEY_EMAIL);

      // The activation toast shows when no email was stored or the new one differs, before any
      // server reply. The comparison is exact, so a change of letter case counts as different.
      if (stExistingEmail==null || stEmail.equals (stExistingEmail)==false)
      {
        // Different mail address
        Toast.makeText (getApplicationContext(), "Your registration is now active", Toast.LENGTH_LONG).show();
      }
      saveChanges (stEmail, stFirstname, stSurname, stContactNo);

      // The registration code is read from Data and sent as it is, even if null.
      sendRegDetails (getRegCode(), stEmail, stFirstname, stSurname, stContactNo);
    }
    else
    {
      Toast.makeText (getApplicationContext(), stError, Toast.LENGTH_LONG).show();
    }

  }


  /**
   * These lifecycle hooks only log and keep no state.
   */
  @Override
  public void onPause()
  {
    Logger logger = new Logger (mClass, "onPause");
    super.onPause();
    logger.info ("========  OnPause   =====");
  }


  @Override
  public void onRestart()
  {
    Logger logger = new Logger (mClass, "onRestart");
    super.onRestart();
    logger.info ("========  OnRestart   =====");
  }


  @Override
  public void onResume()
  {
    Logger logger = new Logger (mClass, "onResume");
    super.onResume();
    logger.info ("========  OnResume   =====");
  }


  /**
   * Starts ProfileViewActivity on top of this one without finishing it; a failure to start is only
   * logged. onResult calls this on success.
   */
  private void changeToProfile()
  {
    Logger logger = new Logger (mClass, "changeProfile");
    logger.info ("called");
    try
    {
      Intent intent = new Intent();
      intent.setClass (RegistrationViewActivity.this, ProfileViewActivity.class);
      startActivity (intent);
    }
    catch (Exception exc)
    {
      logger.error ("Exc; " + exc.getMessage());
    }
  }


  public void onBackClick(View v)
  {
    onBackPressed();
  }


  /**
   * Finishes without calling super, so back only closes this screen; onBackClick and the toolbar
   * navigation both route here.
   */
  @Override
  public void onBackPressed()
  {
    finish();
  }


  /**
   * Check Registration page details against the values held in the Data dictionary
   **/
  boolean hasChanged (String pstEmail, String pstFirstname, String pstSurname, String pstContactNo)
  {
    new Logger (mClass, "hasChanged");

    // Returns true as soon as any stored value is null or blank or differs exactly from its
    // argument, and false only when all four match. pstEmail must not be null because equals is
    // called on it. The other arguments may be null, and a null counts as changed.
    String stExistingEmail = Data.getString (KEY_EMAIL);
    String stExistingFirstname = Data.getString (KEY_FIRSTNAME);
    String stExistingSurname = Data.getString (KEY_SURNAME);
    String stExistingContactNo = Data.getString (KEY_CONTACTNO);

    if (stExistingEmail == null || stExistingEmail.trim().length() == 0)
    {
      return (true);
    }
    if (pstEmail.equals (stExistingEmail) == false)
    {
      return (true);
    }


    if (stExistingFirstname == null || stExistingFirstname.trim().length() == 0)
    {
      return (true);
    }
    if (stExistingFirstname.equals (pstFirstname) == false)
    {
      return (true);
    }

    if (stExistingSurname == null || stExistingSurname.trim().length() == 0)
    {
      return (true);
    }
    if (stExistingSurname.equals (pstSurname) == false)
    {
      return (true);
    }

    if (stExistingContactNo == null || stExistingContactNo.trim().length() == 0)
    {
      return (true);
    }
    if (stExistingContactNo.equals (pstContactNo) == false)
    {
      return (true);
    }

    return (false);
  }


  /**
   * Overwrites all four stored values and shows the saving toast first; it sends nothing to the
   * server.
   */
  private void saveChanges (String pstEmail, String pstFirstname, String pstSurname, String pstContactNo)
  {

    Logger logger = new Logger (mClass, "saveChanges");

    Toast.makeText (getApplicationContext(), getString (R.string.profilesaving), Toast.LENGTH_SHORT).show();
    Data.writeString (KEY_EMAIL, pstEmail);
    Data.writeString (KEY_FIRSTNAME, pstFirstname);
    Data.writeString (KEY_SURNAME, pstSurname);
    Data.writeString (KEY_CONTACTNO, pstContactNo);

    logger.info ("Email >" + pstEmail + "< First >" + pstFirstname + "< Last >" + pstSurname + "< ContactNo >" + pstContactNo + "<");
  }


  private String getRegCode()
  {
    Logger logger = new Logger (mClass, "getRegCode");

    String stRegCode;

    // Null when no registration code has been stored.
    stRegCode = Data.getString ("registrationcode");
    logger.info ("Returning >" + stRegCode + "<");
    return (stRegCode);
  }


  /**
   * Builds an HTTP Basic Authorization value from
   * schoolCode/platform/password:phoneId/versionCode. It is Base64 encoded with NO_WRAP so no
   * newline lands in the header. The colon splits it into the user and password parts Basic auth
   * expects. For example "S1/android/pw:abc/12" is encoded and prefixed with "Basic ".
   */
  private String getBasicAuth (String pstPlatform, String pstPwd)
  {
    String stAuthStr = null;
    String stBasicAuth = null;

    Logger logger = new Logger (mClass, "getBasicAuth");

    String stPhoneId = Data.getString ("phoneid");


    PackageInfo pi = null;
    // versionCode stays 0 if the package lookup fails, so the header is still built.
    int versionCode = 0;
    try
    {
      pi = getPackageManager().getPackageInfo (getPackageName(), 0);
      if (pi != null)
      {
        versionCode = pi.versionCode;
      }
    }
    catch (Exception exc)
    {
      logger.error ("INfo Exc: " + exc.getMessage());
    }

    stAuthStr =  StartActivity.gSchoolCode + "/" + pstPlatform + "/" + pstPwd + ":" + stPhoneId + "/" + versionCode;
    // Password is masked in the log
    logger.info ("authStr >" + StartActivity.gSchoolCode + "/" + pstPlatform + "/***:" + stPhoneId + "/" + versionCode + "<");

    try
    {
      stBasicAuth = Base64.encodeToString (stAuthStr.getBytes ("UTF-8"), Base64.NO_WRAP);
    }
    catch (Exception exc)
    {
      logger.error ("Encode Exc: " + exc.getMessage());
    }

    stBasicAuth = "Basic " + stBasicAuth;
    return (stBasicAuth);
  }


  /**
   * Only logs the request and result codes, including request code 50 from checkFamily.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult (requestCode, resultCode, data);
    Logger logger = new Logger (mClass, "onActivityResult");
    logger.info ("==== ReqCode " + requestCode + " resultCode " + resultCode + " ===");
  }


  /**
   * Clears StartActivity's successful-login flag, then launches DocsLoginActivity in check-login
   * mode with the category code. Request code 50 routes its result to onActivityResult.
   */
  public void checkFamily (String pstCatCode)
  {
    Logger logger = new Logger (mClass, "checkFamily");
    StartActivity.gSuccessfulLogin = false;
    logger.info ("CatCode >" + pstCatCode + "<");
    Intent intent = new Intent();
    intent.putExtra ("cat", pstCatCode);
    intent.putExtra ("logintype", DocsLoginActivity.LOGINTYPE_CHECKLOGIN);
    intent.setClass (RegistrationViewActivity.this, DocsLoginActivity.class);
    logger.info ("startForResult ");
    startActivityForResult (intent, 50);
  }


  /**
   * NetworkController calls this for the PUT from sendRegDetails. On success, siteName (an empty
   * string if absent) is stored under "desc" and the profile screen opens. On failure, status 401
   * means an unrecognised registration id. Any other status, including 0 when there was no network
   * response, gets the general message. The progress dialog is dismissed in every case.
   */
  @Override
  public void onResult (int pRequestIdx, boolean pSuccess, JSONObject pResult, VolleyError pError, ProgressDialog pProgress)
  {
    Logger logger = new Logger (mClass, "onResult");

    logger.info ("ReqCode " + pRequestIdx + " success " + pSuccess + " jsonStr >" + (pResult!=null ? pResult.toString() : null) + "<");

    // Process result
    if (pSuccess)
    {
      String stSiteName = pResult.optString ("siteName");
      logger.info ("site >" + stSiteName + "<");
      Data.writeString ("desc", stSiteName);

      changeToProfile();
    }
    else
    {
      int statusCode = 0;
      if (pError != null && pError.networkResponse!=null)
      {
        statusCode = pError.networkResponse.statusCode;
      }
      logger.info ("StatusCode " + statusCode);

      if (statusCode == 401)
      {
        Toast.makeText (this, "Your registration id is not recognised", Toast.LENGTH_LONG).show();
      }
      else
      {
        logger.error ("Error for ReqCode " + pRequestIdx + " success " + pSuccess + "< statusCode " + statusCode);
        Toast.makeText (this, "Unrecognised or disabled registration id please correct and try again", Toast.LENGTH_LONG).show();
      }
    }

    if (pProgress != null && pProgress.isShowing())
    {
      pProgress.dismiss();
    }

  }


  /**
   * Sends to UrlConstants.PUT_OCPM_REG as a PUT, with this activity as listener so the reply lands
   * in onResult.
   */
  private void sendRegDetails (String pstRegId, String pstEmail, String pstFirstname, String pstSurname, String pstContactNo)
  {
    HashMap hmHeaders;

    Logger logger = new Logger (mClass, "sendRegDetails");

    logger.info ("RegId >" + pstRegId + "<");

    // Request Headers
    hmHeaders = new HashMap();
    // The Authorization value is rebuilt on each call, so it reflects the current school code,
    // phone id and version code.
    hmHeaders.put ("Authorization", getBasicAuth ("android", "API_PASSWORD_PLACEHOLDER"));

    // Data items
    hmHeaders.put ("regid", pstRegId);
    hmHeaders.put ("email", pstEmail);
    hmHeaders.put ("contactno", pstContactNo);
    hmHeaders.put ("firstname", pstFirstname);
    hmHeaders.put ("lastname", pstSurname);

    // The form values travel as request headers beside Authorization.
    NetworkController.getInstance().connect (this, UrlConstants.PUT_OCPM_REG, Request.Method.PUT, hmHeaders, null, this);
  }
}
