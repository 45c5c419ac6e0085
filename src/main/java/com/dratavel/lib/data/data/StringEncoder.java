package com.dratavel.lib.data.data;

import android.util.Base64;

/**
 * StringEncoder
 * Encodes a record's bytes as Base64 text for the store's text column, and back.
 */
public class StringEncoder
{
	public static String encode(byte[] data)
	{
		// One line of text, with no line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text)
	{
		// Throws IllegalArgumentException for text that is not Base64.
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
