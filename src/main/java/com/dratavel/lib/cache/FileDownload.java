package com.dratavel.lib.cache;

import android.os.AsyncTask;

import com.dratavel.edu.Callback;
import com.dratavel.lib.diag.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * FileDownload
 * Downloads a URL into the cache: params are the URL, the cache path and, optionally, the
 * temporary path it is written to first ("tmp-" before the cache name when not given). The
 * listener hears the percentage as it goes, 100 with the cache path when done, and -1 with the
 * reason on failure, when the file is larger than the size allowed, or when cancelled.
 */
public class FileDownload extends AsyncTask<String, Integer, String>
{
	private static final String mClass = "FileDownload";

	private Callback mListener;
	private long mMaxSize;
	private String mCachePath;
	private String mError;

	public void initialize(Callback listener, long maxSize)
	{
		mListener = listener;
		mMaxSize = maxSize;
	}

	@Override
	protected String doInBackground(String... params)
	{
		Logger logger = new Logger(mClass, "doInBackground");
		mCachePath = params[1];
		File cached = new File(mCachePath);
		// Written to the temporary file and renamed at the end, so the cache path only ever
		// receives a completed file.
		File tmp = new File(params.length > 2 ? params[2] : cached.getParent() + "/tmp-" + cached.getName());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				mError = "HTTP " + conn.getResponseCode() + " for " + params[0];
				return null;
			}
			// -1 when the server sends no length. The size check then relies on the bytes read,
			// and no progress is published.
			long length = conn.getContentLength();
			if (mMaxSize > 0 && length > mMaxSize) {
				mError = "Too large: " + length + " bytes";
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1 && !isCancelled()) {
				total += read;
				// Checked again as bytes arrive, for a missing or understated length.
				if (mMaxSize > 0 && total > mMaxSize)
					break;
				out.write(buffer, 0, read);
				if (length > 0)
					publishProgress((int) (total * 99 / length));
			}
			out.close();
			in.close();
			if (isCancelled() || (mMaxSize > 0 && total > mMaxSize)) {
				mError = isCancelled() ? "Cancelled" : "Too large: over " + mMaxSize + " bytes";
				tmp.delete();
				return null;
			}
			if (!tmp.renameTo(cached)) {
				mError = "Failed to move " + tmp + " to " + cached;
				return null;
			}
			return mCachePath;
		} catch (Exception e) {
			logger.error("Exc: " + e.getMessage() + " for >" + params[0] + "<");
			mError = "Download failed: " + e.getMessage();
			tmp.delete();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// Reports the cache path before that file exists.
		mListener.eventReceived(progress[0], mCachePath, null);
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (result != null) {
			mListener.eventReceived(100, result, null);
		} else {
			new Logger(mClass, "onPostExecute").error(mError);
			mListener.eventReceived(-1, mError, null);
		}
	}

	@Override
	protected void onCancelled(String result)
	{
		mListener.eventReceived(-1, "Cancelled", null);
	}
}
