package com.dratavel.lib.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dratavel.lib.data.data.StringEncoder;
import com.dratavel.lib.diag.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * DB
 */
public class DB 
{
	private	 	SqlStore        mSqlStore;

	/**
	 * Static, so a reset request from resetDB applies to whichever DB instance is closed next.
	 */
	private	static	boolean			mResetDB;
	private		String			mDBname;
	
	private 	ByteArrayOutputStream mBaos;
	private		DataOutputStream 	  mOutputStream;
	
	private		ByteArrayInputStream mBAIS;
	DataInputStream  				 mInputStream;

	private		int				mNoRecords;

	private		String			mKey;
	private		int				mType;	        // record type

	private		int				mRecID;		    // id for record
	private		int				mBufRecID;	    // id for record
	private		String			mBufRecKey;	    // key for record in buffered record
	private		int				mBufRecType;	// buffered type variable

	private Index mIndex;

	private static final String mClass			= "DB";

	/**
	 * A single permit, so acquire and release serialise the writeHeader...commit sequence across
	 * threads that use the shared buffer fields.
	 */
	private Semaphore mWriteSemaphore;

	public DB() {
		mSqlStore = null;
		mBAIS = null;
		mKey = null;
		mRecID = -1;
		mIndex = new Index();

		mWriteSemaphore = new Semaphore(1);

	}

	/**
	 * Method open
	 *
	 * @param    rsName              a  String
	 *
	*/
	public boolean open(Context context, String rsName) {
		Logger logger   =   new Logger(mClass, "open");
		logger.info("Opening >" + rsName + "<");

        try {

        	mSqlStore	=	new SqlStore(context);
        	mSqlStore.open(rsName);
        	mDBname	=	rsName;
        	mResetDB	=	false;
        } catch (Exception e) {
        	logger.error("RS EXC");
        	mSqlStore	=	null;
        }
        return null != mSqlStore;
	}
	
	/** 
	 * Method close
	 *
	 *
	 */
	public void close() {
        Logger logger   =   new   Logger(mClass, "close");
        logger.info("close DB, reset "  + mResetDB);

		if (null != mSqlStore) {
			try {
				mSqlStore.close();
		
			}
			catch(Exception e) {
				logger.error("RS EXC: " + e.getMessage());
			}
		
			// The store is deleted only after it has been closed, and only when resetDB was called
			// since the last open.
			if(mResetDB)
				deleteDB(mDBname);
		}
        return;
	}

	/** 
	 * Method deleteDB
	 *
	 * @param    rsName              a  String
	 * 
	 */
	public void deleteDB(String rsName) {
        Logger logger   =   new   Logger(mClass, "deleteDB");
		try {
			mSqlStore.deleteRecordStore();
		} catch (Exception e) {
			logger.error("EXC: " + e.getMessage());
        }
        return;
	}

	public static void resetDB() {
		mResetDB	=	true;
	}

	/** 
	 * Method write
	 *
	 * @param    str                 a  String
	 *
	 *
	 */
	 public boolean write(String str) {

		try {
			mOutputStream.writeUTF(str);
			return true;
		}
		catch (IOException e) {
			System.out.println("IO EXC" + e.getMessage());
		}



		return false;
	 }

	  /** 
	 * Method write
	 *
	 *	@param b A byte
	 *
	 */
	 public boolean write(byte b) {

		try {
			mOutputStream.writeByte(b);
			return true;
		}
		catch (IOException e) {

		}

		return false;
	 }

    /**
     * Method write
     * @param i			The int we'll write		 
	 *
    */
	public boolean write(int i)
	{
        Logger logger   =   new   Logger(mClass, "write");

		try
		{
			mOutputStream.writeInt(i);
			return true;
		}
		catch (IOException ie) {
			logger.error("IO EXC : " + ie.getMessage());
		}

		return false;
	}

	/**
	 * write
	 * @param i
	 * @return
	 */
	public boolean write(long i){


		try {

			mOutputStream.writeLong(i);

			return true;

		}
		catch (IOException ie) {

		}

		return false;
	}

	/** 
	 * Method writeHeader
	 *
	 * @param    recType             the record type
	 * @param    recKey              a  String
     * @param    newRecord           write to a new ID
	 *
	 *
	 */
	public boolean writeHeader (String recKey, int recType, boolean newRecord) {

        Logger logger   =   new   Logger(mClass, "writeHeader");

		// A fresh buffer per record; this means write(...) calls made before the first writeHeader
		// find no output stream.
		mBaos		 	= new ByteArrayOutputStream();
		mOutputStream	= new DataOutputStream(mBaos);

		// -1 tells commit to add a new row; otherwise existingKey's id is overwritten, and it too
		// returns -1 when the key is unknown, giving an add.
		if(newRecord)
			mBufRecID	=	-1;
		else
			// Get ID for the record
			mBufRecID	= existingKey(recKey);

		try {
			mBufRecKey	=	recKey;
			mBufRecType	=	recType;
			// This key-then-type prefix is what readHeader and loadDB parse, so the order must not
			// change.
			mOutputStream.writeUTF(recKey);
			mOutputStream.writeInt(recType);
		}
		catch (IOException e) {
			logger.error("IO EXC");
			return false;
		}

		return true;
	 }

