/*
 * Builds one process-wide Volley request queue and an ImageLoader over it. Decoded bitmaps are
 * held in an in-memory LRU cache sized in kilobytes, and responses are held in Volley's disk
 * cache. Callers get the shared instance through getInstance and then take the loader or the queue
 * from it.
 */
package com.cc.myfeeds.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/*
 * Singleton to obtain an instance of the image loader, and cache the bitmaps (on memory and in disk)
 */

public final class VolleySingleton {
	
	private static volatile VolleySingleton sInstance;
	private final Context mContext;
	
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	
	/**
	 * One fifth of the maximum heap, in KB. For example, a 64 MB heap gives 65536 / 5 = 13107 KB.
	 */
	private static final int IMAGE_CACHE_SIZE_IN_KB = (int) Runtime.getRuntime().maxMemory()/1024/5;
	
	private class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		
		public BitmapLruCache (int maxSizeInKb) {
			super(maxSizeInKb);
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
		
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Measures entries in KB to match the unit of the maximum size given to the cache.
			return value.getByteCount()/1024;
		}
	}
	
	/**
	 * Uses double-checked locking on the volatile field, so only one instance is built even under
	 * concurrent first calls. The application context is stored so that no Activity is kept alive.
	 */
	public static VolleySingleton getInstance(Context ctx) {
		
		if (sInstance == null) {
			synchronized (VolleySingleton.class) {
				if (sInstance == null) {
					sInstance = new VolleySingleton(ctx.getApplicationContext());
				}
			}
		}

	 return sInstance;
	}
	
	public ImageLoader getImageLoader(){
		return this.mImageLoader;
	}
	
	public RequestQueue getRequestQueue(){
		return this.mRequestQueue;
	}
	
	public void clearDiskCache(){
		// Volley.newRequestQueue backs the queue with a DiskBasedCache, which makes this cast
		// hold.
		DiskBasedCache cache = (DiskBasedCache)mRequestQueue.getCache();
		cache.clear();
	}
	
	private VolleySingleton (Context ctx) {
		this.mContext = ctx;
		this.mRequestQueue = Volley.newRequestQueue(mContext);
		
		mImageLoader = new ImageLoader(this.mRequestQueue,
				new BitmapLruCache(IMAGE_CACHE_SIZE_IN_KB));
	}
}
