package com.dratavel.lib.data;

import com.dratavel.lib.diag.Logger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Index
 * The in-memory index of the record store: each record id with its key and record type.
 * DB rebuilds it from the stored records when it loads.
 */
public class Index
{
	private static final String mClass = "Index";

	/**
	 * Sorted by record id, so getRecordID's first match and every walk go in ascending id order.
	 */
	private TreeMap<Integer, Entry> mEntries;
	private int mLastOfType;		// record id reached by getNextRecordOfType

	private static class Entry
	{
		String mKey;
		int mType;

		Entry(String key, int type)
		{
			mKey = key;
			mType = type;
		}
	}

	public Index()
	{
		reInit();
	}

	public void reInit()
	{
		mEntries = new TreeMap<Integer, Entry>();
		mLastOfType = -1;
	}

	public void addEntry(int recId, String key, int type)
	{
		// A second entry for the same id replaces the first.
		mEntries.put(recId, new Entry(key, type));
	}

	public void deletedRecordKey(int recId)
	{
		mEntries.remove(recId);
	}

	/**
	 * getRecordID
	 * @return the record id stored under key, or -1
	 */
	public int getRecordID(String key)
	{
		// Linear scan; with one key under several ids, the lowest id wins.
		for (Map.Entry<Integer, Entry> e : mEntries.entrySet()) {
			if (e.getValue().mKey.equals(key))
				return e.getKey();
		}
		return -1;
	}

	/**
	 * getNextRecordOfType
	 * Walks the records of one type in id order: first starts again from the lowest id.
	 * @return the next record id, or -1 when there are no more
	 */
	public int getNextRecordOfType(int type, boolean first)
	{
		if (first)
			mLastOfType = -1;
		// Exclusive of mLastOfType, so each call moves past the id it returned before, even if
		// that record has since been deleted. One position serves every type.
		for (Map.Entry<Integer, Entry> e : mEntries.tailMap(mLastOfType, false).entrySet()) {
			if (e.getValue().mType == type) {
				mLastOfType = e.getKey();
				return mLastOfType;
			}
		}
		return -1;
	}

	public void printIndex()
	{
		Logger logger = new Logger(mClass, "printIndex");
		for (Map.Entry<Integer, Entry> e : mEntries.entrySet())
			logger.info("recID " + e.getKey() + " key >" + e.getValue().mKey + "< type " + e.getValue().mType);
	}
}
