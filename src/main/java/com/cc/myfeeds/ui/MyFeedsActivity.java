/*
 * Hosts the feed reader's main screen: a sliding side menu holding a MenuFragment sits behind a
 * content frame that shows one of several fragments, chosen by a stored fragment class name and,
 * for articles, a feed URL. onCreate restores that selection from the saved bundle or from the
 * first row of the feeds content provider, seeds default feeds on the first launch recorded in
 * shared preferences, builds the views and starts an article download. Menu fragments call
 * switchContent to change what is shown, and the update methods let other screens refresh or
 * replace the content after feeds change. The selected class name and feed URL are static, so
 * every instance of this activity shares them.
 */
package com.cc.myfeeds.ui;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.data.FeedItem;
import com.cc.myfeeds.data.RecentSuggestionProvider;
import com.cc.myfeeds.utils.GetDataUtils;
import com.cc.myfeeds.utils.ImageStore;
import com.cc.myfeeds.utils.IntValueStore;
import com.cc.myfeeds.utils.SDUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Date;

public class MyFeedsActivity extends SlidingFragmentActivity {

	/**
	 * Tags passed to replace() so a fragment can later be found with findFragmentByTag; the search
	 * tag is looked up when the home button is pressed and the articles tag when the feed URL
	 * changes.
	 */
	public static final String PREMIUM_FEEDS_FRAGMENT_TAG = "PREMIUM_FEEDS_FRAGMENT_TAG";
	public static final String SBNATION_FEEDS_FRAGMENT_TAG = "SBNATION_FEEDS_FRAGMENT_TAG";
	public static final String SEARCH_FEEDS_FRAGMENT_TAG = "SEARCH_FEEDS_FRAGMENT_TAG";
	private static final String ARTICLES_FRAGMENT_TAG = "ARTICLES_FRAGMENT_TAG";

	/**
	 * Fully qualified class name of the fragment in the content frame, compared case-insensitively
	 * with each known fragment class to pick the tag and menu items; onCreate always sets it
	 * before use.
	 */
	private static String mSelectedFragmentClassName;
	/**
	 * URL of the feed whose articles are shown; stays at its previous static value (null in a new
	 * process) when the feeds provider returns no rows.
	 */
	private static String mSelectedFeedUrl;
	/**
	 * Flipped by the view-toggle menu item just before SBNationFragment.showData() is called;
	 * starts in list mode.
	 */
	public boolean mSBNFeedsViewIsList = true;
	private MenuItem mSBNViewToggleMenuItem;
	private MenuItem mLocalSearchMenuItem;

	private Context mContext;
	private int mDisplayWidth;
	private int mDisplayHeight;

	private AsyncTask<Object, Void, Boolean> mGetArticlesTask;
	/**
	 * Epoch milliseconds of the last timed refresh, loaded from preferences in onCreate; getData
	 * refreshes only when more than FIVE_HOURS (5 × 3,600,000 = 18,000,000 ms) have passed since
	 * it.
	 */
	private static long mLastRefreshTime = 0L;
	private static final long ONE_HOUR = 1 * 60 * 60 * 1000L;
	private static final long FIVE_HOURS = (ONE_HOUR * 5);
	/**
	 * True until the first onCreate stores false under FIRST_TIME_KEY; reads as true when the key
	 * is absent.
	 */
	private boolean mFirstTime;
	
