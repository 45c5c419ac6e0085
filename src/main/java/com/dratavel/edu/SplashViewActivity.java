package com.dratavel.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.UrlConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashViewActivity extends Activity implements com.dratavel.lib.restapi.Callback
{

  /**
   * Delay in milliseconds before leaving the splash screen.
   */
  private static int SPLASH_TIME_OUT = 500;

  private static final String mClass = "SplashViewActivity";


  @Override
  protected void onCreate (Bundle icicle)
  {
    Logger logger = new Logger (mClass, "onCreate");
    super.onCreate (icicle);

    // Remove title bar
    this.requestWindowFeature (Window.FEATURE_NO_TITLE);

    setContentView (R.layout.splashview);

    RelativeLayout relativeLayout = findViewById (R.id.splashview);
    if (relativeLayout!=null)
    {
      relativeLayout.setBackgroundColor ( StartActivity.gLoadingScreenBackgroundColour);
    }
    logger.info ("No registration, Request T2 Categories");
    new Handler().postDelayed (new Runnable()
    {
      @Override
      public void run()
      {
        // This method will be executed once the timer is over
        chooseFirstScreen();

        // Come in from left
        overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_left);
        // The splash is finished after the next screen is started, so back does not return to it.
        finish();
      }
    }, SPLASH_TIME_OUT);
  }


  /**
   * Returns null if the text does not parse as dd-MM-yyyy, and callers must allow for that.
   */
  Date parseDate (String pstDate)
  {
    Date dtReturnVal = null;

    Logger logger = new Logger (mClass, "parseDate");


    // Expected format is dd-MM-yyyy
    SimpleDateFormat inFormat = new SimpleDateFormat ("dd-MM-yyyy");

    try
    {
      dtReturnVal = inFormat.parse (pstDate);
    }
    catch (Exception exc)
    {
      logger.error ("Failed to parse date >" + pstDate + "< Exc: " + exc.getMessage());
      dtReturnVal = null;
    }

    return (dtReturnVal);
  }


  private void chooseFirstScreen()
  {
    Logger logger = new Logger (mClass, "chooseFirstScreen");

    StartActivity.loadProfileSettings();

    logger.info ("************************* gUserTypes " +  StartActivity.gUserTypes);
    // gUserTypes 0 means no profile has been chosen. Categories are fetched and onRestapiResult
    // then opens the profile screen; if the categories are already loaded, it is opened at once.
    if ( StartActivity.gUserTypes == 0)
    {
      if ( StartActivity.gT2Categories == null ||  StartActivity.gT2Categories.size() == 0)
      {
        logger.info ("Request Categories");
        if ( StartActivity.gRestapi == null)
        {
          logger.error ("RestAPI is not initialised");
        }
        else
        {
          StartActivity.gRestapi.getCats ("Splash.onCreate", this);
        }
      }
      else
      {
        logger.warn ("existing profile show PROFILEVIEWACTIVITY");
        onRestapiResult (UrlConstants.GET_CATS, 0);
      }
    }
    else
    {
      if ( StartActivity.gProfileResetDate != null &&  StartActivity.gProfileResetDate.trim().length() > 0)
      {
        Date dtTodaysDate = new Date();
        boolean bSkipReminder = false;

        Date dtReminder = parseDate ( StartActivity.gProfileResetDate);
        String stLastProfileSaveDate = Data.getString ("LastProfileResetDate");

        if (stLastProfileSaveDate!=null && stLastProfileSaveDate.trim().length()>0)
        {
          Date dtLastProfileSaveDate = parseDate (stLastProfileSaveDate.trim());
          // The reminder is skipped when the last profile save is on or after the reset date. A
          // date that fails to parse gives null and counts as none.
          if (dtLastProfileSaveDate != null && dtReminder != null && (dtLastProfileSaveDate.after (dtReminder) || dtLastProfileSaveDate.equals (dtReminder)))
          {
            bSkipReminder = true;
          }
        }

        if (bSkipReminder)
        {
          // Skip over the reminder page
          Intent chooseMenuIntent = new Intent();
          startActivity (new Intent (SplashViewActivity.this, MenuViewActivity.class));
          return;
        }

        // Is today after reminder threshold
        if (dtReminder != null && dtTodaysDate.after (dtReminder))
        {
          Intent profileReminderIntent = new Intent();
          profileReminderIntent.setClass (SplashViewActivity.this, ProfileViewActivity.class);
          profileReminderIntent.putExtra ("title",  StartActivity.gProfileResetMessage);
          profileReminderIntent.putExtra ("usertypes",  StartActivity.gProfileResetUserTypes);
          startActivity (profileReminderIntent);
          return;
        }
        // Fall thru to default
      }
      // Go default path
      logger.info  ("Default , go to menu");
      startActivity (new Intent (SplashViewActivity.this, MenuViewActivity.class));
    }
  }


  @Override
  public void onRestapiResult (int requestCode, int resultCode)
  {
    Logger logger = new Logger (mClass, "onRestapiResult");
    logger.info  ("RequestCode " + requestCode + " resultCode " + resultCode);

    logger.info  ("Show Profile Screen");
    Intent profileIntent = new Intent();
    profileIntent.setClass (SplashViewActivity.this, ProfileViewActivity.class);

        /*
        This prevents the back press remembering to show this page on the way back
         */
    profileIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity (profileIntent);
  }

}
