/*
 * Shows a list of premium feeds read from the bundled "premium.json" asset, grouped under three
 * levels of headers, and lets the user subscribe to or unsubscribe from each feed. onCreateView
 * stores the views and adapter in static fields, then getPremiumFeeds hides the list, shows the
 * spinner and starts a background task that clears and refills the shared static mFeeds list. When
 * that task finishes it hides the spinner and, on success, showData attaches the adapter. The
 * adapter reads the same mFeeds list, lays out each row by its entry type, and asks the content
 * provider whether each feed is subscribed; taps insert or delete through the provider and refresh
 * the host's menu fragment.
 */
package com.cc.myfeeds.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.data.FeedItem;
import com.cc.myfeeds.data.SBNationFeedItem;
import com.cc.myfeeds.utils.GetDataUtils;
import com.cc.myfeeds.utils.Parsers;
import com.cc.myfeeds.utils.Utils;
import com.cc.myfeeds.utils.VolleySingleton;

import java.util.ArrayList;

public class PremiumFeedsFragment extends Fragment
{
    private static Context mContext;
    private static MyFeedsActivity mHostActivity;
    private static Typeface mRobotoLightFont;
    private static ListView mFeedsListView;
    private static ProgressBar mSpinner;
    private AsyncTask<Object, Void, Boolean> mGetFeedsTask;
    /**
     * The one list that the task fills and the adapter displays; because the adapter holds this
     * same reference, a refill shows up after notifyDataSetChanged without building a new adapter.
     */
    private static ArrayList<SBNationFeedItem> mFeeds = new ArrayList<SBNationFeedItem>();
    private static FeedsListViewAdapter mFeedsListViewAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the host to be MyFeedsActivity, whose mMenuFragment is refreshed after
        // each subscribe or unsubscribe tap.
        mHostActivity = (MyFeedsActivity)getActivity();
        mContext = getActivity().getBaseContext();
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
       
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.premium_feeds_fragment, container, false);
        mSpinner = (ProgressBar)v.findViewById(R.id.premium_feeds_spinner);
        mFeedsListView = (ListView)v.findViewById(R.id.premium_feeds_list_view);
        // The adapter is built before loading starts so it exists when showData runs, but it is
        // only attached to the list in showData.
        mFeedsListViewAdapter = new FeedsListViewAdapter(mContext, R.layout.premium_feed_row, mFeeds);

        // Loading restarts each time the view is created, which clears and refills mFeeds again.
        getPremiumFeeds();
        
        return v;
    }
    
    public void getPremiumFeeds()
    {
        // The list stays hidden until a load succeeds; on failure onPostExecute hides the spinner
        // and never shows the list, so neither is visible.
        mFeedsListView.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
        mGetFeedsTask = getFeedsAsyncTask(mContext);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
    
    private static AsyncTask<Object, Void, Boolean> getFeedsAsyncTask(Context ctx)
    {
        String url = null;
        GetPremiumFeeds task = new GetPremiumFeeds(ctx);
        // The null url is the task's only parameter, and doInBackground does not read its params.
        Utils.executeAsyncTask(task, url);
        return task;
    }
        
    private static class GetPremiumFeeds extends AsyncTask<Object, Void, Boolean>
    {
        private final Context ctx;
        
        public GetPremiumFeeds(Context ctx)
        {
            this.ctx = ctx;
        }
        
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // A null result means the asset could not be read.
            String feed = Utils.getFeedFromAssets(ctx, "premium.json");
            
            // Clearing before parsing makes sure entries from an earlier load never mix with new
            // ones; this runs on the background thread.
            mFeeds.clear();
            // Short-circuit: when feed is null the parser is skipped and the result is false;
            // otherwise the parser's own boolean decides success.
            return feed != null && Parsers.parseSBNationFeeds(feed, mFeeds);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Boolean success)
        {
            mSpinner.setVisibility(View.GONE);
            // A cancelled task never shows data, even if parsing succeeded.
            if (!isCancelled() && success)
            {
                showData();
            }
        }
    }
    
    /**
     * Looks up FEEDS_URI for a row whose url equals feedUrl and returns true if at least one
     * exists; a null cursor counts as not subscribed, and the cursor is closed on both paths.
     */
    private boolean inMyFeeds(String feedUrl)
    {
        String[] projection = new String[]{ "_id" };
        String where = "url=?";
        String[] whereArgs = new String[] { feedUrl };
        Cursor cursor = mContext.getContentResolver().query(DataProvider.FEEDS_URI, projection, where, whereArgs, null);
        if (cursor != null && cursor.moveToFirst())
        {
            cursor.close();
            return true;
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }
            return false;
        }
    }
    
    /**
     * Deletes the feed row and then its articles, so articles are never left without their feed.
     */
    private void removeFeed(String feedUrl)
    {
        String where = "url=?";
        String[] whereArgs = new String[] { feedUrl };
        
        // Delete this feed
        mContext.getContentResolver().delete(DataProvider.FEEDS_URI, where, whereArgs);
        
        // Also delete its articles
        where = "feedurl=?";
        // The same whereArgs are reused because only the column name changes, from url to feedurl.
        mContext.getContentResolver().delete(DataProvider.ARTICLES_URI, where, whereArgs);
    }
    
    /**
     * Redraws the visible rows, which makes getView query the provider again and update each add
     * or remove icon.
     */
    public void refreshData()
    {
        mFeedsListViewAdapter.notifyDataSetChanged();
    }
    
    /**
     * Static so the static task class can call it from onPostExecute.
     */
    public static void showData()
    {
        mFeedsListView.setVisibility(View.VISIBLE);

        // Setting the adapter here, not in onCreateView, keeps the list empty until the first
        // successful load.
        mFeedsListView.setAdapter(mFeedsListViewAdapter);
        mFeedsListViewAdapter.notifyDataSetChanged();
    }
    
    /**
     * Renders four kinds of rows (three header levels and feed entries) from one row layout by
     * toggling which blocks are visible.
     */
    class FeedsListViewAdapter extends ArrayAdapter<SBNationFeedItem> 
    {
        private final Context ctx;
        private final Resources mResources;
        private LayoutInflater mInflater;
        private ArrayList<SBNationFeedItem> items;
        private ImageLoader mImageLoader;

        public FeedsListViewAdapter(Context context, int resourceId, ArrayList<SBNationFeedItem> items) 
        {
            super(context, resourceId, items);
            this.items = items;
            this.ctx = context;
            mResources = context.getResources();
            mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder vh;
            // View holder pattern: views are looked up and given the Roboto Light font only when a
            // row is first inflated, then cached in the tag for recycled rows.
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.premium_feed_row, null);
                vh = new ViewHolder();
                vh.logoContainer = convertView.findViewById(R.id.logo_container);
                
                vh.header1TextView = (TextView) convertView.findViewById(R.id.header1);
                vh.header1TextView.setTypeface(mRobotoLightFont, Typeface.NORMAL);
                
                vh.header2TextView = (TextView) convertView.findViewById(R.id.header2);
                vh.header2TextView.setTypeface(mRobotoLightFont, Typeface.NORMAL);

                vh.header3TextView = (TextView) convertView.findViewById(R.id.header3);
                vh.header3TextView.setTypeface(mRobotoLightFont, Typeface.NORMAL);
                
                vh.feedView = convertView.findViewById(R.id.feed_view);
                
                vh.text1 = (TextView)convertView.findViewById(R.id.text1);
                vh.text1.setTypeface(mRobotoLightFont, Typeface.NORMAL);
                vh.text2 = (TextView)convertView.findViewById(R.id.text2);
                vh.addImageView = (ImageView)convertView.findViewById(R.id.add);
                vh.logoImageView = (NetworkImageView)convertView.findViewById(R.id.logo);
                convertView.setTag(vh);
            } 
            else 
            {
                vh = (ViewHolder) convertView.getTag();
            }
            
            final SBNationFeedItem item = items.get(position);
            // Each branch sets the visibility of all four blocks because a recycled row may last
            // have shown a different entry type; for example, a former FEED row reused as
            // HEADER_ONE must hide feedView.
            if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_ONE)
            {
                vh.feedView.setVisibility(View.GONE);
                vh.header2TextView.setVisibility(View.GONE);
                vh.header3TextView.setVisibility(View.GONE);
                vh.header1TextView.setVisibility(View.VISIBLE);
                vh.header1TextView.setText(item.getText1());
            }
            else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_TWO)
            {
                vh.feedView.setVisibility(View.GONE);
                vh.header1TextView.setVisibility(View.GONE);
                vh.header3TextView.setVisibility(View.GONE);
                vh.header2TextView.setVisibility(View.VISIBLE);
                vh.header2TextView.setText(item.getText1());
            }
            else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_THREE)
            {
                vh.feedView.setVisibility(View.GONE);
                vh.header1TextView.setVisibility(View.GONE);
                vh.header2TextView.setVisibility(View.GONE);
                vh.header3TextView.setVisibility(View.VISIBLE);
                vh.header3TextView.setText(item.getText1());
            }
            else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.FEED)
            {
                vh.header1TextView.setVisibility(View.GONE);
                vh.header2TextView.setVisibility(View.GONE);
                vh.header3TextView.setVisibility(View.GONE);
                vh.feedView.setVisibility(View.VISIBLE);
                
                vh.text1.setText(item.getText1());
                vh.text2.setText(item.getText2());
                
                String thumbUrl = item.getLogoUrl();
                // A null or empty logo URL hides the whole logo container rather than leaving an
                // empty image.
                if (TextUtils.isEmpty(thumbUrl))
                {
                    vh.logoContainer.setVisibility(View.GONE);
                }
                else
                {
                    vh.logoContainer.setVisibility(View.VISIBLE);
                    vh.logoImageView.setImageUrl(thumbUrl, mImageLoader);
                }

                // The provider is queried every time a feed row is bound, so the icon shows remove
                // for a subscribed url and add otherwise.
                if (inMyFeeds(item.getUrl()))
                {
                    vh.addImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.remove));
                }
                else
                {
                    vh.addImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add));
                }
                
                // A final copy lets the anonymous listener change this row's icon after a tap.
                final ViewHolder clickHolder = vh;
                // A new listener is set on every bind so a recycled row's button acts on the item
                // it now shows, not an earlier one.
                vh.addImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) 
                    {
                        String feedTitle = item.getText1();

                        // Subscription is checked again at tap time instead of trusting the icon,
                        // so the action matches the provider's current state.
                        if (inMyFeeds(item.getUrl()))
                        {
                            // Remove the feed
                            removeFeed(item.getUrl());
                            
                            mHostActivity.mMenuFragment.setSubscriptionsData();
                            Toast.makeText(mContext, feedTitle + " removed from your Feeds", Toast.LENGTH_SHORT).show();
                            clickHolder.addImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add));
                        }
                        else
                        {
                            // Add this feed
                            FeedItem feed = new FeedItem(feedTitle, null, null, item.getUrl());
                            GetDataUtils.insertFeed(ctx, feed);
                            
                            // The menu's subscription list is refreshed right after the provider
                            // changes so it matches the new icon.
                            mHostActivity.mMenuFragment.setSubscriptionsData();
                            Toast.makeText(mContext, feedTitle + " added to your Feeds", Toast.LENGTH_SHORT).show();
                            clickHolder.addImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.remove));
                        }
                    }
                });
            }
            return convertView;
        }
        
        /**
         * Holds one row's looked-up views so getView does not call findViewById again when a row
         * is recycled.
         */
        private class ViewHolder 
        {
            View logoContainer;
            TextView header1TextView;
            TextView header2TextView;
            TextView header3TextView;
            View feedView;
            TextView text1;
            TextView text2;
            ImageView addImageView;
            NetworkImageView logoImageView;
        }
    }
}
