/*
 * Checks the version screen's text and its Clear cache action. The test first seeds three kinds of
 * state: a downloaded PDF in the file cache, a tags.ser file in the app's files directory and a
 * bitmap in gMemoryCache. Clicking the model versions line then clears the file and memory caches.
 * It leaves tags.ser and the cached model JSON in place.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.TextView;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** The version screen (the menu's Version item opens it, see MenuTest) and its Clear cache. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest
{
	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	static String text(Activity a, int id)
	{
		// Reads the shown text of the TextView with the given id.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsVersionsAndClearCacheKeepsSettingsAndLists() throws Exception
	{
		Path data = ChoicesTest.startApp();
		// The serial number line below includes this phone id.
		Data.writeString("phoneid", "1001");	// as the msgs answer stores it
		Path pdf = Paths.get(MoCache.getInstance().getFQCachePath("pdf/term-dates.pdf"));
		Files.copy(data.resolve("content/pdf/term-dates.pdf"), pdf);
		Path tags = Paths.get(RuntimeEnvironment.getApplication().getFilesDir().getPath(), "tags.ser");
		Files.write(tags, new byte[] { 1 });
		StartActivity.gMemoryCache.put("icon", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

		VersionViewActivity v = Robolectric.buildActivity(VersionViewActivity.class).setup().get();
		assertEquals("Demo School", text(v, R.id.ver_appname));
		assertEquals("App Version: 6.4.114 build 275", text(v, R.id.ver_appVersion));
		assertEquals("Device: " + Build.MODEL, text(v, R.id.ver_device));
		assertEquals("OS Version: " + System.getProperty("os.version"), text(v, R.id.ver_osVersion));
		// The last part is computed from the build number: 37 + 275 × 3 = 862.
		assertEquals("Serial No: 9922-1001-" + (37 + 275 * 3), text(v, R.id.ver_serialNo));
		assertEquals("Country: " + Locale.getDefault().getCountry() + " Lang:: " + Locale.getDefault().getLanguage(), text(v, R.id.locale));
		// The model versions text starts with "D 2 " and has an "M8 2" line.
		assertTrue(text(v, R.id.modelVersions).startsWith("D 2 "));
		assertTrue(text(v, R.id.modelVersions).contains(" M8 2\n"));

		v.findViewById(R.id.modelVersions).performClick();
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		assertEquals(0, StartActivity.gMemoryCache.size());
		assertFalse(Files.exists(pdf));
		assertTrue(Files.exists(tags));
		assertTrue(MoCache.getInstance().inCache("json/model8.json"));
	}
}
