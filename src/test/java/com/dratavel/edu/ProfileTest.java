/*
 * Checks the profile editing screen: categories shown as check boxes, a limit of eight saved
 * choices, confirm codes checked by the server, and what a save writes. setUp appends two
 * categories to the backend's categories.properties before FirstScreen.open(false) starts the app.
 * This gives the screen a Clubs group with four entries and a Governors category that needs code
 * 2468. Each check box is found by view id 21000 plus its row position; group header rows have no
 * box. A save writes the selected tag codes to tags.ser through Persist, records today's date,
 * empties the notification store and starts the menu.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile job: categories as check boxes, confirm codes, save rules, on to the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileTest
{
	private ProfileViewActivity mProfile;

	@Before
	public void setUp() throws Exception
	{
		// One more category: clubs for the eight-tag limit, and a category that needs a code
		Files.write(TestBackend.start().resolve("categories.properties"), ("\ncat.5.name=Clubs\ncat.5.order=5\n"
				+ "cat.5.groups=Chess,Drama,Choir,Band\ncat.6.name=Governors\ncat.6.order=6\ncat.6.confirmcode=2468\n").getBytes(),
				StandardOpenOption.APPEND);
		Intent profile = FirstScreen.open(false);
		assertEquals(ProfileViewActivity.class.getName(), profile.getComponent().getClassName());
		mProfile = Robolectric.buildActivity(ProfileViewActivity.class, profile).setup().get();
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	private CheckBox box(int position)
	{
		// Position 1, a group header, has no box at 21001, so this returns null there.
		return mProfile.findViewById(21000 + position);
	}

	@Test
	public void choicesAreSavedAndTheMenuOpens()
	{
		// Whole School, [Year Groups], Year 7, Year 8, Year 9, [Sports Teams], Football, Netball, ...
		assertEquals("Whole School", box(0).getText().toString());
		// Row 1 is the Year Groups header; group members are indented by four spaces.
		assertNull(box(1));
		assertEquals("    Year 7", box(2).getText().toString());
		// Back with nothing selected warns of no selection; once boxes have changed, back warns of
		// unsaved changes and the screen stays open.
		mProfile.onBackPressed();
		assertEquals(mProfile.getString(R.string.noselection), ShadowToast.getTextOfLatestToast());

		box(0).performClick();
		box(2).performClick();
		mProfile.onBackPressed();
		assertEquals(mProfile.getString(R.string.unsavedchanges), ShadowToast.getTextOfLatestToast());
		assertFalse(mProfile.isFinishing());

		// A stored notification lets the save be shown to empty the notification store.
		CacheUtils.putNotification(1L, new Notification());
		shadowOf(mProfile).clickMenuItem(R.id.saveprofile);
		// Whole School saves as "1", and Year 7 under category 2 saves as "2_Year7".
		assertEquals(Arrays.asList("1", "2_Year7"), Persist.loadSelected("tags.ser"));
		// The reset date is stored in dd-MM-yyyy form, the same form StartTest compares against.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), Data.getString("LastProfileResetDate"));
		assertEquals(0, CacheUtils.getNotificationCount());
		assertEquals(MenuViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
		assertTrue(mProfile.isFinishing());
	}

	@Test
	public void saveRefusesMoreThanEightChoices()
	{
		// Whole School, Year 7-9, Football, Netball, Chess, Drama, Choir: nine
		for (int p : new int[] { 0, 2, 3, 4, 6, 7, 9, 10, 11 })
			box(p).performClick();
		// A refused save shows a toast beginning "Due to recent changes", writes no tags.ser and
		// keeps the screen open.
		mProfile.onSaveClick(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Due to recent changes"));
		assertNull(Persist.loadSelected("tags.ser"));
		assertFalse(mProfile.isFinishing());

		// Unchecking Choir leaves eight choices, and that save is accepted.
		box(11).performClick();
		mProfile.onSaveClick(null);
		assertEquals(8, Persist.loadSelected("tags.ser").size());
		assertTrue(mProfile.isFinishing());
	}

	@Test
	public void aConfirmCodeIsCheckedByTheServer()
	{
		CheckBox governors = box(13);
		assertEquals("Governors", governors.getText().toString());
		governors.performClick();
		// Cancelling the code dialog leaves the box unchecked; idling the main looper runs any
		// work posted by the cancel before the check.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(governors.isChecked());
		// Tries a wrong code, an empty code and the configured 2468; only 2468 leaves the box
		// checked.
		for (String code : new String[] { "1111", "", "2468" }) {
			governors.performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(mProfile.getString(R.string.enterpassword) + " Governors",
					((TextView) dialog.findViewById(R.id.t2prompt)).getText().toString());
			((EditText) dialog.findViewById(R.id.t2txtcode)).setText(code);
			dialog.findViewById(R.id.t2btnconfirm).performClick();
			// An empty code gets the enter-password prompt naming Governors; a non-empty code gets
			// registered for 2468 and invalid code otherwise.
			String expected = code.isEmpty() ? mProfile.getString(R.string.enterpassword) + "Governors"
					: mProfile.getString(code.equals("2468") ? R.string.registered : R.string.invalidcode);
			// The server's answer arrives asynchronously, so the expected toast is polled for; the
			// code is the assertion message to show which round failed.
			assertTrue(code, TestBackend.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(code, code.equals("2468"), governors.isChecked());
			// Each round dismisses its dialog so the next click's getLatestDialog is a new one.
			dialog.dismiss();
		}
		mProfile.onSaveClick(null);
		// Governors alone is saved as its category code "6".
		assertEquals(Arrays.asList("6"), Persist.loadSelected("tags.ser"));
	}
}
