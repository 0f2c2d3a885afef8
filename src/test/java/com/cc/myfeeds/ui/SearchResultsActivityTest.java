/*
 * Tests SearchResultsActivity over the articles that ArticlesFragmentTest.fetchFirstFeed stores
 * before each test. An ACTION_SEARCH intent lists the matching articles and saves the query as a
 * recent suggestion. A suggestion's ACTION_VIEW intent shows one article. The suggestion cursor is
 * queried directly from DataProvider.
 */
package com.cc.myfeeds.ui;

import static com.cc.myfeeds.TestHost.FIRST_FEED;
import static com.cc.myfeeds.TestHost.texts;
import static com.cc.myfeeds.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.myfeeds.R;
import com.cc.myfeeds.TestHost;
import com.cc.myfeeds.data.DataProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

	@Before
	public void setUp() throws Exception {
		TestHost.startProviders();
		// Stores the first feed's articles, which contain the keyboard and phone stories searched
		// for below.
		ArticlesFragmentTest.fetchFirstFeed();
	}

	static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	/**
	 * True when the recent-suggestions provider holds exactly one row for that query.
	 */
	static boolean recentQuery(SearchResultsActivity activity, String query) {
		String authority = activity.getString(R.string.recent_suggestions_provider_authority);
		Cursor c = activity.getContentResolver().query(Uri.parse("content://" + authority + "/suggestions"), null,
				"query=?", new String[] { query }, null);
		boolean saved = c.getCount() == 1;
		c.close();
		return saved;
	}

	@Test
	public void localSearchListsTheMatchingArticlesAndOpensOne() {
		ActivityController<SearchResultsActivity> controller =
				Robolectric.buildActivity(SearchResultsActivity.class, search("keyboard")).setup();
		SearchResultsActivity activity = controller.get();
		assertEquals("Search Results for \"keyboard\"", activity.getActionBar().getTitle().toString());
		// The query is saved asynchronously, so the test polls for it.
		waitFor(() -> recentQuery(activity, "keyboard"));
		ListView results = (ListView) activity.findViewById(R.id.results_list);
		// Each result row shows the article title, then its feed's name.
		assertEquals(Arrays.asList("How a keyboard is made", "Engadget"), texts(results));

		results.performItemClick(results.getChildAt(0), 0, results.getItemIdAtPosition(0));
		Bundle open = TestHost.next(activity, ArticleActivity.class).get().getIntent().getExtras();
		// An article's id is its feed URL followed by its title, for example FIRST_FEED + "How a
		// keyboard is made".
		assertEquals(FIRST_FEED + "How a keyboard is made", open.getString(ArticleActivity.ARTICLE_ID_KEY));
		assertEquals(FIRST_FEED, open.getString(ArticleActivity.ARTICLE_FEED_KEY));
		assertEquals("Engadget", open.getString(ArticleActivity.ACTIVITY_TITLE_KEY));

		// A later search reaches the same activity; one matching nothing lists nothing.
		controller.newIntent(search("weather"));
		// newIntent reuses the same activity, which retitles itself and lists again.
		assertEquals("Search Results for \"weather\"", activity.getActionBar().getTitle().toString());
		assertEquals(0, ((ListView) activity.findViewById(R.id.results_list)).getCount());
	}

	@Test
	public void aSuggestionOpensItsArticle() {
		String authority = DataProvider.AUTHORITY;
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/PHONE?limit=50"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Phone folds twice", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("Engadget", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		String data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		c.close();
		// The suggestion opens its article through a content URI under /articles/.
		assertTrue(data.startsWith("content://" + authority + "/articles/"));

		SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(data))).setup().get();
		// A single article is titled "Search Result", with its title and author first in
		// data_container.
		assertEquals("Search Result", activity.getActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Phone folds twice", "By Ann Writer"),
				texts(activity.findViewById(R.id.data_container)).subList(0, 2));
		assertEquals("Read full article", ((TextView) activity.findViewById(R.id.full)).getText().toString());
	}
}
