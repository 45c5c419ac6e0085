/*
 * Declares message codes, user-type values and key names as constants, and keeps a static counter
 * that hands out message ids in turn. The constructor only creates a Logger.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;

public class CommsManager
{
	private static final  String	mClass						=	"CM";
	/**
	 * Starts at Java's default of 0 and is shared by every caller of getCommId.
	 */
	private static 				short 	mNextCommId;

	public static final 	String	CM_DBKEY_HANDSET		=	"phoneid";

	public static final short CM_EDU_MSGS_RES			=801;
	public static final short CM_EDU_NOTIFY_REQ			=802;
	public static final short CM_EDU_NOTIFY_RES			=803;
    public static final short CM_EDU_AUTHENTICATE_REQ	=854;
    public static final short CM_EDU_AUTHENTICATE_RES	=855;
    public static final short CM_EDU_GET_GCAL_REQ       =869;
    public static final short CM_EDU_GET_GCAL_RES       =870;
    public static final short CM_AUTH_T2_CATEGORIES_RES	=906;
    public static final short CM_GET_T2_CATEGORIES_RES  =904;

    public static final short CM_AUTH_T2A_CATEGORIES_REQ=911;
    public static final short CM_CLEAR_INFO_REQ			=914;
    public static final short CM_CLEAR_INFO_RES			=915;

	public static final String	CM_LOGON_SERVICEID		    =	"logonsid";

    public static final int USERTYPE_NOTSET = 0;

    /**
     * The user types are distinct powers of two, so they can be combined as bit flags, e.g.
     * STUDENT | PARENT = 3, with USERTYPE_NOTSET (0) as no bit set.
     */
    public static final int USERTYPE_STUDENT            =   1;
    public static final int USERTYPE_PARENT             =   2;
    public static final int USERTYPE_PASTPUPIL          =   4;
    public static final int USERTYPE_TEACHER            =   8;

    public static final String	CM_USERNAME_KEY             =	"username";
    public static final String	CM_REGISTERID               =	"registerid";
    public static final short   CM_SEARCH_CONTENT_REQ		=	901;
	public static final short   CM_SEARCH_CONTENT_RES		=	902;

    public CommsManager(String serverName, int serverPortNo)
	{
		new Logger(mClass, "CM");
	}

	// Returns the current id and advances it, wrapping from Short.MAX_VALUE to -32767
	private static short getCommId() 
	{
		short startId			= 	mNextCommId;

		// The cast is needed because adding 1 promotes to int. Example: id 5 is returned and 6 is
		// stored; at 32767, -32767 is stored, so -32768 is never handed out.
		mNextCommId	=	(Short.MAX_VALUE == mNextCommId) ? Short.MIN_VALUE + 1 

				: (short) (mNextCommId  + 1);

		return startId;
	}
}
