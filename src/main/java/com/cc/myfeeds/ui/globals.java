package com.cc.myfeeds.ui;

import java.util.concurrent.TimeUnit;

import com.cc.myfeeds.utils.ImageStore;

/**
 * These are shared settings. The static final primitives are inlined into callers at compile time,
 * so changing one requires recompiling the classes that use it.
 */
public class globals {
	
	public final static boolean USE_VOLLEY = true;
	public final static boolean USE_YOUTUBE_APIS = true;
	public final static boolean SHOW_TILES = true;
	
	//Timeout in ms before the URL thready stops downloading data.
	public final static int TIMEOUT_SOCKET = 30000;
	
	//Timeout in ms before the HttpUrlConnection stops trying to open the connection
	public final static int TIMEOUT_CONNECTION = 3000;
	
	//Number of articles downloaded per page
	public final static int NUM_DOWNLOADED_ARTICLES = 40;
	
	//Number of articles fetched from the database
	public final static int NUM_LOADED_ARTICLES = 40;

	//Debug TAG
	public static final String TAG = "MyFeeds";
	
	//Global image store
	public static ImageStore mImageStore;
	
	//Whether features only available on API >= 13, such as setRequestedOrientation, may be used
	public static boolean api13OrLater = true;
	
	/**
	 * 7 days is 604,800,000 ms.
	 */
	public final static long SD_CACHE_RECYCLE_TIME = TimeUnit.DAYS.toMillis(7);			//A week
	/**
	 * 1 hour is 3,600,000 ms.
	 */
	public final static long DATA_OUTDATED = TimeUnit.HOURS.toMillis(1);				//An hour

}
