/*
 * Shows full-text search results and single search suggestions. onCreate sets the orientation,
 * loads two fonts into static fields, sets the global image store and records the display width,
 * orientation and density, then passes the launching intent to handleIntent; onNewIntent does the
 * same for later intents. A search intent saves the query as a recent suggestion, lists full-text
 * matches through the inner cursor adapter, and opens an article screen when an article row is
 * tapped. A view intent queries its content URI and, for an article URI, fills a detail layout
 * with sized text, thumbnail, video overlay, body and link. The list's cursor is kept in a field
 * so that the next search or onDestroy closes it.
 */
package com.cc.myfeeds.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.utils.ImageStore;
import com.cc.myfeeds.utils.Utils;
import com.cc.myfeeds.utils.VolleySingleton;

public class SearchResultsActivity extends Activity {
	
	private Activity mActivity;
	private Context mContext;
	private Resources mResources;
	/**
	 * Width in pixels at creation time; the padding and thumbnail sizes below are derived from it.
	 */
	private int mDisplayWidth;
	private boolean mIsLandscape;
	/**
	 * Cursor behind the current results list, owned by this activity and closed when a new search
	 * replaces it or the activity is destroyed.
	 */
	private Cursor mResultsCursor;
	/**
	 * These are static, so each onCreate overwrites values shared by all instances; the adapter's
	 * bindView takes its row font from the Roboto field.
	 */
	private static Typeface mGeorgiaFont;
	private static Typeface mRobotoLightFont;
	private static int mDensityDpi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		mContext = getBaseContext();
		mResources = mContext.getResources();
		
