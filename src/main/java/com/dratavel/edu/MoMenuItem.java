/*
 * Holds the settings for one menu option: its title, icon name, optional URL, an integer item type
 * taken from the constants below, and layout flags for full width, lines above and below, and
 * filling the button. It is a plain data holder with getters and setters, and nothing checks that
 * values are consistent.
 */
package com.dratavel.edu;

/**
 * This class defines a single menu item in a menu
 */

public class MoMenuItem {

	 private String mTitle;
	 private boolean mIsDouble; // determines if option goes full width
	 private String mIconName;
	 private String mUrl;
	 /**
	  * Meant to hold one of the type constants below, but setItemType stores any int without
	  * checking it.
	  */
	 private int mItemType;
	private boolean mHasLineAbove;
	private boolean mHasLineBelow;
	private boolean mFillButton;

	/**
	 * The codes are not contiguous. 0 to 8 are named screens, ITEM1 to ITEM12 run from 10 to 21,
	 * and 9, 24 to 29 and 32 to 39 have no constant.
	 */
	public static final int CONTACTUS = 0;
	public static final int SEARCH = 1;
	public static final int SEARCHRESULTS = 2;
	public static final int BROWSE = 3;
	public static final int ABOUTUS = 4;
	public static final int SRCSEARCH = 5;
	public static final int ASSISTANCE = 6;
	public static final int TIMETABLE = 7;
	public static final int ATTENDANCE= 8;
	public static final int ITEM1 = 10;
	public static final int ITEM2 = 11;
	public static final int ITEM3 = 12;
	public static final int ITEM4 = 13;
	public static final int ITEM5 = 14;
	public static final int ITEM6 = 15;
	public static final int ITEM7 = 16;
	public static final int ITEM8 = 17;
	public static final int ITEM9 = 18;
	public static final int ITEM10 = 19;
	public static final int ITEM11 = 20;
	public static final int ITEM12 = 21;
	public static final int DISABLED = 22;
	public static final int GCAL = 23;
	public static final int URL = 30;
	public static final int NEAREST = 31;
	public static final int FAMILYDOCS= 40;

	public String getTitle() {
		return mTitle;
	}
	public String getIconName() {
		return mIconName;
	}


	public String getUrl() {
		return mUrl;
	}

	public int getItemType() {
		return mItemType;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public void setIconName(String pIconName) {
		this.mIconName = pIconName;
	}

	public void setItemType(int pType) {
		this.mItemType = pType;
	}

	/**
	 * Title, icon name and URL stay null. The item type stays 0, which is the same value as
	 * CONTACTUS. The fill flag stays false through the field default.
	 */
	public MoMenuItem()
	{
		mIsDouble = false;
		mHasLineAbove = false;
		mHasLineBelow = false;
	}
	 /**
	  * Sets the same flags as the no-argument constructor. The URL stays null until setUrl is
	  * called.
	  */
	 public MoMenuItem(String title, String icon_fullname,int pType) {
		 this.mTitle = title;
		 mIconName = icon_fullname;
		 mItemType = pType;
		 mIsDouble = false;
		 mHasLineAbove = false;
		 mHasLineBelow = false;
	 }

	public void setDouble(boolean pVal) {
		mIsDouble = pVal;
	}
	public boolean isDouble()
	 {
		 return mIsDouble;
	 }

	public void setLineAbove(boolean pVal) {
		this.mHasLineAbove = pVal;
	}

	public void setLineBelow(boolean pBelow) {
		this.mHasLineBelow = pBelow;
	}

	public boolean hasLineAbove() {
		return mHasLineAbove;
	}

	public boolean hasLineBelow() {
		return mHasLineBelow;
	}


	public void setFillButton(boolean pFillButton) {
		mFillButton =pFillButton;
	}
	public boolean isFillButton() {
		return mFillButton;
	}
}
