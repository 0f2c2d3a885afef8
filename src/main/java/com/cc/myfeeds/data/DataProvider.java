package com.cc.myfeeds.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.cc.myfeeds.R;
import com.cc.myfeeds.ui.globals;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Data provider which stores feed items. It is also the source for searching these items.
 */
public class DataProvider extends ContentProvider {

	/**
	 * Class-wide rule: FTS and suggestion rows mirror article rows by title or itemid and must be
	 * added and removed together with them.
	 */
	private static final String TAG = DataProvider.class.getSimpleName();
	
	// Database table names
	private static final String ARTICLES_TABLE_NAME = "articles";
	private static final String FEEDS_TABLE_NAME = "feeds";
	private static final String FTS_VIRTUAL_TABLE = "FTS";
	private static final String SUGGESTION_TABLE = "suggestions";
	
	// Articles table columns
	public static final String ARTICLE_COL_ID = "_id";					// Article id (for internal DB usage)
	public static final String ARTICLE_COL_ARTICLE_ID = "articleid";	// Id of the article
	public static final String ARTICLE_COL_TITLE = "title";				// Title of the article
	public static final String ARTICLE_COL_BODY = "body";				// Body of the article
	public static final String ARTICLE_COL_AUTHOR = "author";			// Author of the article
	public static final String ARTICLE_COL_FEED_TITLE = "feedtitle";	// Feed in which the article belongs to
	public static final String ARTICLE_COL_FEED_COL_ID = "feedcolid";	// Collection id (if any) that the article belongs to
	public static final String ARTICLE_COL_FEED_URL = "feedurl";		// URL of the feed that contains the article
	public static final String ARTICLE_COL_DATE = "date";				// Date the article was last updated
	public static final String ARTICLE_COL_URL = "url";					// URL that links to the article
	public static final String ARTICLE_COL_THUMB_URL = "thumburl";		// Thumbnail (if any) of the article
	public static final String ARTICLE_COL_VIDEO_URL = "videourl";		// URL that contains embedded video (if any)
	public static final String ARTICLE_COL_BODY_LOADED = "bodyloaded";	// Flag indicating if the body has been retrieved
	
	// Feeds table columns
	public static final String FEED_COL_ID = "_id";						// Feed id (for internal DB usage)
	public static final String FEED_COL_TITLE = "title";				// Title of the feed
	public static final String FEED_COL_DESCRIPTION = "description";	// Description of the feed
	public static final String FEED_COL_THUMB_URL = "thumb_url";		// URL to the feed's thumbnail
	public static final String FEED_COL_URL = "url";					// URL to the feed
	
	// Suggestions table columns
	private static final String SUGGEST_ID = "_id";
	private static final String SUGGEST_ITEM_ID = "itemid";				// Id of the associated item in the items table
	private static final String SUGGEST_COLUMN_TEXT_1 = "suggest_text_1";// Title of the suggestion
	private static final String SUGGEST_COLUMN_TEXT_2 = "suggest_text_2";// Snippet of the suggestion
	private static final String SUGGEST_COLUMN_DATATYPE = "datatype";	// Type of object the suggestions item refers to
	private static final String SUGGEST_COLUMN_ICON_1 = "suggest_icon_1";// Icon of the suggestion
	private static final String SUGGEST_COLUMN_INTENT_DATA = "suggest_intent_data";// Intent data of the suggestion
	
	// FTS table columns
	public static final String FTS_COL_ID = "_id";
	public static final String FTS_COL_ITEM_ID = "itemid";
	public static final String FTS_COL_TEXT1 = "text1";
	public static final String FTS_COL_TEXT2 = "text2";
	public static final String FTS_COL_THUMBURL = "thumburl";
	/**
	 * Holds dataType.ordinal(), so reordering dataType would change the meaning of rows already
	 * stored.
	 */
	public static final String FTS_COL_DATATYPE = "datatype";
	
	// Type of data stored in the database
	public enum dataType { ARTICLE };
	
