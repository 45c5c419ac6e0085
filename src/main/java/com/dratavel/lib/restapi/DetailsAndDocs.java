package com.dratavel.lib.restapi;

import java.util.List;

/**
 * DetailsAndDocs
 * The server's answer to a family login: the household, the student and the documents.
 */
public class DetailsAndDocs
{
	private List<Doc> docs;
	private long householdId;
	private int studentId;

	public List<Doc> getDocs()
	{
		// The list itself, not a copy; null when the answer never set it.
		return docs;
	}

	public long getHouseholdId()
	{
		return householdId;
	}

	public int getStudentId()
	{
		return studentId;
	}
}
