/*
 * Exercises DataProvider through the ContentResolver, the way the app uses it. The tests cover
 * inserts, queries, updates, deletes and MIME types for the article and feed tables, and the
 * full-text and suggestion rows kept beside the articles. They also check the default limit and
 * order of article queries, and the suspend switch that holds change notices back and then
 * releases them in order.
 */
package com.cc.myfeeds.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cc.myfeeds.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		TestHost.startProviders();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Every article gets the same feed URL and a feed title containing an HTML entity, so a test
	 * can check that suggestions show the title decoded.
	 */
	private Uri insertArticle(String title, long date) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("date", date);
		v.put("feedurl", "http://feeds.test/a.xml");
		v.put("feedtitle", "A &amp; B");
		return resolver.insert(DataProvider.ARTICLES_URI, v);
	}

	private int count(Uri uri, String selection, String... args) {
		// An empty varargs array is passed as null selection arguments rather than as a
		// zero-length array.
		Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private int ftsCount(String query) {
		// getFTSMatches is static and called directly, not through the resolver; a null cursor is
		// counted as no matches.
		Cursor c = DataProvider.getFTSMatches(query, null);
		int n = c == null ? 0 : c.getCount();
		if (c != null) {
			c.close();
		}
		return n;
	}

	private int suggestionCount(String query) {
		// The query text goes in as the last path segment after the search suggest path.
		return count(Uri.parse("content://" + DataProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + query), null);
	}

	@Test
	public void articlesAndFeedsByTableAndById() {
		Uri first = insertArticle("First story", 1000);
		Uri second = insertArticle("Second story", 2000);
		// In a fresh database ids count from one, so the first insert returns the table URI with
		// id 1 appended.
		assertEquals(ContentUris.withAppendedId(DataProvider.ARTICLES_URI, 1), first);
		// Inserting an existing title returns null instead of failing, even with a different date,
		// and adds no row, so the count stays at two.
		assertNull("a title is stored once", insertArticle("First story", 3000));
		assertEquals(2, count(DataProvider.ARTICLES_URI, null));
		assertEquals(1, count(second, null));
		assertEquals(1, ftsCount("First"));
		// The suggestion query in lower case still matches the capitalised title.
		assertEquals(1, suggestionCount("first"));
		Cursor s = resolver.query(Uri.parse("content://" + DataProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/second"), null, null, null, null);
		s.moveToFirst();
		// The suggestion's second line is the feed title with its entity decoded. Its intent data
		// is the article's own content URI, so choosing the suggestion points at that article.
		assertEquals("A & B", s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		assertEquals(second.toString(), s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		s.close();

		ContentValues author = new ContentValues();
		author.put("author", "Ann");
		// On an id URI an update touches only that row. On the table URI the selection picks the
		// rows, here both. With an id and a selection together, both must match, so a selection
		// that excludes every row gives zero.
		assertEquals(1, resolver.update(second, author, null, null));
		assertEquals(2, resolver.update(DataProvider.ARTICLES_URI, author, "date>?", new String[] { "0" }));
		assertEquals(0, resolver.update(second, author, "date<?", new String[] { "0" }));
		assertEquals(2, count(DataProvider.ARTICLES_URI, "author=?", "Ann"));

		// Articles have separate MIME types for the list and for one item, and the suggest path
		// has the standard suggestion type. The feeds table URI has no type, so getType throws
		// IllegalArgumentException.
		assertEquals(DataProvider.ARTICLES_MIME_TYPE, resolver.getType(DataProvider.ARTICLES_URI));
		assertEquals(DataProvider.ARTICLE_MIME_TYPE, resolver.getType(second));
		assertEquals(SearchManager.SUGGEST_MIME_TYPE,
				resolver.getType(Uri.parse("content://" + DataProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY)));

		ContentValues feed = new ContentValues();
		feed.put("title", "Feed A");
		feed.put("url", "http://feeds.test/a.xml");
		// Feeds have their own id sequence, so the first feed is also id 1. Inserting the same
		// values a second time returns null.
		Uri feedUri = resolver.insert(DataProvider.FEEDS_URI, feed);
		assertEquals(ContentUris.withAppendedId(DataProvider.FEEDS_URI, 1), feedUri);
		assertNull(resolver.insert(DataProvider.FEEDS_URI, feed));
		ContentValues rename = new ContentValues();
		rename.put("title", "Feed B");
		assertEquals(1, resolver.update(feedUri, rename, null, null));
		assertEquals(1, count(feedUri, "title=?", "Feed B"));
		// Deleting by id and deleting by URL selection each report exactly one row; after both,
		// the table is empty.
		assertEquals(1, resolver.delete(feedUri, null, null));
		resolver.insert(DataProvider.FEEDS_URI, feed);
		assertEquals(1, resolver.delete(DataProvider.FEEDS_URI, "url=?", new String[] { "http://feeds.test/a.xml" }));
		assertEquals(0, count(DataProvider.FEEDS_URI, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(DataProvider.FEEDS_URI));
	}

	@Test
	public void deletesKeepSearchRowsInStepWithArticles() {
		Uri first = insertArticle("First story", 1000);
		insertArticle("Second story", 2000);
		insertArticle("Third story", 3000);

		// By id: only that article's search rows go.
		assertEquals(1, resolver.delete(first, null, null));
		// Neither the full-text match nor the suggestion for the deleted title remains. The other
		// two titles still match their shared word.
		assertEquals(0, ftsCount("First"));
		assertEquals(0, suggestionCount("first"));
		assertEquals(2, ftsCount("story"));

		// By selection: the search rows of every article it matched go.
		assertEquals(1, resolver.delete(DataProvider.ARTICLES_URI, "date>?", new String[] { "2500" }));
		// Only the third article's date of 3000 is above 2500, so one row goes along with its
		// search rows, and the second article stays searchable.
		assertEquals(0, ftsCount("Third"));
		assertEquals(0, suggestionCount("third"));
		assertEquals(1, ftsCount("Second"));
		assertEquals(1, suggestionCount("second"));
		assertEquals(1, count(DataProvider.ARTICLES_URI, null));
	}

	@Test
	public void defaultQueryGivesTheFortyNewestArticles() {
		// Dates run from 1 to 45, so the forty newest are 45 down to 6 and the first row is Story
		// 45.
		for (int i = 1; i <= 45; i++) {
			insertArticle("Story " + i, i);
		}
		// With no sort order the provider returns newest first and stops at forty rows. The query
		// with an explicit date order returns all 45.
		Cursor c = resolver.query(DataProvider.ARTICLES_URI, null, null, null, null);
		assertEquals(40, c.getCount());
		c.moveToFirst();
		assertEquals("Story 45", c.getString(c.getColumnIndex("title")));
		c.close();
		assertEquals(45, resolver.query(DataProvider.ARTICLES_URI, null, null, null, "date ASC").getCount());
	}

	@Test
	public void suspendedNotificationsAreSentInOrderWhenResumed() {
		ShadowContentResolver shadow = shadowOf(resolver);
		// Sending SUSPEND_FLAG_KEY true to SUSPEND_URI holds notices back; sending false releases
		// them.
		ContentValues suspend = new ContentValues();
		suspend.put(DataProvider.SUSPEND_FLAG_KEY, true);
		ContentValues resume = new ContentValues();
		resume.put(DataProvider.SUSPEND_FLAG_KEY, false);
		ContentValues author = new ContentValues();
		author.put("author", "Ann");

		// Cleared so that only notices caused by this test's own changes are counted.
		shadow.getNotifiedUris().clear();
		resolver.update(DataProvider.SUSPEND_URI, suspend, null, null);
		Uri a = insertArticle("First story", 1000);
		resolver.update(DataProvider.ARTICLES_URI, author, null, null);
		Uri b = insertArticle("Second story", 2000);
		resolver.update(DataProvider.ARTICLES_URI, author, null, null);
		// While notices are suspended, two inserts and two table-wide updates produce no notice at
		// all.
		assertEquals(0, shadow.getNotifiedUris().size());

		// Trace: the suspend call's own notice was queued first, then a, then the table URI from
		// the first update, then b. The second update queues the table URI again, which moves it
		// after b. The resume adds its own notice at the end.
		resolver.update(DataProvider.SUSPEND_URI, resume, null, null);
		List<Uri> sent = new ArrayList<>();
		for (ShadowContentResolver.NotifiedUri n : shadow.getNotifiedUris()) {
			sent.add(n.uri);
		}
		// A notice queued again moves to the end; the resume's own notice comes last.
		assertEquals(Arrays.asList(DataProvider.SUSPEND_URI, a, b, DataProvider.ARTICLES_URI, DataProvider.SUSPEND_URI), sent);
	}
}