	/**
	 * The first two keys live in the SHARED_PREFS preferences file; the three selection and title
	 * keys below are bundle keys used by onSaveInstanceState and onCreate.
	 */
	private static final String LAST_REFRESH_KEY = "com.cc.myfeeds.ui.MyFeedsActivity.LAST_REFRESH_KEY";
	private static final String FIRST_TIME_KEY = "com.cc.myfeeds.ui.MyFeedsActivity.FIRST_TIME_KEY";
	private static final String SHARED_PREFS = "com.cc.myfeeds.ui.MyFeedsActivity.SHARED_PREFS";
	private static final String SELECTED_FRAGMENT_CLASS_NAME_KEY = "com.cc.myfeeds.ui.MyFeedsActivity.SELECTED_FRAGMENT_CLASS_NAME_KEY";
	private static final String SELECTED_FEED_URL_KEY = "com.cc.myfeeds.ui.MyFeedsActivity.SELECTED_FEED_URL_KEY";
	private static final String ACTIVITY_TITLE_KEY = "com.cc.myfeeds.ui.MyFeedsActivity.ACTIVITY_TITLE_KEY";
	public MenuFragment mMenuFragment;
	public static IntValueStore articlesDataUpdated = new IntValueStore(0);
	/**
	 * Set only when switchContent (or, for search, updateArticlesFragmentsData) creates the
	 * fragment, so they stay null for fragments built in initSideMenuViews; callers check for null
	 * before use.
	 */
	private PremiumFeedsFragment mPremiumFeedsFragment;
	private SearchFeedsFragment mSearchFeedsFragment;
	private SBNationFragment mSBNationFeedsFragment;

