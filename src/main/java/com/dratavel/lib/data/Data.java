package com.dratavel.lib.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dratavel.lib.diag.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Data
 * Static wrapper giving access to the preference DB and to the properties loaded from a raw resource.
 */

public class Data
{
	// Class tag, helpful in logs to easily identify the source.
    private static String 	mClass 					= 		"Data";
    private static final 	String NODBMSG 			= 		"No opened DB";
    private static 			Properties mProperties;
	public static 			final String 	SYS_DELETEDB			= 	"deletedb";

	private static DB mDB;
    private static final 	String mTrue 			= 		"true";
    private static boolean 	mIsOpened 				= 		false;
	private static boolean 	mLoaded 				= 		false;		/** indicates if the local config file has been loaded */
	public static final 	String SYS_FONTID		= 		"fontid";

	/**
     * Method open
     * Open the preference recordstore
     * @param    rsName              string name of DB.
     */

    public static void open(Context context, String rsName) {

        Logger logger   =   new   Logger(mClass, "open");

        // The DB object is reused across open and close, so its index and reset flag persist
        // between sessions.
        if(null == mDB)
        	mDB =   new DB();

        boolean opened = mDB.open(context, rsName);
        // Load the contents from the database.
		mDB.loadDB();
        // Not set when DB.open failed.
        mIsOpened   =   opened;
        return;
    }

	/**
	 * Indicates if the DB is currently opened or not.
	 * @return flag
	 */
    public static boolean isOpen() {
        return   mIsOpened;
    }

    /**
     * Method close
     * Close the preference record store
     */
    public static void close() {

	    if(null != mDB)
	           mDB.close();
        mIsOpened =   false;
    	// Clearing mLoaded makes the next initialiseDB reload the properties.
    	mLoaded = false;
        return;
    }

   	/**
	 * getDB
	 * @return
	 */
	public static DB getDB()
	{
		return mDB;
	}

	/**
	 * getInt
	 *
	 *	Loads an integer for a given key
	 *
	 * @param    key                 a  String
	 *
	 *
	 */
	public static int getInt(String key) {
	    // -1 is returned for a null key, no DB, a missing key, or a failed header read; it cannot
	    // be told apart from a stored -1.
	    int ret = -1;

	    Logger logger   =   new   Logger(mClass, "getInt()");

		if(null == key) {
			logger.error("Key is null");
			return ret;
		}
		
	   	int recID		=	-1;

		if(null != mDB) {
			recID = mDB.existingKey(key);

			// Properties are consulted only when the key has no stored record; a stored record
			// that fails to read does not fall back.
			if (recID != -1) {
				// Grab data element from string
				if (mDB.readHeader(recID)) {
					ret = mDB.readInt();
				}
			}
			else if(null != mProperties) {
                String returnValue = mProperties.getProperty(key);
                if(null != returnValue)
                    ret = Integer.parseInt(returnValue);
			}
		}
		return ret;
	}

    /** 
     * Method getString
     *
     * Loads a character string for a given key
     *
     * @param    key                 a  String
     *
     *
     */
    public static String getString(String key) {

        Logger logger   =   new   Logger(mClass, "getString");
        String strRet = null;

	   	int recID;

        /* If the Key is null and/or zero length we return NULL
        */
		if(null == key || 0 == key.length()) {
			return strRet;
		}

		if(null == mDB) {
			logger.error(NODBMSG);
			return strRet;
		}
		
	   	recID		=	mDB.existingKey(key);				

		if(-1 != recID) {
			// Grab data element from string
			if(mDB.readHeader (recID)) {
				strRet = mDB.readString ();
			}
		}
		else if(null != mProperties) {
			
			strRet = mProperties.getProperty(key);
		}

        return strRet;
    }

	/** 
	 * Method writeString
	 *
	 *	Store a key and character string
	 * @param    key                 a  String
	 * @param    str                 the string that the key identifies
	 *
	 * @return boolean
	 *
	 *
	 */
			
	public static boolean writeString(String key, String str) {
        Logger logger   =   new   Logger(mClass, "writeString");

        /* If the Key is null and/or zero length nothing is written
        */
		if(null == key || 0 == key.length()) {
			return false;
		}

	    if(null == mDB) {
	        logger.info(NODBMSG);
	        return false;
	    }
	    	
	    mDB.acquire();
	    // Every value written through these helpers uses record type 1, whether it holds a string,
	    // an int or a buffer.
	    mDB.writeHeader (key, 1, false);
	    mDB.write(str);
	    int recID = mDB.commit();
	    mDB.release();

	    // True once the record is committed; commit gives -1 on failure.
	    return -1 != recID;
	}
	
	/** 
	 * Method writeInt
	 *
	 * Write or modify an int value
	 * @param    key                 a  String
	 * @param    value               a  int
	 *
	 *
	 */
	public static boolean writeInt(String key, int value) {

		if(null != mDB) {
		   mDB.acquire();
	    	// No null-key check here, unlike writeString.
	    	mDB.writeHeader (key, 1, false);
		    mDB.write(value);
			mDB.commit();
			mDB.release();
		}

		return false;
	}

