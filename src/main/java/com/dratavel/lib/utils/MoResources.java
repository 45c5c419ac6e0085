package com.dratavel.lib.utils;

import android.content.Context;

import com.dratavel.lib.diag.Logger;

/**
 * MoResources
 * String resources for classes without a Context of their own, through Utils.getContext().
 */
public class MoResources
{
	private static final String mClass = "MoResources";

	/**
	 * getStringResourceByName
	 * Looks up the string resource named by the text with spaces and typographic apostrophes
	 * (U+2019) removed, so that labels can be translated. Without such a resource the text itself
	 * is returned.
	 */
	public static String getStringResourceByName(String name)
	{
		Logger logger = new Logger(mClass, "getStringResourceByName");

		Context context = Utils.getContext();
		// Before Utils.setContext, or with a null name, the text comes back unchanged.
		if (context == null || name == null)
			return name;

		String resName = StrUtils.stripChar(name, ' ');
		resName = StrUtils.stripChar(resName, (char) 8217);

		// getIdentifier gives 0 when no resource has that name.
		int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
		if (resId == 0)
			return name;
		try {
			return context.getString(resId);
		} catch (Exception e) {
			logger.error("Exc: " + e.getMessage() + " resId " + resId + " return >" + name + "<");
			return name;
		}
	}

	public static String getString(int resId)
	{
		Logger logger = new Logger(mClass, "getString");

		Context context = Utils.getContext();
		if (context == null)
		{
			logger.error("No context for resId " + resId);
			return "";
		}
		// An unknown id is not caught here, unlike in getStringResourceByName; it throws
		// Resources.NotFoundException.
		return context.getString(resId);
	}
}
