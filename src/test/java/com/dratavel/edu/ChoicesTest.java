/*
 * Drives the content list screen against the test backend: each test starts the app afresh, opens
 * ChoicesActivity from the menu button or a hand-made intent, and checks rows, indicators and what
 * each tap starts. Helpers read the next started intent from the shared sApp and build that
 * activity where a test goes on. A folder tap changes the list in place, so click returns null for
 * it.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.comms.CommsManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/** Content lists: the menu's "School Info" button (type 17, model8), folders, back and each kind of leaf. */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest
{
	/**
	 * Set in startApp and used by every helper; clearing its queue before a tap lets
	 * getNextStartedActivity see only that tap's start.
	 */
	static ShadowApplication sApp;

	/**
	 * Starts the app against the backend and waits for the newer settings and model8 it serves.
	 * The model is a singleton: it is made afresh, from the shipped files, as a new process would.
	 */
	static Path startApp() throws Exception
	{
		Model.mInstance = null;
		StartActivity.gModel = Model.getInstance();
		Path data = TestBackend.start();
		Robolectric.buildActivity(StartActivity.class).setup();
		sApp = shadowOf((Application) RuntimeEnvironment.getApplication());
		// Waits until both versions read 2, the ones the backend serves; if that takes over ten
		// seconds the assertion fails.
		assertTrue(TestBackend.waitFor(() -> Model.mModel8Version == 2 && Model.mDefaultsVersion == 2));
		// Drops starts made during launch, such as the splash screen, so that helpers see only
		// later ones.
		sApp.clearNextStartedActivities();
		return data;
	}

	static ChoicesActivity openFromMenu()
	{
		MenuViewActivity menu = Robolectric.buildActivity(MenuViewActivity.class).setup().get();
		// Clearing here makes the next started activity the one the button tap starts.
		sApp.clearNextStartedActivities();
		button(menu.getWindow().getDecorView(), "School Info").performClick();
		return Robolectric.buildActivity(ChoicesActivity.class, sApp.getNextStartedActivity()).setup().get();
	}

	/**
	 * Depth-first search returning the first MoButtonView with that caption, or null when none is
	 * found.
	 */
	static MoButtonView button(View v, String caption)
	{
		if (v instanceof MoButtonView && caption.equals(((MoButtonView) v).getCaption()))
			return (MoButtonView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MoButtonView b = button(((ViewGroup) v).getChildAt(i), caption);
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * Asks the adapter for a new row view at that position rather than the one on screen, so it
	 * shows the adapter's current data.
	 */
	static View row(ChoicesActivity c, int pos)
	{
		ListView lv = c.findViewById(R.id.servicesList);
		return lv.getAdapter().getView(pos, null, lv);
	}

	/**
	 * Row names in order, each followed by '|', as in "A|B|"; an empty list gives an empty string.
	 */
	static String names(ChoicesActivity c)
	{
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < ((ListView) c.findViewById(R.id.servicesList)).getAdapter().getCount(); k++)
			sb.append(((TextView) row(c, k).findViewById(R.id.lv_serviceName)).getText()).append('|');
		return sb.toString();
	}

	/** Taps the row of that name; returns the screen it started, or null. */
	static Intent click(ChoicesActivity c, String name)
	{
		// split drops the trailing empty field, so "A|B|" gives two names; a name that contains
		// '|' would never match.
		String[] all = names(c).split("\\|");
		for (int k = 0; k < all.length; k++) {
			if (all[k].equals(name)) {
				((ListView) c.findViewById(R.id.servicesList)).performItemClick(row(c, k), k, k);
				shadowOf(Looper.getMainLooper()).idle();
				// Null when the tap started no activity, as for a folder, which replaces the list
				// in place.
				return sApp.getNextStartedActivity();
			}
		}
		fail("no row " + name + " in " + names(c));
		return null;
	}

	static int indicator(View row)
	{
		// The resource id the indicator drawable was created from, so it can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.type_indicator)).getDrawable()).getCreatedFromResId();
	}

	@Before
	public void setUp() throws Exception
	{
		// Every test gets its own backend and a fresh model; tearDown stops the backend.
		startApp();
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void foldersBackAndEachKindOfLeaf()
	{
		ChoicesActivity c = openFromMenu();
		// No profile yet: entries for user types only (Family documents, Alumni) are left out
		assertEquals("What's new|Contact the school|Term dates|Notes|Useful links|Archive|", names(c));
		WebView desc = c.findViewById(R.id.servicesDesc);
		assertEquals(View.VISIBLE, desc.getVisibility());
		assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("Information for pupils"));
		View folder = row(c, 1);
		assertEquals(R.drawable.ind_note, indicator(row(c, 0)));
		assertEquals(R.drawable.nui_folderindicator, indicator(folder));
		ImageView icon = folder.findViewById(R.id.iv_icon);
		// The row icon arrives asynchronously, so the looper is run until the drawable is set.
		assertTrue(TestBackend.waitFor(() -> icon.getDrawable() != null));

		// Opening a folder starts nothing and replaces the rows with the folder's children.
		assertNull(click(c, "Contact the school"));
		assertEquals(R.drawable.ind_phone, indicator(row(c, 0)));
		assertEquals(R.drawable.ind_map, indicator(row(c, 3)));
		click(c, "Call the school office");
		// Without the permission, the call row only requests CALL_PHONE; the test grants it and
		// replays the result with request code 50, and the call intent is started.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		c.onRequestPermissionsResult(50, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = sApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01234567890", call.getDataString());
		// The email row starts a chooser, which carries the mail intent as EXTRA_INTENT.
		Intent email = click(c, "Email the school office").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("office@demo.dratavel.school", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Intent map = click(c, "Where we are");
		assertEquals(ResultMapViewActivity.class.getName(), map.getComponent().getClassName());
		Robolectric.buildActivity(ResultMapViewActivity.class, map).setup();
		// The map screen's places are read from its static mResultList, which the tap filled.
		ArrayList<ContactDetails> places = ReflectionHelpers.getStaticField(ResultMapViewActivity.class, "mResultList");
		assertEquals("Demo School", places.get(0).getCompany());
		assertEquals(-0.1278, places.get(0).getLong(), 1e-9);
		// Another map row refills the same static list, without building the map screen again.
		click(c, "Sports ground");
		places = ReflectionHelpers.getStaticField(ResultMapViewActivity.class, "mResultList");
		assertEquals("Field Lane, Demotown DT1 2AB", places.get(0).getGeoReference());
		assertEquals(51.5101, places.get(0).getLat(), 1e-9);
		// A plain text row starts nothing.
		assertNull(click(c, "Office hours: 8am to 4pm, Monday to Friday"));
		c.onBackPressed();

		click(c, "Term dates");
		assertEquals("Term dates 2026-27 (PDF)|Autumn term starts|Half term|", names(c));
		assertEquals("2 Sep 2026", ((TextView) row(c, 1).findViewById(R.id.iv_date)).getText());
		assertEquals(NoteviewActivity.class.getName(), click(c, "Half term").getComponent().getClassName());
		c.onBackPressed();

		click(c, "Notes");
		NoteviewActivity note = Robolectric.buildActivity(NoteviewActivity.class, click(c, "School uniform")).setup().get();
		assertTrue(shadowOf((WebView) note.findViewById(R.id.nv_text)).getLastLoadDataWithBaseURL().data.startsWith("<h3>School uniform"));
		// A menu is built and prepared by hand so that the note installs its share intent, read
		// back by shareIntent.
		androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(note);
		note.onCreateOptionsMenu(menu);
		note.onPrepareOptionsMenu(menu);
		Intent share = shareIntent(note);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("School uniform", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Printing waits for the page to finish, so the held WebView's onPageFinished is fired by
		// hand; one print job is then recorded.
		note.onOptionsItemSelected(menu.findItem(R.id.mv_print));
		WebView printed = ReflectionHelpers.getField(note, "mWebView");
		shadowOf(printed).getWebViewClient().onPageFinished(printed, null);
		assertEquals(1, ((java.util.List<?>) ReflectionHelpers.getField(note, "mPrintJobs")).size());
		// The embedded entry passes its iframe markup, not a URL, as the uri extra.
		assertTrue(click(c, "School news (embedded)").getStringExtra("uri").startsWith("<iframe"));
		c.onBackPressed();

		click(c, "Useful links");
		Intent web = click(c, "School news");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		assertEquals(StartActivity.gServerRoot + "news.html", shadowOf((WebView) page.findViewById(R.id.webViewField)).getLastLoadedUrl());
		c.onBackPressed();

		click(c, "Archive");
		// An empty folder shows the noitems toast.
		assertEquals(c.getString(R.string.noitems), ShadowToast.getTextOfLatestToast());
		c.onBackPressed();
		assertEquals(6, names(c).split("\\|").length);
		// Back on the top-level list finishes the activity.
		c.onBackPressed();
		assertTrue(c.isFinishing());
	}

	@Test
	public void mapWithNoPlacesAndAPlaceChosenFromItsMenu() throws Exception
	{
		// The map as play services hands it over; the camera listener is kept to be fired as the map does
		Object[] listener = new Object[1];
		IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
				new Class<?>[] { IGoogleMapDelegate.class }, (proxy, m, args) -> {
					if (m.getName().equals("setOnCameraChangeListener") && args[0] != null)
						listener[0] = args[0];
					return null;
				});
		// With no places set, the map setup and the camera change below are expected to run
		// without throwing.
		ResultMapViewActivity.setResultList(null);
		ResultMapViewActivity map = Robolectric.buildActivity(ResultMapViewActivity.class).setup().get();
		map.onMapReady(new GoogleMap(delegate));
		// The listener is found by signature: each public method taking only a CameraPosition is
		// invoked with a position, as on a camera move.
		for (Method m : listener[0].getClass().getMethods()) {
			if (Arrays.equals(m.getParameterTypes(), new Class<?>[] { CameraPosition.class })) {
				m.setAccessible(true);
				m.invoke(listener[0], new CameraPosition(new LatLng(51.5, -0.1), 10, 0, 0));
			}
		}

		ArrayList<ContactDetails> places = new ArrayList<ContactDetails>();
		places.add(new ContactDetails(7));
		ResultMapViewActivity.setResultList(places);
		// Item id 7 matches the argument given to the one ContactDetails; the selection is handled
		// and the refine index reads 0.
		assertTrue(map.onContextItemSelected(new RoboMenuItem(7)));
		assertEquals(0, Dratavel.getSelectedRefineIndex());
	}

	/** The share intent the note hands to its ShareActionProvider. */
	static Intent shareIntent(Context ctx)
	{
		try {
			// Gets the ActivityChooserModel for the share history file by reflection; its intent
			// is the one the note set.
			Object model = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"), "get",
					ClassParameter.from(Context.class, ctx), ClassParameter.from(String.class, "share_history.xml"));
			return ReflectionHelpers.callInstanceMethod(model, "getIntent");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void userTypeMasksFilterEachLevel()
	{
		// Set before the menu opens, so the parent-only entry Family documents is listed.
		StartActivity.gUserTypes = CommsManager.USERTYPE_PARENT;	// as after a saved profile
		ChoicesActivity c = openFromMenu();
		assertEquals("What's new|Contact the school|Term dates|Notes|Useful links|Family documents|Archive|", names(c));
		assertEquals(DocsLoginActivity.class.getName(), click(c, "Family documents").getComponent().getClassName());
		click(c, "Term dates");
		assertTrue(names(c).contains("Parents' evening|") && !names(c).contains("Staff"));
		c.onBackPressed();
		click(c, "Notes");
		assertEquals("School uniform|Paying for lunches|School news (embedded)|", names(c));
	}

	@Test
	public void styleOneRowsAreStriped()
	{
		// With both styles at 1, row 0 takes the menu button colour and row 1 colour 0.
		StartActivity.gAppStyle = 1;
		StartActivity.gShowChoiceStyle = 1;
		ChoicesActivity c = openFromMenu();
		assertEquals(StartActivity.gMenuButtonBGColour, ((ColorDrawable) row(c, 0).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) row(c, 1).getBackground()).getColor());
		click(c, "Term dates");
		assertEquals("26 Oct 2026", ((TextView) row(c, 2).findViewById(R.id.iv_date)).getText());
	}

	@Test
	public void iframeByFilenameAndBadLinks()
	{
		// MenuViewActivity.choiceView(title, filename): the file opens at once
		String iframe = "<iframe src=\"" + StartActivity.gServerRoot + "news.html\"></iframe>";
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChoicesActivity.class).putExtra("title", "News").putExtra("filename", iframe);
		// With a filename extra, the screen at once starts the WebView screen, which loads the
		// iframe as data.
		ActivityController<ChoicesActivity> news = Robolectric.buildActivity(ChoicesActivity.class, open).setup();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, sApp.getNextStartedActivity()).setup().get();
		assertEquals(iframe, shadowOf((WebView) page.findViewById(R.id.webViewField)).getLastLoadDataWithBaseURL().data);
		// Recreating keeps the title and starts the page again, with the iframe as the uri extra.
		news.recreate();
		assertEquals("News", ((Toolbar) news.get().findViewById(R.id.choicetoolbar)).getTitle());
		assertEquals(iframe, sApp.getNextStartedActivity().getStringExtra("uri"));

		// Two links the screen rejects: one with a four-field map text, and one with null and
		// empty fields.
		Vector<Link> bad = new Vector<Link>();
		bad.add(new Link("Four fields", null, "app://map=School,Lane,Town,51.5", null, 0, 0, null, "app://map=School,Lane,Town,51.5", 0, null));
		bad.add(new Link("Nothing", null, null, null, 0, 0, null, "", 0, null));
		// Set directly, this list is shown by a ChoicesActivity started with an empty intent.
		StartActivity.gCurrentChoicesList = bad;
		ChoicesActivity c = Robolectric.buildActivity(ChoicesActivity.class, new Intent()).setup().get();
		assertNull(click(c, "Four fields"));
		// The four-field map link is logged as short of the five fields expected, and it starts
		// nothing.
		assertTrue(ShadowLog.getLogsForTag("ChoicesActivity").stream().anyMatch(l -> l.msg.contains("4 expected 5")));
		assertNull(click(c, "Nothing"));
		// The empty link starts nothing and shows a toast instead.
		assertEquals("Missing Document Link", ShadowToast.getTextOfLatestToast());
	}
}
