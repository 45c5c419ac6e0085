/*
 * Keeps server settings and an event list in static fields that the constructor fills, and gives a
 * static check for network connectivity through Android's ConnectivityManager. Any instance's
 * state is in effect shared, because every field it writes is static.
 */
package com.dratavel.lib.comms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Vector;

public class Comms {

	private static final short APPLICATIONID	=	100;
	public static final int	CM_COMMS_NEWSCRIPT	=	205;
	public static final int CM_COMMS_UPDATERT	=	207;
	public static final int ST_COMMS_OPENED		=	203;
	public static final int ST_COMMS_NOTOPENED	=	204;
	public static final int ST_LOGIN_ERROR		=	210;
	
	/**
	 * All these fields are static, so building a second Comms replaces the name, port, error flag
	 * and event list seen through the first.
	 */
	static		int			mSuccessState;
			static String 		mServerName;
			static int 			mServerPortNo;
                     static int 			mRecvCurrAttr;
                     static boolean 		mRegError;
                     static String 		mClass  = "Comms";

                     private static CommsManager mCommsManager;
                     static Vector<EventRec>	mEvents; 
                     private static long   		mLastDispatch;

                     /************************************************************************************
	 EventRec 
	 Private class for a record in the event cache   	
                     ************************************************************************************/
	class EventRec 
	{
		int mEventID;
		int mState;	
		
		public EventRec(int eventID, int state) 
		{			
			mEventID	=	eventID;
			mState	=	state;			
		}		
	}

	public Comms(String serverName, int serverPortNo)
	{
		mRegError		=	false;
		mServerName 	= 	serverName;
		mServerPortNo    =	serverPortNo;
		mEvents  		=  	new 	Vector<EventRec>();
	}

	/**
	 * isNetworkAvailable
	 * @param applicationContext
	 * @return true if connected to a network
	 */
	public static boolean isNetworkAvailable(Context  applicationContext){
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active; the check below then returns
		// false instead of dereferencing it.
		NetworkInfo netInfo  = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()){
			return true;
		}
		return false;

	}
	
}
