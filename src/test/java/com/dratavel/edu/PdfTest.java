/*
 * Drives the PDF row of the "Term dates" list through its three outcomes: a download with
 * progress, offline use, and a failed download. setUp starts the app with ChoicesTest, opens the
 * choices screen from the menu and clicks "Term dates". A tap either starts ProgressActivity,
 * which loads the file into MoCache and then starts the viewer, or, without a network, uses only
 * the cache. The viewer helper builds the viewer from the intent it is given and returns the text
 * it shows, which each test uses to check what opened.
 */
package com.dratavel.edu;

import static com.dratavel.edu.ChoicesTest.sApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A PDF in a content list: downloaded with its progress, opened in the viewer, offline from the cache. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest
{
	private static final String PDF = "Term dates 2026-27 (PDF)";
	/**
	 * Root of the test data directory returned by ChoicesTest.startApp; tests resolve the served
	 * PDF under it to copy or delete it.
	 */
	Path mData;
	ChoicesActivity mChoices;

	@Before
	public void setUp() throws Exception
	{
		mData = ChoicesTest.startApp();
		mChoices = ChoicesTest.openFromMenu();
		ChoicesTest.click(mChoices, "Term dates");
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	/** Taps the PDF row and opens the progress screen it starts, before the download can end. */
	ProgressActivity tapPdfWithProgress()
	{
		((ListView) mChoices.findViewById(R.id.servicesList)).performItemClick(null, 0, 0);
		// getNextStartedActivity removes the intent from the queue, so the later viewer check sees
		// only what the download starts afterwards.
		Intent progress = sApp.getNextStartedActivity();
		assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
		// setup() runs the screen's lifecycle on the captured intent, so the progress screen is
		// live while the download runs.
		return Robolectric.buildActivity(ProgressActivity.class, progress).setup().get();
	}

	/** What the viewer shows: title, file name and page count, or why it could not open the file. */
	static String viewer(Intent view)
	{
		assertEquals(MuPDFActivity.class.getName(), view.getComponent().getClassName());
		MuPDFActivity a = Robolectric.buildActivity(MuPDFActivity.class, view).setup().get();
		ViewGroup content = a.findViewById(android.R.id.content);
		// The viewer's text is the first child of the first child of the content view; tests
		// expect newline-separated lines, the title first and the page count last, e.g.
		// "...term-dates.pdf\n1 page".
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void downloadShowsProgressThenViewerOpensTheCachedFile()
	{
		ProgressActivity progress = tapPdfWithProgress();
		// peekNextStartedActivity waits for a queued activity without removing it, so the viewer
		// intent can still be taken below.
		assertTrue(TestBackend.waitFor(() -> sApp.peekNextStartedActivity() != null));
		assertEquals("99%", progress.mLabel.getText().toString());
		assertTrue(progress.isFinishing());
		assertTrue(MoCache.getInstance().inCache("pdf/term-dates.pdf"));
		assertTrue(viewer(sApp.getNextStartedActivity()).endsWith("term-dates.pdf\n1 page"));

		// Opened by file name (MenuViewActivity.choiceView): the cached copy opens at once
		Intent byName = new Intent(RuntimeEnvironment.getApplication(), ChoicesActivity.class)
				.putExtra("title", "Term dates").putExtra("filename", "pdf/term-dates.pdf");
		// Built straight from the intent, with the file already cached: the viewer is the next
		// started activity and this choices screen finishes itself, with no progress screen in
		// between.
		ChoicesActivity direct = Robolectric.buildActivity(ChoicesActivity.class, byName).setup().get();
		assertTrue(viewer(sApp.getNextStartedActivity()).startsWith("Term dates\n"));
		assertTrue(direct.isFinishing());
	}

	@Test
	public void offlineOpensOnlyACachedCopy() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the app see no connection; the click then starts
		// nothing (null) and shows the no-network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(ChoicesTest.click(mChoices, PDF));
		assertEquals(mChoices.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());

		// Copying the served file to the cache's full path makes inCache true, so the same offline
		// click now opens the viewer with the row's label as its title.
		Files.copy(mData.resolve("content/pdf/term-dates.pdf"), Paths.get(MoCache.getInstance().getFQCachePath("pdf/term-dates.pdf")));
		assertTrue(viewer(ChoicesTest.click(mChoices, PDF)).startsWith(PDF + "\n"));
	}

	@Test
	public void failedDownloadSaysNotAvailable() throws Exception
	{
		// Removing the served file makes the download fail: the progress screen finishes, a
		// not-available toast shows, no viewer starts and nothing is left in the cache.
		Files.delete(mData.resolve("content/pdf/term-dates.pdf"));
		ProgressActivity progress = tapPdfWithProgress();
		assertTrue(TestBackend.waitFor(progress::isFinishing));
		assertEquals(mChoices.getString(R.string.notavailable), ShadowToast.getTextOfLatestToast());
		assertNull(sApp.getNextStartedActivity());
		assertTrue(!MoCache.getInstance().inCache("pdf/term-dates.pdf"));
	}
}
