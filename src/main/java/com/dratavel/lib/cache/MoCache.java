package com.dratavel.lib.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.dratavel.edu.Callback;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.SearchOrder;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class MoCache implements Callback{
	private static Queue<DownloadReq> mDownloadQueue = new ArrayDeque<DownloadReq>();
	private static AtomicInteger mDownloadsInProcess = new AtomicInteger(0);
	HashSet mRequestedSet = new HashSet();
	AssetManager   mAssetManager = Utils.getContext().getAssets();   // assets of the application context
	FileDownload   mDownload;       // get reference to the download started by requestFile
	Callback       mListener;       // get reference to Activity that requested the file, so that we can send message
	private static String mClass = "Cache";
	private static MoCache cache;
	
	
	/**
	 * The instance is created lazily with no locking, so the first call is expected on one thread.
	 */
	public static MoCache getInstance(){
		/* Return a singleton instance of MoCache */
		if(cache == null){
			cache = new MoCache();
		}
		return cache;
	}
	
	@Override
	public void eventReceived(int mode, String result, String type){
		Logger l = new Logger(mClass, "eventRcv");
		// eventReceived mode       is a progress %
		// eventReceived result     is a filename or and error string
		// eventReceived type       is the title for the download
		if(Dratavel.gProgressActivity != null){
			Dratavel.gProgressActivity.updateActivity(mode, result);
		}
		// Only final events (errors, or 100 and above) reach the listener, and the progress
		// activity reference is dropped only once a listener has been told.
		if(mode < 0 || mode > 99){
			if(mListener != null){
				mListener.eventReceived(mode, result, type);
				Dratavel.gProgressActivity = null;
			}
		}
		// A negative mode is an error and 100 is completion; either ends a download, so the
		// in-process count is released and the next queued request is started. Progress values
		// from 0 to 99 leave the count alone.
		if(mode < 0 || mode == 100){
			// The check keeps the counter from going below zero when a completion arrives for a
			// download that was not counted here, such as one started by requestFile.
			if(mDownloadsInProcess.get() > 0){
				mDownloadsInProcess.decrementAndGet();
			}
			downloadPoll(); // poll for anything queued
			// Clears mWaitRef only when the finished result equals the recorded cache path, so a
			// waiter for one file is not released by another file's completion.
			notifyReplyReceived(result); // signal any thread that is waiting for this download
		}		
	}
	public String getFQCachePath(String f){
		// cache utils returns reference to file's place in cache
		return CacheUtils.getCachePathname(CacheUtils.getFullyQualifiedKey(f), "dratavel", null);
	}

	boolean existInCache(String cfn){
			Logger l = new Logger(mClass,"exists");
			File file = new File(cfn);
			if (file != null && file.exists() && file.isFile()) {
				return true;
			}
		return false;
	}
	public boolean inCache(String fn) {
		// A name that already starts with the cache root is taken as a full path; anything else is
		// mapped to its cache path first.
		return existInCache((!fn.startsWith(CacheUtils.getCacheRoot())) ? getFQCachePath(fn) : fn);
	}
	public boolean requestFile(String filename, Callback listener, long maxsize, String title){
		/* call to retrieve a remote file and save it in the Cache            */
		/* 'filename' is the filename that you wish to call the local file    */
		/* maxsize is the expected size of the file                           */
		/* this routine returns false if the file is neither in the cache,    */
		/* retrievable over the network nor in the assets                     */
		/* a message is sent to the callback when complete                    */

		Logger l = new Logger(mClass,"requestFile");
		l.info("Filename >"+filename+"< expectedSize "+maxsize+" Title >"+title+"<");
		boolean rv = true;
		// The cache name and the temporary name come from the same key, so the download writes to
		// the tmp- file and finishes at cfn.
		String fqFN = CacheUtils.getFullyQualifiedKey(filename);
		String cfn = CacheUtils.getCachePathname(fqFN,"dratavel",null);
		String tmpcfn = CacheUtils.getCachePathname(fqFN,"dratavel","tmp-");
		// mListener is a single field, so each new request replaces the callback of any earlier
		// one.
		mListener = listener;
		File file = new File(cfn);		
		if (file != null && file.exists() && file.isFile()) {
			if (mListener != null) {
				mListener.eventReceived(100, cfn, title);   // it came from cache
			}
		} else {
			if (Comms.isNetworkAvailable(Utils.getContext())) {
				mDownload = new FileDownload();
				mDownload.initialize(this, maxsize);
				if (mDownload != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						String dl[] = {filename, cfn, tmpcfn};
						mDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dl);
					} else {
						String dl[] = {filename, cfn, tmpcfn};
						mDownload.execute(dl);
					}
				} else {
					l.error("mDownLoad is null");
				}

			} else {       // we use the filename as the key for the asset search and return contents
				// Without a network the result is false unless an asset whose name matches the
				// last path segment exists; in that case it is copied into the cache and the
				// callback gets the copied path, or -1 if the copy failed.
				rv = false;
				Filename assfile = new Filename(filename, '/', '.');
				// Only the final name and extension are kept, so asset lookup ignores the
				// directory part of the request.
				String lastname = assfile.filename() + "." + assfile.extension();
				l.warn("No network coverage to retrieve, try assets for >" + filename + "< last >" + lastname);
				if (existInAssets(lastname)) {
					l.info("Try for version in assets >" + lastname + "<");
					String assCfn = copyFileFromAssetsToCache(lastname);
					if (mListener != null) {
						mListener.eventReceived(assCfn != null ? 100 : -1, assCfn, title);
					}
					rv = true;
				}
			}
		}
		return rv;
	}
	public boolean docExists(String filename){
		Logger l = new Logger(mClass, "docExists");
		String fqFN = CacheUtils.getFullyQualifiedKey(filename);
		String cfn = CacheUtils.getCachePathname(fqFN,"dratavel",null);
		boolean rv = false;
		long len = -1;
		File file = new File(cfn);
		if (file.exists()){
			rv = true;
			len = file.length();
		}
		l.info("FN >"+filename+"< cfn >"+cfn+"< Exists: "+rv+ " len "+len);
		return rv;
	}
	public String saveToCache(byte[] buff, String filename) {
		Logger l = new Logger(mClass, "saveFile");
		String rv = null;
		l.info("Filename >" + filename + "< expectedSize " + buff.length);

		// An empty buffer writes nothing and returns null, as does a write failure.
		if (buff.length > 0) {
			String fqFN = CacheUtils.getFullyQualifiedKey(filename);
			String cfn = CacheUtils.getCachePathname(fqFN, "dratavel", null);
			rv = cfn;
			l.info("cfn >" + cfn + "<");
			try (OutputStream out = new FileOutputStream(cfn)) {
				out.write(buff, 0, buff.length);
				out.flush();
			} catch (Exception e) {
				l.error("Failed to save to >" + cfn + "< exc: " + e.getMessage());
				rv = null;
			}
		}
		return rv;
	}
	public void cancelDownload(){
		/* cancel an "active" download */
		Logger l = new Logger(mClass,"cancelDownload");
		l.warn("called");
		if (mDownload != null){
			mDownload.cancel(true);
			mDownload = null;
		}
	}
	private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		/* the memory cache is keyed by the fully qualified key */
		Logger l = new Logger(mClass,"addBitmapToMemoryCache");
		if(key == null){
			l.error("NULL key");
			return;
		}
		if(bitmap == null){
			l.error("NULL bitmap ");
			return;
		}
		String fqKey = CacheUtils.getFullyQualifiedKey(key);
		// The first bitmap stored for a key is kept; later ones for the same key are not put into
		// the memory cache.
		if (getBitmapFromMemCache(fqKey) == null) {
			StartActivity.gMemoryCache.put(fqKey, bitmap);
		}
	}
	private static Bitmap getBitmapFromMemCache(String key) {
		/* the memory cache is keyed by the fully qualified key */
		Logger l = new Logger(mClass, "getBitmapFromMemoryCache");
		if (StrUtils.isEmpty(key)) {
			l.warn("empty key");
			return null;
		}
		String fqKey = CacheUtils.getFullyQualifiedKey(key);
		if (StartActivity.gMemoryCache != null) {
			return StartActivity.gMemoryCache.get(fqKey);
		} else {
			l.error("MemoryCache is null");
			return null;
		}
	}
	public void clearCache() {
		/* cycle through cache and delete all files */
		/* exclude .json and .ser files */
		Logger l = new Logger(mClass, "clearCache");
		l.warn("called");
		Context context = Utils.getContext();
		if (context == null) {
			l.error("Context not set");
			return;
		}
		String fl[] = context.fileList();
		if (fl != null && fl.length > 0) {
			for (int i = 0; i < fl.length; i++) {
				l.info(i + " >" + fl[i] + "<");
				// Files ending in .json or .ser are kept, and every other name in the app's file
				// list is removed by its cache path.
				if (!fl[i].endsWith(".json") && !fl[i].endsWith(".ser")) {
					String fn = getFQCachePath(fl[i]);
					File d = new File(fn);
					l.info(i + " >" + fn + "< deleting ... of file size " + d.getTotalSpace());
					if (d.delete()) {
						l.info(i + " >" + fn + "< deleted");
					} else {
						l.error("Failed to delete >" + fn + "<");
					}
				}
			}
		} else {
			l.info("no files to clear");
		}
	}

	public void clearMemoryCache(){
		Logger l = new Logger(mClass, "clearMemoryCache");
		l.info("Called");
		if (StartActivity.gMemoryCache != null){
			StartActivity.gMemoryCache.evictAll();
		}
	}
	public void clearMemoryCacheOf(String fn) {
		Logger l = new Logger(mClass, "clearMemoryCacheOf");
		if (fn == null) {
			return;
		}
		String fqKey = CacheUtils.getFullyQualifiedKey(fn);
		l.info("Remove >"+fn+"< Key >"+fqKey+"< from MemCache");
		if (StartActivity.gMemoryCache != null){
			StartActivity.gMemoryCache.remove(fqKey);
		}
	}

	/********************************************************************************************/
	//                                     BM Processing                                        //
	/********************************************************************************************/
	private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				// The ratio comes from the shorter side: for a landscape 1600x900 image and a
				// 400x300 target, 900/300 rounds to 3. An image already within both bounds keeps
				// 1.
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}
	private  Bitmap loadBitmapFromAssets(String filename, int dh, int dw, int inSampleSize){
		Logger l = new Logger(mClass, "loadBitmapFromAssets");
		if (filename == null){
			l.error("Null filename");
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass decodes only the dimensions, so the stream has to be opened again for the
		// real decode with inSampleSize set.
		o.inJustDecodeBounds = true;  // works out size of bitmap
		try {
			InputStream istr = mAssetManager.open(filename);
			BitmapFactory.decodeStream(istr, null, o);
			istr.close();
		} catch (Exception e) {
			l.error("Failed to probe Asset "+filename+" Exc: "+e.getMessage());
			return null;
		}
		if (inSampleSize != -1) {
			o.inSampleSize = inSampleSize;
		} else {
			// An inSampleSize of -1 asks for an automatic value, and one is added to the computed
			// ratio so the decoded bitmap ends up smaller than requested. For a 2000x1000 image
			// and a 500x250 target, the ratio is 4 and the sample size 5.
			o.inSampleSize = calculateInSampleSize(o, dw, dh) + 1;
		}
		o.inJustDecodeBounds = false;
		try{
			InputStream istr = mAssetManager.open(filename);
			Bitmap bm = BitmapFactory.decodeStream(istr, null, o);
			istr.close();
			return bm;
		} catch (Exception e) {
			l.error("Failed to open Asset "+filename);
			return null;
		}
	}
	private Bitmap loadBitmapFromCache(String fn, int dh, int dw, int inSampleSize){
		Logger l = new Logger(mClass, "loadBitmapFromCache");
		File f = new File(fn);
		if (fn == null){
			l.error("Null filename");
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;  // works out size of bitmap
		try {
			FileInputStream istr = new FileInputStream(f);
			BitmapFactory.decodeStream(istr, null, o);
			istr.close();
		} catch (Exception e) {
			l.error("Failed to probe Cache "+fn+" Exc: "+e.getMessage());
			return null;
		}
		// Unlike the asset loader, the caller's sample size is used as given; -1 gets no automatic
		// calculation here.
		o.inSampleSize = inSampleSize;
		o.inJustDecodeBounds = false;
		try{
			FileInputStream istr = new FileInputStream(f);
			Bitmap bm = BitmapFactory.decodeStream(istr, null, o);
			istr.close();
			return bm;
		} catch (Exception e) {
			l.error("Failed to open cache "+fn);
			return null;
		}
	}
	class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int                            height = 0;
		private int                            width  = 0;
		private Bitmap                         mBitmap;
		/**
		 * The name is saved in doInBackground so onPostExecute can key the memory cache with it.
		 */
		private String                         name; // need to store to save in memoryCache later
		private int                            scale;
		
		public BitmapLoadTask(ImageView iv, int h, int w, int inSampleSize){
			if (iv == null) {
				imageViewReference = null;
			} else {
				imageViewReference = new WeakReference<ImageView>(iv);
			}
			height = h;
			width  = w;
			scale  = inSampleSize;
			mBitmap = null;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			Logger l = new Logger("BM_Load", "doInBG"); 
			Bitmap bm = null;
			name = params[0];
			String cfn = getFQCachePath(name);
			// The file cache is tried before the assets; the asset name is the request name as
			// given.
			if(existInCache(cfn)){
				bm = loadBitmapFromCache(cfn, height, width,scale);
			} else {
				if (existInAssets(name)) {
					bm = loadBitmapFromAssets(name, height, width,scale);
				}
			}
			if (bm == null){
				l.warn("Failed to find "+name+" in cache or assets");
			}
			return bm;
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			Logger l = new Logger("BitmapLoadTask","onPostExecute");
			if (bitmap != null){
				addBitmapToMemoryCache(name, bitmap);
				if(imageViewReference != null){  // if not then don't try to use it
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						l.warn(name + " Failed to get imageView");
					}
				} else {
					l.error(name+" ImageView is null");
				}
			} else {
				l.warn(name + " not found");
			}
			// mBitmap is set only when onPostExecute runs (on the main thread, or on the caller's
			// in syncGetBitmapByName), so it stays null until the task has finished.
			mBitmap = bitmap;
		}
		public Bitmap getBitmap(){
			return mBitmap;
		}
	}
	public void asyncGetBitmap(ImageView iv, String filename, int dh, int dw, int scale){
		Logger l = new Logger(mClass, "asyncGetBitMap");
		Bitmap bm;
		// A memory cache hit is set on the view at once; otherwise the load runs on an AsyncTask
		// and the view is updated when it finishes.
		bm = getBitmapFromMemCache(filename);
		if (bm == null){
			// if not in cache do asyncronous load
			new BitmapLoadTask(iv, dh,dw,scale).execute(filename);
		} else {
			// found in cache
			if (iv != null) {
				iv.setImageBitmap(bm);
			} else {
				l.error(filename+" in Cache - no imageview");
			}
		}		
	}
	public Bitmap syncGetBitmapByName(ImageView iv, String filename, int dh, int dw, int scale) {
		Logger l = new Logger(mClass, "syncGetBitmapByName");
		Bitmap bm;
		bm = getBitmapFromMemCache(filename);
		if (bm == null) {
			BitmapLoadTask blt = new BitmapLoadTask(iv, dh, dw, scale);
			blt.onPostExecute(blt.doInBackground(filename)); // run here, so the bitmap is ready on return
			bm = blt.getBitmap();
			if (bm != null) {
				addBitmapToMemoryCache(filename, bm);
			} else {
				l.warn("bitmap for "+filename+" is null");
			}
		}
		return bm;
	}
	public Bitmap syncGetBitmap(String filename, int dh, int dw, int scale){
		Logger l = new Logger(mClass, "syncGetBitMap");
		Bitmap bm;
		bm = getBitmapFromMemCache(filename);
		if (bm == null){
			// if not in memory cache load it from the file cache
			if (filename != null && inCache(filename)) {
				bm = loadBitmapFromCache(getFQCachePath(filename), dh, dw, scale);
				if(bm != null){
					addBitmapToMemoryCache(filename,bm);
				}
			} 
		} 
		
		// The assets are the fallback whenever the memory and file caches give nothing.
		if(bm == null){
			bm = loadBitmapFromAssets(filename, dh, dw, scale);
			if (bm != null){
				addBitmapToMemoryCache(filename,bm);				
			} else {
				l.error(filename+" is not in assets");
			}
		}
		
		return bm;
	}
	// The following method clears the reference of a waiting request
	// once a certain file retrieval has completed
	private Object mWaitLock;   // what we synchronize on
	private String mWaitRef;   // the file that we wait out
	private long   mWaitTime;  // when the wait started
	public void notifyReplyReceived(String reference){
		Logger l = new Logger(mClass, "notifyReplyReceived");
		if (mWaitLock != null){
			synchronized (mWaitLock) {
				if (mWaitRef != null){
					if(mWaitRef.equals(reference)){
						mWaitRef = null;
					}
				}
			}
		}
	}
	
	public void waitForloadToCache(String filename, boolean replace, long maxSize, String type, Callback listener){
		/* records the file being waited for, then queues it via loadToCache  */
		/* 'filename' is the filename of the file that is to be transfered to the cache      */
		/* 'maxSize'  is the max size of file that you are expecting                         */
		/* 'type'     is the asset name checked before downloading                           */
		Logger l = new Logger(mClass, "waitForLoadToCache");
		if (mWaitLock == null){
			mWaitLock = new Object();
		}

		// The wait reference is the fully qualified cache path, the same form that download
		// results carry, so notifyReplyReceived can match it with equals.
		mWaitRef = getFQCachePath(filename);
		Date now = new Date();
		mWaitTime = now.getTime();
		// Holding mWaitLock while queueing means notifyReplyReceived cannot clear mWaitRef until
		// the request is in the queue.
		synchronized (mWaitLock) {  // hold up other tasks that are considering jacking into this
			try {
				loadToCache(filename, replace, maxSize, type, listener);
			} catch (Exception e){
				l.info("Exc: "+e.getMessage());
			}
		}
		l.info("returning");	
	}
	public void loadToCache(String filename, boolean replace, long maxSize, String type, Callback listener) {
		/* general purpose routine to queue a file for download into the cache              */
		/* 'filename' is the filename of the file that is to be transfered to the cache      */
		/* 'maxSize'  is the max size of file that you are expecting                         */
		/* 'type'     is the asset name checked before downloading                           */
		Logger l = new Logger(mClass, "loadToCache");
		mListener = listener;
		// get full spec cfn - and check if it is in cache
		String fqCfn = getFQCachePath(filename);
		// When replace is false, an existing cached file or an asset named by type ends the
		// request without queueing. When replace is true both checks are skipped and the file is
		// downloaded again.
		if (!replace) {
			if (existInCache(fqCfn)) {
				return; // just return - the file is already there
			} else {
				if (type != null && existInAssets(type)) {  // available in assets instead
					return;
				}
			}
		}
		// file is not in cache, first check if it has already requested
		if(mRequestedSet.contains(fqCfn)){
			return; // already requested
		}
		mRequestedSet.add(fqCfn);
		String fetchFilename = CacheUtils.getFullyQualifiedKey(filename);
		DownloadReq dlr = new DownloadReq(fetchFilename, fqCfn);
		mDownloadQueue.add(dlr);
		downloadPoll();		
	}
	public void loadBmpToCache(String filename, boolean replace, long maxSize, String type, Callback listener, int scale) {
		Logger l = new Logger(mClass, "loadBmpToCache");
		mListener = listener;
		// get full spec cfn - and check if it is in cache
		String fqCfn = getFQCachePath(filename);
		if (!replace) {
			if(existInCache(fqCfn)){
				return; // just return - the file is already there
			} else {
				if (type != null && existInAssets(type)) {
					return; // get from assets instead
				}
			}
		} else {
			l.warn("Overwrite cached >"+filename+"<, if any");
		}
		// file is not in cache, first check if it has already requested
		if(mRequestedSet.contains(fqCfn)){
			return; // already requested
		}
		mRequestedSet.add(fqCfn);
		String fetchFilename = CacheUtils.getFullyQualifiedKey(filename);
		DownloadReq dlr = new DownloadReq(fetchFilename, fqCfn, scale);
		mDownloadQueue.add(dlr);
		downloadPoll();		
	}
	class DownloadReq {
			String mFQFN;
			String mCFN;
			int mScale;   // scale factor requested for the bitmap
			public DownloadReq(String fqfn, String cfn){
				mFQFN = fqfn;
				mCFN = cfn;
				mScale = 0;
			}
			public DownloadReq(String fqfn, String cfn, int scale){
				mFQFN = fqfn;
				mCFN = cfn;
				mScale = scale;
			}
	}
	void downloadPoll(){
		/* poll the downloadQ */
		Logger l = new Logger(mClass, "downloadPoll");
		// At most two downloads run at once on API 11 and later, where the thread pool executor
		// can run them in parallel, and one on earlier levels; requests beyond that wait in
		// mDownloadQueue until a completion event calls this method again.
		int maxInProcess = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) ? 2 : 1; // do not overload from Cache - jam up available bandwidth
		if(mDownloadsInProcess.get() < maxInProcess){
			DownloadReq dlr = mDownloadQueue.poll();
			if(dlr != null){
				mDownloadsInProcess.incrementAndGet(); // released by the completion event
				// Clearing the progress activity keeps background downloads from driving a
				// progress screen that belongs to a foreground download.
				Dratavel.gProgressActivity = null; // to load thumbnails in background without affecting downloads going on
				FileDownload dlp = new FileDownload();
				final String requested = dlr.mCFN;
				// The size limit passed here is ten million bytes; maxSize from the caller is not
				// used on this path. A finished or failed download leaves mRequestedSet, so the file
				// can be requested again.
				dlp.initialize(new Callback(){
					@Override
					public void eventReceived(int mode, String result, String type){
						if(mode < 0 || mode == 100){
							mRequestedSet.remove(requested);
						}
						MoCache.this.eventReceived(mode, result, type);
					}
				}, 10000000L); // large limit on thumbnails
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
					try {
						dlp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dlr.mFQFN, dlr.mCFN);
					} catch (Exception e){
						l.error("Exc : "+e.getMessage()+" >"+dlr.mFQFN+"<, >"+dlr.mCFN+"<");
						mDownloadsInProcess.decrementAndGet(); // not started, so no completion event
					}
				} else {
					dlp.execute(dlr.mFQFN, dlr.mCFN);
				}
			}
		}
	}
	public String loadFile(String fn){
		Logger l = new Logger(mClass, "loadFile");
		File f = new File(fn); 
		StringBuilder buf = null;
		try (FileInputStream fis = new FileInputStream(f)) {
			buf = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String s = reader.readLine();

			// Each line is followed by a newline, so the result always ends with one, even if the
			// file did not.
			while (s != null) {
				buf.append(s);
				buf.append('\n');
				s = reader.readLine();
			}

		} catch (Exception e) {
			l.error("Exc: " + e.getMessage());
		}
		// A file that cannot be opened gives null; a failure while reading returns the text read
		// up to that point.
		if (buf != null) {
			return buf.toString();
		} else {
			l.warn("Null String");
		}
		return null;
	}	
	boolean existInAssets(String filename){
		Logger l = new Logger(mClass, "existsInAssets");
		boolean rv = false;
		try {
			InputStream ins = mAssetManager.open(filename);
			rv = true;
			ins.close();
		} catch (IOException e) {
			// this is the path if we cannot find asset - not an exception
		        // not a notable condition for us here - just let it return false if it is not found
		} catch (Exception e) {
			l.error("Exc: " + e.getMessage());
		}
		return rv;
	}
	String loadFileFromAssets(String filename){
		Logger l = new Logger(mClass, "loadFileFromAssets");
		StringBuilder buf = null;
		try {
			InputStream ins = mAssetManager.open(filename);
			buf = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
			String s = reader.readLine();

			while(s!=null){
				buf.append(s);
				buf.append('\n');
				s = reader.readLine();
			}


			ins.close(); // Close the stream.

		}catch(Exception e){
			l.warn("LoadAssets Exc : "+e.getMessage());
		}
		if (buf != null){
			return buf.toString();
		}
		return null;
	}
	String copyFileFromAssetsToCache(String filename){
		Logger l = new Logger(mClass, "copyFileFromAssetsToCache");
		// Asset copies go into the "assets" area of the cache, keyed by the plain name and not the
		// fully qualified key.
		String cfn = CacheUtils.getCachePathname(filename,"assets",null);
		File f = new File(cfn);
		try (InputStream ins = mAssetManager.open(filename);
			OutputStream out = new FileOutputStream(f)) {
			byte[]buffer = new byte[1024];
			int read;
			while((read = ins.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}

		}catch(Exception e){
			l.warn("CopyAssets Exc : "+e.getMessage());
			// A failed copy gives no path.
			cfn = null;
		}
		return cfn;
	}
	public String getFileAsString(String fn, SearchOrder so) {
		Logger l = new Logger(mClass, "getFileAsStr");
		String rv = null;
		// With CHECKCACHEFIRST a cached copy is returned when present; otherwise, and for every
		// other order, only the assets are read.
		if (so == SearchOrder.CHECKCACHEFIRST) {// read as JSON cache 
			String cfn = getFQCachePath(fn);
			if (inCache(cfn)) {
				rv = loadFile(cfn);
				return rv;
			}
		}
		if (rv == null) { // sanitycheck
			rv = loadFileFromAssets(fn);
		}
		if (rv == null) {
			l.warn(fn + " not in cache or assets");
		}
		return rv;
	}
}
