/*
 * Builds the side menu. Fixed entries swap the main content to the search, premium or sports
 * screens, and below them is a list of subscribed feeds read from the content provider. Tapping a
 * feed row opens its articles. The edit control toggles a static edit flag, and while it is set
 * each row shows a remove control. setSubscriptionsData is the one refresh path: it closes the old
 * cursor, queries again, and installs a new adapter and click listener, so every change to edit
 * mode or to the feed table is shown by calling it.
 */
package com.cc.myfeeds.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;

public class MenuFragment extends Fragment {

    private Context mContext;

    private Cursor mFeedsCursor;
    private ListView mSubscriptionsListView;

    private SubscriptionsListCursorAdapter mListCursorAdapter;

    /**
     * Static and shared with the adapter's rows. It is loaded again from assets on every
     * onCreateView.
     */
    private static Typeface mRobotoLightFont;

    /**
     * Static, so the flag outlives this fragment instance. bindView reads it for every row to
     * decide whether the remove control is shown.
     */
    private static boolean mInEditMode = false;

    private Activity mActivity;

    private ImageView mEditIconImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        // This base context serves the content resolver queries, the adapter and the toasts.
        mContext = mActivity.getBaseContext();

        mRobotoLightFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Light.ttf");

        View v = inflater.inflate(R.layout.menu_fragment, container, false);

        mEditIconImageView = (ImageView) v.findViewById(R.id.edit_feeds);

        TextView myFeedsTextView = (TextView) v.findViewById(R.id.my_feeds_title);
        myFeedsTextView.setTypeface(mRobotoLightFont, Typeface.BOLD);

        TextView addSubscriptionsTextView = (TextView) v.findViewById(R.id.add_subscriptions);
        addSubscriptionsTextView.setTypeface(mRobotoLightFont, Typeface.NORMAL);

