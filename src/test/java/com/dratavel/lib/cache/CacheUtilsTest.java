package com.dratavel.lib.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratavel.edu.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules the notifications rest on: end dates and the store's walk. */
@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest
{
	@Test
	public void endDatesCountUntilTheEndOfTheirDay()
	{
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
		assertTrue(CacheUtils.hasCurrentDate(f.format(new Date())));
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

		assertEquals(3, CacheUtils.getNotificationCount());
		assertEquals(4L, (long) CacheUtils.getNotificationCurrentEntry().getKey());
		assertEquals(0, CacheUtils.getNotificationPosition(CacheUtils.getNotificationLastEntry()));
		assertEquals(2L, (long) CacheUtils.getNotificationLowerEntry(3L).getKey());
		assertEquals(2, CacheUtils.getNotificationPosition(CacheUtils.getNotificationLowerEntry(2L)));
		assertNull(CacheUtils.getNotificationLowerEntry(1L));
		assertNull(CacheUtils.getNotificationHigherEntry(4L));
		CacheUtils.setNotificationCurrentEntry(CacheUtils.getNotificationHigherEntry(2L), "test");
		assertEquals(3L, (long) CacheUtils.getNotificationCurrentEntry().getKey());

		CacheUtils.updateOrCreateNotification(notification(2, 0));
		assertEquals(2, CacheUtils.getNotificationHigherEntry(1L).getValue().getStatus());
		CacheUtils.deleteNotifications();
		CacheUtils.loadNotifications("test");
		assertEquals(0, CacheUtils.getNotificationCount());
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
