/*
 * Checks colour parsing and lightening in Common and the joining of a code and a label in Tag.
 */
package com.dratavel.lib.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.dratavel.edu.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the settings and the profile rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
	@Test
	public void toRGBReadsTheSettingsFormsAndRefusesOthers()
	{
		assertEquals(Color.rgb(0, 51, 102), Common.toRGB("#003366", "navBarColour"));
		assertEquals(Color.rgb(255, 128, 0), Common.toRGB(" 255, 128,0 ", "navBarColour"));
		// A component above 255, free text and null all give -1.
		assertEquals(-1, Common.toRGB("256,0,0", "navBarColour"));
		assertEquals(-1, Common.toRGB("blue-ish", "navBarColour"));
		assertEquals(-1, Common.toRGB(null, "navBarColour"));
	}

	@Test
	public void lightenMovesTowardsWhite()
	{
		// Each channel moves half way to 255, with halves rounded up: 0 becomes 128, 51 becomes
		// 153 and 102 becomes 179.
		assertEquals(Color.rgb(128, 153, 179), Common.lighten(Color.rgb(0, 51, 102), 0.5));
		assertEquals(Color.WHITE, Common.lighten(Color.WHITE, 0.9));
	}

	@Test
	public void normaliseJoinsCodeAndLabelWithoutSpaces()
	{
		assertEquals("5_MassTimes", Tag.normalise(5, "Mass Times"));
		// A blank label leaves just the code.
		assertEquals("5", Tag.normalise(5, " "));
	}
}