	// Indicates what the received intent is requesting
	private static final int SEARCH_SUGGESTIONS = 0;
	private static final int SEARCH_ARTICLES = 1;
	public static final int GET_ARTICLE = 2;
	private static final int SEARCH_FEEDS = 3;
	public static final int GET_FEED = 4;
	public static final int SEARCH_FTS = 99;
	public static final int SUSPEND_CONTENT_UPDATE_NOTIFICATIONS = 100;
	
	// Authority of this provider, read from resources when the provider is created
	public static String AUTHORITY;
	
	/**
	 * These URIs, AUTHORITY and uriMatcher stay null until onCreate runs.
	 */
	public static Uri SUSPEND_URI;
	public static final String SUSPEND_FLAG_KEY = "suspend_flag_key";
	public static Uri ARTICLES_URI;
	public static Uri FEEDS_URI;
	public static Uri FTS_URI;
	
	public static final String ARTICLE_MIME_TYPE =
	    		"vnd.android.cursor.item/vnd.cc.search";
	public static final String ARTICLES_MIME_TYPE =
	    		"vnd.android.cursor.dir/vnd.cc.search";
	
	public static UriMatcher uriMatcher;
	
	private static final String DATABASE_NAME = "data.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Static so the static getFTSMatches can reach it; it is set only in onCreate.
	 */
	private static SQLiteDatabase mDB;
	
	// Whether notifications should be suspended
	private boolean suspendNotifications = false;
	// Keep record of any notifications that need to be sent out (when notifications are suspended)
	private LinkedList<Uri> suspendedNotifications = new LinkedList<Uri>();
	/**
	 * Mirrors suspendedNotifications for quick membership checks; both change together under the
	 * set's lock.
	 */
	private HashSet<Uri> suspendedNotificationsSet = new HashSet<Uri>();

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		String id;
		Cursor c;
		
