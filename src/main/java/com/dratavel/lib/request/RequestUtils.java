package com.dratavel.lib.request;

import com.dratavel.lib.diag.Logger;

import java.util.ArrayList;
import java.util.List;

public class RequestUtils {
private static final String mClass = "RequestUtils";

/**
 * The list of the latest pack; each pack gets a new one, which RequestManager.handleRequest clears
 * after dispatch.
 */
private static List<Object> mArgs = new ArrayList<Object>();
	
public synchronized static List<Object> packArgs(Object[] obj)
{
	Logger logger = new Logger(mClass, "packArgs");
	if(obj == null)
	{
		return null;
	}
	// A non-empty list means an earlier pack was not dispatched yet. Every pack gets a new list, so
	// no earlier holder, even of an empty pack, sees these values.
	if(!mArgs.isEmpty())
	{
		logger.warn("recreate args, old.size:" + mArgs.size());
	}
	mArgs = new ArrayList<Object>();
	for(int i=0; i<obj.length; i++)
	{
		mArgs.add(obj[i]);
	}
	return mArgs;
}

}