	/**
	 * commit() writes synchronously and returns whether it succeeded; that result is ignored here
	 * and in saveFirstTime.
	 */
	private void saveRefreshTime() {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LAST_REFRESH_KEY, mLastRefreshTime);
		editor.commit();
	}

	/**
	 * Persisting false makes later launches skip seeding default feeds and emptying the SD cache.
	 */
	private void saveFirstTime() {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FIRST_TIME_KEY, mFirstTime);
		editor.commit();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the selection and title so onCreate can rebuild the same content after recreation,
		// such as a rotation when landscape is allowed.
		super.onSaveInstanceState(outState);
		outState.putString(SELECTED_FRAGMENT_CLASS_NAME_KEY,
				mSelectedFragmentClassName);
		outState.putString(SELECTED_FEED_URL_KEY, mSelectedFeedUrl);
		outState.putString(ACTIVITY_TITLE_KEY, getTitle().toString());
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getBaseContext();

		getActionBar().show();

		/* Setup image store */
		globals.mImageStore = ImageStore.getInstance(MyFeedsActivity.this);

		// Orientation
		/*
		 * If allow_landscape is false, this will set orientation to portrait,
		 * else set it to sensor mode
		 */
		if (getResources().getBoolean(R.bool.allow_landscape)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Screen size in pixels at creation time; initSideMenuViews uses it to size the menu
		// offset.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mDisplayWidth = displayMetrics.widthPixels;
		mDisplayHeight = displayMetrics.heightPixels;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		mLastRefreshTime = prefs.getLong(LAST_REFRESH_KEY, 0L);
		mFirstTime = prefs.getBoolean(FIRST_TIME_KEY, true);

		// The defaults are inserted before the provider query below, so on first launch that query
		// can find a first feed to show.
		if (mFirstTime) {
			// Empty out SD data, next time only fresh SD contents will be
			// loaded
			mFirstTime = false;
			SDUtil.emptySDCache(mContext);
			saveFirstTime();

			/* Populate side menu with some default custom feeds */
			initSideMenuData();
		}

		// Fresh start: show ArticlesFragment for the first row of the feeds provider; with a null
		// or empty cursor neither the URL nor the title is changed.
		if (savedInstanceState == null) {

			mSelectedFragmentClassName = ArticlesFragment.class.getName();

			Cursor c = getContentResolver().query(DataProvider.FEEDS_URI, null, null, null,
					null);
			if (c != null && c.moveToFirst()) {
				mSelectedFeedUrl = c
						.getString(c.getColumnIndex("url"));
				// Two leading spaces pad the title, and Html.fromHtml turns markup and entities in
				// the stored title into plain text.
				setTitle("  " + Html.fromHtml(c.getString(c
						.getColumnIndex("title"))));
			}
			if (c != null) {
				c.close();
			}

		} else {
			// Restored from onSaveInstanceState; the title text is in the bundle too, so no
			// provider query is needed.
			mSelectedFragmentClassName = savedInstanceState
					.getString(SELECTED_FRAGMENT_CLASS_NAME_KEY);
			mSelectedFeedUrl = savedInstanceState
					.getString(SELECTED_FEED_URL_KEY);
			setTitle(savedInstanceState.getString(ACTIVITY_TITLE_KEY));
		}

		// Must come after the selection is set, since it picks the content fragment from
		// mSelectedFragmentClassName.
		initSideMenuViews();

		// Clean SD cache
		SDUtil.cleanSDCache(mContext);

		// Downloads articles for mSelectedFeedUrl on every creation, including recreation after a
		// rotation.
		refreshData();
	}

	/**
	 * Runs only on first launch; each FeedItem gets a title and URL with both middle arguments
	 * null, and is stored through GetDataUtils.insertFeed.
	 */
	private void initSideMenuData() {
		FeedItem feedItem_1 = new FeedItem("Engadget", null, null,
				"http://www.engadget.com/rss.xml");
		GetDataUtils.insertFeed(mContext, feedItem_1);

		FeedItem feedItem_2 = new FeedItem("News Desk | The New Yorker",
				null,
				null,
				"http://www.newyorker.com/online/blogs/newsdesk/rss.xml");
		GetDataUtils.insertFeed(mContext, feedItem_2);

		FeedItem feedItem_3 = new FeedItem("SBN Dallas Cowboys", null, null,
				"http://www.bloggingtheboys.com/rss/current");
		GetDataUtils.insertFeed(mContext, feedItem_3);

		FeedItem feedItem_4 = new FeedItem("Simply Recipes", null, null,
				"http://feedproxy.google.com/elise/simplyrecipes");
		GetDataUtils.insertFeed(mContext, feedItem_4);
	}

	/**
	 * Builds the content frame, the behind menu and the sliding behaviour. Known fragment classes
	 * are added with their tag so later lookups work, any other class is added untagged, and only
	 * ArticlesFragment receives the feed URL in its arguments.
	 */
	private void initSideMenuViews() {
		// set the Above View. All Fragments attach to this.
		// Make sure to set content view before setting behind menu view
		setContentView(R.layout.content_frame);

		if (mSelectedFragmentClassName
				.equalsIgnoreCase(ArticlesFragment.class.getName())) {
			Bundle data = new Bundle();
			data.putString(ArticlesFragment.ARTICLES_FEED_URL_KEY, mSelectedFeedUrl);
			Fragment f = Fragment.instantiate(MyFeedsActivity.this,
					ArticlesFragment.class.getName(), data);
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, f, ARTICLES_FRAGMENT_TAG)
					.commit();
		} else if (mSelectedFragmentClassName
				.equalsIgnoreCase(SearchFeedsFragment.class.getName())) {
			Fragment f = Fragment.instantiate(MyFeedsActivity.this,
					SearchFeedsFragment.class.getName());
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, f, SEARCH_FEEDS_FRAGMENT_TAG)
					.commit();
		} else if (mSelectedFragmentClassName
				.equalsIgnoreCase(PremiumFeedsFragment.class.getName())) {
			Fragment f = Fragment.instantiate(MyFeedsActivity.this,
					PremiumFeedsFragment.class.getName());
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, f,
							PREMIUM_FEEDS_FRAGMENT_TAG).commit();
		} else if (mSelectedFragmentClassName
				.equalsIgnoreCase(SBNationFragment.class.getName())) {
			Fragment f = Fragment.instantiate(MyFeedsActivity.this,
					SBNationFragment.class.getName());
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, f, SBNATION_FEEDS_FRAGMENT_TAG).commit();
		} else {
			getFragmentManager()
					.beginTransaction()
					.replace(
							R.id.content_frame,
							Fragment.instantiate(MyFeedsActivity.this,
									mSelectedFragmentClassName)).commit();
		}

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// The menu goes into the support fragment manager while content fragments use the platform
		// one; each manager finds only its own fragments by tag.
		mMenuFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mMenuFragment).commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.menu_shadow_width);
		sm.setShadowDrawable(R.drawable.sliding_menu_shadow);
		// Offset is the part of the content left visible when the menu opens. Portrait uses 27% of
		// the short side, e.g. 720 px gives 720 × 27 / 100 = 194 px by integer division; landscape
		// or square uses half the long side, e.g. 1280 px gives 640 px.
		if (mDisplayWidth < mDisplayHeight) {
			sm.setBehindOffset(Math.min(mDisplayWidth, mDisplayHeight) * 27
					/ 100);
		} else {
			sm.setBehindOffset(Math.max(mDisplayWidth, mDisplayHeight) * 50
					/ 100);
		}
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Shows the home affordance; onOptionsItemSelected handles android.R.id.home by toggling
		// the menu.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		if (mGetArticlesTask != null) {
			mGetArticlesTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are kept in fields so later switches can show or hide them; the view toggle
		// is hidden each time the menu is created and only switchContent to SBNationFragment shows
		// it again.
		getMenuInflater().inflate(R.menu.activity_my_feeds, menu);

		mLocalSearchMenuItem = menu.findItem(R.id.search);
		SearchView localSearchView = (SearchView) mLocalSearchMenuItem
				.getActionView();
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Uses the searchable configuration declared for this activity's own component.
		localSearchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		mSBNViewToggleMenuItem = menu.findItem(R.id.sbn_view_toggle);
		hideSBNViewToggleMenuItem();
		return true;
	}

	/**
	 * Menu item fields are null until onCreateOptionsMenu runs, so these four helpers do nothing
	 * before then.
	 */
	private void showLocalSearch() {
		if (mLocalSearchMenuItem != null) {
			mLocalSearchMenuItem.setVisible(true);
			mLocalSearchMenuItem.setEnabled(true);
		}
	}

	private void hideLocalSearch() {
		if (mLocalSearchMenuItem != null) {
			mLocalSearchMenuItem.setVisible(false);
			mLocalSearchMenuItem.setEnabled(false);
		}
	}

	private void showSBNViewToggleMenuItem() {
		if (mSBNViewToggleMenuItem != null) {
			mSBNViewToggleMenuItem.setVisible(true);
			mSBNViewToggleMenuItem.setEnabled(true);
		}
	}

	private void hideSBNViewToggleMenuItem() {
		if (mSBNViewToggleMenuItem != null) {
			mSBNViewToggleMenuItem.setVisible(false);
			mSBNViewToggleMenuItem.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			new AboutDialogFragment().show(getFragmentManager(),
					"about_fragment");
			return true;

		case R.id.menu_refresh:
			refreshData();
			return true;

		// When the search screen is shown, its soft keyboard is hidden, using the fragment found
		// by tag, before the sliding menu is toggled.
		case android.R.id.home:
			if (mSelectedFragmentClassName
					.equalsIgnoreCase(SearchFeedsFragment.class.getName())) {
				SearchFeedsFragment searchFeedsFragment = ((SearchFeedsFragment) getFragmentManager()
						.findFragmentByTag(SEARCH_FEEDS_FRAGMENT_TAG));
				searchFeedsFragment.hideSoftKeyboard();
			}
			toggle();
			return true;

		// Ignored until switchContent has created the SBNation fragment. Leaving list mode sets
		// the list icon and leaving grid mode sets the grid icon, then the flag flips and
		// showData() redraws.
		case R.id.sbn_view_toggle:
			if (mSBNationFeedsFragment != null) {
				if (mSBNFeedsViewIsList) {
					mSBNViewToggleMenuItem.setIcon(mContext.getResources()
							.getDrawable(R.drawable.ic_list));
				} else {
					mSBNViewToggleMenuItem.setIcon(mContext.getResources()
							.getDrawable(R.drawable.ic_grid));
				}
				mSBNFeedsViewIsList = !mSBNFeedsViewIsList;
				SBNationFragment.showData();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Time-gated refresh: with a last refresh at 0 and now at 18,000,001 ms the gap exceeds
	 * FIVE_HOURS, so the time is stamped before refreshData runs.
	 */
	private void getData() {
		Date d = new Date();
		if (d.getTime() - mLastRefreshTime > FIVE_HOURS) {
			mLastRefreshTime = d.getTime();
			refreshData();
		}
	}

	/**
	 * Starts a download of globals.NUM_DOWNLOADED_ARTICLES articles for the current feed URL
	 * through GetDataUtils, then sets a new listener on articlesDataUpdated.
	 */
	private void refreshData() {
		// Refresh data always
		GetDataUtils
				.getArticlesUsingVolley(mContext, globals.NUM_DOWNLOADED_ARTICLES, mSelectedFeedUrl);

		articlesDataUpdated.setOnValueChangedListener(new IntValueStore.ValueChangedListener() {

			@Override
			public void onValueChanged(final int newValue) {
			}
		});
	}

	/**
	 * Clears the search history kept by the recent-suggestions provider whose authority is read
	 * from resources; the mode passed must match the provider's own MODE.
	 */
	public void clearSuggestions() {
		String recentSuggestionsProviderAuthority = mContext.getResources().getString(R.string.recent_suggestions_provider_authority);
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				this, recentSuggestionsProviderAuthority,
				RecentSuggestionProvider.MODE);
		suggestions.clearHistory();
	}

	/**
	 * Called with the fragment class to show and, for articles, a feed URL. A different class
	 * replaces the content and shows or hides the search and view-toggle items to match; the same
	 * ArticlesFragment with a new URL is updated in place; otherwise nothing changes. The menu is
	 * closed in every case.
	 */
	public <T> void switchContent(final Class<T> clz, final String feed_url) {

		// update the main content by replacing fragments, if different
		// fragment
		if (!mSelectedFragmentClassName.equalsIgnoreCase(clz.getName())) {
			mSelectedFragmentClassName = clz.getName();

			if (mSelectedFragmentClassName.equalsIgnoreCase(ArticlesFragment.class.getName())) {
				Log.d(globals.TAG, "" + feed_url);
				showLocalSearch();
				hideSBNViewToggleMenuItem();
				/* Begin new fragment transaction */
				mSelectedFeedUrl = feed_url;

				Bundle data = new Bundle();
				data.putString(ArticlesFragment.ARTICLES_FEED_URL_KEY, mSelectedFeedUrl);
				Fragment f = Fragment.instantiate(MyFeedsActivity.this,
						clz.getName(), data);
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f, ARTICLES_FRAGMENT_TAG)
						.commit();
				refreshData();
			} else if (mSelectedFragmentClassName
					.equalsIgnoreCase(SearchFeedsFragment.class.getName())) {
				hideLocalSearch();
				hideSBNViewToggleMenuItem();
				mSearchFeedsFragment = (SearchFeedsFragment) Fragment
						.instantiate(MyFeedsActivity.this, clz.getName());
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.content_frame, mSearchFeedsFragment,
								SEARCH_FEEDS_FRAGMENT_TAG).commit();
			} else if (mSelectedFragmentClassName
					.equalsIgnoreCase(PremiumFeedsFragment.class.getName())) {
				hideLocalSearch();
				hideSBNViewToggleMenuItem();
				mPremiumFeedsFragment = (PremiumFeedsFragment) Fragment
						.instantiate(MyFeedsActivity.this, PremiumFeedsFragment.class.getName());
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame,
						mPremiumFeedsFragment, PREMIUM_FEEDS_FRAGMENT_TAG).commit();
			} else if (mSelectedFragmentClassName
					.equalsIgnoreCase(SBNationFragment.class.getName())) {
				// The list/grid view toggle is shown only on this screen.
				hideLocalSearch();
				showSBNViewToggleMenuItem();
				mSBNationFeedsFragment = (SBNationFragment) Fragment
						.instantiate(MyFeedsActivity.this, SBNationFragment.class.getName());
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame,
						mSBNationFeedsFragment, SBNATION_FEEDS_FRAGMENT_TAG).commit();
			} else {
				// An unlisted class is added untagged, so it cannot be found by tag later.
				hideLocalSearch();
				hideSBNViewToggleMenuItem();
				Fragment f = Fragment.instantiate(MyFeedsActivity.this,
						clz.getName());
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, f).commit();
			}

			// fragment is same, but feed url is changed
		} else if (mSelectedFragmentClassName
				.equalsIgnoreCase(ArticlesFragment.class.getName())
				&& !feed_url.equalsIgnoreCase(mSelectedFeedUrl)) {
			Log.d(globals.TAG, "" + feed_url);
			mSelectedFeedUrl = feed_url;
			refreshData();
			ArticlesFragment articlesFragment = (ArticlesFragment) getFragmentManager()
					.findFragmentByTag(ARTICLES_FRAGMENT_TAG);
			articlesFragment.setData(mSelectedFeedUrl);
		}

		// Show the content after a 0.5s delay
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 500);

	}

	/**
	 * With false, swipes on the content no longer open the menu; the home button still toggles it.
	 */
	public void setSlideEnabled(boolean enable) {
		if (enable) {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	/**
	 * Looks up the framework's search_plate and submit_area views by resource name and gives both
	 * the same background drawable.
	 */
	private void customizeSearchWidget(final SearchView searchView) {
		/* Customize the search widget */
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		// Getting the 'search_plate' LinearLayout
		View searchPlate = searchView.findViewById(searchPlateId);
		// Setting background of 'search_plate'
		searchPlate.setBackgroundResource(R.drawable.texfield_search_view_holo_light);

		int submitAreaId = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
		// Getting the 'submit_area' view
		View submitArea = searchView.findViewById(submitAreaId);
		// Setting background of 'submit_area'
		submitArea.setBackgroundResource(R.drawable.texfield_search_view_holo_light);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Asks each of the search, premium and SBNation fragments that switchContent created to reload
	 * their data, skipping any that were never created.
	 */
	public void updateSearchAndPremiumFragmentsData() {
			if (mSearchFeedsFragment != null) {
				mSearchFeedsFragment.refreshData();
			}
			if (mPremiumFeedsFragment != null) {
				mPremiumFeedsFragment.refreshData();
			}
			if (mSBNationFeedsFragment != null) {
				mSBNationFeedsFragment.refreshData();
			}
	}
	
	/**
	 * Called after a feed is removed; acts only when the articles screen shows that feed
	 * (case-insensitive). It switches to the first remaining feed in the provider and downloads
	 * it, or, when no feeds remain, to the search screen.
	 */
	public void updateArticlesFragmentsData(final String removedFeedUrl) {
			if (mSelectedFragmentClassName.equalsIgnoreCase(ArticlesFragment.class.getName())
					&& mSelectedFeedUrl.equalsIgnoreCase(removedFeedUrl)) {
				
				String feedUrl;
				//switch to some or undefined content view
				Cursor c = getContentResolver().query(DataProvider.FEEDS_URI, null, null, null,
						null);
				if (c != null && c.moveToFirst()) {
					feedUrl = c.getString(c.getColumnIndex("url"));
					setTitle("  " + Html.fromHtml(c.getString(c
							.getColumnIndex("title"))));

					/* Begin new fragment transaction */
					mSelectedFeedUrl = feedUrl;

					Bundle data = new Bundle();
					data.putString(ArticlesFragment.ARTICLES_FEED_URL_KEY, mSelectedFeedUrl);
					Fragment f = Fragment.instantiate(MyFeedsActivity.this,
							ArticlesFragment.class.getName(), data);
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, f, ARTICLES_FRAGMENT_TAG)
							.commit();
					refreshData();
				} else {
					// The selection is updated so later switchContent and home-button checks treat
					// the search screen as current.
					mSelectedFragmentClassName = SearchFeedsFragment.class.getName();
					hideLocalSearch();
					hideSBNViewToggleMenuItem();
					mSearchFeedsFragment = (SearchFeedsFragment) Fragment
							.instantiate(MyFeedsActivity.this, SearchFeedsFragment.class.getName());
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, mSearchFeedsFragment,
									SEARCH_FEEDS_FRAGMENT_TAG).commit();
				}
				
				if (c != null) {
					c.close();
				}
				

		}
	}
}
