/*
 * Calls StartActivity.gRestapi and NetworkController directly against TestBackend and checks what
 * they store and report. Each Callback result is recorded as "code:result" in mResults. Answers
 * come back on other threads, so tests poll that list with TestBackend.waitFor. setUp starts the
 * backend and builds StartActivity, which sets up gRestapi and the static state the calls fill. A
 * push fed through FirstScreen.push is checked in the notification store and in the broadcasts.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dratavel.TestBackend;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The REST client jobs and the push receipt job, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest
{
	private final List<String> mResults = new ArrayList<String>();
	/**
	 * The first number identifies the call (11 for getCats, 10 for getMsgs here), so "11:1" is a
	 * categories call that succeeded and "11:0" one that failed.
	 */
	private final com.dratavel.lib.restapi.Callback mCallback = (code, result) -> mResults.add(code + ":" + result);
	private Path mData;

	@Before
	public void setUp() throws Exception
	{
		mData = TestBackend.start();
		Robolectric.buildActivity(StartActivity.class).setup();
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void categoriesAndMessagesAreFetchedAndARefusalCallsBackZero()
	{
		StartActivity.gRestapi.getCats("test", mCallback);
		assertTrue(TestBackend.waitFor(() -> mResults.contains("11:1")));
		// Nine tags are fetched but only eight are kept in gFilteredTags; the loop shows that the
		// dropped tag has code 4.
		assertEquals(4, StartActivity.gT2Categories.size());
		assertEquals(9, StartActivity.gAllTags.size());
		assertEquals(8, StartActivity.gFilteredTags.size());
		for (Tag t : StartActivity.gFilteredTags)
			assertTrue(t.getCode() != 4);
		// Dispatcher thread count before the second call; an equal count after it shows that no
		// new dispatcher threads were started.
		long dispatchers = volleyThreads();

		StartActivity.gRestapi.getMsgs("test", mCallback);
		assertTrue(TestBackend.waitFor(() -> mResults.contains("10:1")));
		assertEquals(dispatchers, volleyThreads());
		// The messages answer stores the phone id, and its one notification, message id 101, is
		// loaded back from the store.
		assertEquals("1001", Data.getString("phoneid"));
		CacheUtils.loadNotifications("test");
		assertEquals(1, CacheUtils.getNotificationCount());
		assertEquals(101L, (long) CacheUtils.getNotificationLastEntry().getKey());

		// An unknown school code makes the categories call report 0; the code is restored because
		// gSchoolCode is static and outlives the test.
		StartActivity.gSchoolCode = "nope";
		StartActivity.gRestapi.getCats("test", mCallback);
		assertTrue(TestBackend.waitFor(() -> mResults.contains("11:0")));
		StartActivity.gSchoolCode = "demo";
	}

	@Test
	public void aDocumentThatIsNotAPdfFailsAndNoServerCallsBackZero() throws Exception
	{
		// The served document is HTML, not PDF bytes, so the fetch reports code 4 with success
		// false.
		Files.write(mData.resolve("docs/report-101.pdf"), "<html>Moved</html>".getBytes());
		Map<String, String> headers = new HashMap<String, String>();
		// Basic scheme: the credentials string Base64-encoded; the docid header selects the
		// document.
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo/vs-asmith/2001:0/1".getBytes()));
		headers.put("docid", "101");
		NetworkController.getInstance().connect(RuntimeEnvironment.getApplication(), UrlConstants.GET_DOC, 0, headers, null,
				(code, success, response, error, progress) -> mResults.add(code + ":" + success));
		assertTrue(TestBackend.waitFor(() -> !mResults.isEmpty()));
		assertEquals("[4:false]", mResults.toString());

		// With the backend stopped, the call still reports through the callback, with 0.
		TestBackend.stop();
		StartActivity.gRestapi.getCats("test", mCallback);
		assertTrue(TestBackend.waitFor(() -> mResults.contains("11:0")));
	}

	@Test
	public void aPushIsStoredAndOneWithMoreFetchesMessagesAndBroadcasts() throws Exception
	{
		// The title and the m field become the stored notification; i becomes the messageid extra
		// of the broadcast.
		FirstScreen.push("Sports day moved", "{\"m\":\"Now on Friday\",\"d\":\"12-12-2026\",\"t\":\"09:30\",\"i\":\"900\",\"HM\":\"Y\"}");

		CacheUtils.loadNotifications("test");
		Notification stored = CacheUtils.getNotificationLastEntry().getValue();
		assertEquals("Sports day moved", stored.getTitle());
		assertEquals("Now on Friday", stored.getMessage());

		List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The broadcast may be sent from another thread, so the list is polled.
		assertTrue(TestBackend.waitFor(() -> sent.size() > 0));
		assertEquals("com.dratavel.demo", sent.get(0).getAction());
		assertEquals(900L, sent.get(0).getLongExtra("messageid", -1));
		CacheUtils.loadNotifications("test");
		// Two entries: the pushed one plus the one the fetched messages add.
		assertEquals(2, CacheUtils.getNotificationCount());
	}

	private static long volleyThreads()
	{
		// Counts the live threads that are Volley NetworkDispatcher instances.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
	}
}
