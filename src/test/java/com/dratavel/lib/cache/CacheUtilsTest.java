/*
 * Tests CacheUtils and MoCache directly. The notification store is keyed by message id and walked
 * through lower and higher entries, a current entry, and positions counted from the newest entry.
 * It is saved and loaded under a name, "test" here. MoCache is checked for queued downloads from
 * TestBackend and for a synchronous bitmap load through gMemoryCache.
 */
package com.dratavel.lib.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.dratavel.TestBackend;
import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules the notifications rest on (end dates and the store's walk), and the file and bitmap cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest
{
	@Test
	public void endDatesCountUntilTheEndOfTheirDay()
	{
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
		assertTrue(CacheUtils.hasCurrentDate(f.format(new Date())));
		// Yesterday's date has passed, while today's counts until its end; an empty or unparseable
		// date counts as current.
		assertFalse(CacheUtils.hasCurrentDate(f.format(new Date(System.currentTimeMillis() - 86400000L))));
		assertTrue(CacheUtils.hasCurrentDate(""));
		assertTrue(CacheUtils.hasCurrentDate("soon"));
	}

	@Test
	public void theStoreWalksByMessageIdCountsTheLiveOnesAndSurvivesAReload()
	{
		CacheUtils.deleteNotifications();
		for (long id = 1; id <= 4; id++)
			CacheUtils.putNotification(id, notification(id, id == 2 ? 2 : 0));
		CacheUtils.saveNotifications("test");
		CacheUtils.loadNotifications("test");

		// Four stored but a count of three: the status-2 entry is not counted.
		assertEquals(3, CacheUtils.getNotificationCount());
		// After a reload the current entry is the highest id, and the last entry sits at position
		// 0.
		assertEquals(4L, (long) CacheUtils.getNotificationCurrentEntry().getKey());
		assertEquals(0, CacheUtils.getNotificationPosition(CacheUtils.getNotificationLastEntry()));
		assertEquals(2L, (long) CacheUtils.getNotificationLowerEntry(3L).getKey());
		assertEquals(2, CacheUtils.getNotificationPosition(CacheUtils.getNotificationLowerEntry(2L)));
		// Lower and higher entries return null past either end of the ids.
		assertNull(CacheUtils.getNotificationLowerEntry(1L));
		assertNull(CacheUtils.getNotificationHigherEntry(4L));
		// The current entry is set under the store name to the entry above id 2, which is 3.
		CacheUtils.setNotificationCurrentEntry(CacheUtils.getNotificationHigherEntry(2L), "test");
		assertEquals(3L, (long) CacheUtils.getNotificationCurrentEntry().getKey());

		// Updating id 2 with status 0 keeps its stored status of 2.
		CacheUtils.updateOrCreateNotification(notification(2, 0));
		assertEquals(2, CacheUtils.getNotificationHigherEntry(1L).getValue().getStatus());
		// After deleting, a reload finds nothing, so the saved copy is gone too.
		CacheUtils.deleteNotifications();
		CacheUtils.loadNotifications("test");
		assertEquals(0, CacheUtils.getNotificationCount());
	}

	@Test
	public void queuedDownloadsRunTwoAtATimeAndAFileCanBeFetchedAgain() throws Exception
	{
		TestBackend.start();
		MoCache cache = MoCache.getInstance();
		String[] names = { "json/aboutus.json", "json/model8.json", "news.html" };
		for (String name : names)
			cache.loadToCache(name, true, 0, null, null);
		// After 1.5 seconds the third file is still missing, since downloads run two at a time; it
		// arrives later.
		Thread.sleep(1500);
		assertFalse(cache.inCache(names[2]));
		assertTrue(TestBackend.waitFor(() -> cache.inCache(names[2])));

		// Deleting the cached file and loading it again fetches it once more.
		assertTrue(new File(cache.getFQCachePath(names[0])).delete());
		cache.loadToCache(names[0], false, 0, null, null);
		assertTrue(TestBackend.waitFor(() -> cache.inCache(names[0])));
		TestBackend.stop();
	}

	@Test
	public void aBitmapAskedForSynchronouslyIsReturned()
	{
		// A fresh four-entry memory cache, so the bitmap load does not depend on earlier tests.
		StartActivity.gMemoryCache = new LruCache<String, Bitmap>(4);
		assertNotNull(MoCache.getInstance().syncGetBitmapByName(null, "icons/web.png", 48, 48, 1));
	}

	private static Notification notification(long id, int status)
	{
		Notification n = new Notification();
		n.setMsgId(id);
		n.setTitle("Message " + id);
		n.setStatus(status);
		return n;
	}
}
