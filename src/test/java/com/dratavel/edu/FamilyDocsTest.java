/*
 * Drives the family documents flow under Robolectric against the test backend, screen by screen.
 * Each step either follows the intent the previous screen started or builds a screen directly,
 * then types into its fields, clicks, and checks a toast, a list row or the next intent. The
 * helpers chain together: enter fills id and text pairs and clicks, toast wraps enter and returns
 * the latest toast text, and next waits for a started intent and builds its activity. The
 * application's queue of started intents links the steps, and each call to next consumes one entry
 * from it. The refusal test stores the login through Data and StartActivity statics before opening
 * a screen directly, so it does not have to walk the earlier steps.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The family documents job: login, one-time key or password, reset question, document list, viewer. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDocsTest
{
	/**
	 * Its queue of started intents is the only way these tests see which screen a click led to.
	 */
	private ShadowApplication mApp;
	/**
	 * Root returned by TestBackend.start; the viewer check compares the opened file with a
	 * document under it.
	 */
	private Path mData;

	/**
	 * The backend starts before StartActivity is built. The intent StartActivity starts is then
	 * cleared, so the first next() in a test sees only what the test itself caused.
	 */
	@Before
	public void setUp() throws Exception
	{
		mData = TestBackend.start();
		mApp = shadowOf((Application) RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(StartActivity.class).setup();
		mApp.clearNextStartedActivities();
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	/** Waits for the next screen, checks it is cls and opens it. */
	private <T extends Activity> T next(Class<T> cls)
	{
		// The result of waitFor is asserted here, so a click that starts nothing fails the test
		// instead of leading to a null intent below.
		assertTrue(TestBackend.waitFor(() -> mApp.peekNextStartedActivity() != null));
		Intent i = mApp.getNextStartedActivity();
		// Only the target class is compared; the intent itself, with its extras, is handed to the
		// built activity.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private <T extends Activity> T open(Class<T> cls)
	{
		return Robolectric.buildActivity(cls).setup().get();
	}

	/**
	 * Depth-first search for the first MoButtonView with exactly this caption. It returns null
	 * when there is none, so a wrong caption surfaces as a NullPointerException at the caller's
	 * performClick.
	 */
	private static View button(View v, String caption)
	{
		if (v instanceof MoButtonView && caption.equals(((MoButtonView) v).getCaption()))
			return v;
		// The instanceof test in the condition ends the loop at once for views that have no
		// children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = button(((ViewGroup) v).getChildAt(i), caption);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Types the texts into the fields ids (in pairs) and clicks the button. */
	private static void enter(Activity a, int button, Object... fields)
	{
		// fields must alternate Integer view ids and String texts, so it needs an even number of
		// items.
		for (int i = 0; i < fields.length; i += 2)
			((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		// The click comes after every field is set, so the screen's handler reads the whole form.
		a.findViewById(button).performClick();
	}

	/** Clicks and waits for the toast. */
	private static String toast(Activity a, int button, Object... fields)
	{
		// The reset comes first so a toast from an earlier call cannot satisfy the wait. The
		// wait's result is not asserted; a missing toast shows up in the caller's check of the
		// text.
		ShadowToast.reset();
		enter(a, button, fields);
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** From the menu's button to the login screen, where login is typed (null: the one shown is kept). */
	private String login(MenuViewActivity menu, String login)
	{
		// Returns the text the login field held before typing, which lets the test check that an
		// earlier login is prefilled.
		button(menu.getWindow().getDecorView(), "Family Documents").performClick();
		DocsLoginActivity a = next(DocsLoginActivity.class);
		String shown = ((TextView) a.findViewById(R.id.di_login)).getText().toString();
		enter(a, R.id.di_continue, R.id.di_login, login == null ? shown : login);
		return shown;
	}

	private static String row(ListView lv, int i, int id)
	{
		// Makes the list create its row views, so getChildAt(i) has a row to read.
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void passwordResetAndOneTimeKeyLeadToDocuments() throws Exception
	{
		MenuViewActivity menu = Robolectric.buildActivity(MenuViewActivity.class).setup().get();
		// Waits until the stored phone id is set, then drops any screens started meanwhile, so the
		// flow starts from an empty queue.
		TestBackend.waitFor(() -> Data.getString("phoneid") != null);
		mApp.clearNextStartedActivities();

		// a login with a password: the password screen, then its documents; back goes to the menu
		login(menu, "asmith");
		// A login that already has a password goes to the password screen, and the right password
		// leads to the document list.
		enter(next(DocsPasswordActivity.class), R.id.dp_continue, R.id.dp_pwd1, "Summer2024!");
		DocsViewActivity docs = next(DocsViewActivity.class);
		assertEquals("13-12-2024 - Sam Smith", row(docs.findViewById(R.id.docs_lv_results), 1, R.id.doc_detail));
		docs.onBackPressed();
		// Back from the documents starts the menu with FLAG_ACTIVITY_CLEAR_TOP as its only flag,
		// since the flags are compared for equality.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, mApp.peekNextStartedActivity().getFlags());
		next(MenuViewActivity.class);

		// reset: the login is remembered, the question asked, a right answer leads to a new password
		assertEquals("asmith", login(menu, null));
		next(DocsPasswordActivity.class).findViewById(R.id.dp_reset).performClick();
		DocsResetActivity reset = next(DocsResetActivity.class);
		assertTrue(((TextView) reset.findViewById(R.id.dr_welcome)).getText().toString().endsWith("Name of your first pet?"));
		enter(reset, R.id.dr_reset, R.id.dr_answer, "Rex");
		// Both password fields, a new question and an answer are sent; success goes straight to
		// the documents. Logging in again with the new password then proves it was stored.
		enter(next(DocsResetPasswordActivity.class), R.id.drp_continue, R.id.drp_pwd1, "Winter2025!", R.id.drp_pwd2, "Winter2025!",
				R.id.drp_question, "Favourite colour?", R.id.drp_answer, "Green");
		next(DocsViewActivity.class);
		login(menu, "asmith");
		enter(next(DocsPasswordActivity.class), R.id.dp_continue, R.id.dp_pwd1, "Winter2025!");
		next(DocsViewActivity.class);

		// a new login: one-time key, then password, question and answer, then a document in the viewer
		login(menu, "bjones");
		enter(next(DocsOTKActivity.class), R.id.do_continue, R.id.do_otk, "K7Q2M9");
		enter(next(DocsResetPasswordActivity.class), R.id.drp_continue, R.id.drp_pwd1, "Autumn2024!", R.id.drp_pwd2, "Autumn2024!",
				R.id.drp_question, "Favourite colour?", R.id.drp_answer, "Blue");
		docs = next(DocsViewActivity.class);
		ListView lv = docs.findViewById(R.id.docs_lv_results);
		assertEquals("Autumn term report", row(lv, 0, R.id.doc_title));
		assertEquals("13-12-2024 - Bea Jones", row(lv, 0, R.id.doc_detail));
		shadowOf(lv).performItemClick(0);
		assertTrue(TestBackend.waitFor(() -> mApp.peekNextStartedActivity() != null));
		Intent view = mApp.getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer's data is a file path, and its bytes must equal the backend's copy of the
		// document.
		assertArrayEquals(Files.readAllBytes(mData.resolve("docs/report-103.pdf")), Files.readAllBytes(Paths.get(view.getData().toString())));

		// a second tap takes it from the cache, even with the server gone
		TestBackend.stop();
		shadowOf(lv).performItemClick(0);
		assertEquals(view.getData(), mApp.getNextStartedActivity().getData());
	}

	@Test
	public void eachStepChecksItsFieldsInOrder()
	{
		// Each screen is built directly. A field holding only a space gets the "enter" message, so
		// input is trimmed before the empty check.
		assertEquals("Please enter your login", toast(open(DocsLoginActivity.class), R.id.di_continue, R.id.di_login, " "));
		// The one-time key screen needs a stored login to work with.
		Data.writeString("docslogin", "bjones");
		assertEquals("Please enter your one-time-key", toast(open(DocsOTKActivity.class), R.id.do_continue, R.id.do_otk, " "));
		DocsPasswordActivity pw = open(DocsPasswordActivity.class);
		assertEquals("Please enter your password", toast(pw, R.id.dp_continue, R.id.dp_pwd1, " "));
		// The padded text is nine characters, but only seven after trimming, so the length rule
		// applies to trimmed input.
		assertEquals("Passwords must have at least eight characters", toast(pw, R.id.dp_continue, R.id.dp_pwd1, " Summer2 "));
		assertEquals("Please enter the answer to the reset security question",
				toast(open(DocsResetActivity.class), R.id.dr_reset, R.id.dr_answer, " "));
		DocsResetPasswordActivity set = open(DocsResetPasswordActivity.class);
		int[] f = { R.id.drp_pwd1, R.id.drp_pwd2, R.id.drp_question, R.id.drp_answer };
		// Each row holds the two passwords, the question, the answer, and the expected message
		// prefix. The rows fix the order of checks: the first password, then the second, then the
		// length, then the match, and only then the question and answer. The fifth row shows that
		// a padded second password still matches the first.
		String[][] cases = {
				{ " ", "Autumn2024!", "Q?", "A", "Please enter your password" },
				{ "Autumn2024!", " ", "Q?", "A", "Please re-enter your password" },
				{ "Autumn2", "Autumn2024!", "", "", "Passwords must have at least eight characters" },
				{ "Autumn2024!", "Autumn2025!", "", "", "Passwords do not match, please try again" },
				{ "Autumn2024!", " Autumn2024! ", " ", "A", "Please provide a security question" },
				{ "Autumn2024!", "Autumn2024!", "Q?", " ", "Please provide the answer to the security question" } };
		for (String[] c : cases)
			assertTrue(c[4], toast(set, R.id.drp_continue, f[0], c[0], f[1], c[1], f[2], c[2], f[3], c[3]).startsWith(c[4]));
		// No refusal in the loop started a screen.
		assertEquals(null, mApp.getNextStartedActivity());
	}

	@Test
	public void serverRefusalsKeepTheUserOnTheStep()
	{
		// Each message here comes from the backend refusing the request, and each screen stays
		// open.
		assertEquals("Unrecognised or disabled login, please try again later",
				toast(open(DocsLoginActivity.class), R.id.di_continue, R.id.di_login, "nobody"));
		Data.writeString("docslogin", "bjones");
		assertEquals("The One-Time-Key is incorrect. Please re-enter.",
				toast(open(DocsOTKActivity.class), R.id.do_continue, R.id.do_otk, "K7Q2M8"));
		// The password and reset screens are opened directly, so the login and household are set
		// in the statics a previous step would have filled.
		StartActivity.gDocLogin = "asmith";
		StartActivity.gHouseholdId = 501;
		assertEquals("The password for the login is incorrect. Please re-enter.",
				toast(open(DocsPasswordActivity.class), R.id.dp_continue, R.id.dp_pwd1, "Summer2025!"));
		assertEquals("The answer to the reset question is incorrect. Please correct and re-enter.",
				toast(open(DocsResetActivity.class), R.id.dr_reset, R.id.dr_answer, "Max"));
		StartActivity.gDocLogin = "bjones";
		StartActivity.gHouseholdId = 502;
		StartActivity.gStudentId = 2002;
		assertTrue(toast(open(DocsResetPasswordActivity.class), R.id.drp_continue, R.id.drp_pwd1, "password1", R.id.drp_pwd2, "password1",
				R.id.drp_question, "Q?", R.id.drp_answer, "A").startsWith("The password is too weak"));
		// A direct onResult call with these arguments must show the generic validation message and
		// start no screen.
		open(DocsResetPasswordActivity.class).onResult(2, false, null, null, null);
		assertEquals("0 : unexpected validation error.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, mApp.getNextStartedActivity());
	}
}
