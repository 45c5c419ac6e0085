package com.dratavel.edu;

import java.io.Serializable;

/**
 * Notification
 * A message from the school, from a push or from the server's message list (read by Gson under
 * these field names). Status 0 is new, 2 deleted.
 */
public class Notification implements Serializable
{
	/**
	 * Notifications are written to notifications.ser with Java serialization. Changing this id
	 * makes the saved file unreadable, and loading then starts with an empty store.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The key in CacheUtils' store, so a later fetch of the same message replaces the held one
	 * instead of adding a second.
	 */
	private long msgId;
	private String title;
	private String message;
	private String date;			// dd-MM-yyyy
	private String time;
	private String startDate;
	private String endDate;			// dd-MM-yyyy, shown until the end of that day
	private String linkUrl;
	/**
	 * 0 is new. A status already held is carried over by updateOrCreateNotification, so a deletion
	 * (2) survives a refetch.
	 */
	private int status;

	public long getMsgId()
	{
		return msgId;
	}

	public void setMsgId(long msgId)
	{
		this.msgId = msgId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public String getEndDate()
	{
		return endDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	public String getLinkUrl()
	{
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl)
	{
		this.linkUrl = linkUrl;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
