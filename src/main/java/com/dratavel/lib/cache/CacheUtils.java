package com.dratavel.lib.cache;

import android.os.Environment;

import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * CacheUtils
 * Where cached files live, and the store of notifications.
 *
 * Cached files are kept in the app's files folder. A file's name is its fully qualified key less
 * the server root, with each '/' and ':' turned into '-', so "json/buses.json" is cached as
 * "json-buses.json" (the model name follows the last '-'), a name from Context.fileList() maps
 * back to its own path, and the path is a plain file path.
 *
 * Notifications are kept by message id, the newest last, and saved to "notifications.ser" so
 * that they survive a restart. Status 2 marks a deleted notification.
 */
public class CacheUtils
{
	private static final String mClass = "CacheUtils";
	private static final String NOTIFICATIONS = "notifications.ser";

	/**
	 * Null until first loaded, and every accessor calls initNotifications first. Sorted by message
	 * id, so lastKey is taken as the newest.
	 */
	private static TreeMap<Long, Notification> mNotifications;
	/**
	 * Key of the notification the menu panel shows. It may name a removed notification, in which
	 * case the next higher key is used.
	 */
	private static Long mCurrentKey;

	public static String getCacheRoot()
	{
		return Utils.getContext().getFilesDir().getPath();
	}

	/**
	 * getFullyQualifiedKey
	 * A name with a scheme (http:, https:, app:) or a cache path stays as it is; any other name is
	 * put under the server root.
	 */
	public static String getFullyQualifiedKey(String name)
	{
		// Any colon counts as a scheme, and with no server root every name stays as it is.
		if (name == null || name.indexOf(':') >= 0 || name.startsWith(getCacheRoot())
				|| StartActivity.gServerRoot == null)
			return name;
		if (StartActivity.gServerRoot.endsWith("/"))
			return StartActivity.gServerRoot + name;
		return StartActivity.gServerRoot + "/" + name;
	}

	/**
	 * getCachePathname
	 * @param name		the key or file name
	 * @param area		the part of the app asking; all parts share the files folder
	 * @param prefix	put before the file name (e.g. "tmp-" while downloading), or null
	 * @return the full path of the cached file
	 */
	public static String getCachePathname(String name, String area, String prefix)
	{
		// A cache path is cut to its file name, so it maps back to itself.
		if (name.startsWith(getCacheRoot()))
			name = name.substring(name.lastIndexOf('/') + 1);
		else if (StartActivity.gServerRoot != null && name.startsWith(StartActivity.gServerRoot))
			name = name.substring(StartActivity.gServerRoot.length());
		return getCacheRoot() + "/" + (prefix == null ? "" : prefix) + name.replace('/', '-').replace(':', '-');
	}

