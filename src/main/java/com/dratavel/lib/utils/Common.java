package com.dratavel.lib.utils;

import android.graphics.Color;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

/**
 * Common
 * Colour helpers for the settings, and small values kept in the local store.
 */
public class Common
{
	private static final String mClass = "Common";

	/**
	 * toRGB
	 * Reads a colour as the settings give it: "#RRGGBB" (or "#AARRGGBB") or "r,g,b" with each
	 * part 0-255. Anything else is logged under keyName and gives -1.
	 */
	public static int toRGB(String value, String keyName)
	{
		Logger logger = new Logger(mClass, "toRGB");
		try {
			// A null value fails here and, like every exception below, is caught and logged, and
			// the method returns -1.
			String v = value.trim();
			if (v.startsWith("#"))
				return Color.parseColor(v);
			String[] parts = v.split(",");
			// Any other number of parts falls through to the error. Each part is trimmed, so "10,
			// 20, 30" is read.
			if (parts.length == 3)
				return Color.rgb(toPart(parts[0]), toPart(parts[1]), toPart(parts[2]));
		} catch (Exception e) {
			logger.error("Exc: " + e.getMessage());
		}
		logger.error("Bad colour for " + keyName + " >" + value + "<");
		return -1;
	}

	private static int toPart(String part)
	{
		int i = Integer.parseInt(part.trim());
		if (i < 0 || i > 255)
			throw new IllegalArgumentException("out of range " + i);
		return i;
	}

	/**
	 * lighten
	 * Moves each channel of colour towards white by fraction (0 = unchanged, 1 = white).
	 */
	public static int lighten(int colour, double fraction)
	{
		return Color.rgb(lightenChannel(Color.red(colour), fraction), lightenChannel(Color.green(colour), fraction),
				lightenChannel(Color.blue(colour), fraction));
	}

	private static int lightenChannel(int channel, double fraction)
	{
		// For channel 100 and fraction 0.5: 100 + 155 * 0.5 = 177.5, rounded to 178. The result is
		// always opaque.
		return (int) Math.round(channel + (255 - channel) * fraction);
	}

	public static String loadStringUsingKey(String key)
	{
		return Data.getString(key);
	}

	public static void saveStringUsingKey(String key, String value)
	{
		Data.writeString(key, value);
	}
}
