package com.dratavel.lib.diag;

import android.util.Log;

/**
 * Logger
 * Writes to the Android log under the class name, each line prefixed with the method name.
 * Usable before any Activity exists and from worker threads.
 */
public class Logger
{
	private String mClassName;
	private String mMethodName;

	public Logger(String className, String methodName)
	{
		mClassName = className;
		mMethodName = methodName;
	}

	public void info(String msg)
	{
		// Every method shares the class name as its tag, and the method name in the message tells
		// their lines apart.
		Log.i(mClassName, mMethodName + ": " + msg);
	}

	public void warn(String msg)
	{
		Log.w(mClassName, mMethodName + ": " + msg);
	}

	public void error(String msg)
	{
		Log.e(mClassName, mMethodName + ": " + msg);
	}
}
