/*
 * Shows the articles of one feed, loaded through a CursorLoader from DataProvider rows whose
 * feedurl matches the URL passed in the fragment arguments. onCreateView records display metrics
 * and mosaic sizes, mostly in static fields, and then calls setData, which restarts the loader.
 * When rows arrive, renderTilesLayout lays them out in a scroll view as a randomly arranged grid
 * of tiles, and each tile opens ArticleActivity. The nested pager and list adapters read the same
 * static fields, so they depend on onCreateView having run first. On tablets the list adapters
 * record each bound title view in mTitlesHashMap, and updateSelectedListItem recolors titles
 * through it.
 */
package com.cc.myfeeds.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.utils.ImageStore;
import com.cc.myfeeds.utils.Utils;
import com.cc.myfeeds.utils.VolleySingleton;
import com.pagesuite.flowtext.FlowTextView;

import java.util.HashMap;

public class ArticlesFragment extends Fragment {

	/**
	 * Argument key under which the caller passes the feed URL; onCreateView creates no view when
	 * the arguments are absent.
	 */
	public static final String ARTICLES_FEED_URL_KEY = "ARTICLES_FEED_URL_KEY";
	static final int LIST_GRID_SCROLL_IN_TIME = 500;
	/**
	 * Milliseconds of smooth-scroll time per pixel scrolled, so a 150-pixel scroll takes 150 ms.
	 */
	static final int LIST_GRID_SCROLL_IN_TIME_PER_PIXEL = 1;
	private static final int LOADER_ID = 0;
	static final int MOSAIC_TILES_COUNT = 76;
	/**
	 * These fields are static, so every instance of the fragment shares and overwrites them. The
	 * static nested ArticlesPagerAdapter reads them without an outer instance.
	 */
	private static int mListViewRowHeight;
	private static Context mContext;
	private static Activity mActivity;
	private static ListView mListView;
	private ProgressBar mSpinner;
	private ScrollView mMosaicScrollView;
	private RelativeLayout mMosaicScrollViewChild;
	private static int mArticlesCount;
	/**
	 * Maps a list position to the title view currently bound to it and is filled only on tablets.
	 * A position missing from the map has no bound view, so recoloring skips it.
	 */
	private static HashMap<Integer, TextView> mTitlesHashMap = new HashMap<Integer, TextView>();
	private ArticlesPagerAdapter mArticlesPagerAdapter;
	private static int mDisplayWidth;
	private static int mDisplayHeight;
	private static boolean mIsLandscape;
	private static double mScreenDiagonal;
	private boolean mIsTablet;
	private int mTilesPerWidth;
	private int mMosaicMinimumRowsCount;
	private int mMosaicTileSize;
	private static Resources mResources;
	private static Typeface mRobotoLightFont;
	/**
	 * Rows bound at this position get the highlight color and all other rows get gray. It is reset
	 * to 0 on each onCreateView.
	 */
	private static int mSelectedArticleIndex = 0;
	private int nonAppVerticalSpace = 0;
	private ArticlesListBaseAdapter mListBaseAdapter;
	private ArticlesListCursorAdapter mListCursorAdapter;
	private ViewPager mArticlesPager;
	private static final boolean USE_CURSOR_ADAPTER_FOR_LIST = true;
	private static String mFeedUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle data = getArguments();
		// Without arguments there is no feed URL, so no view is created.
		if (data == null)
			return null;

		mFeedUrl = data.getString(ARTICLES_FEED_URL_KEY);
		mActivity = getActivity();
		mContext = mActivity.getBaseContext();
		mResources = mContext.getResources();
		mRobotoLightFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Light.ttf");

		DisplayMetrics displayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mDisplayWidth = displayMetrics.widthPixels;
		mDisplayHeight = displayMetrics.heightPixels;
		mIsLandscape = mDisplayWidth > mDisplayHeight;
		int densityDpi = displayMetrics.densityDpi;
		// Integer division truncates each side to whole inches before the diagonal is taken. For
		// example, 1080x1920 px at 420 dpi gives 2 and 4 inches and a diagonal of about 4.47, so
		// initMosaicDimensions treats the screen as a phone.
		int widthInches = mDisplayWidth / densityDpi;
		int heightInches = mDisplayHeight / densityDpi;
		mScreenDiagonal = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
		// Must follow the metrics above, since it reads mDisplayWidth, mDisplayHeight and
		// mScreenDiagonal.
		initMosaicDimensions();
		mListViewRowHeight = (int) mResources.getDimension(R.dimen.articles_list_row_height);
		mSelectedArticleIndex = 0;
		// Tablet detection for the lists uses Utils.screenDiagonal with a threshold of 5. This is
		// separate from the truncated mScreenDiagonal and the 8-inch threshold used for the
		// mosaic.
		mIsTablet = Utils.screenDiagonal(mActivity) > 5;

