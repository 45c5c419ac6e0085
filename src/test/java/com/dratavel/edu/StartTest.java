/*
 * Covers where the app goes on start: FirstScreen.open lands on either the profile screen or the
 * menu. The choice depends on whether a profile exists and on gProfileResetDate against the stored
 * LastProfileResetDate, both in dd-MM-yyyy form. A reset date that does not parse counts as no
 * reset. A profile saved before a reset date that has passed reopens the profile, with the reset
 * message and the saved choices checked.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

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
		Intent next = FirstScreen.open(false);
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		// Categories were fetched on the way, so four are loaded.
		assertEquals(4, StartActivity.gT2Categories.size());

		// categories already loaded: the profile screen opens at once
		Robolectric.buildActivity(SplashViewActivity.class).setup();
		// The splash screen routes after a delay; advancing the main looper by a second lets it
		// start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ProfileViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSavedProfileOpensTheMenu()
	{
		assertEquals(MenuViewActivity.class.getName(), FirstScreen.open(true).getComponent().getClassName());
	}

	@Test
	public void resetDatesThatDoNotParseCountAsNone()
	{
		// An unparseable reset date counts as none, so a saved profile still opens the menu.
		StartActivity.gProfileResetDate = "September 2026";
		assertEquals(MenuViewActivity.class.getName(), FirstScreen.open(true).getComponent().getClassName());
		StartActivity.gProfileResetDate = "02-01-2026";
		// An unparseable stored last-reset date with a parseable reset date; without a saved
		// profile the profile screen opens, and the bad date does not stop it.
		Data.writeString("LastProfileResetDate", "last year");
		assertEquals(ProfileViewActivity.class.getName(), FirstScreen.open(false).getComponent().getClassName());
	}

	@Test
	public void aProfileSavedBeforeThePassedResetDateOpensTheProfileWithTheResetMessageAndItsChoices()
	{
		// Saved choice Year 7, last reset on 01-01-2026, reset date 02-01-2026: the reset falls
		// after the save.
		Persist.saveSelected("tags.ser", Arrays.asList("2_Year7"));
		Data.writeString("LastProfileResetDate", "01-01-2026");
		StartActivity.gProfileResetDate = "02-01-2026";
		Intent next = FirstScreen.open(false);
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(StartActivity.gProfileResetMessage.length() > 0);

		ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, next).setup().get();
		assertEquals(StartActivity.gProfileResetMessage, ((TextView) profile.findViewById(R.id.profilesmsgT2)).getText().toString());
		// Boxes appear only after categories load; 21002 is row 2, Year 7, which is checked from
		// the saved list while Whole School is not.
		assertTrue(TestBackend.waitFor(() -> profile.findViewById(21002) != null));
		CheckBox year7 = profile.findViewById(21002);
		assertEquals("    Year 7", year7.getText().toString());
		assertTrue(year7.isChecked());
		assertFalse(((CheckBox) profile.findViewById(21000)).isChecked());
		// Saving the restored choices goes on to the menu.
		shadowOf(profile).clickMenuItem(R.id.saveprofile);
		assertEquals(MenuViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
	}
}
