package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dratavel.TestBackend;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The start job: launcher, splash, first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void setUp() throws Exception
	{
		TestBackend.start();
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	@Test
	public void noSavedProfileFetchesCategoriesAndOpensProfile()
	{
		Intent next = FirstScreen.open(false);
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, StartActivity.gT2Categories.size());
	}

	@Test
	public void aSavedProfileOpensTheMenu()
	{
		assertEquals(MenuViewActivity.class.getName(), FirstScreen.open(true).getComponent().getClassName());
	}

	@Test
	public void aProfileSavedBeforeThePassedResetDateOpensTheProfileWithTheResetMessage()
	{
		Persist.saveSelected("tags.ser", Arrays.asList("2_Year7"));
		Data.writeString("LastProfileResetDate", "01-01-2026");
		StartActivity.gProfileResetDate = "02-01-2026";
		Intent next = FirstScreen.open(false);
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(StartActivity.gProfileResetMessage, next.getStringExtra("title"));
		assertTrue(next.getStringExtra("title").length() > 0);
	}
}
