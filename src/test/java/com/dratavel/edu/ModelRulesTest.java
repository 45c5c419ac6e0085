/*
 * Writes a small defaults.json into the cache and applies it, checking that a keyN entry lands in
 * menu slot N - 1 while unnamed slots keep their titles. It then checks the version rule for
 * updates: a listed file whose version equals the stored one is not downloaded, and a higher
 * version is.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratavel.TestBackend;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.utils.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The rules the settings rest on: menu slot numbers and file versions. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest
{
	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void slotNumbersAndVersionsFollowTheirRules() throws Exception
	{
		TestBackend.start();
		try (FileWriter w = new FileWriter(cachePath("json/defaults.json"))) {
			w.write("{\"Version\":\"99\",\"key12Title\":\"Twelve\",\"key9Title\":\"Nine\",\"key25Title\":\"Bad\",\"key12Type\":\"12\",\"aboutustitle\":\"About us\",\"adminpin\":\"1234\",\"appfrontbg\":\"bg.png\"}");
		}
		// Reads the cached file just written, not the backend's copy.
		StartActivity.gModel.applyModel("defaults", false);
		assertEquals("Twelve", StartActivity.gMoMenuItems.get(11).getTitle());
		assertEquals("Nine", StartActivity.gMoMenuItems.get(8).getTitle());
		// Slot 1 is not named in the file, so it keeps the title it already had.
		assertEquals("Our School", StartActivity.gMoMenuItems.get(1).getTitle());
		assertTrue(StartActivity.gLoadModel[2]);
		assertEquals("About us", StartActivity.gAboutUsTitle);

		// The cache has no aboutus.json before this point, so its absence after the wait shows
		// that an equal version triggers no download.
		Common.saveStringUsingKey("aboutus.json.ver", "9");
		StartActivity.gModel.applyUpdates("{\"updates\":[{\"name\":\"aboutus.json\",\"version\":\"9\"}]}");
		settle();
		assertFalse(new File(cachePath("json/aboutus.json")).exists());
		StartActivity.gModel.applyUpdates("{\"updates\":[{\"name\":\"aboutus.json\",\"version\":\"10\"}]}");
		assertTrue(TestBackend.waitFor(() -> new File(cachePath("json/aboutus.json")).exists()));
	}

	/** Lets a download that should not happen have the time to show. */
	private static void settle()
	{
		// waitFor polls a condition that only becomes true once a second has passed, which gives a
		// wrongly started download time to appear.
		long end = System.currentTimeMillis() + 1000;
		TestBackend.waitFor(() -> System.currentTimeMillis() > end);
	}

	private static String cachePath(String name)
	{
		// Builds the same cache path the app uses for a key, so the test reads and writes the
		// app's own files.
		return CacheUtils.getCachePathname(CacheUtils.getFullyQualifiedKey(name), "dratavel", null);
	}
}
