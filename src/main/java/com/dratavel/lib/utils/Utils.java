package com.dratavel.lib.utils;

import android.content.Context;

/**
 * Utils
 * Holds the application context for the classes that have none of their own.
 */
public class Utils
{
	/**
	 * Null until setContext; MoResources then falls back.
	 */
	private static Context mContext;

	public static void setContext(Context context)
	{
		mContext = context;
	}

	public static Context getContext()
	{
		return mContext;
	}

	/**
	 * stringEquals
	 * Two nulls are equal; a null and a string are not.
	 */
	public static boolean stringEquals(String a, String b, boolean ignoreCase)
	{
		if (a == null || b == null)
			return a == b;
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}
}