		globals.mImageStore = ImageStore.getInstance(mActivity);

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.articles_fragment, container, false);

		mSpinner = (ProgressBar) v.findViewById(R.id.articles_spinner);
		mSpinner.setVisibility(ProgressBar.VISIBLE);
		mMosaicScrollView = (ScrollView) v.findViewById(R.id.articles_scroll);
		mMosaicScrollViewChild = (RelativeLayout) v.findViewById(R.id.articles_scroll_child);
		mListView = (ListView) v.findViewById(R.id.articles_list);
		mListView.setVisibility(View.GONE);
		mMosaicScrollView.setVisibility(View.VISIBLE);
		// setData needs the views found above, because it toggles their visibility and clears the
		// mosaic child.
		setData(mFeedUrl);
		return v;
	}

	/**
	 * Smoothly scrolls the list so that row index becomes fully visible, assuming every row is
	 * mListViewRowHeight tall. The current offset is rebuilt from the first child: with 100 px
	 * rows, first visible position 3 and a child top of -40, scrollY is 40 + 300 = 340.
	 */
	private static void scrollListToPosition(int index) {
		int firstVisibleItemIndex = mListView.getFirstVisiblePosition();
		int lastVisibleItemIndex = mListView.getLastVisiblePosition();

		View c = mListView.getChildAt(0);

		if (c != null && index >= lastVisibleItemIndex) {
			int heightFirstRow = c.getHeight();
			int scrollY = -c.getTop() + heightFirstRow * firstVisibleItemIndex;
			// The destination aligns the bottom of row index with the bottom of the list. Index 5,
			// 100 px rows and a 400 px list give 600 - 400 = 200, so from scrollY 50 the list
			// scrolls 150 px over 150 ms.
			int scrollDest = (index + 1) * mListViewRowHeight - mListView.getHeight();
			int scrollDy = scrollDest - scrollY;
			if (index == mArticlesCount - 2) {
				scrollDy -= 1;
			}
			mListView.smoothScrollBy(scrollDy, scrollDy * LIST_GRID_SCROLL_IN_TIME_PER_PIXEL);
		}

		if (c != null && index <= firstVisibleItemIndex) {
			int heightFirstRow = c.getHeight();
			int scrollY = -c.getTop() + heightFirstRow * firstVisibleItemIndex;
			// The destination puts the top of row index at the top of the list.
			int scrollDest = index * mListViewRowHeight;
			int scrollDy = scrollDest - scrollY;

			// Here the destination is never below the current offset, so scrollDy is zero or
			// negative and is negated to give a non-negative duration. When the index is both the
			// first and the last visible row, both branches run.
			mListView.smoothScrollBy(scrollDy, (0 - scrollDy) * LIST_GRID_SCROLL_IN_TIME_PER_PIXEL);
		}
	}

	/**
	 * Moves the highlight from one title to another through mTitlesHashMap. A previous index of -1
	 * means nothing was highlighted, so only the new title is colored, and equal indexes leave the
	 * colors unchanged. A position whose row is not bound is skipped; when that row is bound
	 * later, the adapters choose its color from mSelectedArticleIndex instead.
	 */
	private void updateSelectedListItem(int lastSelectedListItem, int selectedListItem) {
		if (lastSelectedListItem == -1) {
			if (mTitlesHashMap.get(selectedListItem) != null) {
				mTitlesHashMap.get(selectedListItem).setTextColor(mResources.getColor(R.color.team_color_1));
			}
			return;
		}
		if (selectedListItem != lastSelectedListItem) {
			if (mTitlesHashMap.get(lastSelectedListItem) != null) {
				mTitlesHashMap.get(lastSelectedListItem).setTextColor(mResources.getColor(R.color.tabs_gray));
			}
			if (mTitlesHashMap.get(selectedListItem) != null) {
				mTitlesHashMap.get(selectedListItem).setTextColor(mResources.getColor(R.color.team_color_1));
			}
		}
	}

	public void setData(String feedUrl) {
		mSpinner.setVisibility(ProgressBar.VISIBLE);
		mListView.setVisibility(View.GONE);
		mMosaicScrollView.setVisibility(View.GONE);
		// Returns the mosaic to the top so the new feed starts at its first row.
		mMosaicScrollView.scrollTo(0, 0);
		
		mMosaicScrollViewChild.removeAllViews();
		// Stored before restartLoader because onCreateLoader reads mFeedUrl for the selection
		// argument, and tile click handlers read it when tapped.
		mFeedUrl = feedUrl;

		LoaderManager.LoaderCallbacks<Cursor> callbacksCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				String selection = "feedurl=?";
				String[] selectionArg = new String[] { mFeedUrl };
				// A null projection returns all columns; the code later reads title, date,
				// thumburl, body and articleid by name.
				return new CursorLoader(mContext, DataProvider.ARTICLES_URI, null, selection, selectionArg, null);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
				mArticlesCount = c.getCount();
				// With no rows, the spinner stays visible and both the list and the mosaic stay
				// hidden.
				if (mArticlesCount > 0) {
					mSpinner.setVisibility(ProgressBar.GONE);
					mListView.setVisibility(View.GONE);
					mMosaicScrollView.setVisibility(View.VISIBLE);
					renderTilesLayout(c);
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Clears the tiles built from the previous cursor.
				mMosaicScrollViewChild.removeAllViews();
			}
		};

		// restartLoader discards any existing loader with the same id and starts a new query, so a
		// changed feed URL takes effect; initLoader would reuse the old loader and its old
		// selection.
		getLoaderManager().restartLoader(LOADER_ID, null, callbacksCursorLoader);
	}

	/**
	 * Builds one detail page per cursor row, with title, date, thumbnail and body. Because the
	 * class is static, it reads the outer class's static fields mActivity, mResources,
	 * mIsLandscape and mDisplayWidth. Its own static mContext is replaced by each constructor
	 * call.
	 */
	public static class ArticlesPagerAdapter extends PagerAdapter {
		private static Context mContext;
		private Cursor mCursor;
		private LayoutInflater mInflater;

		public ArticlesPagerAdapter(Context ctx, Cursor c) {
			mContext = ctx;
			mCursor = c;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the cursor without closing the old one and asks the pager to rebuild its pages.
		 */
		public void swapCursor(Cursor cursor) {
			mCursor = cursor;
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every page makes notifyDataSetChanged drop and recreate
			// all pages, so a swapped cursor shows at once.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mCursor == null ? 0 : mCursor.getCount();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The pager only asks for positions below getCount, which is the cursor's count, so
			// the modulo leaves the position unchanged.
			int _pos = position % mCursor.getCount();
			float screenDiagonal = (float) Utils.screenDiagonal(mActivity);
			View v = mInflater.inflate(R.layout.search_result_article, container, false);

			mCursor.moveToPosition(_pos);

			TextView titleTextView = (TextView) v.findViewById(R.id.title);
			TextView dateTextView = (TextView) v.findViewById(R.id.date);

			// A diagonal over 5 is treated as a tablet and gets the larger pixel text sizes.
			if (screenDiagonal > 5) {
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mResources.getDimension(R.dimen.tablet_headline_title_size));
				dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mResources.getDimension(R.dimen.tablet_headline_date_size));
			}
			titleTextView.setText(Html.fromHtml(mCursor.getString(mCursor
					.getColumnIndex("title"))));
			dateTextView.setText(Utils.millisecondsToDate(mCursor.getLong(mCursor
					.getColumnIndex("date"))));

			int _imageW;
			// The image is 3/8 of the display width in landscape and 2/3 in portrait, and its
			// height keeps a 325:183 ratio. For example, a 1080 px portrait width gives 720 x 405.
			if (mIsLandscape) {
				_imageW = mDisplayWidth * 3 / 8;
			} else {
				_imageW = mDisplayWidth * 2 / 3;
			}
			int _imageH = _imageW * 183 / 325;
			ImageView imageView = (ImageView) v.findViewById(R.id.thumb);
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			layoutParams.width = _imageW;
			layoutParams.height = _imageH;
			imageView.setLayoutParams(layoutParams);
			String url = mCursor.getString(mCursor.getColumnIndex("thumburl"));
			// An empty or null URL hides the image so it takes no space.
			if (!TextUtils.isEmpty(url)) {
				imageView.setVisibility(View.VISIBLE);
				globals.mImageStore.loadImageInAsyncTask(url, imageView, _imageW, _imageH, true, ImageStore.CROP_TYPE_CENTER, null, 0);
			} else {
				imageView.setVisibility(View.GONE);
			}

			String text = mCursor.getString(mCursor.getColumnIndex("body"));
			if (TextUtils.isEmpty(text)) {
				v.findViewById(R.id.body).setVisibility(View.GONE);
			} else {
				// On landscape tablets the body goes into a FlowTextView, with a size 5 above the
				// tablet text dimension.
				if (mIsLandscape && (screenDiagonal > 5)) {
					FlowTextView bodyTextView = (FlowTextView) v.findViewById(R.id.body);
					bodyTextView.setTextSize((int) mResources.getDimension(R.dimen.tablet_headline_text_size) + 5);
					Spanned spannable = Html.fromHtml(text);
					bodyTextView.setText(spannable);
					bodyTextView.invalidate();
				} else {

					TextView bodyTextView = (TextView) v.findViewById(R.id.body);
					if (screenDiagonal > 5) {
						bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mResources.getDimension(R.dimen.tablet_headline_text_size));
					}
					bodyTextView.setVisibility(View.VISIBLE);

					bodyTextView.setText(Html.fromHtml(text));
				}
			}
			// Adding the page here pairs with destroyItem removing it. The view itself is the key
			// object, which isViewFromObject compares by identity.
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * List adapter over a cursor that uses the view-holder pattern. getItem returns null and
	 * getItemId returns 0 for every row.
	 */
	private class ArticlesListBaseAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private Cursor mCursor;
		private ImageLoader mImageLoader;
		private final Resources mResources;

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public Cursor getCursor() {
			return this.mCursor;
		}

		public ArticlesListBaseAdapter(Context context, Cursor c) {
			this.mInflater = LayoutInflater.from(context);
			this.mResources = context.getResources();
			this.mCursor = c;
			this.mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
		}

		public int getCount() {
			return mCursor == null ? 0 : mCursor.getCount();
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int _pos, View convertView, ViewGroup parent) {
			// Wraps the position into the cursor's row range; for example, position 12 with 10
			// rows reads row 2.
			_pos = _pos % mCursor.getCount();
			// Move the cursor to the indicated position
			mCursor.moveToPosition(_pos);

			ViewHolder holder;

			if (convertView == null) {
				// The row height is forced to mListViewRowHeight, which scrollListToPosition
				// relies on when it computes offsets.
				convertView = mInflater.inflate(R.layout.article_row, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						mListViewRowHeight));

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.thumb);
				holder.imageView2 = (NetworkImageView) convertView.findViewById(R.id.thumb2);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.titleView.setTypeface(mRobotoLightFont, Typeface.NORMAL);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (mIsTablet) {
					// Remove current position from titlesHashMap for reuse
					mTitlesHashMap.remove(holder.position);
				}
			}

			// On tablets, rows show no thumbnails and the title color marks the selected article.
			// On phones, the thumbnail is loaded through Volley instead.
			if (mIsTablet) {
				holder.imageView.setVisibility(View.GONE);
				holder.imageView2.setVisibility(View.GONE);
				// The holder remembers its position so the next reuse can unmap it before the view
				// shows another row.
				holder.position = _pos;
				mTitlesHashMap.put(_pos, holder.titleView);
				if (_pos == mSelectedArticleIndex) {
					holder.titleView.setTextColor(mResources.getColor(R.color.team_color_1));
				} else {
					holder.titleView.setTextColor(mResources.getColor(R.color.tabs_gray));
				}
			} else {
				String s = mCursor.getString(mCursor.getColumnIndex("thumburl"));
				if (s == null) {
					holder.imageView.setVisibility(View.GONE);
					holder.imageView2.setVisibility(View.GONE);
				} else {
					holder.imageView.setVisibility(View.GONE);
					holder.imageView2.setVisibility(View.VISIBLE);
					// Both placeholders use no_thumb: it shows while the image loads and when the
					// request fails.
					holder.imageView2.setErrorImageResId(R.drawable.no_thumb);
					holder.imageView2.setDefaultImageResId(R.drawable.no_thumb);
					holder.imageView2.setImageUrl(s, mImageLoader);
				}
			}

			holder.titleView.setText(Html.fromHtml(mCursor.getString(mCursor
					.getColumnIndex("title"))));
			holder.dateView.setText(Utils.millisecondsToDate(mCursor.getLong(mCursor
					.getColumnIndex("date"))));

			return convertView;
		}

		/**
		 * Cached as the row's tag; it holds the row's child views and the position they were last
		 * bound to.
		 */
		private class ViewHolder {
			int position;
			ImageView imageView;
			NetworkImageView imageView2;
			TextView titleView;
			TextView dateView;
		}
	}

	/**
	 * Same row layout and binding as ArticlesListBaseAdapter, but CursorAdapter manages the cursor
	 * and view recycling. newView only inflates a row, and bindView fills it.
	 */
	private class ArticlesListCursorAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private final Resources mResources;

		public ArticlesListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);

			this.mInflater = LayoutInflater.from(context);
			this.mResources = context.getResources();
			this.mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			// CursorAdapter moves the cursor to the row before calling bindView, so the cursor
			// position equals the list position.
			int _pos = c.getPosition();

			ImageView imageView = (ImageView) v.findViewById(R.id.thumb);
			NetworkImageView imageView2 = (NetworkImageView) v.findViewById(R.id.thumb2);
			if (mIsTablet) {
				imageView.setVisibility(View.GONE);
				TextView titleView = (TextView) v.findViewById(R.id.title);
				// Remove current position from titlesHashMap for reuse
				mTitlesHashMap.remove(_pos);
				mTitlesHashMap.put(_pos, titleView);
				if (_pos == mSelectedArticleIndex) {
					titleView.setTextColor(mResources.getColor(R.color.team_color_1));
				} else {
					titleView.setTextColor(mResources.getColor(R.color.tabs_gray));
				}
				titleView.setText(Html.fromHtml(c.getString(c.getColumnIndex("title"))));
			} else {
				String s = c.getString(c.getColumnIndex("thumburl"));
				if (s == null) {
					imageView.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
				} else {
					imageView.setVisibility(View.GONE);
					imageView2.setVisibility(View.VISIBLE);
					imageView2.setErrorImageResId(R.drawable.no_thumb);
					imageView2.setDefaultImageResId(R.drawable.no_thumb);
					imageView2.setImageUrl(s, mImageLoader);
				}
				TextView titleView = (TextView) v.findViewById(R.id.title);
				titleView.setText(Html.fromHtml(c.getString(c.getColumnIndex("title"))));
			}
			TextView dateView = (TextView) v.findViewById(R.id.date);
			dateView.setText(Utils.millisecondsToDate(c.getLong(c.getColumnIndex("date"))));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.article_row, parent, false);
			// Uses the same fixed row height as the base adapter.
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mListViewRowHeight));

			return v;
		}
	}

	/**
	 * Chooses how many square tiles fit across the screen from the truncated diagonal and the
	 * orientation. It then derives the tile size and the minimum grid height.
	 */
	private void initMosaicDimensions() {
		if (mScreenDiagonal >= 8.0) {// Tablets, either landscape or portrait
			if (mDisplayWidth > mDisplayHeight) {// Landscape
				mTilesPerWidth = 6;
			} else {// Portrait
				mTilesPerWidth = 4;
			}
		} else {// Phones, either landscape or portrait
			if (mDisplayWidth > mDisplayHeight) {// Landscape
				mTilesPerWidth = 5;
			} else {// Portrait
				mTilesPerWidth = 3;
			}
		}

		// For example, a 1080 px portrait phone gets 3 tiles across with a tile size of 360.
		mMosaicTileSize = mDisplayWidth / mTilesPerWidth;
		// Integer division makes width / tileSize at least mTilesPerWidth, so the minimum is at
		// least one row more than the column count; 1080 / 360 + 1 gives 4 rows.
		mMosaicMinimumRowsCount = (mDisplayWidth / mMosaicTileSize) + 1;
	}

	/**
	 * Builds the mosaic. A grid of cell codes is first filled with 1 for single tiles. A 3x2 lead
	 * tile (code 6), up to four 2x2 tiles (code 4) and up to four 2x1 tiles (code 2) are then
	 * stamped in, each marking its top-left cell with its code and its covered cells with 0. The
	 * cells are walked row by row, and each nonzero cell becomes a positioned tile for the next
	 * cursor row until the rows run out.
	 */
	private void renderTilesLayout(Cursor c) {
		mMosaicScrollViewChild.removeAllViews();
		final int articlesCount = c.getCount();// All articles count
		if (articlesCount == 0) {
			return;
		}
		ImageLoader imageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
		int numOfColumns = mTilesPerWidth;
		int _2by2 = 4;
		int _2by1 = 4;
		int _3by2 = 17;
		// Restrict the number of usable tiles
		int numOfRows = (articlesCount + _3by2 + _2by1) / mTilesPerWidth;
		if (numOfRows < mMosaicMinimumRowsCount) {
			numOfRows = mMosaicMinimumRowsCount;
		}

		int[][] layoutGrid = new int[numOfRows][numOfColumns];
		for (int r = 0; r < numOfRows; r++) {
			for (int c1 = 0; c1 < numOfColumns; c1++) {
				layoutGrid[r][c1] = 1;
			}
		}

		// The lead tile needs 3 columns and 2 rows, which always exist because there are at least
		// 3 columns and at least 4 rows.
		layoutGrid[0][0] = 6;
		layoutGrid[0][1] = 0;
		layoutGrid[0][2] = 0;
		layoutGrid[1][0] = 0;
		layoutGrid[1][1] = 0;
		layoutGrid[1][2] = 0;

		// Randomly pick _2by2 spaces available for 2 tile sized images
		int c2by2 = 0;
		int count = 0;
		int maxCount = 100;
		// At most 100 placements are tried, so fewer than four 2x2 tiles may fit on a crowded or
		// small grid.
		while ((c2by2 < _2by2) && (count < maxCount)) {
			// Row and column are drawn from 0 to count - 2, so the +1 neighbours stay inside the
			// grid.
			int randomR = (int) (Math.random() * (numOfRows - 1));
			int randomC = (int) (Math.random() * (numOfColumns - 1));
			if ((layoutGrid[randomR][randomC] == 1) && (layoutGrid[randomR + 1][randomC] == 1)
					&& (layoutGrid[randomR][randomC + 1] == 1) && (layoutGrid[randomR + 1][randomC + 1] == 1)) {
				layoutGrid[randomR][randomC] = 4;
				layoutGrid[randomR + 1][randomC] = 0;
				layoutGrid[randomR][randomC + 1] = 0;
				layoutGrid[randomR + 1][randomC + 1] = 0;
				c2by2++;
			}
			count++;
		}

		// Randomly pick space available for _2by1 horizontal tile size images
		int c2by1 = 0;
		count = 0;
		maxCount = 100;
		while ((c2by1 < _2by1) && (count < maxCount)) {
			// A horizontal 2x1 tile may start in any row, but its column stops one short of the
			// last so its right half fits.
			int randomY = (int) (Math.random() * (numOfRows));
			int randomX = (int) (Math.random() * (numOfColumns - 1));
			if ((layoutGrid[randomY][randomX] == 1) && (layoutGrid[randomY][randomX + 1] == 1)) {
				layoutGrid[randomY][randomX] = 2;
				layoutGrid[randomY][randomX + 1] = 0;
				c2by1++;
			}
			count++;
		}

		// Render!
		int renderedTiles = 0;
		// The cursor advances once per rendered tile, so renderedTiles equals the cursor row being
		// drawn.
		c.moveToFirst();
		for (int r = 0; r < numOfRows; r++) {
			for (int c1 = 0; c1 < numOfColumns; c1++) {
				if (layoutGrid[r][c1] > 0) {
					// This break leaves only the column loop. Each later row stops at its first
					// tile cell the same way, so no tile is added once every cursor row is used.
					if (renderedTiles > c.getCount() - 1) {
						break;
					}

					int _x = mMosaicTileSize * c1;
					// Offsets are in tile units; with 360 px tiles, the cell at row 2, column 1
					// sits at (360, 720).
					int _y = mMosaicTileSize * r;
					// The tile's padding forms a border around its content
					RelativeLayout tile = new RelativeLayout(mContext);
					int _w = mMosaicTileSize;
					int _h = mMosaicTileSize;
					if (layoutGrid[r][c1] == 2) {
						_w = mMosaicTileSize * 2;
					} else if (layoutGrid[r][c1] == 4) {
						_w = mMosaicTileSize * 2;
						_h = mMosaicTileSize * 2;
					} else if (layoutGrid[r][c1] == 6) {
						// With 360 px tiles, the lead tile is 1080 x 720.
						_w = mMosaicTileSize * 3;
						_h = mMosaicTileSize * 2;
					}

					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(_w, _h);
					rlp.setMargins(_x, _y, 0, 0);
					// Seven pixels of padding on each side leave visible gaps between neighbouring
					// tiles.
					tile.setPadding(7, 7, 7, 7);

					ImageView i1 = new ImageView(mContext);
					tile.addView(i1);
					NetworkImageView i2 = new NetworkImageView(mContext);
					i2.setLayoutParams(new ViewGroup.LayoutParams(_w, _h));
					i2.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Children are drawn in the order they are added, so the shadow lies over the
					// image, the gray fill over both, and the title on top.
					tile.addView(i2);

					View shadowView = new View(mContext);
					shadowView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
					// setBackground exists only from API 16 (Jelly Bean); older versions use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						shadowView.setBackground(getResources().getDrawable(R.drawable.tile_text_shadow));
					} else {
						shadowView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tile_text_shadow));
					}
					tile.addView(shadowView);

					String thumbUrl = c
							.getString(c.getColumnIndex("thumburl"));
					// A row without a thumbnail URL gets a dark gray fill instead of an image.
					if (thumbUrl == null) {
						View gray = new View(mContext);
						gray.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));
						gray.setBackgroundColor(Color.DKGRAY);
						tile.addView(gray);
					}
					TextView t = new TextView(mContext);
					RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(_w,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					t.setLayoutParams(textLayoutParams);
					t.setPadding(10, 10, 10, 5);
					t.setGravity(Gravity.BOTTOM);
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setTextColor(Color.WHITE);
					t.setTypeface(mRobotoLightFont, Typeface.BOLD);
					t.setShadowLayer(1, 1, 1, Color.BLACK);
					tile.addView(t);
					// Without an image, the title may take four lines at 40 px. With one, it takes
					// two lines at 30 px, except on the first tile.
					if (thumbUrl == null) {
						i1.setVisibility(View.GONE);
						i2.setVisibility(View.GONE);
						t.setMaxLines(4);
						t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
					} else {
						i1.setVisibility(View.GONE);
						i2.setVisibility(View.VISIBLE);
						i2.setImageUrl(thumbUrl, imageLoader);
						t.setMaxLines(2);
						// renderedTiles is 0 only for the first rendered tile, the 3x2 lead tile at
						// [0][0], which gets the larger title text.
						if (renderedTiles == 0) {
							t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
						} else {
							t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
						}
					}
					t.setText(Html.fromHtml(c
							.getString(c.getColumnIndex("title"))));

					// Every tile rendered holds an article (rendering stops when they run out), so
					// every one opens it.
					final String articleId = c.getString(c
							.getColumnIndex("articleid"));
					tile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// mFeedUrl is read when the tile is tapped, so it is the feed most
							// recently passed to setData. The title passed on is taken from the
							// hosting activity, which the cast requires to be a MyFeedsActivity.
							Intent i = new Intent(mActivity, ArticleActivity.class);
							Bundle b = new Bundle();
							b.putString(ArticleActivity.ACTIVITY_TITLE_KEY,
									((MyFeedsActivity) getActivity()).getTitle().toString());
							b.putString(ArticleActivity.ARTICLE_ID_KEY, articleId);
							b.putString(ArticleActivity.ARTICLE_FEED_KEY, mFeedUrl);
							i.putExtras(b);
							ArticlesFragment.this.startActivity(i);
						}
					});
					// The margins in rlp place the tile at its grid offset inside the
					// RelativeLayout.
					mMosaicScrollViewChild.addView(tile, rlp);
					c.moveToNext();
					renderedTiles++;
				}
			}
		}
	}
}