        v.findViewById(R.id.search_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchFragment(SearchFeedsFragment.class, null);
                mActivity.setTitle("  Search feeds");
            }
        });

        TextView addPremiumSubscriptionsTextView = (TextView) v.findViewById(R.id.add_premium_subscriptions);
        addPremiumSubscriptionsTextView.setTypeface(mRobotoLightFont, Typeface.NORMAL);

        v.findViewById(R.id.premium_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchFragment(PremiumFeedsFragment.class, null);
                mActivity.setTitle("  Premium feeds");
            }
        });

        TextView addSBNationSubscriptionsTextView = (TextView) v.findViewById(R.id.add_sbnation_subscriptions);
        addSBNationSubscriptionsTextView.setTypeface(mRobotoLightFont, Typeface.NORMAL);

        v.findViewById(R.id.sbnation_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchFragment(SBNationFragment.class, null);
                mActivity.setTitle("  MLB NFL NBA College NHL MLS");
            }
        });

        // The list must be looked up before setSubscriptionsData runs, because that method sets
        // its adapter.
        mSubscriptionsListView = (ListView) v.findViewById(R.id.subscriptions_list);
        setSubscriptionsData();

        v.findViewById(R.id.edit_feeds_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //set edit/done icon
                if (mInEditMode) {
                    // setBackground exists only from API 16, so older versions use
                    // setBackgroundDrawable. The icon depends on the state before the flip below:
                    // leaving edit mode shows the remove icon, and entering it shows the ok icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mEditIconImageView.setBackground(mActivity.getResources().getDrawable(R.drawable.remove));
                    }
                    else {
                        mEditIconImageView.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.remove));
                    }
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mEditIconImageView.setBackground(mActivity.getResources().getDrawable(R.drawable.ok));
                    }
                    else {
                        mEditIconImageView.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.ok));
                    }
                }

                // The flag is flipped after the icon is set. The list is then rebuilt so bindView
                // runs again with the new flag.
                mInEditMode = !mInEditMode;
                setSubscriptionsData();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Does nothing if the fragment is detached or the host is another activity type. The menu
     * entries pass a null feedUrl; feed rows pass the feed's url.
     */
    private <T> void switchFragment(Class<T> clz, String feedUrl) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MyFeedsActivity) {
            MyFeedsActivity activity = (MyFeedsActivity) getActivity();
            activity.switchContent(clz, feedUrl);
        }
    }

    public void setSubscriptionsData() {

        // The old cursor is closed before a new one replaces it, so each call leaves only one
        // cursor open.
        if (mFeedsCursor != null && !mFeedsCursor.isClosed()) {
            mFeedsCursor.close();
        }

        mFeedsCursor = mContext.getContentResolver().query(DataProvider.FEEDS_URI, null, null, null, null);
        // autoRequery is false, so the list never refreshes by itself; changes show only when this
        // method is called again.
        mListCursorAdapter = new SubscriptionsListCursorAdapter(mContext, mFeedsCursor, false);

        mSubscriptionsListView.setAdapter(mListCursorAdapter);
        mSubscriptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> arg0, final View v, final int position, final long id) {

                // The listener reads the field at click time, so it uses whichever cursor is
                // current. The list position maps straight to the cursor row: a tap on the third
                // row moves to position 2 and passes that row's url.
                mFeedsCursor.moveToPosition(position);

                switchFragment(ArticlesFragment.class, mFeedsCursor.getString(mFeedsCursor.getColumnIndex("url")));
                // The stored title is HTML-decoded and prefixed with two spaces, like the other
                // screen titles.
                mActivity.setTitle("  " + Html.fromHtml(mFeedsCursor.getString(mFeedsCursor.getColumnIndex("title"))));
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cursor still held when the fragment is destroyed.
        if (mFeedsCursor != null) {
            mFeedsCursor.close();
        }
    }

    /**
     * Called from outside the fragment; it has no effect when edit mode is already off.
     */
    public void exitEditMode() {
        if (mInEditMode) {
            mInEditMode = false;
            // Back to the edit icon, as a tap that leaves edit mode sets it.
            mEditIconImageView.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.remove));
            setSubscriptionsData();
        }
    }

    /**
     * newView only inflates menu_row, and bindView fills each row, including rows the list reuses.
     */
    private class SubscriptionsListCursorAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;

        public SubscriptionsListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View v, Context context, final Cursor c) {

            TextView titleView = (TextView) v.findViewById(R.id.menu_row_title);
            titleView.setTypeface(mRobotoLightFont, Typeface.NORMAL);

            // Feed titles are stored with HTML, so they are decoded before display.
            titleView.setText(Html.fromHtml(c.getString(c.getColumnIndex("title"))));

            View removeView = v.findViewById(R.id.feed_remove_container);

            if (mInEditMode) {
                removeView.setVisibility(View.VISIBLE);

                // The values are copied out now because the cursor moves on to other rows, and may
                // be closed, before the remove click runs.
                final int feedColId = c.getInt(c.getColumnIndex("_id"));
                final String feedUrl = c.getString(c.getColumnIndex("url"));
                final String feedTitle = c.getString(c.getColumnIndex("title"));

                removeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String selection = "_id=?";
                        String[] selectionArgs = new String[]{Integer.toString(feedColId)};
                        // The feed row is deleted on the UI thread. Its articles, linked by
                        // feedcolid, are deleted on a background thread, so they may still exist
                        // when the list and the other screens refresh below.
                        mContext.getContentResolver().delete(DataProvider.FEEDS_URI, selection, selectionArgs);

                        Thread itemsRemove = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String selection = "feedcolid=?";
                                String[] selectionArgs = new String[]{Integer.toString(feedColId)};
                                mContext.getContentResolver().delete(DataProvider.ARTICLES_URI, selection, selectionArgs);
                            }
                        });
                        itemsRemove.start();

                        // Requeries so the removed feed disappears; edit mode stays on, so the
                        // remaining rows keep their remove controls.
                        setSubscriptionsData();

                        Toast.makeText(mContext, Html.fromHtml(feedTitle) + " removed from your Feeds", Toast.LENGTH_SHORT).show();

                        ((MyFeedsActivity) mActivity).updateSearchAndPremiumFragmentsData();
                        ((MyFeedsActivity) mActivity).updateArticlesFragmentsData(feedUrl);
                    }
                });
            }
            else {
                // GONE rather than INVISIBLE, so the row takes no space for the hidden control.
                removeView.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = mInflater.inflate(R.layout.menu_row, parent, false);
            return v;
        }
    }
}