	public static boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * hasCurrentDate
	 * @param endDate	dd-MM-yyyy; empty means no end
	 * @return false once the end date's day is over
	 */
	public static boolean hasCurrentDate(String endDate)
	{
		Logger logger = new Logger(mClass, "hasCurrentDate");
		if (endDate == null || endDate.trim().length() == 0)
			return true;
		try {
			Calendar end = Calendar.getInstance();
			end.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(endDate.trim()));
			// The whole end day counts as current, because the cut-off becomes midnight at the
			// start of the following day.
			end.add(Calendar.DAY_OF_MONTH, 1);
			return new Date().before(end.getTime());
		} catch (Exception e) {
			logger.error("Bad end date >" + endDate + "< Exc: " + e.getMessage());
			// An unreadable end date keeps the notification instead of dropping it.
			return true;
		}
	}

	/**
	 * initNotifications
	 * Loads the stored notifications unless they are loaded already.
	 */
	public static void initNotifications()
	{
		if (mNotifications == null)
			loadNotifications("initNotifications");
	}

	@SuppressWarnings("unchecked")
	public static void loadNotifications(String caller)
	{
		Logger logger = new Logger(mClass, "loadNotifications");
		mNotifications = new TreeMap<Long, Notification>();
		File file = new File(getCachePathname(NOTIFICATIONS, "dratavel", null));
		if (file.exists()) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
				// If the read fails, the empty map made above remains, so the store is empty
				// rather than null.
				mNotifications = (TreeMap<Long, Notification>) ois.readObject();
				ois.close();
			} catch (Exception e) {
				logger.error("Exc: " + e.getMessage());
			}
		}
		// As in the message fetch, none is kept once its end date has passed
		for (Iterator<Notification> i = mNotifications.values().iterator(); i.hasNext(); ) {
			if (!hasCurrentDate(i.next().getEndDate()))
				i.remove();
		}
		logger.info(mNotifications.size() + " notifications for " + caller);
		// A current key that was never set, or whose notification has expired, moves to the
		// newest.
		if (mCurrentKey == null || !mNotifications.containsKey(mCurrentKey))
			resetCurrentToLast();
	}

	public static void saveNotifications(String caller)
	{
		Logger logger = new Logger(mClass, "saveNotifications");
		// Loads first, so a save before any read writes the stored notifications rather than null.
		initNotifications();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getCachePathname(NOTIFICATIONS, "dratavel", null)));
			oos.writeObject(mNotifications);
			oos.close();
			logger.info(mNotifications.size() + " notifications saved for " + caller);
		} catch (Exception e) {
			logger.error("Exc: " + e.getMessage());
		}
	}

	public static void deleteNotifications()
	{
		mNotifications = new TreeMap<Long, Notification>();
		mCurrentKey = null;
		// The file is deleted too, so a restart does not bring the notifications back.
		new File(getCachePathname(NOTIFICATIONS, "dratavel", null)).delete();
	}

	public static void putNotification(long msgId, Notification n)
	{
		initNotifications();
		// Replaces any held notification with this id, including its status, unlike
		// updateOrCreateNotification.
		mNotifications.put(msgId, n);
	}

	/**
	 * updateOrCreateNotification
	 * Stores a notification from the server; one that is already held keeps its status, so a
	 * deleted one stays deleted.
	 */
	public static void updateOrCreateNotification(Notification n)
	{
		initNotifications();
		Notification old = mNotifications.get(n.getMsgId());
		// Only the status is kept; the title, text and dates come from the new copy.
		if (old != null)
			n.setStatus(old.getStatus());
		mNotifications.put(n.getMsgId(), n);
	}

	public static void resetCurrentToLast()
	{
		mCurrentKey = (mNotifications == null || mNotifications.isEmpty()) ? null : mNotifications.lastKey();
	}

	/**
	 * getNotificationCount
	 * @return how many notifications are not deleted
	 */
	public static int getNotificationCount()
	{
		initNotifications();
		int count = 0;
		for (Notification n : mNotifications.values()) {
			if (n.getStatus() != 2)
				count++;
		}
		return count;
	}

	/**
	 * getNotificationPosition
	 * @return how many notifications that are not deleted are newer than e: 0 for the newest
	 */
	public static int getNotificationPosition(Map.Entry<Long, Notification> e)
	{
		initNotifications();
		int position = 0;
		if (e != null) {
			// Exclusive tail, so only higher ids count and deleted ones are skipped. Ids 5, 7
			// (deleted) and 9, with e at 5, give 1.
			for (Notification n : mNotifications.tailMap(e.getKey(), false).values()) {
				if (n.getStatus() != 2)
					position++;
			}
		}
		return position;
	}

	public static Map.Entry<Long, Notification> getNotificationLastEntry()
	{
		initNotifications();
		return mNotifications.lastEntry();
	}

	public static Map.Entry<Long, Notification> getNotificationCurrentEntry()
	{
		initNotifications();
		// By ceiling, so if the current notification has gone the next newer one is returned. Null
		// when none is newer.
		return (mCurrentKey == null) ? null : mNotifications.ceilingEntry(mCurrentKey);
	}

	public static Map.Entry<Long, Notification> getNotificationLowerEntry(Long key)
	{
		initNotifications();
		return mNotifications.lowerEntry(key);
	}

	public static Map.Entry<Long, Notification> getNotificationHigherEntry(Long key)
	{
		initNotifications();
		return mNotifications.higherEntry(key);
	}

	public static void setNotificationCurrentEntry(Map.Entry<Long, Notification> e, String caller)
	{
		new Logger(mClass, "setNotificationCurrentEntry").info("msgId " + (e == null ? null : e.getKey()) + " from " + caller);
		// Only the key is kept, so this stays the current notification when its entry is replaced
		// by one with the same id.
		mCurrentKey = (e == null) ? null : e.getKey();
	}
}
