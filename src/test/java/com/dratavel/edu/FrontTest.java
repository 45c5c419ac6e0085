/*
 * Checks what Continue does on the front screens. The intent for the front screen is obtained by
 * pressing back on the menu that a saved profile opens. It is built once with the badge layout and
 * once with gFrontScreenType set to 0 for the images layout, and the deleted-profile screen is
 * built with no intent at all. While a profile is saved, Continue finishes the screen; after
 * tags.ser is deleted, it starts the profile screen instead.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The front screen (images or badge, reached by back on the menu) and the badge screen: Continue. */
@RunWith(RobolectricTestRunner.class)
public class FrontTest
{
	/**
	 * The backend must be up because FirstScreen.open waits for the splash screen to start the
	 * next one.
	 */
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

	/**
	 * Consumes the next started intent; with none queued this throws instead of returning.
	 */
	private static String next()
	{
		return FirstScreen.app().getNextStartedActivity().getComponent().getClassName();
	}

	/** Clicks Continue and tells whether the screen went back (finished) rather than on. */
	private static boolean continueGoesBack(Activity screen)
	{
		// isFinishing tells whether Continue called finish(); when it is false, the test reads the
		// screen it started with next().
		screen.findViewById(R.id.button).performClick();
		return screen.isFinishing();
	}

	@Test
	public void continueGoesBackToTheMenuOrOnToTheProfile()
	{
		// A saved profile makes the menu the first screen, and back on the menu starts the front
		// screen.
		MenuViewActivity menu = Robolectric.buildActivity(MenuViewActivity.class, FirstScreen.open(true)).setup().get();
		menu.onBackPressed();
		Intent front = FirstScreen.app().getNextStartedActivity();
		FrontViewActivity badge = Robolectric.buildActivity(FrontViewActivity.class, front).setup().get();
		assertEquals(StartActivity.gAppWelcome, ((TextView) badge.findViewById(R.id.welcome)).getText().toString());
		assertEquals("Tap Continue to start", ((TextView) badge.findViewById(R.id.welcome4)).getText().toString());
		assertTrue(continueGoesBack(badge));

		StartActivity.gFrontScreenType = 0;
		FrontViewActivity images = Robolectric.buildActivity(FrontViewActivity.class, front).setup().get();
		// The images layout runs a two-frame animation as the photo's background.
		assertEquals(2, ((AnimationDrawable) images.findViewById(R.id.photoimageview).getBackground()).getNumberOfFrames());
		DeletedViewActivity deleted = Robolectric.buildActivity(DeletedViewActivity.class).setup().get();
		assertEquals(StartActivity.gAppWelcome, ((TextView) deleted.findViewById(R.id.welcome)).getText().toString());

		// Deleting the saved profile turns Continue on both screens into a step on to the profile
		// screen. Saving a single tag again makes it finish once more.
		Persist.delete("tags.ser");
		assertFalse(continueGoesBack(images));
		assertEquals(ProfileViewActivity.class.getName(), next());
		assertFalse(continueGoesBack(deleted));
		assertEquals(ProfileViewActivity.class.getName(), next());
		Persist.saveSelected("tags.ser", Arrays.asList("1"));
		assertTrue(continueGoesBack(deleted));
	}
}