		// A boolean resource decides whether the sensor may rotate the screen or portrait is
		// forced.
		if (getResources().getBoolean(R.bool.allow_landscape)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mGeorgiaFont = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
		mRobotoLightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		globals.mImageStore = ImageStore.getInstance(this);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		mDisplayWidth = metrics.widthPixels;
		// Computed once from pixel dimensions, so it is only refreshed when the activity is
		// recreated, for example after a rotation.
		mIsLandscape = metrics.widthPixels > metrics.heightPixels;
		mDensityDpi = metrics.densityDpi;
		
		// Later intents delivered to a running instance arrive through onNewIntent instead, which
		// routes them here as well.
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Only the search and view actions are handled; any other action leaves the screen untouched.
	 */
	private void handleIntent(Intent intent) {
		//If this was a ACTION_SEARCH Intent, the intent's data is null and we
		//can get the entered search string from the SearchManager.QUERY extra
		//in the intent.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The layout is set again for each search, so every query gets a freshly inflated
			// list.
			setContentView(R.layout.activity_search_results);
			final String query = intent.getStringExtra(SearchManager.QUERY);
			getActionBar().setTitle("Search Results for \"" + query.trim() + "\"");
			
			String recentSuggestionsProviderAuthority = mContext.getResources().getString(R.string.recent_suggestions_provider_authority);
			// Queries are stored under the authority read from resources, in queries-only mode, so
			// no second display line is saved.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, recentSuggestionsProviderAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);
			
			// A null cursor leaves the list empty and without a click handler. The previous
			// search's cursor goes with its list.
			final Cursor c = DataProvider.getFTSMatches(query, null);
			if (mResultsCursor != null) {
				mResultsCursor.close();
			}
			mResultsCursor = c;
			if (c != null) {
				ListView l = (ListView) findViewById(R.id.results_list);					
				l.setAdapter(new SearchResultsCursorAdapter(mContext, c, false));
				l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The adapter is bound to this same cursor, so the list position is also
						// the cursor row.
						c.moveToPosition(position);
						int itemId = c.getInt(c.getColumnIndex("itemid"));
						int resultType = c.getInt(c.getColumnIndex("datatype"));
						// Only rows whose datatype equals the ARTICLE ordinal open anything; taps
						// on other result types are ignored.
						if (resultType == DataProvider.dataType.ARTICLE.ordinal()) {
							String projection[] = { "articleid", "feedurl" };
							String selection = BaseColumns._ID + "=?";
							String[] selectionArgs = { Integer.toString(itemId) };
							
							// The result's itemid is used as the article row's _ID to fetch the
							// article id and feed URL that the article screen needs.
							Cursor articlesCursor = getContentResolver().query(DataProvider.ARTICLES_URI, projection,
									selection, selectionArgs, null);
							articlesCursor.moveToFirst();
							String articleId = articlesCursor.getString(articlesCursor.getColumnIndex("articleid"));
							String feedUrl = articlesCursor.getString(articlesCursor.getColumnIndex("feedurl"));
							articlesCursor.close();
							
							Intent i = new Intent(mContext, ArticleActivity.class);
							Bundle b = new Bundle();
							b.putString(ArticleActivity.ARTICLE_ID_KEY, articleId);
							b.putString(ArticleActivity.ARTICLE_FEED_KEY, feedUrl);
							// text2 holds HTML; it is converted to plain text for the article
							// screen's title.
							b.putString(ArticleActivity.ACTIVITY_TITLE_KEY, Html.fromHtml(c.getString(c.getColumnIndex("text2"))).toString());
							i.putExtras(b);
							startActivity(i);
						}
					}
				});
			}			
		}
		
		// If this is a VIEW Intent (user selected a search result from one of the data sources), the Intent's
        // data field will contain a content: URI that will link to a record in our data provider.  We can
		// query the data provider using that URI to get the details for this article.
		else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			getActionBar().setTitle("Search Result");
			Uri uri = intent.getData();
			// Detail views are filled only if the query returns a cursor with at least one row.
			Cursor c = getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				// Only GET_ARTICLE builds a layout. Any other code leaves only the
				// action bar title set.
				switch (DataProvider.uriMatcher.match(uri)) {
					//Article search suggestion
					case DataProvider.GET_ARTICLE:
						float screenDiagonal = (float) Utils.screenDiagonal(mActivity);
						// The second layout is used only when the screen is both landscape and has
						// a diagonal above 5; every other case gets the single layout.
						if (mIsLandscape && screenDiagonal > 5) {
		            		setContentView(R.layout.search_result_article2);
		            	} else {
		            		setContentView(R.layout.search_result_article);
		            	}
						
						LinearLayout dataView = (LinearLayout) findViewById(R.id.data_container);
						// Equal padding on all sides is one twentieth of the width, e.g. 1080 px
						// gives 54 px.
						int padding = mDisplayWidth / 20;
						dataView.setPadding(padding, padding, padding, padding);
						
						TextView titleTextView = (TextView) findViewById(R.id.title);
						TextView dateTextView = (TextView) findViewById(R.id.date);
						
						if (screenDiagonal > 5) {
							float factor = 1;
							// On screens with a diagonal above 5, densities below 300 dpi get 1.5
							// times the dimension, e.g. a 20 px title becomes 30 px; the cast
							// truncates any fraction.
							if (mDensityDpi < 300) {
								factor = 1.5f;
							}
					    	titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources.getDimension(R.dimen.tablet_headline_title_size) * factor));
					    	dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources.getDimension(R.dimen.tablet_headline_date_size) * factor));
					    }
						titleTextView.setText(Html.fromHtml(c.getString(c.getColumnIndex("title"))));
						dateTextView.setText(Utils.millisecondsToDate(c.getLong(c.getColumnIndex("date"))));
						
						TextView authorTextView = (TextView) findViewById(R.id.author);
						String author = c.getString(c.getColumnIndex("author"));
						// An empty or null author hides the byline rather than showing a bare "By
						// ".
						if (!TextUtils.isEmpty(author)) {
							authorTextView.setVisibility(View.VISIBLE);
							if (screenDiagonal > 5) {
								float factor = 1;
								if (mDensityDpi < 300) {
									factor = 1.5f;
								}
						    	authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources.getDimension(R.dimen.tablet_headline_author_size) * factor));
						    }
							authorTextView.setText("By " + Html.fromHtml(author));
						} else {
							authorTextView.setVisibility(View.GONE);
						}
						
						// The thumbnail spans nine tenths of the width with a 325:183 aspect
						// ratio; a width of 1080 gives 972 by 547, since integer division drops
						// the remainder.
						int imageContainerWidth = mDisplayWidth * 9 / 10;
						int imageContainerHeight = (imageContainerWidth * 183 / 325);
						
						RelativeLayout imageViewContainer = (RelativeLayout) findViewById(R.id.thumb_container);
						ImageView imageView = (ImageView) findViewById(R.id.thumb);
						NetworkImageView imageView2 = (NetworkImageView) findViewById(R.id.thumb2);
						String url = c.getString(c.getColumnIndex("thumburl"));
						if (!TextUtils.isEmpty(url)) {
							imageViewContainer.setVisibility(View.VISIBLE);
							ViewGroup.LayoutParams layoutParams = imageViewContainer.getLayoutParams();
					    	layoutParams.width = imageContainerWidth;
					    	layoutParams.height = imageContainerHeight;
					    	imageViewContainer.setLayoutParams(layoutParams);
					    	
					    	// The network image view gets the same size as its container and is
					    	// loaded through the shared Volley image loader.
					    	layoutParams = imageView2.getLayoutParams();
					    	layoutParams.width = imageContainerWidth;
					    	layoutParams.height = imageContainerHeight;
					    	imageView2.setLayoutParams(layoutParams);
					    	imageView2.setVisibility(View.VISIBLE);
							ImageLoader imageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
							imageView2.setImageUrl(url, imageLoader);

							// A video link is only looked at when there is a thumbnail, since the
							// play button sits on top of it.
							final String videoUrl = c.getString(c.getColumnIndex("videourl"));
							final String videoTitle = c.getString(c.getColumnIndex("title"));
							if (!TextUtils.isEmpty(videoUrl)) {
								ImageView playView = (ImageView) findViewById(R.id.play_button_overlay);
								// The overlay is sized like the thumbnail so that it covers the
								// whole image.
								ViewGroup.LayoutParams playLayoutParams = playView.getLayoutParams();
								playLayoutParams.width = imageContainerWidth;
								playLayoutParams.height = imageContainerHeight;
								playView.setLayoutParams(playLayoutParams);
								playView.setVisibility(View.VISIBLE);
								playView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//Launch the YouTube player activity
										Intent intent = new Intent(mContext, VideoPlayerActivity.class);
										intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, videoUrl);
										intent.putExtra("VIDEO_TITLE_KEY", videoTitle);
										mActivity.startActivity(intent);
									}
								});
							}
						} else {
							// Without a thumbnail URL the container and both image views are
							// removed from the layout.
							imageViewContainer.setVisibility(View.GONE);
							imageView.setVisibility(View.GONE);
							imageView2.setVisibility(View.GONE);
						}

						String body = c.getString(c.getColumnIndex("body"));
						TextView bodyView = (TextView) findViewById(R.id.body);
						// The body is HTML; it is drawn in Georgia and, on larger screens, uses
						// the same density factor as the headline.
						if (TextUtils.isEmpty(body)) {
							bodyView.setVisibility(View.GONE);
						} else {
							bodyView.setVisibility(View.VISIBLE);
							bodyView.setTypeface(mGeorgiaFont, Typeface.NORMAL);
							if (screenDiagonal > 5) {
								float factor = 1;
								if (mDensityDpi < 300) {
									factor = 1.5f;
								}
								bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources.getDimension(R.dimen.tablet_headline_text_size) * factor));
							}
							bodyView.setText(Html.fromHtml(body));
						}
						
						// The link movement method is what makes the anchor built from the url
						// column open when tapped.
						String link = "<a href=\"" + c.getString(c.getColumnIndex("url")) + "\">Read full article</a>";
						TextView linkTextView = (TextView) findViewById(R.id.full);
						linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
						linkTextView.setText(Html.fromHtml(link));
						
						break;
					default:
						break;
				}
			}
			// The cursor is closed whatever the URI matched, since the views have already copied
			// their values out of it.
			if (c != null) {
				c.close();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor of the last search list.
		if (mResultsCursor != null) {
			mResultsCursor.close();
		}
	}
	
	/**
	 * Binds each full-text match to an inflated search_result_row view: newView inflates it and
	 * bindView fills it from the current cursor row.
	 */
	private class SearchResultsCursorAdapter extends CursorAdapter {
		
		private final LayoutInflater mInflater;
		private final Resources mResources;
		private ImageLoader mImageLoader;
		
		public SearchResultsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			
			super(context, c, autoRequery);
			
			//Get layout inflater instance from context 
			mInflater = LayoutInflater.from(context);
			mResources = context.getResources();
			// Thumbnails go through the image loader of the Volley singleton for this context.
			mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			TextView text1 = (TextView) v.findViewById(R.id.text1);
			text1.setTypeface(mRobotoLightFont, Typeface.NORMAL);
			TextView text2 = (TextView) v.findViewById(R.id.text2);
			text2.setTypeface(mRobotoLightFont, Typeface.NORMAL);
			View thumbContainer = v.findViewById(R.id.thumb_container);
			ImageView thumbView = (ImageView) v.findViewById(R.id.thumb);
			NetworkImageView thumbView2 = (NetworkImageView) v.findViewById(R.id.thumb2);

			String thumbUrl = c.getString(c.getColumnIndex("thumburl"));
			// Only a null URL hides the thumbnail; an empty string still goes to the network view.
			if (thumbUrl == null) {
				thumbContainer.setVisibility(View.GONE);
				thumbView.setVisibility(View.GONE);
				thumbView2.setVisibility(View.GONE);
			} else {
				thumbContainer.setVisibility(View.VISIBLE);
				// In rows only the network view shows images, and it falls back to no_thumb both
				// while loading and after a failed load.
				thumbView.setVisibility(View.GONE);
				thumbView2.setVisibility(View.VISIBLE);
				thumbView2.setErrorImageResId(R.drawable.no_thumb);
				thumbView2.setDefaultImageResId(R.drawable.no_thumb);
				thumbView2.setImageUrl(thumbUrl, mImageLoader);
			}
			// text1 is shown as plain text, while text2 is parsed as HTML.
			text1.setText(c.getString(c.getColumnIndex("text1")));
			text2.setText(Html.fromHtml(c.getString(c.getColumnIndex("text2"))));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Passing false lets the list attach the row itself while still applying the parent's
			// layout parameters.
			View v = mInflater.inflate(R.layout.search_result_row, parent, false);
			return v;
		}
	}

}
