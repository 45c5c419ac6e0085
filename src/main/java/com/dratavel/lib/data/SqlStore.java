package com.dratavel.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SqlStore
 * A record store over SQLite: one table of record ids and their encoded text.
 */
public class SqlStore
{
	private static final String TABLE = "records";
	private static final String[] COLUMNS = { "_id", "data" };

	private Context mContext;
	private String mName;
	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public SqlStore(Context context)
	{
		mContext = context;
	}

	public void open(String dbName)
	{
		mName = dbName;
		mHelper = new SQLiteOpenHelper(mContext, dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an old id
				// can never name a newer record.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		// Creates the file and runs onCreate on the first open; no other method works before open.
		mDb = mHelper.getWritableDatabase();
	}

	public void close()
	{
		mHelper.close();
	}

	public void deleteRecordStore()
	{
		// Uses the name given to open, so open must have come first.
		mContext.deleteDatabase(mName);
	}

	/**
	 * addRecord
	 * @return the new record's id, or -1 on failure
	 */
	public long addRecord(String data)
	{
		ContentValues values = new ContentValues();
		values.put("data", data);
		return mDb.insert(TABLE, null, values);
	}

	public void setRecord(int id, String data)
	{
		ContentValues values = new ContentValues();
		values.put("data", data);
		// An id with no row changes nothing; it never inserts.
		mDb.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * getRecord
	 * @return the record's text, or null when there is no such record
	 */
	public String getRecord(int id)
	{
		Cursor c = mDb.query(TABLE, COLUMNS, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			// Column 1 is "data", by the order of COLUMNS.
			return c.moveToFirst() ? c.getString(1) : null;
		} finally {
			c.close();
		}
	}

	public void deleteRecord(int id)
	{
		mDb.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	public int getNumRecords()
	{
		Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * fetchAllRecords
	 * @return a cursor over every record: column 0 the id, column 1 the text
	 */
	public Cursor fetchAllRecords()
	{
		// Ordered by ascending id; the caller must close the cursor.
		return mDb.query(TABLE, COLUMNS, null, null, null, null, "_id");
	}
}
