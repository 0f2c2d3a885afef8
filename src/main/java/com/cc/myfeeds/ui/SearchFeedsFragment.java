/*
 * Searches for third-party feeds using the text typed into a search box and lists the results,
 * each with a toggle to subscribe or unsubscribe. Pressing the keyboard's search action encodes
 * the query, clears the static mFeeds list, shows the spinner and starts a background task. That
 * task fetches a URL built from a string resource and parses the response into its own list. On
 * success onPostExecute copies the results into mFeeds and shows the list again. Rows read and
 * change the feeds table through the content resolver and ask the host's menu fragment to reload
 * its subscriptions.
 */
package com.cc.myfeeds.ui;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.myfeeds.R;
import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.data.FeedItem;
import com.cc.myfeeds.utils.GetDataUtils;
import com.cc.myfeeds.utils.Parsers;
import com.cc.myfeeds.utils.Utils;

import java.util.ArrayList;

public class SearchFeedsFragment extends Fragment {

	/**
	 * Static so the static task can update them from onPostExecute; each onCreateView replaces the
	 * adapter, list view and spinner references, while mFeeds keeps its entries.
	 */
	private static FeedsListViewAdapter mFeedsListViewAdapter;
	private static ArrayList<FeedItem> mFeeds = new ArrayList<FeedItem>();

	private EditText mEditText;
	private static ProgressBar mSpinner;
	private static ListView mFeedsListView;
	private static Context mContext;
	private MyFeedsActivity mHostActivity;
	private AsyncTask<Object, Void, Boolean> mGetFeedsTask;
	private static Typeface mRobotoLightFont;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity().getBaseContext();
		mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Light.ttf");
		View v = inflater.inflate(R.layout.search_feeds_fragment, container,
				false);
		// The cast requires the host to be MyFeedsActivity; the row click handlers use its
		// mMenuFragment.
		mHostActivity = (MyFeedsActivity) getActivity();
		mEditText = (EditText) v.findViewById(R.id.search_edit_text_view);
		mSpinner = (ProgressBar) v.findViewById(R.id.feeds_spinner);
		

		mEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the IME search action starts a search. Trimming comes first so no
						// '+' appears at either end. For example, " android news " becomes
						// "android+news", while "a  b" becomes "a++b"; other characters such as
						// '&' are URL-encoded.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String searchString = Uri.encode(mEditText.getText()
									.toString().trim(), " ").replace(" ", "+");
							// A query that is empty or all spaces returns true, which consumes the
							// action and leaves the current results in place.
							if (TextUtils.isEmpty(searchString))
								return true;

							// Old results are cleared and the adapter is notified before the list
							// is hidden, so stale rows never reappear; a failed search leaves the
							// list hidden.
							mFeeds.clear();
							mFeedsListViewAdapter.notifyDataSetChanged();
							mFeedsListView.setVisibility(View.GONE);
							mSpinner.setVisibility(View.VISIBLE);
							mGetFeedsTask = getFeedsAsyncTask(mContext, searchString);
						}
						// Returning false lets the system also apply its default handling of the
						// editor action.
						return false;
					}
				});

		mFeedsListView = (ListView) v.findViewById(R.id.feeds_list_view);
		// The adapter is attached here, before any search, so the task only has to fill mFeeds and
		// notify it.
		mFeedsListViewAdapter = new FeedsListViewAdapter(mContext,
				R.layout.feed_row, mFeeds);
		mFeedsListView.setAdapter(mFeedsListViewAdapter);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	/**
	 * Does nothing until onCreateView has set mEditText; otherwise it asks the input method
	 * manager to hide the keyboard for the edit text's window, which needs the fragment to be
	 * attached so getActivity is non-null.
	 */
	public void hideSoftKeyboard() {
	    if(mEditText != null) {
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	    }
	}

	private static AsyncTask<Object, Void, Boolean> getFeedsAsyncTask(
			Context ctx, String searchString) {
		// The encoded query fills the format argument of the string resource to form the request
		// URL, which the task receives as its first param.
		String url = ctx.getString(R.string.api_get_third_party_feeds_using_google, searchString);
		GetRSSFeeds task = new GetRSSFeeds(ctx);
		Utils.executeAsyncTask(task, url);
		return task;
	}

	/**
	 * True when any feeds row has a url equal to feedUrl; a null or empty cursor gives false, and
	 * the cursor is closed either way.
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
	 * Removes the feed row and then the articles whose feedurl matches, reusing the same argument
	 * array for both deletes.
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
	 * Binds each search result to a row with a title, a description and a subscribe toggle; both
	 * texts go through Html.fromHtml, so markup in the results is shown as styled text.
	 */
	class FeedsListViewAdapter extends ArrayAdapter<FeedItem> {
		private ArrayList<FeedItem> items;
		private final Context ctx;
		private LayoutInflater mInflater;

		public FeedsListViewAdapter(Context context, int textViewResourceId,
				ArrayList<FeedItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			ctx = context;
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class ViewHolder {
			TextView title;
			TextView description;
			ImageView addImageView;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.feed_row, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.feed_title);
				holder.title.setTypeface(mRobotoLightFont, Typeface.NORMAL);
				holder.description = (TextView) convertView
						.findViewById(R.id.feed_description);
				holder.addImageView = (ImageView) convertView
						.findViewById(R.id.feed_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final FeedItem item = items.get(position);

			holder.title.setText(Html.fromHtml(item.getTitle()));
			holder.description.setText(Html.fromHtml(item.getDescription()));

			// The icon comes from a database lookup on every bind, so recycled rows match their
			// new item's subscription state.
			if (inMyFeeds(item.getUrl())) {
				holder.addImageView.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.remove));
			} else {
				holder.addImageView.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.add));
			}

			// The listener is replaced on every bind. It checks the database again on each tap,
			// then removes the feed or inserts a FeedItem holding only the raw title and url,
			// reloads the menu's subscriptions and flips the icon.
			holder.addImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (inMyFeeds(item.getUrl())) {
						removeFeed(item.getUrl());
						mHostActivity.mMenuFragment.setSubscriptionsData();
						Toast.makeText(
								mContext,
								Html.fromHtml(item.getTitle())
										+ " removed from your Feeds",
								Toast.LENGTH_SHORT).show();

						holder.addImageView.setImageDrawable(mContext
								.getResources().getDrawable(R.drawable.add));

					} else {
						FeedItem f = new FeedItem(item.getTitle(), null, null,
								item.getUrl());
						GetDataUtils.insertFeed(ctx, f);
						mHostActivity.mMenuFragment.setSubscriptionsData();

						Toast.makeText(
								mContext,
								Html.fromHtml(item.getTitle())
										+ " added to your Feeds",
								Toast.LENGTH_SHORT).show();
						holder.addImageView.setImageDrawable(mContext
								.getResources().getDrawable(R.drawable.remove));
					}
				}
			});
			return convertView;
		}
	}

	public void refreshData() {
		mFeedsListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Static task that reaches the UI only through the static fields.
	 */
	private static class GetRSSFeeds extends AsyncTask<Object, Void, Boolean> {
		private final Context ctx;
		// Filled off the UI thread; mFeeds, which the adapter shows, changes only in onPostExecute.
		private final ArrayList<FeedItem> found = new ArrayList<FeedItem>();

		public GetRSSFeeds(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// params[0] is the URL from getFeedsAsyncTask; a null response and a parser result of
			// false both make the task report failure.
			String url = (String) params[0];

			String feed = Utils.getFeed(url, false);
			if (feed == null || !Parsers.parseFeedsFeed(feed, found)) {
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
			// The spinner is hidden in every case; only a successful run that was not cancelled
			// replaces mFeeds and makes the list visible again.
			mSpinner.setVisibility(View.GONE);
			if (!isCancelled()) {
				if (success) {
					mFeeds.clear();
					mFeeds.addAll(found);
					mFeedsListView.setVisibility(View.VISIBLE);
					mFeedsListViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
