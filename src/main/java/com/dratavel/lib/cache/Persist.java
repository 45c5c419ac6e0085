package com.dratavel.lib.cache;

import com.dratavel.edu.ContactDetails;
import com.dratavel.lib.diag.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that store and reload lists through Java serialisation, one cache file per cache
 * name, resolved by CacheUtils.getCachePathname with the "dratavel" argument.
 */
public class Persist {

    public final static String mClass		=	"Persist";

    /**
     * saveSelected
     * Uses Java serialisation to store a list of String in a cache file
     *
     * @param cacheName - cache name
     * @param subjects - the list to store.
     */
	@SuppressWarnings("unchecked")
	public static void saveSelected(String cacheName, List<String> subjects) {
        Logger logger   =   new   Logger(mClass, "saveSelected");
        // The same pathname call is used by load and delete, so a list saved under a name is found
        // again only under that same name.
        String   cacheFullName	=	CacheUtils.getCachePathname(cacheName, "dratavel", null);

		// FileOutputStream truncates an existing file, so each save replaces the previous list
		// rather than appending to it.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(cacheFullName)))) {

			oos.writeObject(subjects);
			oos.flush();
		}
		catch(Exception e) {
			// Failures are only logged; the caller gets no signal, and a partly written file can
			// be left behind.
			logger.error("Exc: " + e.getMessage());
            e.printStackTrace();

		}
	}	

	/**
	 * Delete a file
	 * @param cacheName - cache name
	 */
	public static void delete(String cacheName) {
        Logger logger   =   new   Logger(mClass, "delete");
        String   cacheFullName	=	CacheUtils.getCachePathname(cacheName, "dratavel", null);

		try {

            File file	=	new File(cacheFullName);
			if(file.exists()) {
                // The boolean result of delete is ignored, so the info line is logged even if the
                // file was not removed.
                file.delete();
                logger.info("File >" + cacheFullName + "< deleted");
			}
		}
		catch(Exception e) 
		{
			logger.error("Exc: " + e.getMessage());
            e.printStackTrace();

		}
	}	
	

	/***
	 * 
	 * @param cacheName - cache name of the list to deserialise using Java serialisation
	 */
	@SuppressWarnings("unchecked")
	public static List<String> loadSelected(String cacheName) {
        Logger logger                   =   new  Logger(mClass, "loadSelected");
        String  cacheFullName	        =	CacheUtils.getCachePathname(cacheName, "dratavel", null);
		// Stays null when the file is absent or reading fails, so callers must handle null as well
		// as an empty list.
		List<String>  selectedCategories     =   null;

		try {
		    File file	=	new File(cacheFullName);
			if(file.exists()) {

			    try (FileInputStream   readStream        =    new FileInputStream(file);
                     ObjectInputStream ois               =   new ObjectInputStream(readStream)) {

                    // The cast is unchecked; element types are not verified here, so a file holding
                    // some other list type fails later at the point of use.
                    selectedCategories =  (List<String>)ois.readObject();
                }
			}
		}

		catch(Exception e) {
			logger.error("Exc: " + e.getMessage());
            e.printStackTrace();

		}

        return selectedCategories;
	}

    /**
     * saveResults
     * Uses Java serialisation to store a list of results in a cache file
     * @param cacheName - cache name
     * @param results - contact details returned by a search.
     */
    public static boolean saveResults(String cacheName, List<ContactDetails> results) {
        Logger logger   =   new   Logger(mClass, "saveResults");
        boolean resultsStored = false;

        // Null or empty results are never written, so an earlier cache file under this name is
        // left untouched.
        if (results != null && results.size() > 0) {
            String cacheFullName	=	CacheUtils.getCachePathname(cacheName, "dratavel", null);
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(cacheFullName)))) {

                oos.writeObject(results);
                oos.flush();
                oos.close();
                // Set only after close returns, so true means the whole object stream reached the
                // file.
                resultsStored = true;
            } catch (Exception e) {
                logger.error("Exc: " + e.getMessage());
                e.printStackTrace();
            }
        } else logger.warn("No results to save");

        return resultsStored;
    }


    /***
     *
     * @param cacheName the cache name the results were saved under
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<ContactDetails> loadResults(String cacheName) {
        Logger logger   									=	new   Logger(mClass, "loadResults");
        String  cacheFullName	        					=	CacheUtils.getCachePathname(cacheName, "dratavel", null);
        ArrayList<ContactDetails>  searchResults     	=   null;

        try {
            File file	=	new File(cacheFullName);
            if(file.exists())
            {
                try (FileInputStream   readStream        =    new FileInputStream(file);
                     ObjectInputStream ois               =   new ObjectInputStream(readStream)) {

                    // The cast requires the stored object to be an ArrayList; saveResults accepts any
                    // List, and another List class here throws ClassCastException, which is logged and
                    // yields null.
                    searchResults =  (ArrayList<ContactDetails>)ois.readObject();
                }
            } else logger.warn(cacheName + " - No saved results");
        } catch(Exception e) 
        {
            logger.error("Exc: " + e.getMessage());
            e.printStackTrace();
        }

        return searchResults;
    }
}
