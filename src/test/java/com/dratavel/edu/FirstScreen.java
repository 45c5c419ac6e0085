package com.dratavel.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dratavel.TestBackend;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app as a user does: launcher, splash, and hands back the first screen's intent. */
class FirstScreen
{
	static ShadowApplication app()
	{
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	/** With a saved profile (Whole School, Year 7) the first screen is the menu. */
	static Intent open(boolean savedProfile)
	{
		if (savedProfile) {
			// Saves the profile tags "1" and "2_Year7" that the menu's messages are chosen for.
			Persist.saveSelected("tags.ser", Arrays.asList("1", "2_Year7"));
			// Today's date as the last profile reset.
			Data.writeString("LastProfileResetDate", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
		}
		// Left null, the start job loads the categories again as a new process would.
		StartActivity.gT2Categories = null;	// as in a new process: test methods share the statics
		Robolectric.buildActivity(StartActivity.class).setup();
		// The splash is built from the intent StartActivity started.
		Robolectric.buildActivity(SplashViewActivity.class, app().getNextStartedActivity()).setup();
		// Lets the splash's delayed step run on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The wait is not asserted; a timeout gives a null intent back.
		TestBackend.waitFor(() -> app().peekNextStartedActivity() != null);
		return app().getNextStartedActivity();
	}

	/** A push as OneSignal hands it to the app's receiver; data is its additional data. */
	static void push(String body, String data) throws Exception
	{
		OSNotification push = new OSNotification();
		push.payload = new OSNotificationPayload();
		push.payload.body = body;
		push.payload.additionalData = new JSONObject(data);
		new NotificationReceiver().notificationReceived(push);
	}
}
