/*
 * Shows a fixed catalogue of feeds, read from a JSON asset bundled with the app, either as a list
 * with subscribe toggles or as a grid of logo tiles. onCreateView builds both adapters over the
 * one static mFeeds list and calls getSBNationFeeds. That method hides both views, shows the
 * spinner and starts a background task, which parses the asset into its own list. On success the
 * task copies that list into mFeeds on the UI thread and calls showData, which reads the host
 * activity's mSBNFeedsViewIsList flag to pick the view and adapter. List rows read and change the
 * feeds table through the content resolver and ask the menu fragment to reload its subscriptions.
 */
package com.cc.myfeeds.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class SBNationFragment extends Fragment {

	/**
	 * These are static so the static task class can reach them from onPostExecute; each
	 * onCreateView replaces them, so they point at the most recently created view and adapters.
	 */
	private static FeedsListViewAdapter mFeedsListViewAdapter;
	private static FeedsGridViewAdapter mFeedsGridViewAdapter;
	/**
	 * Single backing list shared by both adapters; the task's onPostExecute replaces its contents,
	 * and because it is static it keeps its entries across fragment instances.
	 */
	private static ArrayList<SBNationFeedItem> mFeeds = new ArrayList<SBNationFeedItem>();

	private static ProgressBar mSpinner;
	private static ListView mFeedsListView;
	private static GridView mFeedsGridView;

	private static Context mContext;
	private static MyFeedsActivity mHostActivity;

	/**
	 * Handle on the latest load task, assigned each time getSBNationFeeds runs.
	 */
	private AsyncTask<Object, Void, Boolean> mGetFeedsTask;
	
	/**
	 * Screen width in pixels, read in onCreateView; the grid adapter sizes every new cell from it.
	 */
	private int mDisplayWidth;
	private static Typeface mRobotoLightFont;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be MyFeedsActivity, whose mSBNFeedsViewIsList and
		// mMenuFragment fields are read by showData and the row click handlers.
		mHostActivity = (MyFeedsActivity) this.getActivity();
		mContext = getActivity().getBaseContext();
		
		// The width comes from the default display's metrics, so it is the whole screen width, not
		// the container's.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDisplayWidth = metrics.widthPixels;
		mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Light.ttf");
		View v = inflater.inflate(R.layout.sbnation_fragment, container, false);

		mSpinner = (ProgressBar) v.findViewById(R.id.sbnation_feeds_spinner);
		mFeedsListView = (ListView) v.findViewById(R.id.sbnation_feeds_list_view);
		mFeedsGridView = (GridView) v.findViewById(R.id.sbnation_feeds_grid_view);

		// Both adapters wrap the same mFeeds list, so filling it once serves whichever view
		// showData picks; they must exist before getSBNationFeeds starts the task, because
		// onPostExecute attaches them to the views.
		mFeedsListViewAdapter = new FeedsListViewAdapter(mContext,
				R.layout.sbnation_row, mFeeds);
		mFeedsGridViewAdapter = new FeedsGridViewAdapter(mContext,
				R.layout.sbnation_cell, mFeeds);

		getSBNationFeeds();
		
		return v;
	}
	
	/**
	 * Puts the screen into its loading state and starts the background load; the views stay hidden
	 * until onPostExecute calls showData, and if loading fails only the spinner is hidden, leaving
	 * both views gone.
	 */
	public void getSBNationFeeds() {
		mFeedsListView.setVisibility(View.GONE);
		mFeedsGridView.setVisibility(View.GONE);
		mSpinner.setVisibility(View.VISIBLE);
		mGetFeedsTask = getFeedsAsyncTask(mContext);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * url is null because the task reads its data from the bundled asset and never reads its
	 * params.
	 */
	private static AsyncTask<Object, Void, Boolean> getFeedsAsyncTask(
			Context ctx) {
		String url = null;
		// The task is returned after being handed to Utils.executeAsyncTask so the caller can keep
		// a handle on it.
		GetSBNationFeeds task = new GetSBNationFeeds(ctx);
		Utils.executeAsyncTask(task, url);
		return task;
	}

	/**
	 * True when the feeds table has at least one row whose url column equals feedUrl; only _id is
	 * queried, and the result rests on moveToFirst succeeding. A null cursor counts as not
	 * subscribed, and the cursor is closed on both paths. It runs on the calling thread, so
	 * getView does one query for each FEED row it binds.
	 */
	private boolean inMyFeeds(String feedUrl) {
		String[] projection = { "_id" };
		String selection = "url=?";
		String[] selectionArgs = { feedUrl };
		Cursor c = mContext.getContentResolver().query(DataProvider.FEEDS_URI,
				projection, selection, selectionArgs, null);
		boolean r = false;
		if (c != null && c.moveToFirst()) {
			r = true;
			c.close();
		} else {
			if (c != null)
				c.close();
		}
		return r;
	}

	/**
	 * Deletes the feed's row by url and then every article whose feedurl matches, so no articles
	 * remain for the unsubscribed feed; both deletes share the same one-element argument array.
	 */
	private void removeFeed(String feedUrl) {
		String selection = "url=?";
		String[] selectionArgs = { feedUrl };

		mContext.getContentResolver().delete(DataProvider.FEEDS_URI, selection,
				selectionArgs);

		selection = "feedurl=?";
		mContext.getContentResolver().delete(DataProvider.ARTICLES_URI,
				selection, selectionArgs);
	}

	/**
	 * Binds each entry to one row layout that holds three header styles and a feed view, showing
	 * only the part that matches the entry's type; FEED rows also get a logo and a toggle that
	 * subscribes or unsubscribes the feed.
	 */
	class FeedsListViewAdapter extends ArrayAdapter<SBNationFeedItem> {
		private ArrayList<SBNationFeedItem> items;
		private final Context ctx;
		private LayoutInflater mInflater;
		private final Resources mResources;
		private ImageLoader mImageLoader;

		public FeedsListViewAdapter(Context context, int textViewResourceId,
				ArrayList<SBNationFeedItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			ctx = context;
			mResources = context.getResources();
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
		}

		/**
		 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView header1TextView;
			TextView header2TextView;
			TextView header3TextView;
			View feedView;
			TextView text1;
			TextView text2;
			ImageView addImageView;
			NetworkImageView logoImageView;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Fonts are applied only when a row is first inflated; recycled rows keep them.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sbnation_row, null);
				holder = new ViewHolder();
				holder.header1TextView = (TextView) convertView
						.findViewById(R.id.header1);
				holder.header1TextView.setTypeface(mRobotoLightFont,
						Typeface.NORMAL);

				holder.header2TextView = (TextView) convertView
						.findViewById(R.id.header2);
				holder.header2TextView.setTypeface(mRobotoLightFont,
						Typeface.NORMAL);

				holder.header3TextView = (TextView) convertView
						.findViewById(R.id.header3);
				holder.header3TextView.setTypeface(mRobotoLightFont,
						Typeface.NORMAL);
				holder.feedView = convertView.findViewById(R.id.feed_view);
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.text1.setTypeface(mRobotoLightFont, Typeface.NORMAL);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.addImageView = (ImageView) convertView
						.findViewById(R.id.add);
				holder.logoImageView = (NetworkImageView) convertView
						.findViewById(R.id.logo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each branch sets the visibility of every part, not only the one it shows, because a
			// recycled row may still show the parts of another entry type; an entry of any other
			// type leaves the row as it was last bound.
			final SBNationFeedItem item = items.get(position);

			if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_ONE) {
				holder.feedView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.GONE);

				holder.header1TextView.setVisibility(View.VISIBLE);
				holder.header1TextView.setText(item.getText1());

			} else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_TWO) {
				holder.feedView.setVisibility(View.GONE);
				holder.header1TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.VISIBLE);
				holder.header2TextView.setText(item.getText1());

			} else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_THREE) {
				holder.feedView.setVisibility(View.GONE);

				holder.header1TextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.VISIBLE);
				holder.header3TextView.setText(item.getText1());

			} else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.FEED) {
				holder.header1TextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.GONE);
				holder.feedView.setVisibility(View.VISIBLE);
				// The first text view gets the item's text2 and the second its text1; text2 is
				// also the name the grid shows and the base of the subscription title.
				holder.text1.setText(item.getText2());
				holder.text2.setText(item.getText1());
				String thumbUrl = item.getLogoUrl();
				// NetworkImageView loads the logo through Volley's shared ImageLoader; binding a
				// recycled view to a new URL makes it request that URL.
				holder.logoImageView.setImageUrl(thumbUrl, mImageLoader);

				// The icon reflects the current subscription state, read from the content provider
				// each time the row is bound.
				if (inMyFeeds(item.getUrl())) {
					holder.addImageView.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.remove));
				} else {
					holder.addImageView.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.add));
				}

				// A new listener is set on every bind, replacing the one left from the row's
				// previous item. On a tap it checks the database again rather than trusting the
				// icon, then either removes the feed and its articles or inserts a FeedItem
				// holding only the title and url. In both cases the menu fragment reloads its
				// subscriptions and the icon is flipped.
				holder.addImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The stored title is text2 with the fixed "SBN " prefix; for example,
						// text2 "Team Blog" gives "SBN Team Blog".
						final String feedTitle = "SBN " + item.getText2();
						if (inMyFeeds(item.getUrl())) {
							removeFeed(item.getUrl());
							mHostActivity.mMenuFragment.setSubscriptionsData();
							Toast.makeText(mContext,
									feedTitle + " removed from your Feeds",
									Toast.LENGTH_SHORT).show();

							holder.addImageView.setImageDrawable(mContext
									.getResources().getDrawable(R.drawable.add));

						} else {
							FeedItem f = new FeedItem(feedTitle, null, null,
									item.getUrl());
							GetDataUtils.insertFeed(ctx, f);
							mHostActivity.mMenuFragment.setSubscriptionsData();

							Toast.makeText(mContext,
									feedTitle + " added to your Feeds",
									Toast.LENGTH_SHORT).show();
							holder.addImageView
									.setImageDrawable(mContext.getResources()
											.getDrawable(R.drawable.remove));
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Grid adapter over the same list: header entries appear as text and FEED entries as a logo
	 * tile with the name, with no subscribe toggle.
	 */
	class FeedsGridViewAdapter extends ArrayAdapter<SBNationFeedItem> {
		private ArrayList<SBNationFeedItem> items;
		private final Context ctx;
		private LayoutInflater mInflater;
		private final Resources mResources;
		private ImageLoader mImageLoader;

		public FeedsGridViewAdapter(Context context, int textViewResourceId,
				ArrayList<SBNationFeedItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			ctx = context;
			mResources = context.getResources();
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
		}

		private class ViewHolder {
			RelativeLayout container;
			NetworkImageView logoImageView;
			TextView header1TextView;
			TextView header2TextView;
			TextView header3TextView;
			TextView feedTextView;
			View shade;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.sbnation_cell, null);
				RelativeLayout containerView = (RelativeLayout) convertView
						.findViewById(R.id.container);
				// Each cell is a third of the screen wide and 64/80 of that tall: on a 1080-pixel
				// screen, 1080 / 3 = 360 wide and 360 * 64 / 80 = 288 tall. Integer division
				// rounds down, so 1000 pixels gives 333 wide and 333 * 64 / 80 = 266 tall.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						mDisplayWidth / 3, (mDisplayWidth / 3) * 64 / 80);
				containerView.setLayoutParams(params);
				holder = new ViewHolder();
				holder.container = containerView;
				holder.header1TextView = (TextView) convertView
						.findViewById(R.id.header1);
				holder.header2TextView = (TextView) convertView
						.findViewById(R.id.header2);
				holder.header3TextView = (TextView) convertView
						.findViewById(R.id.header3);
				holder.feedTextView = (TextView) convertView
						.findViewById(R.id.feed_text);
				holder.logoImageView = (NetworkImageView) convertView
						.findViewById(R.id.logo);
				holder.shade = convertView.findViewById(R.id.shade);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SBNationFeedItem item = items.get(position);

			// As in the list adapter, each branch sets every part's visibility so a recycled cell
			// never keeps another type's views.
			if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_ONE) {
				holder.logoImageView.setVisibility(View.GONE);
				holder.feedTextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.GONE);

				holder.header1TextView.setVisibility(View.VISIBLE);
				holder.header1TextView.setText(item.getText1());

			} else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_TWO) {
				holder.logoImageView.setVisibility(View.GONE);
				holder.feedTextView.setVisibility(View.GONE);
				holder.header1TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.VISIBLE);
				holder.header2TextView.setText(item.getText1());

			} else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.HEADER_THREE) {
				holder.logoImageView.setVisibility(View.GONE);
				holder.feedTextView.setVisibility(View.GONE);
				holder.header1TextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.VISIBLE);
				holder.header3TextView.setText(item.getText1());

			} else if (item.getType() == SBNationFeedItem.ENTRY_TYPE.FEED) {
				holder.header1TextView.setVisibility(View.GONE);
				holder.header2TextView.setVisibility(View.GONE);
				holder.header3TextView.setVisibility(View.GONE);
				holder.logoImageView.setVisibility(View.VISIBLE);
				holder.feedTextView.setVisibility(View.VISIBLE);
				String thumbUrl = item.getLogoUrl();
				holder.logoImageView.setImageUrl(thumbUrl, mImageLoader);
				holder.feedTextView.setText(item.getText2());
			}
			return convertView;
		}
	}

	/**
	 * Re-binds the list adapter's rows, which re-reads each row's subscription state from the
	 * database.
	 */
	public void refreshData() {
		mFeedsListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Static so onPostExecute can call it. It picks the view from the host's flag, hides the other
	 * one, and attaches the matching adapter before notifying it; calling it again after the flag
	 * changes switches modes over the same data.
	 */
	public static void showData() {
		if (mHostActivity.mSBNFeedsViewIsList) {
			mFeedsGridView.setVisibility(View.GONE);
			mFeedsListView.setVisibility(View.VISIBLE);
			mFeedsListView.setAdapter(mFeedsListViewAdapter);
			mFeedsListViewAdapter.notifyDataSetChanged();
		} else {
			mFeedsListView.setVisibility(View.GONE);
			mFeedsGridView.setVisibility(View.VISIBLE);				
			mFeedsGridView.setAdapter(mFeedsGridViewAdapter);
			mFeedsGridViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Static, so it holds no reference to a fragment instance and reaches the UI only through the
	 * static fields.
	 */
	private static class GetSBNationFeeds extends
			AsyncTask<Object, Void, Boolean> {
		private final Context ctx;
		// Filled off the UI thread; mFeeds, which the adapters show, changes only in onPostExecute.
		private final ArrayList<SBNationFeedItem> found = new ArrayList<SBNationFeedItem>();

		public GetSBNationFeeds(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Reads and parses the asset off the UI thread; a null read and a parser result of
			// false both make the task report failure.
			String feed = Utils.getFeedFromAssets(ctx, "sbnation.json");
			if (feed == null
					|| !Parsers.parseSBNationFeeds(feed, found)) {
				return false;
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The spinner is hidden whether the load succeeded or not; mFeeds and the views change
			// only when the task was not cancelled and parsing succeeded.
			mSpinner.setVisibility(View.GONE);
			if (!isCancelled()) {
				if (success) {
					// mFeeds is cleared first so a reload replaces the entries instead of
					// appending to them.
					mFeeds.clear();
					mFeeds.addAll(found);
					showData();
				}
			}
		}
	}

}