		switch(uriMatcher.match(uri)){
			case SEARCH_SUGGESTIONS:
				throw new IllegalArgumentException("Unknown URI " + uri);
			// FTS and suggestion rows must go first: once the article rows are deleted, the
			// selection can no longer find their titles.
			case SEARCH_ARTICLES:
				// Remove the items from the FTS and suggestion tables
				c = mDB.query(ARTICLES_TABLE_NAME, null, selection, selectionArgs, null, null, null);
				if(c != null && c.moveToFirst()){
					// Remove from FTS
					do {
						// Matched by title, which is UNIQUE in the articles table, because the FTS
						// row carries no other article column the caller's selection could use.
						String sel = FTS_COL_DATATYPE + "=" + dataType.ARTICLE.ordinal() + " AND " + FTS_COL_TEXT1 + "=?";
						String selArgs[] = new String[] { c.getString(c.getColumnIndex(ARTICLE_COL_TITLE)) };
						mDB.delete(FTS_VIRTUAL_TABLE, sel, selArgs);
					} while(c.moveToNext());
					
					// Remove from suggestions
					c.moveToFirst();
					do {
						String sel = SUGGEST_COLUMN_DATATYPE + "=" + dataType.ARTICLE.ordinal() + " AND " + SUGGEST_COLUMN_TEXT_1 + "=?";
						String selArgs[] = new String[] { c.getString(c.getColumnIndex(ARTICLE_COL_TITLE)) };
						mDB.delete(SUGGESTION_TABLE, sel, selArgs);
					} while(c.moveToNext());
				}
				if(c != null)
					c.close();
				
				// The article rows are removed last, after the cursor over them is closed.
				count = performDelete(ARTICLES_TABLE_NAME, selection, selectionArgs);
				break;
			case GET_ARTICLE:
				// Segment 1 is the number after "articles/"; the "#" pattern in uriMatcher accepts
				// digits only.
				id = uri.getPathSegments().get(1);
				// The caller's selection, if any, is ANDed with the id, so a non-matching
				// selection deletes nothing here, and then the FTS and suggestion rows stay too.
				count = performDelete(ARTICLES_TABLE_NAME, ARTICLE_COL_ID + "=" + id +
						(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
				if (count > 0) {
					// Remove from FTS table
					mDB.delete(FTS_VIRTUAL_TABLE, FTS_COL_ITEM_ID + "=" + id + " AND " + FTS_COL_DATATYPE + "=" + dataType.ARTICLE.ordinal(), null);
					// Remove from suggestion table
					mDB.delete(SUGGESTION_TABLE, SUGGEST_ITEM_ID + "=" + id + " AND " + SUGGEST_COLUMN_DATATYPE + "=" + dataType.ARTICLE.ordinal(), null);
				}
				break;
			case SEARCH_FEEDS:
				count = performDelete(FEEDS_TABLE_NAME, selection, selectionArgs);
				break;
			case GET_FEED:
				id = uri.getPathSegments().get(1);
		        count = performDelete(FEEDS_TABLE_NAME, FEED_COL_ID + "=" + id +
		            (!TextUtils.isEmpty(selection) ? " AND (" +
		                selection + ')' : ""), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// While notifications are suspended this is queued rather than sent.
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Feed URIs and FTS_URI are not listed and throw here.
		switch(uriMatcher.match(uri)){
			case SEARCH_ARTICLES:
				return ARTICLES_MIME_TYPE;
			case GET_ARTICLE:
				return ARTICLE_MIME_TYPE;
			case SEARCH_SUGGESTIONS:
				return SearchManager.SUGGEST_MIME_TYPE;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A URI matching neither case is returned unchanged and nothing is written.
		Uri _uri = uri;
		
		try{
			long rowID;
			switch (uriMatcher.match(uri)) {
				case SEARCH_ARTICLES:
					// Perform insert
					rowID = performInsert(ARTICLES_TABLE_NAME, values);
					
					// Make sure insert succeeded
					if (rowID > 0) {
						// Insert into FTS table
						ContentValues ftsValues = new ContentValues();
						// itemid is the article's row id; GET_ARTICLE deletes use it to find this
						// row.
						ftsValues.put(FTS_COL_ITEM_ID, rowID);
						ftsValues.put(FTS_COL_TEXT1, values.getAsString(ARTICLE_COL_TITLE));
						ftsValues.put(FTS_COL_TEXT2, values.getAsString(ARTICLE_COL_FEED_TITLE));
						ftsValues.put(FTS_COL_THUMBURL, values.getAsString(ARTICLE_COL_THUMB_URL));
						ftsValues.put(FTS_COL_DATATYPE, dataType.ARTICLE.ordinal());
						mDB.insert(FTS_VIRTUAL_TABLE, "", ftsValues);
						
						// Insert into suggestion table
						ContentValues suggestValues = new ContentValues();
						// itemid ties the row to its article, as in the FTS table; GET_ARTICLE
						// deletes use it.
						suggestValues.put(SUGGEST_ITEM_ID, rowID);
						suggestValues.put(SUGGEST_COLUMN_ICON_1, getArticleCustomSuggestionIconUriString());
						suggestValues.put(SUGGEST_COLUMN_TEXT_1, values.getAsString(ARTICLE_COL_TITLE));
						// Html.fromHtml decodes markup, e.g. "A &amp; B" becomes "A & B"; an article
						// without a feed title gets none here either.
						suggestValues.put(SUGGEST_COLUMN_TEXT_2, values.getAsString(ARTICLE_COL_FEED_TITLE) == null ? null
								: Html.fromHtml(values.getAsString(ARTICLE_COL_FEED_TITLE)).toString());
						suggestValues.put(SUGGEST_COLUMN_INTENT_DATA, "content://" + AUTHORITY + "/articles/" + Long.toString(rowID));
						suggestValues.put(SUGGEST_COLUMN_DATATYPE, dataType.ARTICLE.ordinal());
						mDB.insert(SUGGESTION_TABLE, "", suggestValues);
						
						_uri = ContentUris.withAppendedId(ARTICLES_URI, rowID);
					} else {
						// Throw an exception if it didn't work
						throw new SQLException("Failed to insert row into " + uri);
					}
					notifyChange(_uri);
					break;
				case SEARCH_FEEDS:
					// Perform insert
					rowID = performInsert(FEEDS_TABLE_NAME, values);
					
					// Make sure insert succeeded
					if (rowID > 0) {
						_uri = ContentUris.withAppendedId(FEEDS_URI, rowID);
					} else {
						// Throw an exception if it didn't work
						throw new SQLException("Failed to insert row into " + uri);
					}
					notifyChange(_uri);
					break;
			}
		} catch(Exception e){
			// Any failure, including a duplicate title rejected by insertOrThrow, makes insert
			// return null, with no notification.
			_uri = null;
		}
		
		return _uri;
	}
	
	@Override
	public boolean onCreate() {
		Context _context = getContext();
		// Static and overwritten each time a provider instance is created.
		AUTHORITY = _context.getResources().getString(R.string.data_provider_authority);
		
		// Setup the URIs the DataProvider will work with
		SUSPEND_URI	 = Uri.parse("content://" + AUTHORITY + "/suspend");
        ARTICLES_URI = Uri.parse("content://" + AUTHORITY + "/" + ARTICLES_TABLE_NAME);
        FEEDS_URI	 = Uri.parse("content://" + AUTHORITY + "/" + FEEDS_TABLE_NAME);
        FTS_URI		 = Uri.parse("content://" + AUTHORITY + "/" + FTS_VIRTUAL_TABLE);
        
		// Setup the matcher
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "suspend",  SUSPEND_CONTENT_UPDATE_NOTIFICATIONS);
        uriMatcher.addURI(AUTHORITY, ARTICLES_TABLE_NAME,  SEARCH_ARTICLES);
        uriMatcher.addURI(AUTHORITY, ARTICLES_TABLE_NAME + "/#",  GET_ARTICLE);
        uriMatcher.addURI(AUTHORITY, FEEDS_TABLE_NAME,  SEARCH_FEEDS);
        uriMatcher.addURI(AUTHORITY, FEEDS_TABLE_NAME + "/#",  GET_FEED);
		// Registered both with and without a trailing query segment so either suggestion URI form
		// maps to SEARCH_SUGGESTIONS.
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGESTIONS);
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGESTIONS);
		uriMatcher.addURI(AUTHORITY, FTS_VIRTUAL_TABLE, SEARCH_FTS);
        
        // Setup database
        DatabaseHelper dbHelper = new DatabaseHelper(_context);
        mDB = dbHelper.getWritableDatabase();
        
        return mDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {    	
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        Cursor c = null;
        
        // Perform a search suggestion
        if (uriMatcher.match(uri) == SEARCH_SUGGESTIONS) {
        	sqlBuilder.setTables(SUGGESTION_TABLE);
        	
        	// Match suggestions containing the incoming query
        	String query = uri.getLastPathSegment().toLowerCase(Locale.US);
    		// SearchManager's suggest_text_1 and suggest_text_2 are the same names as the local
    		// column constants used to create the table.
    		String[] suggestProjection = { SUGGEST_ID, SUGGEST_ITEM_ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SUGGEST_COLUMN_INTENT_DATA };
    		String sel = SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?";
    		// Substring match, e.g. "News" becomes "%news%".
    		String[] selArgs = new String[] { "%" + query + "%" };
            
            c = sqlBuilder.query(mDB, suggestProjection, sel, selArgs, null, null, null);
        } else if (uriMatcher.match(uri) == SEARCH_ARTICLES) {
        	sqlBuilder.setTables(ARTICLES_TABLE_NAME);
        	
        	// LIMIT rides on the ORDER BY clause, so only the default returns at most 40 newest
        	// articles. A caller-supplied sortOrder is not limited.
        	if(TextUtils.isEmpty(sortOrder))
	        	sortOrder = ARTICLE_COL_DATE + " DESC LIMIT " + Integer.toString(globals.NUM_LOADED_ARTICLES);
            
            c = sqlBuilder.query(mDB, projection, selection, selectionArgs, null, null, sortOrder);
            
            // Set the content resolver to notify the URI listeners
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } else if (uriMatcher.match(uri) == GET_ARTICLE) {
        	// Append the id to the selection
        	sqlBuilder.setTables(ARTICLES_TABLE_NAME);
        	// SQLiteQueryBuilder ANDs this condition with the caller's selection.
        	sqlBuilder.appendWhere(ARTICLE_COL_ID + " = " + uri.getPathSegments().get(1));
            
            c = sqlBuilder.query(mDB, projection, selection, selectionArgs, null, null, null);
            
            // Set the content resolver to notify the URI listeners
            c.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uriMatcher.match(uri) == SEARCH_FEEDS) {
			sqlBuilder.setTables(FEEDS_TABLE_NAME);
        	
            c = sqlBuilder.query(mDB, projection, selection, selectionArgs, null, null, null);
            
            // Set the content resolver to notify the URI listeners
            c.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uriMatcher.match(uri) == GET_FEED) {
			// Append the id to the selection
        	sqlBuilder.setTables(FEEDS_TABLE_NAME);
        	sqlBuilder.appendWhere(FEED_COL_ID + " = " + uri.getPathSegments().get(1));
            
            c = sqlBuilder.query(mDB, projection, selection, selectionArgs, null, null, null);
            
            // Set the content resolver to notify the URI listeners
            c.setNotificationUri(getContext().getContentResolver(), uri);
		}
        
        // Any other match, including FTS_URI and the suspend URI, returns null.
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		
		switch (uriMatcher.match(uri)){
			case SEARCH_ARTICLES:
				count = performUpdate(ARTICLES_TABLE_NAME, values, selection, selectionArgs);
				// The same URI is usually notified again below; while suspended, the duplicate
				// collapses into one queued entry.
				notifyChange(ARTICLES_URI);
				break;
			case GET_ARTICLE:
				String id = uri.getPathSegments().get(1);
				count = performUpdate(ARTICLES_TABLE_NAME, values, ARTICLE_COL_ID + " = " + id +
						(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
				break;
			case SEARCH_FEEDS:
				count = performUpdate(FEEDS_TABLE_NAME, values, selection, selectionArgs);
				notifyChange(FEEDS_URI);
				break;
			case GET_FEED:
				String feedId = uri.getPathSegments().get(1);
				count = performUpdate(FEEDS_TABLE_NAME, values, FEED_COL_ID + " = " + feedId +
						(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
				break;
			case SUSPEND_CONTENT_UPDATE_NOTIFICATIONS:
				// values must hold SUSPEND_FLAG_KEY; a missing key throws NullPointerException
				// when unboxed.
				boolean suspend = values.getAsBoolean(SUSPEND_FLAG_KEY);
				setNotificationsSuspended(suspend);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri );
		}
		// For the suspend URI this notice is queued when suspending and sent at once when
		// resuming.
		notifyChange(uri);
		
		return count;
	}
	
	// Return all results of the query in the FTS table, gracefully return null if there are no query matches
	public static Cursor getFTSMatches(String query, String[] columns){
		// Needs mDB from onCreate in this process. Searches text1 with LIKE, not FTS MATCH. A
		// returned cursor is already on its first row, and the caller must close it.
		Cursor c = null;
		// Search the FTS table using the query
		String sel = FTS_COL_TEXT1 + " LIKE ?";
		String[] selArgs = new String[] { "%" + query + "%" };
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(FTS_VIRTUAL_TABLE);
		c = sqlBuilder.query(mDB, columns, sel, selArgs, null, null, null);
		if(c != null){
			if(!c.moveToFirst()){
				c.close();
				return null;
			} else {
				return c;
			}
		} else {
			return null;
		}
	}
	
	// Performs the specified insert on the specified table
	private long performInsert(String tableName, ContentValues values){
		// Throws SQLException on a constraint failure such as a duplicate UNIQUE title.
		return mDB.insertOrThrow(tableName, "", values);
	}
	
	// Performs the specified update on the specified table
	private int performUpdate(String tableName, ContentValues values, String selection, String[] selectionArgs){
		return mDB.update(tableName, values, selection, selectionArgs);
	}
	
	// Performs the specified delete on the specified table
	private int performDelete(String tableName, String selection, String[] selectionArgs){
		return mDB.delete(tableName, selection, selectionArgs);
	}
	
	// Returns the default icon to use for the custom search suggestions
	private String getArticleCustomSuggestionIconUriString() {
		// Determine package name
        String packageName = getContext().getPackageName();
        // Build URI
        return "android.resource://" + packageName + "/drawable/ic_article";
	}
	
	/**
	 * A repeated URI moves to the end of the queue: queue A, B, then A again gives B, A.
	 */
	private void notifyChange(Uri uri){
		if(suspendNotifications){
			// Record any updates to send later
			synchronized(suspendedNotificationsSet){
				// Remove if exists already
				if(suspendedNotificationsSet.contains(uri)){
					suspendedNotifications.remove(uri);
				}
				// Always add this notification last, so the ordering is maintained
				suspendedNotifications.add(uri);
				suspendedNotificationsSet.add(uri);
			}
		} else {
			// Notify the content observers
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
	
	private void notifyOutstandingChanges(){
		Uri uri;
		// Notify content observers of each uri that had been "swallowed" while suspended, in the order they occured
		synchronized(suspendedNotificationsSet){
			while((uri = suspendedNotifications.poll()) != null){
				// Sent in first-to-last order; each URI leaves the set as it is sent, so it can be
				// queued again.
				getContext().getContentResolver().notifyChange(uri, null);
				suspendedNotificationsSet.remove(uri);
			}
		}
	}
	
	private void setNotificationsSuspended(boolean suspend){
		// Lifting the suspension flushes the queue at once.
		suspendNotifications = suspend;
		
		// When notifications are lifted, send out any outstanding notifications
		if(!suspend){
			notifyOutstandingChanges();
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION runs onUpgrade, which discards all stored data.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE title makes a repeated article insert fail; title-based FTS and
			// suggestion deletes rely on it.
			db.execSQL("CREATE TABLE " + ARTICLES_TABLE_NAME + " (" +
					ARTICLE_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					ARTICLE_COL_TITLE + " TEXT UNIQUE," +
					ARTICLE_COL_DATE + " INTEGER," +
					ARTICLE_COL_AUTHOR + " TEXT," +
					ARTICLE_COL_BODY + " TEXT," +
					ARTICLE_COL_BODY_LOADED + " INTEGER," +
					ARTICLE_COL_URL + " TEXT," +
					ARTICLE_COL_THUMB_URL + " TEXT," +
					ARTICLE_COL_VIDEO_URL + " TEXT," +
					ARTICLE_COL_FEED_URL + " TEXT," +
					ARTICLE_COL_FEED_COL_ID + " INTEGER," +
					ARTICLE_COL_FEED_TITLE + " TEXT," +
					ARTICLE_COL_ARTICLE_ID + " TEXT);");
			// Feeds reuse the article column names for date, author and body.
			db.execSQL("CREATE TABLE " + FEEDS_TABLE_NAME + " (" +
					FEED_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					FEED_COL_TITLE + " TEXT UNIQUE," +
					ARTICLE_COL_DATE + " INTEGER," +
					ARTICLE_COL_AUTHOR + " TEXT," +
					ARTICLE_COL_BODY + " TEXT," +
					FEED_COL_DESCRIPTION + " TEXT," +
					FEED_COL_THUMB_URL + " TEXT," +
					FEED_COL_URL + " TEXT);");
			// Rows here are tied to articles through itemid plus datatype.
			db.execSQL("CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE + " USING fts3 (" +
					FTS_COL_ID + " INTEGER PRIMARY KEY, " +
					FTS_COL_ITEM_ID + " INTEGER, " +
					FTS_COL_TEXT1 + " TEXT," +
					FTS_COL_TEXT2 + " TEXT," +
					FTS_COL_THUMBURL + " TEXT," +
					FTS_COL_DATATYPE + " INTEGER);");
			// Table for storing custom suggestions
			db.execSQL("CREATE TABLE " + SUGGESTION_TABLE + " (" +
					SUGGEST_ID + " INTEGER PRIMARY KEY," +
					SUGGEST_ITEM_ID + " INTEGER," +
					SUGGEST_COLUMN_ICON_1 + " TEXT," +
					SUGGEST_COLUMN_TEXT_1 + " TEXT," +
					SUGGEST_COLUMN_TEXT_2 + " TEXT," +
					SUGGEST_COLUMN_INTENT_DATA + " TEXT," + 
					SUGGEST_COLUMN_DATATYPE + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops every table, including feeds and suggestions, then recreates them empty.
			db.execSQL("DROP TABLE IF EXISTS " + ARTICLES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + FEEDS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SUGGESTION_TABLE);
			onCreate(db);
		}
	}
}
