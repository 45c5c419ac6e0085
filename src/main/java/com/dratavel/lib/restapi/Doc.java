package com.dratavel.lib.restapi;

/**
 * Doc
 * One family document as the server lists it (read by Gson under these field names).
 */
public class Doc
{
	/**
	 * These names must match the server's JSON names; a renamed field is no longer filled and
	 * stays null or 0.
	 */
	private long docId;
	private String docTitle;
	private String docPath;
	private String docDate;
	private String studentName;
	private long familyId;
	private int studentId;

	public long getDocId()
	{
		return docId;
	}

	public String getDocTitle()
	{
		return docTitle;
	}

	public String getDocPath()
	{
		return docPath;
	}

	public String getDocDate()
	{
		return docDate;
	}

	public String getStudentName()
	{
		return studentName;
	}

	public long getFamilyId()
	{
		return familyId;
	}

	public int getStudentId()
	{
		return studentId;
	}
}