	/**
	 * Method writeByteBuf
	 *
	 * Store a byte buffer, prefixed with its length, under the given key
	 * @param    key                 a  String
	 * @param    buf                 the buffer
	 * @param    offset              offset into the buffer
	 * @param    len                 number of bytes to store
	 */
	public static boolean writeByteBuf(String key, byte[] buf, int offset, int len) {
        Logger logger   =   new   Logger(mClass, "writeByteBuf");

		if(null != mDB) {
		   mDB.acquire();
	    	mDB.writeHeader (key, 1, false);
	    	// The length prefix comes first so getByteBuf can size its array, e.g. len 3 stores
	    	// the int 3 followed by three bytes.
	    	mDB.write(len);
	    	mDB.write(buf, offset, len);
	    	mDB.commit();
	    	mDB.release();
	    	logger.info("Data for Key >" + key + "< of size " + len + " stored");
		}

		return false;
	}

	/**
	 * Method getByteBuf
	 *
	 * @param    key                 a  String
	 * @return the stored bytes, or null if there are none
	 */
	public static byte[] getByteBuf(String key) {

		if(null != mDB) {
			int recID = mDB.existingKey(key);

			if(-1 != recID && mDB.readHeader(recID)) {
				// A record that is not a buffer yields whatever int follows its header, and a
				// negative one makes the array allocation throw.
				int len = mDB.readInt();
				byte[] buf = new byte[len];
				mDB.readByteBuf(buf, 0, len);
				return buf;
			}
		}

		return null;
	}

	/**
	 * Method getBitmap
	 *
	 * @param    key                 a  String
	 * @return the bitmap decoded from the stored bytes, or null
	 */
	public static Bitmap getBitmap(String key) {
		byte[] buf = getByteBuf(key);

		if(null != buf)
			return BitmapFactory.decodeByteArray(buf, 0, buf.length);

		return null;
	}

		/** 
	 * Method writeString
	 *
	 *	Store a key and character string
	 * @param    key                 a  String
	 * @param    recType               the record type 
	 * @param    str					The string to write.	
	 *
	 * @return boolean
	 *
	 *
	 */
			
	public static boolean writeString(String key, int recType, String str) {

		if(null != mDB) {
		   mDB.acquire();
	    	mDB.writeHeader (key, recType, false);
	    	mDB.write(str);
	    	mDB.commit();
	    	mDB.release();
		}

		return false;
	}


    /**
     * isTrue
     * Check if the string is "true" lowercase otherwise return false.
     *
     * @param key The key to look up.
     * @return		true or false.
     */
    public static boolean isTrue(String key)
    {
	    String value    =   getString(key);
	    // Matching is case-insensitive, so "TRUE" and "True" both count as true.
	    return(null != value && mTrue.equals(value.toLowerCase()));
    }

    /**
     * getTier2String
     *	Reads a value from the loaded properties.
     * @param key		The key
     * @return			The value as a string.
     */
    public static String getTier2String(String key)
	{
        Logger logger   =   new   Logger(mClass, "getTier2String");

        // Throws NullPointerException if initialiseDB or setProperties has not loaded the
        // properties.
        String value    =   mProperties.getProperty(key);

        if(null != value)
	        logger.info("Return from getAppProperty:" + value + ", For Key:"+ key + "\n");

        return value;
    }

	/**
	 * getTier2Boolean
	 * @param key
	 * @return
	 */
	public static boolean getTier2Boolean(String key)
	{
		String value    =   getTier2String(key);
		return(null != value && mTrue.equals(value.toLowerCase()));
	}

	/**
	 * getTier2Int
	 * @param key		The key passed in
	 * @return			The integer associated with it.
	 */
	public static int getTier2Int(String key)
	{
		int value       =   0;
		String s        =   mProperties.getProperty(key);

		// A non-numeric value throws NumberFormatException; a missing key gives 0.
		if(null != s)
			value = Integer.parseInt(s);

		return value;
	}

	/**
	 * getTier2Long
	 * @param key		The key passed in
	 * @return			The long associated with it.
	 */
	public static long getTier2Long(String key)
	{
		long value = 0;
		String s = mProperties.getProperty(key);

		if(null != s)
			value = Long.parseLong(s);

		return value;
	}

	/**
	 * loadDB
	 *	tell the underlying layer to load the contents from DB
	 */
	public void loadDB()
	{
        // An instance method that acts on the shared static DB.
        Logger logger   =   new   Logger(mClass, "loadDB");

	   		// Load the contents from the database.
		if(null == mDB)
			logger.error("no DB");
		else
			mDB.loadDB();
	}

	/**
	 * startTransaction
	 */
	 public void startTransaction()
	 {

	 }

