/*
 * Shows every article of one feed as swipeable pages and opens on the article the caller picked.
 * The title, article id and feed URL come from the launching intent, or from saved state after a
 * restart. A CursorLoader queries the feed's rows and hands the cursor to the nested pager
 * adapter, and the pager then moves to the chosen article. Changing page updates the current id
 * and URL and the share intent. The adapter reads static fields that onCreate fills (activity,
 * screen size, density, fonts, resources), so onCreate must run before any page is built.
 */
package com.cc.myfeeds.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.utils.Utils;
import com.cc.myfeeds.utils.VolleySingleton;

public class ArticleActivity extends Activity {
    /**
     * These three keys are used both for intent extras and for saved instance state.
     */
    public static final String ACTIVITY_TITLE_KEY = "ACTIVITY_TITLE_KEY";
    public static final String ARTICLE_ID_KEY = "ARTICLE_ID_KEY";
    public static final String ARTICLE_FEED_KEY = "ARTICLE_FEED_KEY";

    /**
     * Only saved state carries the article URL; the launching intent does not, so the URL stays
     * null until a load or a page change sets it.
     */
    private static final String ARTICLE_URL_KEY = "ARTICLE_URL_KEY";

    private static final int LOADER_ID = 0;

    /**
     * Set on each onCreate; the adapter uses it to measure the screen and to start the video
     * player.
     */
    static Activity mActivity;

    private String mActivityTitle;
    private String mArticleId;
    private String mArticleUrl;
    private String mFeedUrl;

    private ViewPager mArticlesPager;
    private ArticlesPagerAdapter mArticlesPagerAdapter;

    private ShareActionProvider mShareActionProvider;

    /**
     * Static so the static adapter can read them; written in onCreate from the current display.
     */
    private static boolean mIsLandscape;
    private static int mDisplayWidth;
    private static int mDensityDpi;
    private static Resources mResources;

    private Context mContext;

    private static Typeface mGeorgiaFont;
    private static Typeface mRobotoLightFont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getBaseContext();
        mActivity = this;
        mResources = mContext.getResources();

        mGeorgiaFont = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
        mRobotoLightFont = Typeface.createFromAsset(mActivity.getAssets(),
                "fonts/Roboto-Light.ttf");

        // The allow_landscape resource chooses between sensor-driven rotation and fixed portrait.
        if (getResources().getBoolean(R.bool.allow_landscape))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayWidth = displayMetrics.widthPixels;
        // A square display, with width equal to height, counts as portrait.
        mIsLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;
        mDensityDpi = displayMetrics.densityDpi;

