package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.BuildConfig;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * StartActivity
 * The launcher. It holds the app's global state, read by every screen, and the helpers they
 * share; its onCreate makes what the screens need and hands on to the first screen.
 */
public class StartActivity extends Activity
{
	private static final String mClass = "StartActivity";

	// Server, REST and push channels
	public static String gApiBase, gAppPrefix, gPushAppId, gPushClientId, gSchoolCode, gSchooldomain, gServerName, gServerRoot;
	public static NetworkController gNetController;
	public static Restapi gRestapi;
	public static boolean gSendEnabled, gUsePrivateMsgs;
	public static int gServerPortNo;

	// Profile, user types and tag categories
	public static ArrayList<Tag> gAllTags, gFilteredTags;
	public static ArrayList<T2Category> gT2Categories;
	public static List<String> gSavedTags, gT2SelectedTags;
	public static String gLockedMessage, gLockedProfile, gLockedPrompt, gLockedTitle, gProfilePrompt1, gProfileResetDate, gProfileResetMessage, gT2Filter;
	public static int gProfileResetUserTypes, gUserTypes;
	public static boolean gUsePreRegistration, gUseT2Categories;

	// Family documents
	public static String gDocLogin, gDocQuestion;
	public static byte[] gDocPdfData;
	public static List<Doc> gDocs;
	public static boolean gEnableFamilyLogin, gSuccessfulLogin;
	public static long gHouseholdId;
	public static int gStudentId;

	// Cache
	public static MoCache gCache;
	public static LruCache<String, Bitmap> gMemoryCache;

	// Content model, menu items and choice lists
	public static Vector<Link> gAboutUs, gBuses, gCurrentChoicesList, gDynamicModel, gModel8, gModel9, gModel10, gModel11, gModel12,
			gNewsletter, gPrayers, gPublications, gStudentChoices, gSupportlinks;
	public static String gAboutUsText, gAboutUsTitle;
	public static boolean gAllowMenuReorg;
	public static int gColourSettings, gFirstMenuItem, gNoOfMenuItems;
	public static boolean[] gLoadModel = new boolean[12];	// set by Model() for menu item types 10-21
	public static Vector<MoMenuItem> gMoMenuItems;		// made by Model.processKey
	public static Model gModel;

	// App identity, contact, front screen texts and images
	public static String gAdminPin, gAppAddress1, gAppAddress2, gAppContactEmail, gAppContactPhoneNo, gAppFrontBg, gAppFullName, gAppFullName2, gAppLatitude,
			gAppLongitude, gAppShortName, gAppWelcome, gAppWelcome2, gAppWelcome3, gAppWelcome4, gDisclaimer, gFrontImage1,
			gFrontImage2, gFrontImage3, gFrontImage4, gFrontImage5, gPrivacyPolicy, gUpdateBuild, gSearchHintText;
	public static int gSplashTime;

	// Layout and style switches
	public static int gAppStyle, gFamilyButNoOfCols, gFrontScreenType, gShowChoiceStyle;
	public static boolean gEnableChoiceTinting, gEnablePushTinting, gShowChoiceSeparatorLine, gShowContactUsInNavBar, gShowLogoOnLeft,
			gShowPushPanelFirstRow, gShowPushPanelTBLine, gUseModel8Contacts, gUsePushStyle2, gUseSearchBar;

	// Colours
	public static int gChoiceStyle2Bg1, gChoiceStyle2Bg2, gChoiceViewBackgroundColour, gChoiceViewSummaryBackgroundColour,
			gChoiceViewTextColour, gFrontBackgroundColour, gFrontContinueBackgroundColour, gFrontContinueTextColour, gFrontViewTextColour,
			gFrontWelcome1TextColour, gFrontWelcome2TextColour, gFrontWelcome3TextColour, gFrontWelcome4TextColour,
			gLoadingScreenBackgroundColour, gMenuButtonBGColour, gMenuButtonBorderColour, gMenuButtonTextColour, gMenuScreenBGColour,
			gNavBarButtonColour, gNavBarColour, gNavBarTextColour, gPdfViewBackgroundColour, gPdfViewTitleTextColour, gPushTintColour,
			gPushTitleColour, gSearchBgColour, gSearchHintColour, gSearchTextColour;
	public static Integer gDefaultBgColour, gPrivacyButtonColour, gPrivacyTextColour;

	// Fonts and sizes
	public static Typeface gLato;
	public static int gFrontWelcome1FontSize, gFrontWelcome2FontSize, gFrontWelcome3FontSize, gFrontWelcome4FontSize,
			gMenuBorderVertMargin, gMenuBorderWidth, gPdfViewRowFontSize;

	// Results handed between screens
	public static ContactDetails gContactDetails;
	public static Type5Site gT5Site;

	/**
	 * At most one busy dialog app-wide. It is static so any screen can end it through workFinished
	 * or forceCloseComms.
	 */
	private static ProgressDialog mWorking;
	private static Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger logger = new Logger(mClass, "onCreate");

