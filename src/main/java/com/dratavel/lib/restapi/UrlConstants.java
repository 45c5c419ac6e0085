/*
 * Holds the REST path suffixes and the integer request codes shared by Restapi and NetworkRequest.
 * The codes are compile-time constants so that NetworkRequest.parseNetworkResponse and
 * Restapi.onResult can use them as switch labels, and for that they must stay distinct. Each code
 * selects one way of reading the reply, so a new code needs a case in parseNetworkResponse, or its
 * replies fail.
 */
package com.dratavel.lib.restapi;

public interface UrlConstants
{
	/* Url for requests */
	public static final String URL_LOGIN 					= "/rest/docs/loginDetails";
	public static final String URL_SAVE_PASSWORD			= "/rest/docs/setPasswordQuestionAnswerDetails";  
	public static final String URL_DOC 						= "/rest/docs/getdoc";
	public static final String URL_CHECK_ANSWER				= "/rest/docs/checkAnswer";
	public static final String URL_GET_ISREGISTERED			= "/rest/docs/isregistered";
	public static final String URL_GET_REGISTER				= "/rest/docs/register";
	public static final String URL_GET_MSGS					= "/rest/docs/msgs";
	public static final String URL_PUT_OCPM_REG				= "/rest/docs/ocpmRegister";
	public static final String URL_GET_OCPM_CHECKREG		= "/rest/docs/ocpmCheckReg";
	public static final String URL_GET_CATS					= "/rest/docs/categories";
	public static final String URL_GET_CATCONFIRM			= "/rest/docs/catconfirm";
	
	/* Document keys */
	public static final String DOC_KEY_LOGIN 	= "docslogin";
	public static final String DOC_KEY_OTK 		= "docsotk";
	
	/* Requests */
	/* Doclist and PDF retrieval */
	public static final int PUT_SAVE_PASSWORD = 2;	
	public static final int GET_PASSWORD = 3;
	/**
	 * The only code whose reply is kept as raw bytes rather than decoded into text.
	 */
	public static final int GET_DOC = 4;
	public static final int GET_ANSWER = 5;
	/* OCPM */
	public static final int PUT_OCPM_REG = 6;
	public static final int GET_OCPM_CHECKREG = 7;
	/* Registration */
	public static final int GET_ISREGISTERED = 8;
	public static final int GET_REGISTER = 9;	
	/* Messages */
	public static final int GET_MSGS = 10;	
	/* Categories */
	public static final int GET_CATS = 11;	
	/* ConfirmCode */
	public static final int GET_CATCONFIRM = 12;

};
