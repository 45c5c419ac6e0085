package com.dratavel.lib.utils;

/**
 * StrUtils
 * String helpers for names, paths and texts from the settings and the server.
 */
public class StrUtils
{
	public static boolean isEmpty(String s)
	{
		// A string of only whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * stripChar
	 * Removes every occurrence of c.
	 */
	public static String stripChar(String s, char c)
	{
		if (s == null)
			return null;
		return s.replace(String.valueOf(c), "");
	}

	/**
	 * stringByDeletingPathExtension
	 * "json/buses.json" gives "buses": the last path component without its extension.
	 */
	public static String stringByDeletingPathExtension(String s)
	{
		String name = lastPathComponent(s);
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name like ".hidden" whole instead of giving "".
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * lastPathComponent
	 * The part after the last '/'.
	 */
	public static String lastPathComponent(String s)
	{
		if (s == null)
			return null;
		// With no '/', this is -1 + 1 = 0 and gives the whole string. A trailing '/' gives "".
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/**
	 * stripEscapedQuotes
	 * Turns the \" and \' that the server escapes back into plain quotes.
	 */
	public static String stripEscapedQuotes(String s)
	{
		if (s == null)
			return null;
		return s.replace("\\\"", "\"").replace("\\'", "'");
	}
}
