package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dratavel.TestBackend;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/** The start job: launcher, splash, first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void setUp() throws Exception
	{
		TestBackend.start();
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void noSavedProfileFetchesCategoriesAndOpensProfile()
	{
		Intent next = firstScreen();
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, StartActivity.gT2Categories.size());
	}

	@Test
	public void aSavedProfileOpensTheMenu()
	{
		saveProfile(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
		assertEquals(MenuViewActivity.class.getName(), firstScreen().getComponent().getClassName());
	}

	@Test
	public void aProfileSavedBeforeThePassedResetDateOpensTheProfileWithTheResetMessage()
	{
		saveProfile("01-01-2026");
		StartActivity.gProfileResetDate = "02-01-2026";
		Intent next = firstScreen();
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(StartActivity.gProfileResetMessage, next.getStringExtra("title"));
		assertTrue(next.getStringExtra("title").length() > 0);
	}

	private static void saveProfile(String date)
	{
		Persist.saveSelected("tags.ser", Arrays.asList("2_Year7"));
		Data.writeString("LastProfileResetDate", date);
	}

	/** Launches the app as Android does and lets the splash pass. */
	private static Intent firstScreen()
	{
		Robolectric.buildActivity(StartActivity.class).setup();
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		Intent splash = app.getNextStartedActivity();
		assertEquals(SplashViewActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(SplashViewActivity.class, splash).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(TestBackend.waitFor(() -> app.peekNextStartedActivity() != null));
		return app.getNextStartedActivity();
	}
}
