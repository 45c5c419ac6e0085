package com.dratavel.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dratavel.lib.diag.Logger;

/**
 * PrivacyPolicyViewActivity
 * Opens the privacy policy named by the PrivacyPolicy setting in WebViewActivity, and closes, so
 * back from the policy returns to the menu. Without the setting the default address is used, as
 * in MenuViewActivity.showPrivacyPolicy.
 */
public class PrivacyPolicyViewActivity extends Activity
{
	private static final String mClass = "PrivacyPolicyViewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger logger = new Logger(mClass, "onCreate");

		String title = "Manage your Privacy";
		String url = "http://www.schoolapp.example/privacypolicy.pdf";
		// A null, empty or whitespace-only setting counts as unset. A set address has its
		// surrounding spaces trimmed off.
		if (StartActivity.gPrivacyPolicy != null && StartActivity.gPrivacyPolicy.trim().length() > 0)
			url = StartActivity.gPrivacyPolicy.trim();
		logger.info("URL >" + url + "<");

		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("uri", url);
		intent.putExtra("name", title);
		startActivity(intent);
		finish();
	}
}