	/**
	 * cancelTransaction
	 */
	 public void cancelTransaction()
	 {
	 }

	/**
	 * commit
	 * @return
	 */
	public int commit()
	 {

		return mDB.commit();
	 }


	/**
	 * commitTransaction
	 */
	 public void commitTransaction()
	 {
	 }

	/**
	 * getNextRecordOfType
	 *
	 * Iterator functionality.
	 *
	 * @param type			The record type
	 * @param firstiteration			Indicates of this is the first iteration or not
	 * @return int idx		The index of the record within the collection.
	 */
	public int getNextRecordOfType(int type, boolean firstiteration)
	{
		return mDB.getNextRecordOfType(type, firstiteration);
	}


	/**
	 * readHeader
	 * @param recID
	 * @return
	 */
	public boolean readHeader (int recID)
	{
		return 		mDB.readHeader(recID);
	}

	/**
	 * readString
	 * @return
	 */
	public String readString ()
	{
		return 		mDB.readString();
	}

	/**
	 * readLong
	 * @return
	 */
	public long readLong ()
	{
		return mDB.readLong();
	}

	/**
	 * readInt from the current input stream as allocated by data.readheader(idx)
	 * @return
	 */
	public int readInt ()
	{
		return mDB.readInt();
	}

	/**
	 * readByte from the current input stream as allocated by data.readheader(idx)
	 * @return
	 */
	public byte readByte ()
	{
		return mDB.readByte();
	}


	/**
	 * writeHeader
	 * DB interface for writing a record
	 * @param recKey		The key for this value
	 * @param recType			The record type.
	 * @param newRecord		Force new record, otherwise may overwrite existing.
	 * @return boolean .. true or false:
	 */
	public boolean writeHeader (String recKey, int recType, boolean newRecord)
	{
		return 				mDB.writeHeader(recKey, recType, newRecord);
	}

	/**
	 * write
	 * @param i
	 * @return
	 */
	public boolean write(long i)
	{
		return 		mDB.write(i);
	}

	/**
	 * write
	 * @param i
	 * @return
	 */
	public boolean write(int i)
	{
		return 		mDB.write(i);
	}

	/**
	 * write
	 * @param b
	 * @return
	 */
	public boolean write(byte b)
	{
		return 		mDB.write(b);
	}

	/**
	 * write
	 * @param str
	 * @return
	 */
	public boolean write(String str)
	{
		return         mDB.write(str);
	}

	/**
	 * deleteRecord
	 * @param recID
	 * @return
	 */
	public boolean deleteRecord(int recID)
	{
		return      mDB.deleteRecord(recID);
	}

	/**
	 * deleteRecord
	 * @param key
	 * @return
	 */
	public boolean deleteRecord(String key)
	{
		return mDB.deleteRecord(key);
	}


	/**
	 * getProperties.
	 * @return
	 */
	public static Properties getProperties() {
		return mProperties;
	}

	/**
	 * setProperties.
	 * @param props
	 */
	public static void setProperties(InputStream props) throws IOException {

		if(null == mProperties)
			mProperties =   new Properties();

		// loadFromXML adds to any properties already loaded; keys with the same name are
		// overwritten.
		mProperties.loadFromXML(props);
	}

	/**
	 * initialiseDB
	 * Load the raw resource as XML properties.
	 * @param localCxt			The context to load.
	 * @param rawResourceId     The resource file into the app.
	 */
	public static void initialiseDB(Context localCxt, int rawResourceId)
	{
		Logger logger   =   new   Logger(mClass, "initialiseDB");

		logger.info("Called");
		// Loads at most once until close clears the flag.
		if(mLoaded)
			return;

		try {
			// The stream is not closed here.
			InputStream is  =   localCxt.getResources().openRawResource(rawResourceId);
			setProperties(is);
			mLoaded =   true;
		} catch (Exception e) {
			Log.v("DB.init","Exc:" + e.getMessage());
		}
	}

	/**
	 * updateDbStatus
	 * Open the db if it is not open yet, otherwise just return the status.
	 * @param localCxt				The local context.
	 * @param rawResourceId         The resource id.
	 *  @param DBName               Local DB to check against.
	 * @return                      True if the DB is open.
	 */
	public static boolean updateDbStatus(Context localCxt, int rawResourceId, String DBName)
	{
		Logger logger   =   new   Logger(mClass, "updateDbStatus");

		// A failed initialiseDB still lets the DB open, which then has no property fallback.
		if(!Data.isOpen()) {
			logger.info("DB not opened, reopen it");
			// Open the resource file again
			initialiseDB(localCxt, rawResourceId);
			Data.open(localCxt, DBName);
		}
		return 		Data.isOpen();
	}

	/**
	 * getStringVector
	 *
	 * @param key		The search key
	 * @return            always null
	 */
	public static Vector<String> getStringVector(String key)
	{
		return null;
	}
}
