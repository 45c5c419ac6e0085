/*
 * Screen that shows app and device details. onCreate styles the toolbar from StartActivity's
 * shared colours and font, then fills text views with the version name and build, app name, device
 * model, OS version, a serial string, the locale and a block of Model version fields. onClear
 * empties the memory cache and the stored cache through the MoCache instance taken in the
 * constructor. Every back route, whether the toolbar arrow, onBackClick or the system back key,
 * ends in finish().
 */
package com.dratavel.edu;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

import java.util.Locale;

public class VersionViewActivity extends AppCompatActivity
{
	/**
	 * Log lines from this class carry this tag rather than the class name.
	 */
	private static final String mClass = "AboutUsViewActivity";
	private MoCache mCache;

    public VersionViewActivity()
	{
		// Taken once at construction so that onClear can reuse it; onClear checks it for null
		// before use.
		mCache = MoCache.getInstance();

	}

    @Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);
		final Logger log = new Logger( mClass, "onCreate");
		setContentView( R.layout.version);

		Toolbar	tb = findViewById( R.id.ver_Toolbar);
		if( tb != null)
		{
			// Only API 22 and above are restyled, because the test is strictly greater than
			// LOLLIPOP. setStatusBarColor takes effect only with translucent status cleared and
			// system bar backgrounds enabled, which is why both flags change first.
			if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
			{
				Window window = getWindow();

				if( window != null)
				{
					// clear FLAG_TRANSLUCENT_STATUS flag:
					window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

					// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
					window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

					// finally change the color
					window.setStatusBarColor(  StartActivity.gNavBarColour);
				}
			}

			setSupportActionBar( tb);
			ActionBar ab = getSupportActionBar();

			if( ab != null)
			{
				ab.setDisplayHomeAsUpEnabled( true);
				ab.setDisplayShowHomeEnabled(true);
				ab.setTitle( R.string.aboutUs);
			}

			StartActivity.applyFontForToolbarTitle( tb, StartActivity.gLato);
			tb.setTitleTextColor( StartActivity.gNavBarTextColour);
			tb.setBackgroundColor( StartActivity.gNavBarColour);
			// This runs after the action bar title was set, so the version string replaces aboutUs
			// as the shown title.
			tb.setTitle( R.string.version);

			tb.setNavigationOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view)
				{
					log.info( "Back toolbar called");

					// Reaches this class's onBackPressed override, which finishes the activity.
					onBackPressed();

				}
			});
        }
		else
		{
			log.error( "Unable to retrieve toolbar");
		}

        TextView tv = findViewById( R.id.ver_appVersion);
        TextView appNameView = findViewById( R.id.ver_appname);
        TextView deviceView = findViewById( R.id.ver_device);
        TextView osVersionView = findViewById( R.id.ver_osVersion);

        try
        {
			// getPackageInfo can throw; the catch at the end then skips every remaining field, and
			// those views keep their layout defaults.
			PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0);

			int version = pInfo.versionCode;
			String myVersionName = pInfo.versionName;
			String packageName = pInfo.packageName;

			log.warn( "App Version: " + myVersionName + " build " + version);

			if( tv != null)
			{
				tv.setTextColor( Color.BLACK);
				tv.setText( "App Version: " + myVersionName + " build " + version);
			}

			if( appNameView != null)
			{
				appNameView.setTextColor( Color.BLACK);
				appNameView.setText( StartActivity.gAppFullName);
			}

		 	if( deviceView != null)
			{
				deviceView.setTextColor( Color.BLACK);
				deviceView.setText( "Device: " + Build.MODEL);
			}

			if( osVersionView != null)
			{
				osVersionView.setTextColor( Color.BLACK);
				osVersionView.setText( "OS Version: " + System.getProperty( "os.version"));
			}

			/* Retrieve phone id */
			String phoneId = Data.getString( "phoneid");

			/* Version number is made part of the check sum */
			if( phoneId != null)
			{
				tv = findViewById( R.id.ver_serialNo);
				if( tv != null)
				{
					tv.setTextColor( Color.BLACK);
					tv.setVisibility( View.VISIBLE);
					// With build version 5 the suffix is 37 + 5 * 3 = 52, giving "Serial No:
					// 9922-<phoneId>-52"; the row appears only when a stored phoneid exists.
					tv.setText( "Serial No: 9922-" + phoneId + "-" + ( 37 + ( version * 3)));
				}
			}

			// getCountry returns an empty string when the default locale has no region, so the
			// text reads like "Country:  Lang:: en".
			String language = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();

			/* Retrieve locale */
			if( language != null)
			{
				TextView localeView = findViewById( R.id.locale);
				if( localeView != null)
				{
					localeView.setTextColor( Color.BLACK);
					localeView.setVisibility( View.VISIBLE);
					localeView.setText( "Country: " + country + " Lang:: " + language);
				}
				else
				{
					log.error( "unable to retrieve locale textarea");
				}
			}
			else
			{
				log.error( "unable to retrieve locale");
			}

			/* Retrieve model versions */
			tv = findViewById( R.id.modelVersions);
			if( tv != null)
			{
				tv.setTextColor( Color.BLACK);
				tv.setVisibility( View.VISIBLE);

				// Builds four lines of four fields each: the D, C, P and A fields first, then M1
				// to M12 in order, with each label followed by its static Model field.
				String ver = "D " + Model.mDefaultsVersion + " C " + Model.mProfileVersion + " P " + Model.mPrayersVersion + " A " + Model.mAssistanceVersion + "\n" +
							 "M1 " + Model.mModel1Version + " M2 " + Model.mModel2Version + " M3 " + Model.mModel3Version + " M4 " + Model.mModel4Version + "\n" +
							 "M5 " + Model.mModel5Version + " M6 " + Model.mModel6Version + " M7 " + Model.mModel7Version + " M8 " + Model.mModel8Version + "\n" +
							 "M9 " + Model.mModel9Version + " M10 " + Model.mModel10Version + " M11 " + Model.mModel11Version + " M12 " + Model.mModel12Version;

				log.info( "Ver >" + ver + "<");

				tv.setText( ver);
			}
			else
			{
				log.error( "No model UI object");
			}
        }
        catch( Exception e)
        {
			// Only the message is logged; the screen keeps whatever was filled before the failure.
			log.warn( "Exc: " + e.getMessage());
		}
    }

    public void onClear( View v)
    {
		Logger log = new Logger( mClass, "onClear");
		log.info( "Called");

		/* Clear cache now */
		if( mCache != null)
		{
			// The memory cache is cleared before the stored cache; the toast appears only when the
			// cache object exists.
			mCache.clearMemoryCache();
			mCache.clearCache();
			Toast.makeText( getApplicationContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
		}
		else
		{
			log.error( "mCache is null");
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
		Logger log = new Logger( mClass, "onCreateOptionsMenu");

		// Returns true without adding items, so the options menu has nothing in it.
		return true;
	}

    @Override
	public void onResume()
    {
		super.onResume();
    } 

//***********************************************************************************************************
/**************************************************** ToolBar Handler **************************************/
//***********************************************************************************************************

	public void onBackClick( View v)
	{
		// Layout click handler that shares the back path, so it also finishes the screen.
		onBackPressed();
	}

	@Override
    public void onBackPressed()
	{
		Logger log = new Logger( mClass, "onBackClick");

		// finish() is called without super.onBackPressed(), so back always closes this screen
		// directly.
		finish();
	}


}
