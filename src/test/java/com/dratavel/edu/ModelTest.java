/*
 * Checks the settings and content model that are in place before the backend starts, then runs the
 * currency check against the backend. The first check must download the newer model8.json and
 * defaults.json, store version 2 for both and apply them. After the cached model8.json and
 * updates.json are deleted, a second check fetches updates.json again but not model8.json, because
 * its stored version is still current.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dratavel.TestBackend;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.utils.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The settings and content model job, and the currency check. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest
{
	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void startAppliesTheSettingsAndTheCurrencyCheckFetchesNewerFilesOnce() throws Exception
	{
		// These values are read before the backend is started.
		assertEquals("demo", StartActivity.gSchoolCode);
		assertEquals("demo", StartActivity.gAppPrefix);
		assertEquals(Color.parseColor("#0D47A1"), StartActivity.gNavBarColour);
		assertEquals(7, StartActivity.gNoOfMenuItems);
		assertEquals(17, StartActivity.gMoMenuItems.get(0).getItemType());
		assertEquals("Family Documents", StartActivity.gMoMenuItems.get(3).getTitle());

		Link contact = StartActivity.gModel8.get(0);
		assertEquals("Contact the school", contact.mName);
		assertFalse(contact.isLeaf());
		assertTrue(contact.mLinks.get(0).mUrlString.startsWith("app://call="));
		// Counts links restricted to particular user types; at least one must exist.
		int masked = 0;
		for (Link folder : StartActivity.gModel8) {
			if (folder.mLinks != null)
				for (Link l : folder.mLinks)
					if (l.mUserTypes != 0)
						masked++;
		}
		assertTrue(masked > 0);

		TestBackend.start();
		String welcome = StartActivity.gAppWelcome;
		int entries = StartActivity.gModel8.size();
		StartActivity.gModel.checkCurrency(false);
		// Both stored versions reach 2 only after the downloaded files are applied, so the checks
		// below see the new welcome text and one more entry.
		assertTrue(TestBackend.waitFor(() -> "2".equals(Common.loadStringUsingKey("model8.json.ver"))
				&& "2".equals(Common.loadStringUsingKey("defaults.json.ver"))));
		assertEquals("Welcome back to Demo School", StartActivity.gAppWelcome);
		assertFalse(welcome.equals(StartActivity.gAppWelcome));
		assertEquals(entries + 1, StartActivity.gModel8.size());

		File model8 = new File(cachePath("json/model8.json"));
		File updates = new File(cachePath("json/updates.json"));
		assertTrue(model8.delete() && updates.delete());
		StartActivity.gModel.checkCurrency(false);
		// updates.json reappearing shows the second check ran. The wait that follows gives a
		// model8 download time to show, and none must occur since its stored version still
		// matches.
		assertTrue(TestBackend.waitFor(updates::exists));
		settle();
		assertFalse(model8.exists());
	}

	/** Lets a download that should not happen have the time to show. */
	private static void settle()
	{
		long end = System.currentTimeMillis() + 1000;
		TestBackend.waitFor(() -> System.currentTimeMillis() > end);
	}

	private static String cachePath(String name)
	{
		return CacheUtils.getCachePathname(CacheUtils.getFullyQualifiedKey(name), "dratavel", null);
	}
}
