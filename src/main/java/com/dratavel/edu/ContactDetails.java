package com.dratavel.edu;

import java.io.Serializable;

/**
 * ContactDetails
 * A place shown on the map: the latitude and longitude come as text and are read as numbers
 * (0 when missing or not a number). Two details are equal when their ids are.
 */
public class ContactDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * equals and hashCode use only the id. Details made with the no-argument constructor all have
	 * id 0, so they are all equal.
	 */
	private long mId;
	private String mAddress;
	private String mCity;
	private String mLatitude;
	private String mLongitude;
	private String mCompany;

	public ContactDetails()
	{
	}

	public ContactDetails(long id)
	{
		mId = id;
	}

	public void setAddress(String address)
	{
		mAddress = address;
	}

	public void setCity(String city)
	{
		mCity = city;
	}

	public void setLatitude(String latitude)
	{
		mLatitude = latitude;
	}

	public void setLongitude(String longitude)
	{
		mLongitude = longitude;
	}

	public void setCompany(String company)
	{
		mCompany = company;
	}

	public String getCompany()
	{
		return mCompany;
	}

	public double getLat()
	{
		return toDouble(mLatitude);
	}

	public double getLong()
	{
		return toDouble(mLongitude);
	}

	/**
	 * getGeoReference
	 * @return the address and city, as a marker's title
	 */
	public String getGeoReference()
	{
		// A null or blank city leaves the address alone, so "1 High St" with a city of "  " gives
		// "1 High St".
		return (mCity == null || mCity.trim().length() == 0) ? mAddress : mAddress + ", " + mCity;
	}

	private static double toDouble(String s)
	{
		try {
			// A null string throws at trim and unparseable text throws at parse; both are caught
			// and read as 0.
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof ContactDetails) && ((ContactDetails) o).mId == mId;
	}

	@Override
	public int hashCode()
	{
		// Folds the high 32 bits into the low ones, as Long.hashCode does, so equal ids always
		// give equal hashes.
		return (int) (mId ^ (mId >>> 32));
	}
}
