/*
 * Holds a path with caller-chosen path and extension separators; extension and filename each
 * search the whole path afresh on every call.
 */
package com.dratavel.lib.utils;

/**
 * Filename
 * Splits a path such as "docs/news/letter.pdf" into its file name ("letter") and extension ("pdf").
 */
public class Filename
{
	private String mFullPath;
	private char mPathSeparator;
	private char mExtensionSeparator;

	public Filename(String fullPath, char pathSeparator, char extensionSeparator)
	{
		mFullPath = fullPath;
		mPathSeparator = pathSeparator;
		mExtensionSeparator = extensionSeparator;
	}

	public String extension()
	{
		int dot = mFullPath.lastIndexOf(mExtensionSeparator);
		// A dot that only appears in a folder name is no extension: "v1.2/readme" gives "" here
		// and "readme" from filename.
		if (dot < 0 || dot < mFullPath.lastIndexOf(mPathSeparator))
			return "";
		return mFullPath.substring(dot + 1);
	}

	public String filename()
	{
		int dot = mFullPath.lastIndexOf(mExtensionSeparator);
		int sep = mFullPath.lastIndexOf(mPathSeparator);
		if (dot < 0 || dot < sep)
			dot = mFullPath.length();
		return mFullPath.substring(sep + 1, dot);
	}
}
