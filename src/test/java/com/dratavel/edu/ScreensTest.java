/*
 * Smoke-tests that each screen can be created from the intent its caller sends, without checking
 * what it shows. The single test first loads categories through gRestapi. It then sets the static
 * state some screens read: the current choices list, a one-entry map result list and a docs login.
 * It then builds each activity in turn, so a crash in any lifecycle step fails the test.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Each screen opens from the intent its caller sends. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void everyScreenOpensFromItsCallersIntent() throws Exception
	{
		TestBackend.start();
		Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity.gRestapi.getCats("test", (code, result) -> { });
		// Waits for the categories call to fill gFilteredTags before any screen is built.
		assertTrue(TestBackend.waitFor(() -> StartActivity.gFilteredTags != null));
		// gModel8 as the current list, one ContactDetails for the map screen and a login for the
		// docs screens supply state those screens read when created.
		StartActivity.gCurrentChoicesList = StartActivity.gModel8;
		ArrayList<ContactDetails> places = new ArrayList<ContactDetails>();
		places.add(new ContactDetails(1));
		ResultMapViewActivity.setResultList(places);
		StartActivity.gDocLogin = "asmith";

		open(SplashViewActivity.class, new Intent());
		open(FrontViewActivity.class, new Intent());
		open(MenuViewActivity.class, new Intent());
		// The profile screen gets its title and a usertypes value as extras.
		open(ProfileViewActivity.class, new Intent().putExtra("title", "Please check your choices").putExtra("usertypes", 2));
		open(ChoicesActivity.class, new Intent().putExtra("title", "School Info"));
		open(ChoicesActivity.class, new Intent().putExtra("title", "About").putExtra("filename", "json/aboutus.json"));
		open(InfoActivity.class, new Intent().putExtra("title", "About").putStringArrayListExtra("keys", new ArrayList<String>(Arrays.asList("Version")))
				.putStringArrayListExtra("values", new ArrayList<String>(Arrays.asList("6.4.114"))));
		// The note is passed as an HTML-escaped string.
		open(NoteviewActivity.class, new Intent().putExtra("uri", "&lt;p&gt;Note&lt;/p&gt;").putExtra("name", "Note"));
		open(WebViewActivity.class, new Intent().putExtra("uri", StartActivity.gServerRoot + "news.html").putExtra("name", "News"));
		open(VersionViewActivity.class, new Intent());
		open(RegistrationViewActivity.class, new Intent());
		open(DeletedViewActivity.class, new Intent());
		// A bare ACTION_VIEW intent with no data.
		open(ProgressActivity.class, new Intent(Intent.ACTION_VIEW));
		open(ResultMapViewActivity.class, new Intent());
		open(DocsLoginActivity.class, new Intent());
		open(DocsOTKActivity.class, new Intent());
		open(DocsPasswordActivity.class, new Intent().putExtra("cat", "3").putExtra("logintype", 1));
		open(DocsResetActivity.class, new Intent());
		open(DocsResetPasswordActivity.class, new Intent());
		open(DocsViewActivity.class, new Intent());
		open(PushViewActivity.class, new Intent());
		open(PrivacyPolicyViewActivity.class, new Intent());
		// The viewer gets a path to a file that does not exist and must still be created.
		open(MuPDFActivity.class, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("/no/such.pdf")));
	}

	private static void open(Class<? extends Activity> screen, Intent intent)
	{
		Robolectric.buildActivity(screen, intent).setup();
		TestBackend.waitFor(() -> true);
	}
}