        // Saved state wins over the intent, so after rotation the page the user had reached is
        // reopened rather than the one first launched.
        if (savedInstanceState != null) {
            mActivityTitle = savedInstanceState.getString(ACTIVITY_TITLE_KEY);
            mArticleId = savedInstanceState.getString(ARTICLE_ID_KEY);
            mArticleUrl = savedInstanceState.getString(ARTICLE_URL_KEY);
            mFeedUrl = savedInstanceState.getString(ARTICLE_FEED_KEY);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mActivityTitle = extras.getString(ACTIVITY_TITLE_KEY);
                mArticleId = extras.getString(ARTICLE_ID_KEY);
                mFeedUrl = extras.getString(ARTICLE_FEED_KEY);
            }
        }

        setTitle(mActivityTitle);

        setContentView(R.layout.activity_articles);

        mArticlesPager = (ViewPager)findViewById(R.id.pager);
        // The adapter starts with no cursor and reports zero pages until the loader delivers rows.
        mArticlesPagerAdapter = new ArticlesPagerAdapter(getBaseContext(), null);
        mArticlesPager.setAdapter(mArticlesPagerAdapter);
        mArticlesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                    // The adapter's cursor is shared with instantiateItem, which also moves it, so
                    // it is positioned here before reading.
                    Cursor c = mArticlesPagerAdapter.mCursor;
                    c.moveToPosition(position);
                    mArticleId = c.getString(c.getColumnIndex("articleid"));
                    mArticleUrl = c.getString(c.getColumnIndex("url"));
                    setShareIntent(mArticleUrl);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Selects the rows whose feedurl column equals the feed URL; the null projection
                // and sort order return all columns in the provider's default order.
                final String WHERE = "feedurl=?";
                String[] selectionArgs = new String[] { mFeedUrl };
                
                return new CursorLoader(mContext, DataProvider.ARTICLES_URI, null, WHERE, selectionArgs, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                // Swapped in first so the pager has the new page count before setCurrentItem is
                // called.
                mArticlesPagerAdapter.swapCursor(c);
                
                // Find the position of the article that was opened
                int pos = 0;
                // A linear scan counts rows before the first case-insensitive id match; if the
                // opened article is the third row, pos ends at 2, and if nothing matches pos ends
                // equal to the row count.
                if (c.moveToFirst()) {
                    do {
                        String articleId = c.getString(c.getColumnIndex("articleid"));
                        if (articleId.equalsIgnoreCase(mArticleId)) {
                            break;
                        }
                        pos++;
                    } while (c.moveToNext());
                }
                // An article no longer among the rows opens the first page.
                if (pos == c.getCount()) {
                    pos = 0;
                }

            	// Any stale position falls back to page 0 here, because of the check above.
            	mArticlesPager.setCurrentItem(pos);
            	
            	// Building the pages moves the cursor, so it is put back on the page just selected;
            	// an empty feed has no URL to share.
            	if (c.moveToPosition(pos)) {
            	    mArticleUrl = c.getString(c.getColumnIndex("url"));
            	    setShareIntent(mArticleUrl);
            	}
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Dropping the cursor makes getCount return 0, so the pager stops reading from a
                // cursor the loader is releasing.
                mArticlesPagerAdapter.swapCursor(null);
            }
        };

        // restartLoader discards any earlier loader with this id, so each onCreate queries again
        // with the current feed URL.
        getLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing the current id and URL lets a restart reopen the page last viewed and share the
        // right link.
        super.onSaveInstanceState(outState);
        outState.putString(ACTIVITY_TITLE_KEY, mActivityTitle);
        outState.putString(ARTICLE_ID_KEY, mArticleId);
        outState.putString(ARTICLE_URL_KEY, mArticleUrl);
        outState.putString(ARTICLE_FEED_KEY, mFeedUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_articles, menu);

        // Retrieve the share menu item
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);

        // Now get the ShareActionProvider from the item
        mShareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        // The menu and the loader can finish in either order; calling here covers the case where
        // the URL arrived before the share provider existed.
        setShareIntent(mArticleUrl);

        return true;
    }

    /**
     * Does nothing until the options menu has created the share provider.
     */
    private void setShareIntent(String articleUrl) {
        // When you want to share news article, set the share intent.
        if (mShareActionProvider != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, articleUrl);
            shareIntent.setType("text/plain");
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Static nested adapter with one page per cursor row; it depends on the outer class's static
     * display and font fields.
     */
    static class ArticlesPagerAdapter extends PagerAdapter {
        static Context mContext;

        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;

        private Cursor mCursor;

        public ArticlesPagerAdapter(Context context, Cursor cursor) {
            mContext = context;
            mCursor = cursor;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
        }

        /**
         * The old cursor is not closed here; the loader that produced it manages it.
         */
        public void swapCursor(Cursor cursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager rebuild all pages after
            // notifyDataSetChanged, so a swapped cursor shows at once.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return (mCursor == null) ? 0 : mCursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object for each page is the root view that instantiateItem returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Wraps the position into the row range; with 5 rows, position 7 maps to row 2.
            position = position % mCursor.getCount();

            // Diagonals above 5 take the larger-screen layout and text-size branches below.
            float screenDiagonal = (float)Utils.screenDiagonal(mActivity);

            View v = mInflater.inflate(R.layout.search_result_article, container, false);
            LinearLayout dataView = (LinearLayout)v.findViewById(R.id.data_container);

            int padding;
            // Horizontal padding is a twentieth of the width; on large landscape screens the
            // vertical padding is a thirtieth, e.g. width 1920 gives 96 px sides and 64 px top and
            // bottom, while width 1080 in portrait gives 54 px on every side.
            if (mIsLandscape && (screenDiagonal > 5)) {
                padding = mDisplayWidth / 20;
                int paddingV = mDisplayWidth / 30;
                dataView.setPadding(padding, paddingV, padding, paddingV);
            } else {
                padding = mDisplayWidth / 20;
                dataView.setPadding(padding, padding, padding, padding);
            }

            // Every column read below depends on this position, which is why onLoadFinished moves
            // the cursor back afterwards.
            mCursor.moveToPosition(position);

            // Title
            TextView titleTextView = (TextView)v.findViewById(R.id.title);
            // Author
            TextView authorTextView = (TextView)v.findViewById(R.id.author);
            // Date
            TextView dateTextView = (TextView)v.findViewById(R.id.date);

            // Sizes are taken as pixels and scaled by 1.5 when densityDpi is under 300, then
            // truncated; a 40 px dimension becomes 60 px.
            if (screenDiagonal > 5) {
                float scale = mDensityDpi < 300 ? 1.5f : 1.0f;

                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources
                        .getDimension(R.dimen.tablet_headline_title_size) * scale));
                dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources
                        .getDimension(R.dimen.tablet_headline_date_size) * scale));
            }

            // Title uses the Roboto Light face with bold style; its stored text is parsed as HTML.
            titleTextView.setTypeface(mRobotoLightFont, Typeface.BOLD);
            titleTextView.setText(Html.fromHtml(mCursor.getString(mCursor
                    .getColumnIndex("title"))));

            String author = mCursor.getString(mCursor
                    .getColumnIndex("author"));
            // A null or empty author hides the view entirely so it takes no space.
            if (!TextUtils.isEmpty(author)) {
                authorTextView.setVisibility(View.VISIBLE);

                if (screenDiagonal > 5) {
                    float scale = mDensityDpi < 300 ? 1.5f : 1.0f;

                    authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources
                            .getDimension(R.dimen.tablet_headline_author_size) * scale));
                }
                // Concatenating with a string turns the parsed HTML into plain text after the "By
                // " prefix.
                authorTextView.setText("By " + Html.fromHtml(author));
            } else {
                authorTextView.setVisibility(View.GONE);
            }
            // The date column holds epoch milliseconds, formatted by Utils.
            dateTextView.setText(Utils.millisecondsToDate(mCursor.getLong(mCursor
                    .getColumnIndex("date"))));

            // The thumbnail is 90% of the display width, halved on large landscape screens, with
            // height at a 325:183 ratio; width 1080 gives 972 by 547, and width 1920 in landscape
            // gives 864 by 486.
            int thumbImgViewW;
            if (mIsLandscape && (screenDiagonal > 5))
                thumbImgViewW = (mDisplayWidth * 9 / 10) / 2;
            else
                thumbImgViewW = mDisplayWidth * 9 / 10;
            int thumbImgViewH = thumbImgViewW * 183 / 325;

            // Thumbnail image
            RelativeLayout thumbImgViewContainer = (RelativeLayout)v.findViewById(R.id.thumb_container);
            // This plain ImageView is only ever hidden here; the image is shown through the
            // NetworkImageView.
            ImageView thumbImgView = (ImageView)v.findViewById(R.id.thumb);
            NetworkImageView thumbImgView2 = (NetworkImageView)v.findViewById(R.id.thumb2);

            String thumbUrl =
                    mCursor.getString(mCursor
                            .getColumnIndex("thumburl"));
            if (!TextUtils.isEmpty(thumbUrl)) {
                thumbImgViewContainer.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params = thumbImgViewContainer.getLayoutParams();
                params.width = thumbImgViewW;
                params.height = thumbImgViewH;
                thumbImgViewContainer.setLayoutParams(params);

                params = thumbImgView2.getLayoutParams();
                params.width = thumbImgViewW;
                params.height = thumbImgViewH;
                thumbImgView2.setLayoutParams(params);

                thumbImgView2.setVisibility(View.VISIBLE);
                // Volley loads the image through the shared ImageLoader.
                thumbImgView2.setImageUrl(thumbUrl, mImageLoader);

                // Video
                final String videoUrl = mCursor.getString(mCursor
                        .getColumnIndex("videourl"));
                final String videoTitle = mCursor.getString(mCursor
                        .getColumnIndex("title"));
                // The play overlay appears only when a thumbnail exists and a video URL is
                // present, and is sized to cover the thumbnail exactly.
                if (!TextUtils.isEmpty(videoUrl)) {
                    ImageView playButtonView = (ImageView)v.findViewById(R.id.play_button_overlay);

                    params = playButtonView.getLayoutParams();
                    params.width = thumbImgViewW;
                    params.height = thumbImgViewH;
                    playButtonView.setLayoutParams(params);

                    playButtonView.setVisibility(View.VISIBLE);
                    playButtonView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The intent is built with the adapter's static context but started
                            // from the activity, carrying the video URL and the article title.
                            Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                            intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY,
                                    videoUrl);
                            intent.putExtra("VIDEO_TITLE_KEY",
                                    videoTitle);
                            mActivity.startActivity(intent);
                        }
                    });
                }
            } else {
                thumbImgViewContainer.setVisibility(View.GONE);
                thumbImgView.setVisibility(View.GONE);
                thumbImgView2.setVisibility(View.GONE);
            }

            // Body
            String body = mCursor.getString(mCursor
                    .getColumnIndex("body"));
            // Articles without a body hide the body view instead of showing an empty block.
            if (TextUtils.isEmpty(body)) {
                v.findViewById(R.id.body).setVisibility(View.GONE);
            } else {
                TextView bodyTextView = (TextView)v.findViewById(R.id.body);
                bodyTextView.setTypeface(mGeorgiaFont, Typeface.NORMAL);

                if (screenDiagonal > 5) {
                    float scale = mDensityDpi < 300 ? 1.5f : 1.0f;
                    bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mResources
                            .getDimension(R.dimen.tablet_headline_text_size) * scale));
                }
                bodyTextView.setVisibility(View.VISIBLE);
                bodyTextView.setText(Html.fromHtml(body));
            }

            // Link to news source
            String articleUrl = mCursor.getString(mCursor
                    .getColumnIndex("url"));
            // The article URL is wrapped in an anchor tag and parsed as HTML; the movement method
            // is what makes the link respond to taps.
            String linkString = "<a href=\"" + articleUrl
                    + "\">Read full article</a>";
            TextView linkTextView = (TextView)v.findViewById(R.id.full);
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkTextView.setText(Html.fromHtml(linkString));

            // The page must be attached to the container and returned so isViewFromObject can
            // match it later.
            container.addView(v);

            return v;
        }
    }
}
