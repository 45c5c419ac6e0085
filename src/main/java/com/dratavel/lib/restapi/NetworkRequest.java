/*
 * Turns each HTTP reply into a JSONObject for a Volley listener, choosing how to read the body
 * from the request code given at construction. Volley calls parseNetworkResponse off the main
 * thread, and it hands the body to one handler per code. Most handlers store their results in
 * static fields of StartActivity, in Data (the phone id) or in files through MoCache and
 * CacheUtils, then return a small summary object such as {"noofdocs": 3}. Four codes return
 * success with a null object, so the listener must accept null. Any parse failure becomes a
 * ParseError, which Volley passes to deliverError instead of deliverResponse.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dratavel.edu.Msgs;
import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.edu.T2Category;
import com.dratavel.edu.Tag;
import com.dratavel.edu.Type5Site;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkRequest extends Request<JSONObject>
{
	private String url = "";
	private final String mClass = "NetworkRequest";
	private Response.Listener<JSONObject> listener;
	private Map<String, String> params;
	private Map<String, String> mHeaderParams;
	private Context context;
	/**
	 * One of the UrlConstants request codes; it alone picks the parsing branch in
	 * parseNetworkResponse, so a code with no case there always fails with a ParseError.
	 */
	private int requestCode;
	/**
	 * Shared MoCache singleton; only handlePDF writes to it.
	 */
	private MoCache mCache = MoCache.getInstance();
	
	/**
	* Creates a new request with the given method.
	*  
	* @param context Context
	* @param url  URL of the request to make
	* @param method call type
	* @param headerParams Map of request headers
	* @param params Map of request parameters
	* @param requestCode Identifies the purpose of request
	* @param listener Listener to receive the JSONObject response
	* @param errorListener Error listener for response errors
	*/
	public NetworkRequest(Context context, String url, int method, 
			Map<String, String> headerParams, Map<String, String> params, 
			int requestCode, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) 
	{
		super(method, url, errorListener);
		// Volley's response cache is off, so every call reaches the network and the cache entries
		// built by parseCacheHeaders below are never stored.
		setShouldCache(false);
		try
		{
			this.listener = listener;
			this.mHeaderParams = headerParams;
			this.params = params;
			this.context  = context;
			this.url = url;
			this.requestCode = requestCode;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}	
	}
	    
    /*
     * @see com.android.volley.Request#getParams()
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError 
    {
    	Map<String, String> map = params;
        // A null params map is replaced by an empty one; Volley encodes the returned map as the
        // body of POST and PUT requests.
        return map == null ? new HashMap<String, String>() : map;
    }
            
    /**
     * getHeaders
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
    	Logger log = new Logger(mClass, "getHeaders");
    	// Returns the caller's map as given; Restapi builds a new map for each request, including
    	// the Basic Authorization header.
    	return mHeaderParams;	
    }
    
    /**
     * handlePDF
     * @param response
     * @return
     */
    private Response<JSONObject> handlePDF(NetworkResponse response)
    {
    	Logger log = new Logger(mClass, "handlePDF");
    	try
    	{
    		/* Check if PDF */	
    		boolean pdfCh = false;
    		// The body counts as a PDF only when it is longer than four bytes and its first four
    		// bytes, read one byte per char, match %PDF ignoring case, so a body of exactly four
    		// bytes is rejected.
    		if ((response.data != null) && (response.data.length > 4))
    		{
    			char[] c = new char[4];
    			for (int i = 0; i < 4; i++)
    				c[i] = (char) response.data[i]; 
    			String s = new String(c);
    			if (s.equalsIgnoreCase("%PDF")) pdfCh = true;
    		}
    		
    		// The raw Content-Disposition header value is used both as the cache file name and as
    		// the pdf value in the result, and it may be null.
    		String filename = response.headers.get("Content-Disposition"); 	
    		if (pdfCh)
    		{
    			log.info("pdflen >" + response.data.length + "< filename >" + filename + "<");
    			
    			StartActivity.gDocPdfData = Arrays.copyOf(response.data, response.data.length);
    	    	// The copy in StartActivity.gDocPdfData is always kept, but it is cached only when
    	    	// a file name header came with the reply.
    	    	if (filename != null) mCache.saveToCache(StartActivity.gDocPdfData, filename);
				// Built by concatenation: a header of report.pdf gives {"pdf": "report.pdf"}, a
				// missing header gives the text null, and a value holding a double quote makes the
				// JSONObject parse throw, which the catch turns into a ParseError.
				String json = "{ " + '"' + "pdf" + '"' + " : " + '"' + filename + '"' + " } ";
		    	return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
    		}
    	}
        catch (Exception e)       	
        {
        	e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    	
    	// Reached when the body is not a PDF; the error carries the whole response.
    	log.error("Invalid response ");
    	return Response.error(new ParseError(response));
    }
       
    /**
     * handleDocsList
     * @param json
     * @param response
     * @return
     */
    private Response<JSONObject> handleDocsList(String json, NetworkResponse response)
    {
    	Logger log = new Logger(mClass, "handleDocsList");
    	Gson gson = new Gson();
    	int noOfDocs = 0;
		try
		{
			// Gson returns null for an empty body; then the StartActivity doc list and ids keep
			// their earlier values and the count stays 0.
			DetailsAndDocs dnd = gson.fromJson(json, new TypeToken<DetailsAndDocs>() {}.getType());
	    	if (dnd != null)
	    	{
	    		StartActivity.gDocs = dnd.getDocs();
	    		StartActivity.gHouseholdId = dnd.getHouseholdId();
	    		StartActivity.gStudentId = dnd.getStudentId();
	    		
	    		if (StartActivity.gDocs != null) noOfDocs = StartActivity.gDocs.size();
	    	}
	    	// The summary carries only the count, e.g. {"noofdocs": 3} for three docs; the docs
	    	// themselves are read from StartActivity.gDocs.
	    	String jsonstr = "{ " + '"' + "noofdocs" + '"' + " : " + noOfDocs + " } ";
	    	return Response.success(new JSONObject(jsonstr), HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
    }
    
    /**
     * handleMsgsList
     * @param json
     * @param response
     * @return
     */
    private Response<JSONObject> handleMsgsList(String json, NetworkResponse response)
    {
       	Logger log = new Logger(mClass, "handleMsgsList");
       	int noOfMsgs = 0;
    	//Json json examples
    	//    	{"phoneid":34567,"sendenabled":false}
    	//    	{"phoneid":34567,"sendenabled":true,"msgs":[{"MsgId":123,"type":0,"text":"text"}]}
       	try
    	{
       		Gson gson = new Gson();
    		StartActivity.gSendEnabled = false;
    		Msgs msgs = gson.fromJson(json, new TypeToken<Msgs>() {}.getType());
    		if (msgs != null)
    		{
    			if (msgs.getMsgs() != null) noOfMsgs = msgs.getMsgs().size();
    			if ((msgs.isSendEnabled() != null) && (msgs.isSendEnabled().equals("true")))
    			{
    				StartActivity.gSendEnabled = false;
    				log.warn("SendEnabled DISABLED");
    			}
    			/* Save notifications */
    			if (noOfMsgs > 0)
    			{
    				// Each notification is stored only if CacheUtils.hasCurrentDate accepts its
    				// end date; saveNotifications then runs once for the whole batch, even when
    				// every notification was skipped.
    				for (Notification n : msgs.getMsgs())
    				{
    					if (CacheUtils.hasCurrentDate(n.getEndDate()))
    						CacheUtils.updateOrCreateNotification(n);
    				}
    				CacheUtils.saveNotifications("rapi.getMsg");
    			}
    			/* Set phoneid */
    			if (msgs.getPhoneId() != null)
    			{
    				// Restapi later reads this phoneid for the Authorization header and the _ED_
    				// tag, so a reply without one leaves the earlier value in use.
    				Data.writeString("phoneid", msgs.getPhoneId());
    			}
    			else
    			{
    				log.error("PhoneId is null");
    			}
    			
    			log.info("PhoneId " + msgs.getPhoneId() + " SendEnabled " + msgs.isSendEnabled() + " noOfMsgs " + noOfMsgs);
    		}
    		else
    		{
    			log.warn("Empty msgs");
    		}
    		
    		// Two messages give {"noofmsgs": 2}; a null Msgs still succeeds with 0.
    		String jsonstr = "{ " + '"' + "noofmsgs" + '"' + " : " + noOfMsgs + " } ";
    		log.info("json >" + jsonstr + "<");
    		return Response.success(new JSONObject(jsonstr), HttpHeaderParser.parseCacheHeaders(response));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return Response.error(new ParseError(e));
    	}
    }
    
	/**
	 * filterTag
	 * Adds the tag to the filtered tags unless it is locked for the profile screen
	 * @param tag
	 * @param offset
	 */
	private void filterTag(Tag tag, int offset)
	{
		Logger log = new Logger(mClass, "filterTag");
		// Locked tags stay in gAllTags but are left out of gFilteredTags and get no reference.
		if (!tag.isLockedForProfileScreen())
		{
			// The offset equals the tag's index in gAllTags, because initialiseTags increments it
			// for every tag it adds there, so each filtered tag points back to its place in the
			// full list.
			tag.setReference(offset);
			StartActivity.gFilteredTags.add(tag);
		}
	}
	
	/** 
	 * Take the json categories and insert into Tag array
	 * @param json
	 * @param response
	 */
    private Response<JSONObject> handleCats(String json, NetworkResponse response)
    {
    	Logger log = new Logger(mClass, "handleCats");
    	
    	log.info("Json >" + json + "<");
    	try
    	{
    		Gson gson = new Gson();
    		// A null result from Gson still overwrites the previous list and ends in the no
    		// categories error below; a JSON array of two categories gives {"noofcats": 2}.
    		StartActivity.gT2Categories = gson.fromJson(json, new TypeToken<ArrayList<T2Category>>() {}.getType());
    		if (StartActivity.gT2Categories != null)
    		{
    			// The tag lists are rebuilt from the new categories before the summary is
    			// returned; the false argument is only logged by initialiseTags.
    			initialiseTags(false);
    			log.info("cats returned >" + StartActivity.gT2Categories.size() + " categories");
    
    			String jsonstr = "{ " + '"' + "noofcats" + '"' + " : " + StartActivity.gT2Categories.size() + " } ";
    	    	return Response.success(new JSONObject(jsonstr), HttpHeaderParser.parseCacheHeaders(response));

    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return Response.error(new ParseError(e));
    	}
    	
    	log.error("no categories");
    	return Response.error(new ParseError(response));
    }
    
	/**
	 * isInSavedTags
	 * @param catCode
	 * @param gpName
	 * @return
	 */
	private boolean isInSavedTags(long catCode, String gpName)
	{
		if (StartActivity.gSavedTags != null)
		{
			// Saved selections are compared as the strings Tag.normalise builds from category code
			// and group name, with a null name standing for the category itself; the scan is
			// linear and skips null entries.
			String findStr = Tag.normalise(catCode, gpName);			
			for (String tag : StartActivity.gSavedTags)
			{
				if (tag != null)
				{
					if (tag.equals(findStr))
					{
						return true;
					}				
				}
			}
		}
		return false;
	}
	
	/**
	 * initialiseTags
	 * @param lockedProfileScreen
	 */
	private void initialiseTags(boolean lockedProfileScreen)
	{
		Logger log = new Logger(mClass, "initialiseTags");
		log.info("IsLockedProfileScreen " + lockedProfileScreen);

		// The saved selection is reloaded from tags.ser on every rebuild, and both tag lists are
		// replaced with new lists rather than cleared.
		StartActivity.gSavedTags = Persist.loadSelected("tags.ser");
		
		StartActivity.gAllTags = new ArrayList<Tag>();
		StartActivity.gFilteredTags = new ArrayList<Tag>();
		
		Tag tag;
		int offset = 0;
		if (StartActivity.gT2Categories != null)
		{
			for (int i = 0; i < StartActivity.gT2Categories.size(); i++)
			{
				T2Category cat = StartActivity.gT2Categories.get(i);
				
				boolean chosen = isInSavedTags(cat.getCategoryCode(), null);
				
				boolean locked = false; 
				// A category is locked when its filter equals StartActivity.gLockedProfile; a null
				// on either side leaves it unlocked, and its groups take the same flag.
				if ((cat.getCategoryFilter() != null) && (StartActivity.gLockedProfile != null))
				{
					if (cat.getCategoryFilter().equals(StartActivity.gLockedProfile))
					{
						/* Set Locked flag */
						locked = true;
					}
				}
				
				// The category tag comes first, then one tag per group; the third constructor
				// argument is true only for the category tag, and groups get no confirm code.
				tag = new Tag(cat.getCategoryName(), cat.getCategoryCode(), true, locked, cat.getCategoryFilter(), cat.getCategoryConfirmCode());
				tag.setChosen(chosen);
				tag.setGroups(cat.getCategoryGroups());
				StartActivity.gAllTags.add(tag);
				filterTag(tag, offset++);
				if (cat.getCategoryGroups() != null)
				{
					if (cat.getCategoryGroups().length() > 0)
					{					
						// Groups are comma separated and trimmed: for a first category with code 7
						// and groups "A, B", tags for the category, A and B land at offsets 0, 1
						// and 2, and each group's chosen state is looked up under its own name.
						String[] gps = cat.getCategoryGroups().split(",");
						for (int j = 0; j < gps.length; j++)
						{
							chosen = isInSavedTags(cat.getCategoryCode(), gps[j].trim());
							tag = new Tag(gps[j].trim(), cat.getCategoryCode(), false, locked, cat.getCategoryFilter(), null);
							tag.setChosen(chosen);
							StartActivity.gAllTags.add(tag);
							filterTag(tag, offset++);
						}
					}
				}
			}
		}
		log.info(StartActivity.gAllTags.size() + " tags " + StartActivity.gFilteredTags.size() + " filtered tags for >" + StartActivity.gT2Filter + "<");
	}	
    
    /** 
     * Take the json site and store it as the current Type5Site
     * @param json
     * @param response
     */
    private Response<JSONObject> handleOCPM(String json, NetworkResponse response)
    {
    	Logger log = new Logger(mClass, "handleDocsList");
    	
    	try
    	{
    		Gson gson = new Gson();
    		/* Check content */
    		if (json.contains("siteName"))
    		{
    	    	StartActivity.gT5Site = gson.fromJson(json, new TypeToken<Type5Site>() {}.getType());
    			log.info("Site returned >");
    			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return Response.error(new ParseError(e));
    	}
		
    	log.error("Invalid response >" + json + "<");
		return Response.error(new ParseError(response));
    }
    
	/*
	 * getIntFrom
	 */
	private int getIntFrom(String str)
	{
		int value = 0;
		Logger log = new Logger(mClass, "getIntFrom");
		try
		{
			// Returns 0 when the string is null or not an int, such as 3000000000 which overflows,
			// logging the failure instead of throwing.
			value = Integer.parseInt(str);
		}
		catch(Exception e)
		{
			log.error("Parse Exc: " + e.getMessage() + " >" + str + "<");
		}
		return value;
	}
	
	/*
	 * getLongFrom
	 */
	private long getLongFrom(String str)
	{
		long value = 0;
		Logger log = new Logger(mClass, "getLongFrom");
		try
		{
			// Same as getIntFrom for long values: 0 on null or unparsable input.
			value = Long.parseLong(str);
		}
		catch(Exception e)
		{
			log.error("Parse Exc: " + e.getMessage() + " >" + str + "<");
		}
		return value;
	}

    /*
    * @see com.android.volley.Request#parseNetworkResponse(com.android.volley.NetworkResponse)
    */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
	{
		Logger log = new Logger(mClass, "parseNetworkResponse");
		log.info("Status  " + response.statusCode + " url >" + url + "< ReqCode " + requestCode);
		
		try
		{
			// PDF bodies are binary, so this code is handled before the body is decoded into text.
			if (requestCode == UrlConstants.GET_DOC)
			{
				return handlePDF(response);
			}
			/* Extract relevant data */
			byte[] data = response.data;
			// The charset comes from the Content-Type header, with Volley's default when none is
			// given; an unknown charset name throws and ends in the ParseError below.
			String charSet = HttpHeaderParser.parseCharset(response.headers);
			String str = new String(data, charSet);
			
			switch (requestCode)
			{
			// Both password codes are read as a docs list.
			case UrlConstants.GET_PASSWORD:
				return handleDocsList(str, response);
			case UrlConstants.PUT_SAVE_PASSWORD:				
				return handleDocsList(str, response);
			case UrlConstants.GET_ANSWER:
				// Surrounding white space is dropped; a body that is no number fails as a ParseError.
				StartActivity.gStudentId = Integer.parseInt(str.trim());
				log.info("SID " + StartActivity.gStudentId);
				return Response.success((JSONObject)null, null);
			case UrlConstants.PUT_OCPM_REG:
				return handleOCPM(str, response);
			case UrlConstants.GET_OCPM_CHECKREG:
				// The body must itself be a JSON object, or the JSONException becomes a
				// ParseError.
				return Response.success(new JSONObject(str), HttpHeaderParser.parseCacheHeaders(response));
			case UrlConstants.GET_ISREGISTERED:
				// The raw body text is stored as is, and the listener receives null.
				StartActivity.gDocQuestion = str;
				return Response.success((JSONObject)null, null);
			case UrlConstants.GET_REGISTER:
				// Exactly four slash-separated parts are needed, the second and third being the
				// student and household ids: "/42/9001/x" splits into "", "42", "9001", "x" and
				// sets 42 and 9001. "a/42/9001/" loses its trailing empty part in split, so the
				// ids stay unchanged and the result is still success.
				String[] splits = str.split("/");
				if (splits.length == 4)
				{
					StartActivity.gStudentId = getIntFrom(splits[1]);
					StartActivity.gHouseholdId = getLongFrom(splits[2]);
				}
				return Response.success((JSONObject)null, null);
			case UrlConstants.GET_MSGS:
				return handleMsgsList(str, response);
			case UrlConstants.GET_CATS:
				return handleCats(str, response);
			case UrlConstants.GET_CATCONFIRM:
				// The body is not read; only the success status reaches the listener.
				return Response.success((JSONObject)null, null);
			default:
				// A request code with no case here fails instead of being delivered.
				log.error("Unexpected ReqCode " + requestCode);
		        return Response.error(new ParseError(response));        	
			}
		}
        catch (Exception e)       	
        {
        	// Any exception from decoding or from a handler becomes a ParseError, so Volley calls
        	// deliverError rather than deliverResponse.
        	e.printStackTrace();
            return Response.error(new ParseError(e));
        }
	}
	    
    /*
     * @see com.android.volley.Request#deliverResponse(java.lang.Object)
     */
    @Override
    protected void deliverResponse(JSONObject response) 
    {
    	Logger log = new Logger(mClass, "deliverResponse");
    	try
    	{
    		// Null is a normal result for the codes that succeed without an object, so it is
    		// logged rather than treated as an error.
    		if (response != null)
    		{
    			log.info("jsonObject >" + response.toString());
    		}
    		else
    		{
    			log.info("Empty response");
    		}
    		// Exceptions thrown by the listener are caught and printed here, so they do not leave
    		// this delivery call.
    		listener.onResponse(response);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /*
     * @see com.android.volley.Request#getErrorListener()
     */
    @Override
	public Response.ErrorListener getErrorListener() 
    {	
		return super.getErrorListener();
	}
    
    
    /**
     * parseNetworkError
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) 
    {
		Logger log = new Logger(mClass, "parseNetworkError");
    	// Timeouts and connection failures carry no networkResponse, so a status is logged only
    	// when one exists; the error itself passes unchanged to super.
    	if (volleyError != null)
    	{
        	if (volleyError.networkResponse != null)
    		{
    			int statusCode = volleyError.networkResponse.statusCode;        	
        		log.info(" >" + volleyError.getMessage() + "<");
    			log.info("Status Code " + statusCode + " ");
    		}
    	}
    	return super.parseNetworkError(volleyError);
	}
    
    
    /*
     * @see com.android.volley.Request#deliverError(com.android.volley.VolleyError)
     */
    @Override
    public void deliverError(VolleyError error)
    {
    	Logger log = new Logger(mClass, "deliverError");
    	try
    	{
	    	log.error("info " + error);
	    	error.printStackTrace();
	    	super.deliverError(error);
    	}
    	catch (Exception e)
    	{
    		// The super call is repeated here so that a failure while logging still hands the
    		// error to the error listener.
    		super.deliverError(error);
    	}
    }
};
