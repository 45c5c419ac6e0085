/*
 * Plain data holder for one category: name, numeric code, display order, filter and group strings,
 * confirmation code, auth type and status, each read and written through its own accessor. Two
 * methods derive values: a confirm-code flag set from a numeric one-or-other argument, and a
 * groups test that is true only for a non-empty string.
 */
package com.dratavel.edu;

public class T2Category
{
	private String categoryName;
	private long categoryCode;
	private short categoryOrder;
	private String	categoryFilter;
	private String  categoryGroups;
	
	private String	categoryConfirmCode;
	private int		authType;
	
	private int		status;
	
	/**
	 * Stays false until setHasConfirmCode is called, whatever text categoryConfirmCode holds.
	 */
	private boolean	confirmCode=false;

	public T2Category()
	{
	}

	public boolean hasConfirmCode()
	{
		return confirmCode;
	}

	/**
	 * Comparing the Short with 1 unboxes it, so a null argument throws NullPointerException; 1
	 * sets the flag, and every other value, such as 0 or 2, clears it.
	 */
	public void setHasConfirmCode( Short yesOrNo)
	{
		if( yesOrNo == 1)
		{
			confirmCode = true;
		}
		else
		{
			confirmCode = false;
		}
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public void setCategoryName( String categoryName)
	{
		this.categoryName = categoryName;
	}

	public String getCategoryGroups()
	{
		return categoryGroups;
	}

	public void setCategoryGroups( String categoryGroups)
	{
		this.categoryGroups = categoryGroups;
	}

	/**
	 * Null and the empty string both count as no groups; a string of spaces still counts as having
	 * groups, because no trim is applied.
	 */
	public boolean hasGroups()
	{
		if( categoryGroups != null)
		{
			if( categoryGroups.length() > 0)
			{
				return true;
			}
		}

		return false;
	}

	public String getCategoryConfirmCode()
	{
		return categoryConfirmCode;
	}

	public void setCategoryConfirmCode( String categoryConfirmCode)
	{
		this.categoryConfirmCode = categoryConfirmCode;
	}

	public int getCategoryAuthType()
	{
		return authType;
	}

	public void setCategoryAuthType( int authType)
	{
		this.authType = authType;
	}

	public int getCategoryStatus()
	{
		return status;
	}

	public void setCategoryStatus( int status)
	{
		this.status = status;
	}

	public long getCategoryCode()
	{
		return categoryCode;
	}

	public String getCategoryFilter()
	{
		return categoryFilter;
	}

	public void setCategoryFilter( String filter)
	{
		categoryFilter = filter;
	}

	public void setCategoryCode( long categoryCode)
	{
		this.categoryCode = categoryCode;
	}

	public void setCategoryOrder( short categoryOrder)
	{
		this.categoryOrder = categoryOrder;
	}
	
	public short getCategoryOrder()
	{
		return categoryOrder;
	}

}
