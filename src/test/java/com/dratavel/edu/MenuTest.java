/*
 * Opens the menu from a saved profile and clicks its seven buttons by slot. Each click is checked
 * against the screen, dialog or shared choices list it leads to, followed by the options menu
 * items and back. The second test rebuilds the menu for several combinations of style statics and
 * then with reorganising switched on. Because test methods share StartActivity statics, tearDown
 * puts each changed one back.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu: buttons from the settings, the options menu, back; each style's layout. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	/**
	 * Reassigned in the style test, so button() and click() always act on the latest menu.
	 */
	private MenuViewActivity mMenu;

	@Before
	public void setUp() throws Exception
	{
		TestBackend.start();
		Intent menu = FirstScreen.open(true);
		assertEquals(MenuViewActivity.class.getName(), menu.getComponent().getClassName());
		mMenu = Robolectric.buildActivity(MenuViewActivity.class, menu).setup().get();
	}

	/**
	 * Any static a test here changes must be reset, or it would alter the layout or back behaviour
	 * of later tests in the same process.
	 */
	@After
	public void tearDown()
	{
		// The test methods share the settings: back to those of defaults.json
		StartActivity.gFrontScreenType = 1;
		StartActivity.gAppStyle = StartActivity.gFamilyButNoOfCols = 0;
		StartActivity.gShowPushPanelFirstRow = StartActivity.gAllowMenuReorg = false;
		StartActivity.gFirstMenuItem = -1;
		TestBackend.stop();
	}

	private MoButtonView button(int slot)
	{
		// The button id is looked up by name, so slot 0 is menu_button0.
		return mMenu.findViewById(mMenu.getResources().getIdentifier("menu_button" + slot, "id", mMenu.getPackageName()));
	}

	/** Clicks a menu button and gives the screen it started. */
	private Intent click(int slot)
	{
		button(slot).performClick();
		// Running the main looper lets posted work complete. The returned intent is null when the
		// click starts nothing, as with Contact and Calendar.
		shadowOf(Looper.getMainLooper()).idle();
		return FirstScreen.app().getNextStartedActivity();
	}

	@Test
	public void buttonsAndOptionsOpenTheirScreens()
	{
		// key1..key7: School Info 17, Our School 10, School News 30, Family Documents 40, Contact 0, Search 5, Calendar 23
		Intent choices = click(0);
		assertEquals(ChoicesActivity.class.getName(), choices.getComponent().getClassName());
		assertEquals("School Info", choices.getStringExtra("title"));
		// The choices screen works on a shared static list, and School Info must point it at
		// gModel8 itself rather than at a copy.
		assertSame(StartActivity.gModel8, StartActivity.gCurrentChoicesList);
		click(1);
		assertSame(StartActivity.gAboutUs, StartActivity.gCurrentChoicesList);
		Intent web = click(2);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("uri").endsWith("/news.html"));
		assertEquals("School News", web.getStringExtra("name"));
		assertEquals(DocsLoginActivity.class.getName(), click(3).getComponent().getClassName());

		assertNull(click(4));
		AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
		// The call permission is granted before the positive button is clicked, so the call intent
		// is actually started.
		FirstScreen.app().grantPermissions(Manifest.permission.CALL_PHONE);
		contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = FirstScreen.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01234567890", call.getDataString());
		click(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button starts an intent that wraps the mail intent in EXTRA_INTENT, so the
		// address is read from that inner intent.
		Intent mail = FirstScreen.app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("office@demo.dratavel.school", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(5);
		Dialog search = ShadowDialog.getLatestDialog();
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("Please enter the text that you would like to search for.", ShadowToast.getTextOfLatestToast());
		assertNull(click(6));	// the calendar id is only checked

		shadowOf(mMenu).clickMenuItem(R.id.menuabout);
		Intent about = FirstScreen.app().getNextStartedActivity();
		assertEquals("App Name:", about.getStringArrayListExtra("keys").get(0));
		assertEquals("Demo School", about.getStringArrayListExtra("values").get(0));
		// recreate checks that the info screen rebuilds with the same title and one row per key.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().recreate().get();
		assertEquals(about.getStringExtra("title"), ((Toolbar) info.findViewById(R.id.info_toolbar)).getTitle());
		assertEquals(about.getStringArrayListExtra("keys").size(), ((ListView) info.findViewById(R.id.info_list)).getAdapter().getCount());
		shadowOf(mMenu).clickMenuItem(R.id.menuprivacy);
		assertEquals(PrivacyPolicyViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		mMenu.onOptionsItemSelected(((Toolbar) mMenu.findViewById(R.id.pv_toolbar)).getMenu().findItem(R.id.menuversion));
		assertEquals(VersionViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
		shadowOf(mMenu).clickMenuItem(R.id.menucontact);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != contact);
		// Clearing the categories makes the profile action load them again before the profile
		// screen starts, hence the wait for that screen.
		StartActivity.gT2Categories = null;
		shadowOf(mMenu).clickMenuItem(R.id.menuprofile);
		assertTrue(TestBackend.waitFor(() -> FirstScreen.app().peekNextStartedActivity() != null));
		assertEquals(ProfileViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
		assertEquals(4, StartActivity.gT2Categories.size());

		// With the default front type, back starts the front screen and leaves the menu running.
		mMenu.onBackPressed();
		assertEquals(FrontViewActivity.class.getName(), FirstScreen.app().getNextStartedActivity().getComponent().getClassName());
		assertFalse(mMenu.isFinishing());
	}

	@Test
	public void frontScreenType2LeavesOnTheSecondBack()
	{
		// With type 2, the first back only shows the exit toast and the second finishes without
		// starting a screen.
		StartActivity.gFrontScreenType = 2;
		mMenu.onBackPressed();
		assertEquals(mMenu.getString(R.string.str_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(mMenu.isFinishing());
		mMenu.onBackPressed();
		assertTrue(mMenu.isFinishing());
		assertNull(FirstScreen.app().getNextStartedActivity());
	}

	@Test
	public void eachStyleOpensAndReorganisingRotatesTheButtons()
	{
		// appStyle, push panel on the first row, family buttons in two columns: each layout
		int[][] styles = { { 0, 1, 0 }, { 0, 0, 2 }, { 1, 0, 0 }, { 1, 1, 0 }, { 1, 0, 2 }, { 1, 1, 2 }, { 2, 0, 0 }, { 3, 0, 0 } };
		for (int[] s : styles) {
			StartActivity.gAppStyle = s[0];
			StartActivity.gShowPushPanelFirstRow = s[1] == 1;
			StartActivity.gFamilyButNoOfCols = s[2];
			mMenu = Robolectric.buildActivity(MenuViewActivity.class).setup().get();
			assertEquals("School Info", button(0).getCaption());
			assertEquals("Calendar", button(6).getCaption());
		}
		StartActivity.gAllowMenuReorg = true;
		// With reorganising on, slot i shows item (i + 3) mod 7. For example, slot 0 shows item 3
		// and slot 4 shows item (4 + 3) mod 7 = 0, and clicking slot 0 follows the moved item.
		StartActivity.gFirstMenuItem = 3;
		mMenu = Robolectric.buildActivity(MenuViewActivity.class).setup().get();
		String[] rotated = { "Family Documents", "Contact", "Search", "Calendar", "School Info", "Our School", "School News" };
		for (int i = 0; i < rotated.length; i++)
			assertEquals(rotated[i], button(i).getCaption());
		assertEquals(DocsLoginActivity.class.getName(), click(0).getComponent().getClassName());
	}
}
