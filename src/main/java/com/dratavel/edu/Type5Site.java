/*
 * Mutable record of a site's name, prefix and numeric id, created empty and filled through
 * setters; the fields are package-visible, so code in the same package can also read them
 * directly.
 */
package com.dratavel.edu;

public class Type5Site
{
	String	siteName;
	String	sitePrefix;
	int		siteId;

	public Type5Site()
	{
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName( String siteName)
	{
		this.siteName = siteName;
	}

	public String getSitePrefix()
	{
		return sitePrefix;
	}

	public void setSitePrefix( String sitePrefix)
	{
		this.sitePrefix = sitePrefix;
	}

	public int getSiteId()
	{
		return siteId;
	}

	public void setSiteId( int siteId)
	{
		this.siteId = siteId;
	}
}
