package com.dratavel.edu;

import java.util.Vector;

/**
 * Link
 * One entry of a content list read from a model file: a folder (with its links) or a leaf.
 */
public class Link
{
	String mName;
	String mIconUrl;			// full icon URL
	String mUrlString;			// full URL, or null
	String mText;
	int mShowType;				// 0 = both, 1 = text, 2 = icon
	long mSize;
	String mRelativeIconName;	// icon name in its folder, or the date of a calendar entry
	String mRelativeUrlString;
	int mUserTypes;				// bit mask of CommsManager.USERTYPE_*, 0 = everybody
	String mDescription;
	/**
	 * A folder's children, given after construction by setLinks. The constructor leaves this null.
	 */
	Vector<Link> mLinks;
	/**
	 * mLeaf and mCalendar start false and change only through their setters.
	 */
	private boolean mLeaf;
	private boolean mCalendar;

	/**
	 * Takes the fields in their declared order. The links and the leaf and calendar flags are set
	 * afterwards.
	 */
	public Link(String name, String iconUrl, String urlString, String text, int showType, long size,
			String relativeIconName, String relativeUrlString, int userTypes, String description)
	{
		mName = name;
		mIconUrl = iconUrl;
		mUrlString = urlString;
		mText = text;
		mShowType = showType;
		mSize = size;
		mRelativeIconName = relativeIconName;
		mRelativeUrlString = relativeUrlString;
		mUserTypes = userTypes;
		mDescription = description;
	}

	public void setLeaf(boolean leaf)
	{
		mLeaf = leaf;
	}

	public boolean isLeaf()
	{
		return mLeaf;
	}

	public void setCalendar(boolean calendar)
	{
		mCalendar = calendar;
	}

	public boolean isCalendar()
	{
		return mCalendar;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	public void setLinks(Vector<Link> links)
	{
		mLinks = links;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