	/**
	 * Method commit
	 *
	 *
	 * @return int
	 *
	 *
	 */
	public int commit() 
	{
        Logger logger   =   new   Logger(mClass, "commit");

		// ByteArrayOutputStream --> byte[]
		byte[] byteA	= mBaos.toByteArray();

		try {

			String byteStr		= StringEncoder.encode(byteA);

		 	if(-1 == mBufRecID) {
		 		mBufRecID	=	(int) mSqlStore.addRecord(byteStr);
		 		if(-1 != mBufRecID)
		 			mIndex.addEntry(mBufRecID, mBufRecKey, mBufRecType);
		 	}
		 	else {
		 		// Set the record, and its index entry, which may change type
		 		mSqlStore.setRecord(mBufRecID, byteStr);
		 		mIndex.addEntry(mBufRecID, mBufRecKey, mBufRecType);
		 	}
			mRecID	=	mBufRecID;
			return mBufRecID;
		}
		catch (Exception e) {
			logger.error("RS EXC");
            e.printStackTrace();

        }
		// -1 signals failure and matches the sentinel the store returns for a failed add.
		return -1;
	}


	/**
	 * readHeader
	 *
	 * Initialise a recordStore for reading
	 *
	 * @param recID		The record ID.
	 * @return		true if it is present otherwise false
	 */
	public boolean readHeader (int recID)
	{
        Logger logger   =   new   Logger(mClass, "readHeader");
		boolean success = false;
		byte[] recordData           =   null;
		
		try {


            String byteStr          =   mSqlStore.getRecord(recID);

            if(null != byteStr)
                recordData	=	StringEncoder.decode(byteStr);

            
			if (null != recordData)
			{


				mBAIS 			= 	new ByteArrayInputStream (recordData);
				mRecID			=	recID;
				mInputStream 	=	new DataInputStream (mBAIS);
				String key		=	readString ();

				// Success depends only on the key being readable; the type and payload may still
				// be short, and their reads then yield 0.
				if (null != key)
					success		=	true;
				mKey			=	key;
				mType			=	readInt ();

			}
		}
		catch (Exception e) {	

		}

		return success;		
	}


	/**
	 * getKey
	 * @return 		key				
	 */
	public String getKey ()
	{
		return mKey;
	}

	/**
	 * getRecID
	 * @return		rec ID
	 */
	public int getRecID ()
	{
		return mRecID;
	}

	/**
	 * getType
	 * @return type
	 */
	public int getType ()
	{
		return mType;
	}


	/** 
	 * Method readByte
	 *
	 *
	 * @return byte
	 *
	 *
	 */
	public byte readByte() {
		// The read methods return 0 or null at end of data or on error rather than throwing, so
		// callers cannot tell stored zeros from missing data.
		byte b = 0;

		try {		
			b = mInputStream.readByte();

		} catch (IOException e) 
		{
		} 

		return b;
	}

	/** 
	 * Method readInt
	 *
	 *
	 *
	 */
	public int readInt () 
	{
		int i = 0;

		try {		
			i = mInputStream.readInt();			
		} catch (IOException e) 
		{
		} 

		return i;		
	}

	/** 
	 * Method readLong
	 *
	 *
	 *
	 */
	public long readLong ()
	{
		long  l = 0;

		try {		
			l = mInputStream.readLong();			
		} catch (IOException e) 
		{
		} 

		return l;			
	}
	
	/** 
	 * Method readString
	 *
	 *
	 * @return String
	 *
	 *
	 */
	public String readString ()
	{
		String str = null;

		try {		
			str = mInputStream.readUTF();			
		} catch (IOException e) 
		{
		} 

		return str;		
	}


	/** 
	 * Method readByteBuf
	 *
	 * @param    buf                 a  byte[]
	 * @param    offset              an int
	 * @param    len                 an int
	 *
	 * @return int
	 *
	 *
	 */
	public int readByteBuf (byte[] buf, int offset, int len)
	{
		int i = 0;

		try {		
			// May read fewer than len bytes, and returns -1 at end of stream; the count is
			// returned without a retry.
			i = mInputStream.read(buf, offset, len);			
		} catch (IOException e) {
		} 

		return i;		
	}

	/**
	 * write
	 * @param buf		The buffer.
	 * @param offset	the offset.
	 * @param len		the length
	 */
	public void write(byte[] buf, int offset, int len) {

        Logger logger   =   new   Logger(mClass, "writeByteBuf()");

		try {
			mOutputStream.write(buf, offset, len);
		}
		catch (IOException e) {

			logger.error("IO EXC : " + e.getMessage());
		}
		return;
	 }
	
