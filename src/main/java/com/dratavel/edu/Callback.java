package com.dratavel.edu;

/**
 * Callback
 * Told of a file's progress and arrival: code is the percentage (below 0 an error, 100 done),
 * reference the file name or error text, extra the title of the download.
 */
public interface Callback
{
	/**
	 * FileDownload calls this on the main thread. ScrollableWebView reports double taps through it
	 * too.
	 */
	void eventReceived(int code, String reference, String extra);
}
