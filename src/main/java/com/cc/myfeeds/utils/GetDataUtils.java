/*
 * Fetches a feed's articles over the network, parses them, and writes each one into the articles
 * content provider. There are two paths: an AsyncTask started by getArticles and a Volley request
 * queued by getArticlesUsingVolley. Both build the same request URL from a string resource and
 * look up the feed's row id and title by its URL. Both then set the provider's suspend flag,
 * insert every parsed article, clear the flag, and finally set MyFeedsActivity.articlesDataUpdated
 * to 1. insertFeed separately adds one feed row.
 */
package com.cc.myfeeds.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cc.myfeeds.R;
import com.cc.myfeeds.data.ArticleItem;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.data.FeedItem;
import com.cc.myfeeds.ui.MyFeedsActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GetDataUtils {

	/**
	 * Returns the started task so the caller can cancel it; a cancelled task skips the update
	 * signal in onPostExecute.
	 */
	public static AsyncTask<Object, Void, Boolean> getArticles(Context ctx, int numArticles, String feedUrl) {
		String url = ctx.getString(R.string.api_get_third_party_feed_using_google, Integer.toString(numArticles),
				feedUrl);
		GetArticlesTask getArticlesTask = new GetArticlesTask(ctx);
		// The API URL goes in as param 0 and the raw feed URL as param 1; doInBackground casts
		// them back in that order.
		Utils.executeAsyncTask(getArticlesTask, url, feedUrl);
		return getArticlesTask;
	}

	private static class GetArticlesTask extends AsyncTask<Object, Void, Boolean> {

		private Context mContext;

		public GetArticlesTask(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			String url = (String) params[0];
			String feedUrl = (String) params[1];

			String feed = Utils.getFeed(url, false);
			ArrayList<ArticleItem> data = new ArrayList<ArticleItem>();
			// A null download or a failed parse returns false without touching the provider.
			if (feed != null && Parsers.parseArticlesFeed(feed, data, true)) {

				// These defaults are kept when no feed row matches feedUrl, so articles are still
				// inserted with feedcolid 0 and an empty feed title.
				int feedColId = 0;
				String feedTitle = "";

				String[] proj = { "_id", "title" };
				String selection = "url=?";
				String[] selectionArgs = { feedUrl };
				Cursor c = mContext.getContentResolver().query(DataProvider.FEEDS_URI, proj, selection, selectionArgs,
						null);
				if (c != null && c.moveToFirst()) {
					feedColId = c.getInt(c.getColumnIndex("_id"));
					feedTitle = c.getString(c.getColumnIndex("title"));
				}
				// Closed whether or not a row was found, so an empty cursor is released too.
				if (c != null) {
					c.close();
				}

				// The suspend flag is set before the loop and cleared after it, so every insert
				// runs between the two provider updates.
				suspendContentUpdateNotifications(mContext);

				for (ArticleItem a : data) {
					insertArticle(mContext, a, feedUrl, feedTitle, feedColId);
				}

				resumeContentUpdateNotifications(mContext);

				return true;
			}
			return false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// Runs for both true and false results; only cancellation skips the signal.
			if (!isCancelled()) {
				MyFeedsActivity.articlesDataUpdated.setValue(1);
			}
		}
	}

	private static void insertArticle(Context ctx, ArticleItem a, String feedUrl, String feedTitle, int feedColId) {
		ContentValues values = new ContentValues();
		values.put("title", a.getTitle());
		values.put("date", a.getDate());
		values.put("author", a.getAuthor());
		values.put("thumburl", a.getThumbnailUrl());
		values.put("articleid", feedUrl + a.getTitle());
		values.put("body", a.getBody());
		values.put("url", a.getUrl());

		values.put("feedurl", feedUrl);
		values.put("feedtitle", feedTitle);
		values.put("feedcolid", feedColId);

		// Only the first video's URL is stored; an article without videos gets an empty string
		// rather than no value.
		if(a.getVideos().size()>0){
			values.put("videourl", a.getVideos().get(0).getUrl());
		}else{
			values.put("videourl", "");
		}

		// Marked as loaded because the body comes from the feed entry itself.
		values.put("bodyloaded", 1);
		ctx.getContentResolver().insert(DataProvider.ARTICLES_URI, values);
	}

	private static void suspendContentUpdateNotifications(Context ctx) {
		ContentValues values = new ContentValues();
		values.put(DataProvider.SUSPEND_FLAG_KEY, true);
		ctx.getContentResolver().update(DataProvider.SUSPEND_URI, values, null, null);
	}

	private static void resumeContentUpdateNotifications(Context ctx) {
		ContentValues values = new ContentValues();
		values.put(DataProvider.SUSPEND_FLAG_KEY, false);
		ctx.getContentResolver().update(DataProvider.SUSPEND_URI, values, null, null);
	}

	public static void insertFeed(Context ctx, FeedItem f) {
		ContentValues values = new ContentValues();
		values.put("title", f.getTitle());
		values.put("description", f.getDescription());
		values.put("thumb_url", f.getThumbnailUrl());
		values.put("url", f.getUrl());
		ctx.getContentResolver().insert(DataProvider.FEEDS_URI, values);
	}

	public static void getArticlesUsingVolley(Context ctx, int numArticles, String feedUrl){
		String url = ctx.getString(R.string.api_get_third_party_feed_using_google, Integer.toString(numArticles),
				feedUrl);
		// Volley calls parseNetworkResponse on a worker thread, where the provider writes happen,
		// and calls deliverResponse on the main thread.
		VolleySingleton.getInstance(ctx).getRequestQueue().add(new ArticlesRequest(ctx,url,feedUrl));
	}
	
	private static class ArticlesRequest extends Request<Boolean>{

		private Context mContext;
		private String mFeedUrl;
		
		public ArticlesRequest(Context ctx, String url, String feedUrl) {
			// No error listener is passed, so network failures produce no callback here.
			super(Method.GET, url, null);
			mContext = ctx; 
			mFeedUrl = feedUrl;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			Response<Boolean> result;
			try {
				Boolean success = false;
				
				// Decodes with the charset named in the response headers; an unknown charset ends
				// in the ParseError below.
				String feed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				ArrayList<ArticleItem> data = new ArrayList<ArticleItem>();
				if (feed != null && Parsers.parseArticlesFeed(feed, data, true)) {

					int feedColId = 0;
					String feedTitle = "";

					String[] proj = { "_id", "title" };
					String selection = "url=?";
					String[] selectionArgs = { mFeedUrl };
					Cursor c = mContext.getContentResolver().query(DataProvider.FEEDS_URI, proj, selection, selectionArgs,
							null);
					if (c != null && c.moveToFirst()) {
						feedColId = c.getInt(c.getColumnIndex("_id"));
						feedTitle = c.getString(c.getColumnIndex("title"));
					}
					if (c != null) {
						c.close();
					}

					suspendContentUpdateNotifications(mContext);

					for (ArticleItem a : data) {
						insertArticle(mContext, a, mFeedUrl, feedTitle, feedColId);
					}

					resumeContentUpdateNotifications(mContext);

					success = true;
				}
				// A parse failure still yields a successful Response carrying false, so
				// deliverResponse runs either way.
				result = Response.success(success,
						HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				result = Response.error(new ParseError(e));
			}
			
			return result;
		}
		
		@Override
		protected void deliverResponse(Boolean success) {
			// Signals the update without checking the success value.
			MyFeedsActivity.articlesDataUpdated.setValue(1);
		}
	}
	
	
}
