/*
 * Loads bitmaps for ImageViews from URLs, scaled and optionally cropped to a container size, with
 * an in-memory LRU cache in front of a file cache and the network. It offers two loading paths,
 * one using AsyncTask and one using Runnables on a shared pool of 10 threads. Each path puts a
 * placeholder drawable on the view that weakly references its worker. A later request for the same
 * view reads that reference to skip duplicate work or to cancel or stop a worker loading another
 * URL. A worker sets its bitmap only if the view's drawable still points to that same worker. The
 * singleton holds the application context and the shared memory cache.
 */
package com.cc.myfeeds.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageStore {

	private static final String TAG = ImageStore.class.getSimpleName();

	private static boolean enableLogs = false;

	private static volatile ImageStore sInstance;

	private static final int mThreadPoolSize = 10;// The maximum number of
													// threads to allow in the
													// pool.
	private static final ExecutorService mExecutorService = Executors.newFixedThreadPool(mThreadPoolSize);

	private static final boolean api13OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;

	private final Context mContext;

	private LruCache<String, Bitmap> mMemoryCache;

	public static final int CROP_TYPE_CENTER = 1;
	public static final int CROP_TYPE_TOP = 2;

	/**
	 * Double-checked locking on the volatile sInstance creates one instance; it keeps the
	 * application context so an Activity passed in is not retained.
	 */
	public static ImageStore getInstance(Context context) {
		if (sInstance == null) {
			synchronized (ImageStore.class) {
				if (sInstance == null) {
					sInstance = new ImageStore(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	public void loadImageInAsyncTask(final String url, final ImageView imageView, final int containerWidth,
			final int containerHeight, final boolean crop, final int cropType, final Bitmap placeholder, int position) {

		// With an empty URL the placeholder is shown if given; otherwise the view is left as it
		// is.
		if (TextUtils.isEmpty(url)) {
			if (placeholder != null) {
				imageView.setImageBitmap(placeholder);
			}
			return;
		}

		// check if bitmap in memory cache
		final Bitmap bitmap = getBitmapFromMemCache(ImageStoreUtils.getMemCacheBitmapKey(url, containerWidth,
				containerHeight, crop, cropType));

		// The cache key is built from the URL, container size and crop settings, so the same URL
		// at two sizes is cached and looked up separately.
		if (null != bitmap) {

			if (enableLogs) {
				Log.d(TAG, position + " MemCache -> " + url);
			}
			imageView.setImageBitmap(bitmap);

		} else {

			// bitmap is not in memory cache, so check if this image view is
			// already decoding this url
			if (workNeeded(url, imageView, position)) {

				// The task is created first because the placeholder drawable must reference it,
				// and the drawable is set before execution so that a repeat call on this view
				// finds the task.
				BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				BitmapDrawableWithTaskReference drawable = new BitmapDrawableWithTaskReference(mContext.getResources(),
						placeholder, task);
				imageView.setImageDrawable(drawable);
				// The argument order must match the casts in BitmapWorkerTask.doInBackground:
				// context, url, width, height, crop, cropType, position.
				executeAsyncTask(task, mContext, url, containerWidth, containerHeight, crop, cropType, position);

			}

		}

	}

	@SuppressLint("NewApi")
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		// From Honeycomb on, execute() runs tasks one at a time, so on API 13+ the thread-pool
		// executor is chosen to let several images load in parallel.
		if (api13OrLater) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	public void loadImageInThread(final String url, final ImageView imageView, final int containerWidth,
			final int containerHeight, final boolean crop, final int cropType, final Bitmap placeholder, int position) {

		if (TextUtils.isEmpty(url)) {
			if (placeholder != null) {
				imageView.setImageBitmap(placeholder);
			}
			return;
		}

		// check if bitmap in memory cache
		final Bitmap bitmap = getBitmapFromMemCache(ImageStoreUtils.getMemCacheBitmapKey(url, containerWidth,
				containerHeight, crop, cropType));

		if (null != bitmap) {

			if (enableLogs) {
				Log.d(TAG, position + " MemCache -> " + url);
			}
			imageView.setImageBitmap(bitmap);

		} else {

			// bitmap is not in memory cache, so check if this image view is
			// already decoding this url
			if (threadWorkNeeded(url, imageView, position)) {

				// The worker's URL is fixed here at construction, unlike BitmapWorkerTask, which
				// records its URL only once it runs.
				final BitmapWorker thread = new BitmapWorker(imageView, mContext, url, containerWidth, containerHeight,
						crop, cropType, position);
				BitmapDrawableWithThreadReference drawable = new BitmapDrawableWithThreadReference(mContext
						.getResources(), placeholder, thread);
				imageView.setImageDrawable(drawable);
				// Work beyond the 10 pool threads waits in the executor's queue.
				mExecutorService.execute(thread);// perform the task to decode
													// the data

			}

		}

	}

	/**
	 * evictionCount is cumulative over the cache's lifetime, so the result includes evictions from
	 * earlier calls, not only this one.
	 */
	public int emptyMemoryCache() {
		mMemoryCache.evictAll();
		return mMemoryCache.evictionCount();
	}

	/**
	 * Returns the total of sizeOf values, i.e. approximate bytes, not the number of entries.
	 */
	public int getMemoryCacheSize() {
		return mMemoryCache.size();
	}

	/**
	 * Reads only from the file cache, never the network, and does not crop; returns null when no
	 * cache file is available.
	 */
	public Bitmap getImageBitmap(Context ctx, String url, int width, int height, int cropType) {

		File sdCachedImage = ImageStoreUtils.getSDCachedFile(ctx, url);
		Bitmap b = null;

		if (null != sdCachedImage) {
			b = ImageStoreUtils.decodeSampledBitmapFromFile(sdCachedImage.getAbsolutePath(), width, height, false,
					cropType);
		}

		return b;
	}

	// returns the path of image that is stored in sd card
	public String getImagePath(Context ctx, String url) {
		File sdCachedImage = ImageStoreUtils.getSDCachedFile(ctx, url);
		return null != sdCachedImage ? sdCachedImage.getAbsolutePath() : null;
	}

	private ImageStore(Context context) {
		mContext = context;
		setupMemoryCache();
	}

	private void setupMemoryCache() {
		ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
		int memoryClass = am.getMemoryClass();
		// memoryClass is the per-app heap limit in megabytes; e.g. 64 gives 64 * 1024 * 1024 / 8 =
		// 8,388,608 bytes, one eighth of the heap.
		int cacheSize = 1024 * 1024 * memoryClass / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Counts 4 bytes per pixel, e.g. a 200x100 bitmap counts as 80,000 toward the limit.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// approximate size assuming 4 bytes per pixel
				return bitmap.getWidth() * 4 * bitmap.getHeight();
			}
		};

	}

	/**
	 * Runs on a worker thread. It tries the cached file, then downloads into the file, then falls
	 * back to decoding straight from the URL. Each decoded bitmap is stored in memory under the
	 * same key the loaders look up.
	 */
	private Bitmap executeInBackground(Context ctx, String url, int containerWidth, int containerHeight, boolean crop,
			int cropType, int position) {
		File sdCachedImage = ImageStoreUtils.getSDCachedFile(ctx, url);
		Bitmap b = null;

		// A null file means no file cache is available, which sends the load to the direct web
		// branch below.
		if (null != sdCachedImage) {

			if (!sdCachedImage.exists()) {
				// if image doesn't exist in sd cache, get it from the web
				boolean successfullyLoaded = ImageStoreUtils.copyImageFromUrlToFileSystem(url, sdCachedImage);
				// A failed download returns null without decoding, so nothing is cached and the
				// view keeps its placeholder.
				if (successfullyLoaded) {

					if (enableLogs) {
						Log.d(TAG, position + " WEB -> SD -> " + url + " " + sdCachedImage.getAbsolutePath());
					}
					b = ImageStoreUtils.decodeSampledBitmapFromFile(sdCachedImage.getAbsolutePath(), containerWidth,
							containerHeight, crop, cropType);
					addBitmapToMemoryCache(ImageStoreUtils.getMemCacheBitmapKey(url, containerWidth, containerHeight,
							crop, cropType), b);
				} else {

					// dont proceed, image load from web is not successful
					return null;

				}
			} else {

				if (enableLogs) {
					Log.d(TAG, position + " SD -> " + url + " " + sdCachedImage.getAbsolutePath());
				}
				b = ImageStoreUtils
						.decodeSampledBitmapFromFile(sdCachedImage.getAbsolutePath(), containerWidth, containerHeight,
								crop, cropType);
				addBitmapToMemoryCache(ImageStoreUtils.getMemCacheBitmapKey(url, containerWidth, containerHeight, crop,
						cropType), b);
			}
		} else {

			// SDcard is not available, so load in memory directly from the web
			if (enableLogs) {
				Log.d(TAG, position + " WEB -> " + url);
			}
			// Decoded straight from the network with nothing written to a file, so each
			// memory-cache miss downloads again.
			b = ImageStoreUtils.decodeSampledBitmapFromUrl(url, containerWidth, containerHeight, crop, cropType);
			addBitmapToMemoryCache(ImageStoreUtils.getMemCacheBitmapKey(url, containerWidth, containerHeight, crop,
					cropType), b);

		}

		return b;
	}

	/**
	 * Null bitmaps and empty keys are ignored, and an existing entry for a key is never replaced.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (bitmap != null && !TextUtils.isEmpty(key)) {
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	private static boolean workNeeded(String url, ImageView imageView, int position) {
		boolean bitmapWorkneeded = true;

		// check if this image view has an async task working on it already
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {

			String currentUrl = bitmapWorkerTask.getUrl();

			// URLs are compared case-insensitively. A task that has not yet entered doInBackground
			// still has a null URL and is treated as different, so it is cancelled and a new task
			// is started.
			if (TextUtils.isEmpty(currentUrl) || !currentUrl.equalsIgnoreCase(url)) {
				// current tasks url is different from desired url, so cancel
				// the existing task and make a new one.
				bitmapWorkerTask.cancel(true);

				if (enableLogs) {
					Log.i(TAG, position + " work needed - there was a task but it was decoding different data");
				}

			} else {

				// if the current task is running the same url as the desired
				// url, then no work needed to started.
				bitmapWorkneeded = false;
				if (enableLogs) {
					Log.i(TAG, position + " no work needed - there is a task and it is already decoding the data");
				}

			}

		} else {
			if (enableLogs) {
				Log.i(TAG, position + " work needed - no task decoding this data");
			}
		}

		return bitmapWorkneeded;
	}

	/**
	 * Returns null when the view holds any other drawable or the weak reference has been cleared.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof BitmapDrawableWithTaskReference) {
				final BitmapDrawableWithTaskReference downloadedDrawable = (BitmapDrawableWithTaskReference) drawable;
				return downloadedDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	private class BitmapDrawableWithTaskReference extends BitmapDrawable {
		/**
		 * Held weakly, so the placeholder drawable does not keep a task reachable on its own.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public BitmapDrawableWithTaskReference(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

		private String url = null;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		public String getUrl() {
			return url;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Context ctx = (Context) params[0];
			// Only from this assignment on does getUrl report the URL that workNeeded compares
			// against.
			url = (String) params[1];
			int containerWidth = (Integer) params[2];
			int containerHeight = (Integer) params[3];
			boolean crop = (Boolean) params[4];
			int cropType = (Integer) params[5];
			int position = (Integer) params[6];

			return executeInBackground(ctx, url, containerWidth, containerHeight, crop, cropType, position);

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// The view may have been reused for another image; the identity check against the
			// view's current task keeps a stale result from overwriting it.
			if (!isCancelled() && bitmap != null) {

				if (imageViewReference != null) {
					final ImageView imageView = imageViewReference.get();
					final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

					if (this == bitmapWorkerTask && imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	private final class BitmapWorker implements Runnable {

		private final WeakReference<ImageView> imageViewReference;

		private Context ctx;
		private String url;
		private int containerWidth;
		private int containerHeight;
		private boolean crop;
		private int cropType;
		private int position;

		/**
		 * Volatile because stopMe is called on the caller's thread while run reads the flag on a
		 * pool thread.
		 */
		protected volatile boolean mStopped = false;

		/**
		 * Created in the constructor, so it is bound to the Looper of the thread that calls
		 * loadImageInThread, and BitmapSetter is posted back to that thread.
		 */
		private final Handler mHandler = new Handler();

		public void stopMe() {
			mStopped = true;
		}

		public String getUrl() {
			return url;
		}

		public BitmapWorker(ImageView imageView, Context ctx, String url, int containerWidth, int containerHeight,
				boolean crop, int cropType, int position) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.ctx = ctx;
			this.url = url;
			this.containerWidth = containerWidth;
			this.containerHeight = containerHeight;
			this.crop = crop;
			this.cropType = cropType;
			this.position = position;
		}

		@Override
		public void run() {

			// The flag is checked before and after the load; a stop during the load lets it finish
			// and cache the bitmap, but skips setting it on the view.
			if (!mStopped) {
				final Bitmap bitmap = executeInBackground(ctx, url, containerWidth, containerHeight, crop, cropType,
						position);

				if (!mStopped && bitmap != null && imageViewReference != null) {
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						mHandler.post(new BitmapSetter(imageView, bitmap, this));
					}
				}
			}

		}

	}

	private static boolean threadWorkNeeded(String url, ImageView imageView, int position) {
		boolean bitmapWorkneeded = true;

		// check if this image view has a worker thread working on it already
		final BitmapWorker bitmapWorkerThread = getBitmapWorkerThread(imageView);

		if (bitmapWorkerThread != null) {

			String currentUrl = bitmapWorkerThread.getUrl();

			// Since empty URLs return early in loadImageInThread, this branch is taken only for a
			// different URL. stopMe does not interrupt a load already in progress.
			if (TextUtils.isEmpty(currentUrl) || !currentUrl.equalsIgnoreCase(url)) {
				// current thread's url is different from desired url, so stop
				// the existing thread and make a new one.
				bitmapWorkerThread.stopMe();

				if (enableLogs) {
					Log.i(TAG, position + " work needed - there was a thread but it was decoding different data");
				}

			} else {

				// if the current thread is running the same url as the desired
				// url, then no work needed to started.
				bitmapWorkneeded = false;
				if (enableLogs) {
					Log.i(TAG, position + " no work needed - there is a thread and it is already decoding the data");
				}

			}

		} else {
			if (enableLogs) {
				Log.i(TAG, position + " work needed - no thread decoding this data");
			}
		}

		return bitmapWorkneeded;
	}

	private static BitmapWorker getBitmapWorkerThread(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof BitmapDrawableWithThreadReference) {
				final BitmapDrawableWithThreadReference downloadedDrawable = (BitmapDrawableWithThreadReference) drawable;
				return downloadedDrawable.getBitmapWorker();
			}
		}
		return null;
	}

	private class BitmapDrawableWithThreadReference extends BitmapDrawable {
		private final WeakReference<BitmapWorker> bitmapWorkerThreadReference;

		public BitmapDrawableWithThreadReference(Resources res, Bitmap bitmap, BitmapWorker bitmapWorkerThread) {
			super(res, bitmap);
			bitmapWorkerThreadReference = new WeakReference<BitmapWorker>(bitmapWorkerThread);
		}

		public BitmapWorker getBitmapWorker() {
			return bitmapWorkerThreadReference.get();
		}
	}

	/**
	 * Posted from a pool thread to the Handler's thread, so the view is changed only on the thread
	 * that started the load.
	 */
	private static final class BitmapSetter implements Runnable {

		private final Bitmap mBitmap;
		private final ImageView mImageView;
		private final BitmapWorker mBitmapWorker;

		public BitmapSetter(ImageView image, Bitmap bitmap, BitmapWorker bitmapWorker) {
			mImageView = image;
			mBitmap = bitmap;
			mBitmapWorker = bitmapWorker;
		}

		@Override
		public void run() {
			// if the worker that has loaded the data, is the same as the worker
			// that should be putting the bitmap data into the image view, the
			// set the bitmap data.
			final BitmapWorker bitmapWorkerThread = getBitmapWorkerThread(mImageView);
			// Re-checked on the Handler's thread because the view may have been given a new worker
			// after the post was made.
			if (mBitmapWorker == bitmapWorkerThread && mImageView != null) {
				mImageView.setImageBitmap(mBitmap);
			}
		}

	}

}