	/** 
	 * Method numberOfRecords
	 *
	 *
	 * @return int
	 *
	 *
	 */
	public int numberOfRecords() {
		// Only updated by loadDB and printDB, so it can be stale after adds or deletes.
		return mNoRecords;
	}

	/**
	 * deleteRecord
	 * @param key
	 * @return
	 */
	public boolean deleteRecord(String key)
	{
		int recordID = existingKey(key);

		if (-1 != recordID) {
			return deleteRecord(recordID);
		}

		return false;
	}

	/** 
	 * Method deleteRecord
	 *
	 * @param    recordID            an int
	 *
	 * @return boolean
	 *
	 *
	 */
	public boolean deleteRecord(int recordID) {

		try {
			mSqlStore.deleteRecord(recordID);
			// The index entry is removed only after the row delete succeeds; if it throws, the
			// index is left as it was.
			mIndex.deletedRecordKey(recordID);
			return true;
		} catch (Exception e) 
		{
		}

		return false;
	}
	

	/** 
	 * Method getNextRecordOfType
	 *
	 * @param    type                an int
	 * @param    bFirst              a  boolean
	 *
	 * @return int
	 *
	 *
	 */

	public int getNextRecordOfType(int type, boolean bFirst)
	{
		return mIndex.getNextRecordOfType(type, bFirst);
	}


	/** 
	 * Method existingKey
	 *
	 * @param    Srckey              a  String
	 *
	 * @return int
	 *
	 *
	 */
	public int existingKey (String srcKey) {

		return mIndex.getRecordID(srcKey);

	}

	/** 
	 * Method loadDB
	 *
	 *
	 *
	 */
	public void loadDB () {

        new   Logger(mClass, "loadDB");
		// Rebuilds the index from scratch, so entries added in memory without a stored row are
		// lost.
		mIndex.reInit();

		try {
			mNoRecords	=	mSqlStore.getNumRecords();
		}
		catch(Exception e) {
			return;
		}

		Cursor c    =   null;

        // All the values and the ID of the records:
		try {
            c   =   mSqlStore.fetchAllRecords();
		}
		catch(Exception e) {}

        if(null != c) {
            String key;
            String encodedRecord = null;
            byte[] recordData = null;

            while (c.moveToNext()) {
                int recId = c.getInt(0);

                 encodedRecord = c.getString(1);
                recordData = null;
                if (null != encodedRecord) {

                    recordData = StringEncoder.decode(encodedRecord);
                }

                if (recordData != null) {


                    ByteArrayInputStream byteInput = new ByteArrayInputStream(recordData);
                    DataInputStream input = new DataInputStream(byteInput);

                    int keyType;
                    try {
                        // The following rely upon the representation that writes a string as a byte count followed by
                        // a set of bytes
                        key = input.readUTF();
                        keyType = input.readInt();
                        mIndex.addEntry (recId, key, keyType);

                    } catch (IOException e) {

                    }

                }

            }
            c.close();
        }
	}

	public void acquire()

	{
        Logger logger   =   new   Logger(mClass, "acquire");
		
		try
		{
		mWriteSemaphore.acquire();
		}

		catch(Exception e)
		{
			logger.error("err:" + e.getMessage() );
		}
	}

	public void release()
	{
		mWriteSemaphore.release();
	}



	public void printDB()
	{
		if (null == mSqlStore)
		{
			return;
		}

		byte[]	recordData = null;			// buffer
		Cursor c    =   null;

		try {
			mNoRecords	=	mSqlStore.getNumRecords();
			Log.v(mClass, "numRecords: " + mNoRecords);
		} catch (Exception e) {
			return;
		}

		// All the values and the ID of the records:
		try {
			c   =   mSqlStore.fetchAllRecords();

		}
		catch(Exception e) {}


		if(null != c) {

			String key = null;
			String encodedRecord = null;

			int keyType = 0;
			while (c.moveToNext()) {
				int recID = c.getInt(0);

				encodedRecord = c.getString(1);
				if (null != encodedRecord)
					recordData = StringEncoder.decode(encodedRecord);

				if(null != recordData) {

					ByteArrayInputStream byteInput = new ByteArrayInputStream(recordData);
					DataInputStream input = new DataInputStream(byteInput);

					try {
						// The following rely upon the representation that writes a string as a byte count followed by
						// a set of bytes
						key = input.readUTF();
						keyType = input.readInt();

					} catch (IOException e) {

					}
					// Prints the stream object, not the payload bytes.
					Log.v(mClass, "recID: " + recID + "recKey: " + key + "recType: " + keyType + " data: " + byteInput.toString());

				}
			}

			// Now print out the index values
			mIndex.printIndex();
			c.close();
		}
	}
}
