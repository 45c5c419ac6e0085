package com.dratavel.edu;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

/**
 * Description
 * 
 *	Tag right. Label is the label to display and code
 * should be unique. Checked is 'on' if the tag is currently selected.
 * isCategory true if the tag is actually a header for several tags
 * not an actual tag. isSpacer true means this is a cell gap.
 */
public class Tag
{
	private static final String mClass = "Tag";

	private String	label;
	private long	code;
	private boolean isCategory;				/* hdr	*/
	private boolean isLocked;				/* true - not choosable	*/
	private String	filter;
	private String	pushtag;				/* Push server tag */
	private String confcode;
	private boolean isSpacer;
	private boolean isSet;					/* true - is chosen */
	private int		reference;
	private String	groups;					/* Tag is only visible if user is part of these groups	*/
	
	/**
	 * The no-argument form builds a spacer cell with an empty label, code 0 and a null push tag.
	 */
	public Tag()
	{
		label		= "";
		isSpacer	= true;
		confcode	= null;
	}

	public Tag( String label, long code, boolean isCategory, boolean isLocked, String filter, String confcode)
	{
		isSpacer = false;
		this.label = label;
		this.code = code;
		this.isCategory = isCategory;
		this.isLocked = isLocked;
		this.filter = filter;
		this.confcode = confcode;

		 // Normalise push tag.
		 if( this.isCategory)
		 {
			 /* Category tags only use the code as tag label */
			 pushtag = normalise( code, null);
		 }
		 else
		 {
			 /* Message tags carry the code and the label */
			 pushtag = normalise( code, label);
		 }
	}

	public boolean hasAuthCode()
	{
		if( confcode != null)
		{
			// A code made only of whitespace counts as no auth code.
			if( confcode.trim().length() > 0) return true;
		}

		return false;
	}

	public boolean isChosen()
	{
		return isSet;
	}
		 
	public void setChosen( boolean chosen)
	{
		this.isSet = chosen;
	}

	public int getReference()
	{
		return reference;
	}

	public void setReference( int reference)
	{
		this.reference = reference;
	}

	public boolean isLockedForProfileScreen()
	{
		return isLocked;
	}

	public void setForLockedProfileScreen( boolean isLocked)
	{
		this.isLocked = isLocked;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter( String filter)
	{
		this.filter = filter;
	}

	public boolean isCategory()
	{
		return isCategory;
	}

	public void setCategory( boolean isCategory)
	{
		this.isCategory = isCategory;
	}

	public String getPushTag()
	{
		return pushtag;
	}

	public void setPushTag( String pushtag)
	{
		this.pushtag = pushtag;
	}

	public String getGroups()
	{
		return groups;
	}

	public void setGroups( String groups)
	{
		this.groups = groups;
	}

	public boolean hasGroups()
	{
		if( this.groups != null)
		{
			if( this.groups.length() > 0) return true;
		}
		
		return false;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel( String label)
	{
		this.label = label;
	}
	public long getCode()
	{
		return code;
	}

	public void setCode( long code)
	{
		this.code = code;
	}
	public boolean isSpacer()
	{
		return isSpacer;
	}

	/**
	 * Builds a push tag from the code and a label; a null or blank label yields only the code.
	 */
	static public String normalise( long code, String label)
	{
		Logger log = new Logger( mClass, "normalise");

		if( label == null || label.trim().length() == 0) return "" + code;

		String	normal = label;
		// Example: code 5 and label "Mass Times" give "5_MassTimes", provided stripChar drops
		// every space.
		normal = ""+code + "_"+StrUtils.stripChar( normal, ' ');
		return normal;
	}
	
	@Override
	public String toString()
	{
		String txt  = "Tag{";
		
		// The hasAuthCode entry prints the raw confirm code, not the boolean from hasAuthCode().
		return txt + "label='" + label + '\'' + ", code=" + code + ", isCategory=" + isCategory + 
				", pushtag='" + pushtag + '\'' + ", filter='" + filter + '\'' + ", isLocked=" + isLocked +
				", groups='" + groups + '\'' + ", isSpacer=" + isSpacer + ", hasAuthCode=" + confcode + 
				", isSet=" + isSet + ", reference=" + reference + '}';
	}
}
