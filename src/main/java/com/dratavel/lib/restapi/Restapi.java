/*
 * Builds authenticated GET requests for the category list, the message list and a category
 * confirmation. It sends them through StartActivity.gNetController with itself as the result
 * listener, then passes each outcome to one stored Callback as 1 for success or 0 for failure.
 * Device details are captured once at construction, while the phone id, registration code and
 * selected tags are read from Data and StartActivity each time a request is built. mCallback is a
 * single slot that getCats, getMsgs and setCallback each overwrite, and checkConfCode uses
 * whichever handler was set last, so results go to the most recent handler.
 */
package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Restapi implements NetworkController.ResultListener {
	private final String mClass = "Restapi";
	private String mOSVersion, mModel, mAppVersion, mLanguage;
	private String mUDID;
	private Context mContext;
	private int mBuild;
	private Callback mCallback;

	/**
	 * Rest API initialisation
	 * @param build
	 * @param udid
	 * @param appVersion
	 * @param context
	 */
	public Restapi(int build, String udid, String appVersion, Context context)
	{
		Logger log = new Logger(mClass, "Restapi");
		mBuild = build;
		mModel = "Android_" + Build.MODEL;
    	mOSVersion = System.getProperty("os.version");
    	mUDID = udid;
    	// The language is fixed here, but prepareTags reads the locale again on each call.
    	mLanguage = java.util.Locale.getDefault().getLanguage();
    	mAppVersion = appVersion;
    	mContext = context;
	}

	/**
	 * Prepare the tags parameter
	 */
	public String prepareTags()
	{
		Logger log = new Logger(mClass, "prepareTags");

		// Produces a comma-separated list in a fixed order: with prefix P, phoneid 123, locale
		// en_GB, registration code AB7Q, no FID and one selected tag t1 it returns
		// P,P_ED_123,P_lo_en,P_co_GB,P_reg_AB7Q,P_regtype_7,P_t1.
		StringBuffer sb = new StringBuffer();
		
		/* Check for prefix */
		if (StartActivity.gAppPrefix != null)
		{
			log.info("Add Prefix " + StartActivity.gAppPrefix + "<");
			sb.append(StartActivity.gAppPrefix);
		}
		
		/* Check for phoneId */
		String phoneId = Data.getString("phoneid");
		// A phoneid of 0 is treated the same as none.
		if ((phoneId != null) && (!phoneId.equals("0")))
		{
			sb.append(',');
			sb.append(StartActivity.gAppPrefix + "_ED_" + phoneId);	
		}
		else
		{
			log.warn("No phoneId - don't set custom channel");
		}
		
		/* Check for language */
		if (mLanguage != null)
		{
			// mLanguage is used only for the null check; the value appended is the current default
			// locale's language.
			String language = StartActivity.gAppPrefix + "_lo_" + java.util.Locale.getDefault().getLanguage();
			sb.append(',');
			sb.append(language);
		}

		/* Check for country */
		String country =  java.util.Locale.getDefault().getCountry();
		// Locale.getCountry returns an empty string when no country is set, and the length check
		// skips that case.
		if (country != null && country.length() > 0)
		{
			country = StartActivity.gAppPrefix + "_co_" + country;
			sb.append(',');
			sb.append(country);
		}
		
		/* Check for registrationcode */
		String registrationcode = Data.getString("registrationcode");
		if (registrationcode != null)
		{
			String regTag = StartActivity.gAppPrefix + "_reg_" + registrationcode;
			sb.append(',');
			sb.append(regTag);

			/* Check for third char of registration code */
			if (registrationcode.length() > 2)
			{
				String regType = StartActivity.gAppPrefix + "_regtype_" + registrationcode.charAt(2);
				sb.append(',');
				sb.append(regType);
			}
		}
		
		/* Check for FID, if none - not registered */
		String FID = Data.getString("FID");
		if (FID != null)
		{
			FID = StartActivity.gAppPrefix + "_fd_" + FID;
			sb.append(',');
			sb.append(FID);
		}
		
		/* Preparing tags */
		if (StartActivity.gT2SelectedTags != null)
		{
			int size = StartActivity.gT2SelectedTags.size();
		}
		
		if (StartActivity.gT2SelectedTags != null)
		{
			// Each selected tag string is appended in list order with the prefix and an
			// underscore.
			for (int i = 0; i < StartActivity.gT2SelectedTags.size(); i++)
			{
				String str = StartActivity.gT2SelectedTags.get(i);
				sb.append(',');
				sb.append(StartActivity.gAppPrefix + "_" + str);
			}
		}
		
		return sb.toString();
	}
	
	
    /**
     * checkConfCode
     * @param catcode
     * @param confmcode
     * @param caller
     */
    public void checkConfCode(long catcode, String confmcode, String caller)
    {
		Logger log = new Logger(mClass, "checkConfCode");
		log.info("CatCode " + catcode + " Caller >" + caller + "<");

    	String tags = prepareTags();

    	/* Add header parameters */
    	Map<String, String> headerParams = new HashMap<String, String>();    	
    	headerParams.put("Authorization", getBasicAuth("android", "YOUR_API_PASSWORD"));
    	// The category code and confirmation code travel as headers, since the request passes no
    	// params.
    	headerParams.put("catcode", "" + catcode);
    	headerParams.put("confirmcode", confmcode);
    	
		log.info("Send to server");
		StartActivity.gNetController.connect(mContext, UrlConstants.GET_CATCONFIRM, Request.Method.GET, headerParams, null, this);
    }
    
	
	/**
	 * getCats
	 */
	public void getCats(String caller, Callback handler)
	{
		Logger log = new Logger(mClass, "getCats");
		// The handler replaces any earlier one before the request is sent.
		mCallback = handler;
		log.info("Caller >" + caller + "<");

    	/* Add header parameters */
    	Map<String, String> headerParams = new HashMap<String, String>();    	
    	headerParams.put("Authorization", getBasicAuth("android", "YOUR_API_PASSWORD"));
    	
		log.info("Send to server");
		StartActivity.gNetController.connect(mContext, UrlConstants.GET_CATS, Request.Method.GET, headerParams, null, this);
	}
	  
	/**
	 * getMsgs
	 * @param caller
	 * @param handler
	 */
	public void getMsgs(String caller, Callback handler)
	{
		Logger log = new Logger(mClass, "getMsgs");
		mCallback = handler;
		log.info("Caller >" + caller + "<");

    	String tags = prepareTags();

    	/* Add header parameters */
    	Map<String, String> headerParams = new HashMap<String, String>();    	
    	headerParams.put("Authorization", getBasicAuth("android", "YOUR_API_PASSWORD"));
    	// The tags header carries the prepareTags string, and userTypes is sent as its text form.
    	headerParams.put("tags", tags);
    	headerParams.put("model", mModel);
    	headerParams.put("osversion", mOSVersion);
    	headerParams.put("udid", mUDID);
    	headerParams.put("language", mLanguage);
    	headerParams.put("appversion", mAppVersion);
    	headerParams.put("userTypes", "" + StartActivity.gUserTypes);
    	
		log.info("Send to server");
		StartActivity.gNetController.connect(mContext, UrlConstants.GET_MSGS, Request.Method.GET, headerParams, null, this);
	}
	
	/**
	 * setCallback
	 * @param caller
	 * @param handler
	 */
	public void setCallback(String caller, Callback handler)
	{
		Logger log = new Logger(mClass, "setCallback");
		mCallback = handler;
		log.info("called by >" + caller + "<");
	}
	
	/**
	 * getBasicAuth
	 * @param userName
	 * @param password
	 * @return
	 */
	private String getBasicAuth(String userName, String password)
	{
		Logger log = new Logger(mClass, "getBasicAuth");
		String basicAuth = null;
		String phoneId = Data.getString("phoneid");
		// Credentials take the form school/user/password:phoneId/build; Basic auth splits at the
		// first colon, so the password side is phoneId/build, and a missing phoneid becomes the
		// text null.
		String credentials = StartActivity.gSchoolCode + "/" + userName + "/" + password + ":" + phoneId + "/" + mBuild;
		try 
		{
			// NO_WRAP keeps the encoded value on one line, as a header value needs.
			basicAuth = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
		} 
		catch (Exception e) 
		{
			log.error("Encode" + " Exc: " + e.getMessage());
		}
		return "Basic " + basicAuth;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dratavel.lib.restapi.NetworkController.ResultListener#onResult
	 * (int, boolean, org.json.JSONObject, com.android.volley.VolleyError, android.app.ProgressDialog)
	 */
	@Override
	public void onResult(int requestCode, boolean success, JSONObject jsonObject, VolleyError volleyError, ProgressDialog progressDialog) 
	{
		Logger log = new Logger(mClass, "onResult");
		String jsonStr = null;
		log.info("-----------------------------------------");

		if (jsonObject != null)
		{
			jsonStr = jsonObject.toString();
		}

		if (success)
		{
			log.info("ReqCode " + requestCode + " success " + success + " json >" + jsonStr + "<");
			// On success only the three codes this class sends are forwarded; any other code is
			// logged and the callback is not called.
			switch (requestCode)
			{
			case UrlConstants.GET_MSGS:
			case UrlConstants.GET_CATS:		
			case UrlConstants.GET_CATCONFIRM:		
				if (mCallback != null)
					mCallback.onRestapiResult(requestCode, 1);
				else
					log.error("Callback not set");
				break;
			default:
				log.error("Unexpected requestCode " + requestCode);
			}
		}
		else
		{
			int statusCode = 0;
			if (volleyError != null)
			{
				// On failure the callback receives 0, also for timeouts and connection errors,
				// which have no HTTP response and leave the status at 0.
				if (volleyError.networkResponse != null)
				{
					statusCode = volleyError.networkResponse.statusCode;
				}
			}
			if (mCallback != null)
				mCallback.onRestapiResult(requestCode, 0);
			else
				log.error("Callback not set for request " + requestCode);
			log.warn("StatusCode " + statusCode);
		}
	}
}
