/*
 * Reports whether a network is available, by asking Comms.isNetworkAvailable.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.dratavel.lib.comms.Comms;

/**
 * CheckNetworkState
 */
public class CheckNetworkState
{
	public static boolean isOnline(Context context)
	{
		return Comms.isNetworkAvailable(context);
	}
}
