/*
 * Routes numbered requests to handlers registered by name. addRequestHandler registers a handler
 * under a name, and setRequestHandlerData ties a request ID either to one name or to every
 * handler. handleRequest looks the ID up, delivers the request, then empties the argument list. If
 * either table lacks the needed entry when a request arrives, the request is only logged.
 */
package com.dratavel.lib.request;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class RequestManager {
	public static final String DEFAULT_NULL_HANDLER = "ERROR_NULL_HANDLER";
	
	/**
	 * Routing entry for one request ID: the handler name to deliver to or, when toAll is set, a
	 * mark to send to every registered handler, in which case the name is not used for delivery.
	 */
	public class RequestHandlerData
	{
		private int mRequestId;
		private String mHandlerName;
		private boolean mToAll;
		
		public RequestHandlerData(int requestId, String handlerName)
		{
			mRequestId = requestId;
			mHandlerName = handlerName;
			mToAll = false;
		}
		
		public RequestHandlerData(int requestId, String handlerName, boolean toAll)
		{
			mRequestId = requestId;
			mHandlerName = handlerName;
			mToAll = toAll;
		}	
		
		public int getRequestId()
		{
			return mRequestId;
		}
		
		public String getHandlerName()
		{
			return mHandlerName;
			
		}
		
		public boolean isToAll()
		{
			return mToAll;
		}
		
		/**
		 * Two entries match when ID and handler name match. toAll is not compared, so an entry
		 * sent to all equals one with the same ID and name sent to one handler.
		 */
		@Override
		public boolean equals(Object o)
		{
			boolean match = false;
			if(o instanceof RequestHandlerData)
			{
				RequestHandlerData data = (RequestHandlerData)o;
				if(data.getRequestId() == mRequestId && Utils.stringEquals(mHandlerName, data.getHandlerName(), false))
				{
					match = true;
				}
			}
			
			return match;
		}
	}
	public static final String mClass = "RequestManager"; 
	private Hashtable<String, IRequestHandler> mActivityTable = new Hashtable<String, IRequestHandler>();
	/**
	 * Holds one entry per request ID; setting a second entry for the same ID replaces the first.
	 */
	private Hashtable<Integer, RequestHandlerData> mActivateRequestHandlerTable = new Hashtable<Integer, RequestHandlerData>();
	public void handleRequest(int requestID, List<Object> args)
	{
		Logger logger = new Logger(mClass, "handleRequest");
		RequestHandlerData requestHandlerData = mActivateRequestHandlerTable.get(requestID);
		if(requestHandlerData == null)
		{
			logger.error("Can't find handler data for request:" + requestID);
		}
		else if(requestHandlerData.isToAll())
		{
			logger.info("toAll request, id:" + requestID);
			synchronized(this)
			{
				broadcastRequestToAll(requestID, args);
			}
			
		}
		else
		{
			String activityName = requestHandlerData.getHandlerName();
			IRequestHandler activity = mActivityTable.get(activityName);
			if(activity != null)
			{
				// Locks the handler object itself, so two dispatches to the same handler run one
				// at a time; the broadcast branch locks this manager instead.
				synchronized(activity) 
				{
					activity.handleRequest(requestID, args);
				}
			}
			else
			{
				logger.warn("Handler:" + requestHandlerData.getHandlerName() + " already removed or was not added, requestId:" + requestID);
			}		
		}

		// the argument list is shared, so it is emptied once handled
		if(args != null)
		{
			// Handlers that need the arguments after they return must copy them, since the
			// caller's list is emptied here.
			args.clear();
		}
		
	}	

	public void addRequestHandler(String handlerName, IRequestHandler activity)
	{
		mActivityTable.put(handlerName, activity);
	}
	
	public void removeHandler(String handlerName)
	{
		mActivityTable.remove(handlerName);
	}
	
	public void setRequestHandlerData(RequestHandlerData data)
	{
		int requestId = data.getRequestId();
		mActivateRequestHandlerTable.put(requestId, data);
	}
	
	public void clear()
	{
		mActivityTable.clear();
		mActivateRequestHandlerTable.clear();
	}
	
	private void broadcastRequestToAll(int requestId, List<Object> args)
	{	
		// Every registered handler gets the same list, in Hashtable enumeration order rather than
		// registration order. A handler that changes the list changes what the next one sees.
		Enumeration<IRequestHandler> enumeration = mActivityTable.elements();
		while(enumeration.hasMoreElements())
		{
			IRequestHandler requestHandler = enumeration.nextElement();
			requestHandler.handleRequest(requestId, args);
		}
	}
}
