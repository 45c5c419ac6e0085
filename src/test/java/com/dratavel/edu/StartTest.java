package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dratavel.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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
		Robolectric.buildActivity(StartActivity.class).setup();
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		Intent splash = app.getNextStartedActivity();
		assertEquals(SplashViewActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(SplashViewActivity.class, splash).setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(TestBackend.waitFor(() -> StartActivity.gT2Categories != null && app.peekNextStartedActivity() != null));
		Intent next = app.getNextStartedActivity();
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
	}
}