		gNetController = NetworkController.getInstance();
		// The device's ANDROID_ID, passed to Restapi along with the version code and name.
		String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		gRestapi = new Restapi(BuildConfig.VERSION_CODE, udid, BuildConfig.VERSION_NAME, getApplicationContext());
		// The font every screen's setDefaultFont and toolbar helpers use. It stays null until this
		// runs.
		gLato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		// The settings and lists the server has newer than those shipped are fetched and applied
		gModel.checkCurrency(true);

		// Pre-registration comes first until the registration details have been saved
		boolean register = gUsePreRegistration && Data.getString(RegistrationViewActivity.KEY_EMAIL) == null;
		logger.info("First screen: " + (register ? "registration" : "splash"));
		startActivity(new Intent(this, register ? RegistrationViewActivity.class : SplashViewActivity.class));
		// Finished so that back from the first screen leaves the app instead of returning here.
		finish();
	}

	/**
	 * initCache
	 * Makes the bitmap memory cache, an eighth of the memory the app may use.
	 */
	public static void initCache()
	{
		// Sized in kilobytes to match sizeOf: a 256 MB heap gives 262144 KB / 8 = 32768 KB.
		int kBytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		gMemoryCache = new LruCache<String, Bitmap>(kBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Must use the same unit as the cache size. Integer division counts a bitmap under
				// 1 KB as 0.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * loadProfileSettings
	 * Reads the saved tag selection and the colour setting. The app asks for no user type, so a
	 * saved selection makes the user a parent; gUserTypes stays USERTYPE_NOTSET (0) until then.
	 */
	public static void loadProfileSettings()
	{
		gT2SelectedTags = Persist.loadSelected("tags.ser");
		gColourSettings = Data.getInt(Dratavel.KEY_COLOUR_SETTINGS);
		gUserTypes = (gT2SelectedTags != null && gT2SelectedTags.size() > 0) ? CommsManager.USERTYPE_PARENT : CommsManager.USERTYPE_NOTSET;
	}

	/**
	 * getT2UserTypes
	 * @return the user-type bit mask the content lists are filtered by
	 */
	public static int getT2UserTypes()
	{
		return gUserTypes;
	}

	/**
	 * working
	 * Shows the busy dialog over the calling screen; cancelling it tells onCancel.
	 * @return false when a job is already running
	 */
	public static boolean working(Context ctx, String caller, DialogInterface.OnCancelListener onCancel)
	{
		Logger logger = new Logger(mClass, "working");
		// Only one dialog at a time. A refused caller must not start its job.
		if (mWorking != null && mWorking.isShowing()) {
			logger.warn("Busy, refused " + caller);
			return false;
		}
		// The dialog belongs to ctx, so ctx must be an activity that can show a window.
		mWorking = new ProgressDialog(ctx);
		mWorking.setCancelable(true);
		mWorking.setOnCancelListener(onCancel);
		mWorking.show();
		return true;
	}

	public static void workFinished()
	{
		if (mWorking != null && mWorking.isShowing())
			mWorking.dismiss();
		// Cleared even when already dismissed, so the next working call makes a fresh dialog for
		// its own screen.
		mWorking = null;
	}

	/**
	 * forceCloseComms
	 * Cancels the download under way and the busy dialog when a screen leaves for good.
	 */
	public static void forceCloseComms(String className, String caller)
	{
		new Logger(mClass, "forceCloseComms").info(className + "." + caller);
		// Set to null after cancelling, so a second call does not cancel the same download again.
		if (gCache != null) {
			gCache.cancelDownload();
			gCache = null;
		}
		workFinished();
	}

	/**
	 * getHandler
	 * The main thread's handler for the screens' messages.
	 */
	public static Handler getHandler()
	{
		if (mHandler == null) {
			// Made on first use and bound to the main looper, so its messages run on the UI thread
			// whatever thread posts them.
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg)
				{
					// Messages are only logged.
					new Logger(mClass, "handleMessage").info("Message " + msg.what);
				}
			};
		}
		return mHandler;
	}

	public static void applyFontForToolbarTitle(Toolbar tb, Typeface tf)
	{
		for (int i = 0; i < tb.getChildCount(); i++) {
			View v = tb.getChildAt(i);
			// The title view is found by matching its text to the toolbar title. Before setTitle,
			// or when another TextView shows the same text, a different view or none gets the
			// face.
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(String.valueOf(tb.getTitle())))
				((TextView) v).setTypeface(tf);
		}
	}

	public static void setDefaultFont(TextView tv)
	{
		tv.setTypeface(gLato);
	}

	public static void setDefaultBoldFont(TextView tv)
	{
		// Bold is asked of the Lato face; Android draws a synthetic bold when the face has no bold
		// weight.
		tv.setTypeface(gLato, Typeface.BOLD);
	}
}
