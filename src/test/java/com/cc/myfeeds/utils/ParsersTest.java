/*
 * Tests the JSON parsers in Parsers on hand-built replies. The parse helper wraps entries built
 * with TestHost.entry in a feed reply, which TestHost.entry fills with the author "Ann Writer" and
 * the snippet "Snippet of <title>". The tests cover article media, thumbnails, bodies and videos;
 * failed or malformed feed replies; the feed-search reply; and the SBNation catalogue with its
 * header levels.
 */
package com.cc.myfeeds.utils;

import static com.cc.myfeeds.TestHost.entry;
import static com.cc.myfeeds.TestHost.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cc.myfeeds.data.ArticleItem;
import com.cc.myfeeds.data.FeedItem;
import com.cc.myfeeds.data.SBNationFeedItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * The same date UtilsTest parses, so 1394500002000 ms is expected below.
	 */
	private static final String DATE = "Mon, 10 Mar 2014 20:06:42 -0500";
	/**
	 * Long enough that its plain text is kept as the body rather than the snippet.
	 */
	private static final String LONG = "<p>This paragraph is long enough to be kept as the clean text of the article</p><p>by the extractor, over the snippet.</p>";

	/**
	 * Asserts that the parse succeeds, so each test only needs to check the items.
	 */
	private static ArrayList<ArticleItem> parse(String... entries) {
		ArrayList<ArticleItem> items = new ArrayList<>();
		assertTrue(Parsers.parseArticlesFeed("{\"responseData\":{\"feed\":{\"title\":\"Feed\",\"link\":\"http://feeds.test\","
				+ "\"entries\":[" + String.join(",", entries) + "]}}}", items, true));
		return items;
	}

	@Test
	public void articlePhotosVideosAndBodies() {
		ArrayList<ArticleItem> items = parse(
				// The first image is the thumbnail; of the rest only a wider one is kept.
				entry("Photos", "http://feeds.test/1", DATE, LONG, "[{\"contents\":[" + image("http://i/a.jpg", 200) + ","
						+ image("http://i/narrow.jpg", 100) + "," + image("http://i/wide.jpg", 400) + "]}]"),
				// No media: the first img of the body, on the feed's domain.
				entry("Scraped", "http://feeds.test/2", DATE, LONG + "<img src=\\\"/img/s.jpg\\\"/>", null),
				// Too short a text: the snippet replaces it.
				entry("Short", "http://feeds.test/3", DATE, "<p>Short.</p>", null),
				entry("Video", "http://www.youtube.com/watch?v=abc&feature=youtube_gdata", DATE, LONG,
						"[{\"contents\":[" + image("http://i/v.jpg", 200) + "]}]"),
				entry("Video without picture", "http://www.youtube.com/watch?v=def&feature=youtube_gdata", DATE, LONG, null),
				entry("No link", "", DATE, LONG, null));

		// Six entries go in and five come out; the "No link" entry, with its empty link, is
		// dropped.
		assertEquals(5, items.size());
		ArticleItem photos = items.get(0);
		// Two photos: a.jpg, and wide.jpg at 400, wider than the first image's 200; narrow.jpg at
		// 100 is dropped.
		assertEquals(2, photos.getPhotos().size());
		assertEquals("http://i/wide.jpg", photos.getPhotos().get(1).getUrl());
		assertEquals("http://i/a.jpg", photos.getThumbnailUrl());
		// The credit is "Source: " followed by the feed's title.
		assertEquals("Source: Feed", photos.getPhotos().get(0).getCredit());
		assertEquals("Ann Writer", photos.getAuthor());
		assertEquals(1394500002000L, photos.getDate());
		assertTrue(photos.getBody().startsWith("This paragraph"));
		assertTrue(photos.getVideos().isEmpty());

		assertEquals("http://feeds.test/img/s.jpg", items.get(1).getThumbnailUrl());
		// "<p>Short.</p>" is too short, so the snippet becomes the body; with no media or img
		// there is no thumbnail.
		assertEquals("Snippet of Short", items.get(2).getBody());
		assertNull(items.get(2).getThumbnailUrl());

		// A YouTube link becomes the article's one video, and its URL is kept unchanged.
		assertEquals(1, items.get(3).getVideos().size());
		assertEquals("http://www.youtube.com/watch?v=abc&feature=youtube_gdata", items.get(3).getVideos().get(0).getUrl());
		// Without a media picture, a YouTube entry yields no video.
		assertTrue(items.get(4).getVideos().isEmpty());
	}

	@Test
	public void aFeedThatCannotBeReadIsAFailure() {
		ArrayList<ArticleItem> items = new ArrayList<>();
		// A null responseData and a reply that is not JSON both return false and add nothing.
		assertFalse(Parsers.parseArticlesFeed("{\"responseData\":null,\"responseStatus\":400}", items, true));
		assertFalse(Parsers.parseArticlesFeed("not json", items, true));
		assertTrue(items.isEmpty());

		ArrayList<FeedItem> feeds = new ArrayList<>();
		// An entry without a url is skipped, yet the parse still succeeds.
		assertTrue(Parsers.parseFeedsFeed("{\"responseData\":{\"entries\":[{\"title\":\"No url\"},"
				+ "{\"title\":\"A\",\"url\":\"http://feeds.test/a.xml\",\"contentSnippet\":\"About A\"}]}}", feeds));
		assertEquals(1, feeds.size());
		assertEquals("About A", feeds.get(0).getDescription());
		// A reply with no responseData fails.
		assertFalse(Parsers.parseFeedsFeed("{}", feeds));
	}

	@Test
	public void catalogueHeaderLevelsAndAMalformedCatalogue() {
		ArrayList<SBNationFeedItem> items = new ArrayList<>();
		// header1 to header3 map to the three header levels, and the unknown "other" type is
		// skipped, so 5 entries give 4 items.
		assertTrue(Parsers.parseSBNationFeeds("[{\"type\":\"header1\",\"text1\":\"NFL\"},{\"type\":\"header2\",\"text1\":\"NFC\"},"
				+ "{\"type\":\"header3\",\"text1\":\"East\"},{\"type\":\"other\",\"text1\":\"Skipped\"},"
				+ "{\"type\":\"feed\",\"text1\":\"Blog\",\"text2\":\"Team\",\"logo\":\"\",\"url\":\"http://feeds.test/t\"}]", items));
		assertEquals(4, items.size());
		assertEquals(SBNationFeedItem.ENTRY_TYPE.HEADER_ONE, items.get(0).getType());
		assertEquals(SBNationFeedItem.ENTRY_TYPE.HEADER_TWO, items.get(1).getType());
		assertEquals(SBNationFeedItem.ENTRY_TYPE.HEADER_THREE, items.get(2).getType());
		assertEquals("East", items.get(2).getText1());
		assertEquals(SBNationFeedItem.ENTRY_TYPE.FEED, items.get(3).getType());
		assertEquals("Team", items.get(3).getText2());
		assertEquals("http://feeds.test/t", items.get(3).getUrl());

		// A feed entry without its url makes the whole catalogue a failure.
		items.clear();
		assertFalse(Parsers.parseSBNationFeeds("[{\"type\":\"header1\",\"text1\":\"NFL\"},{\"type\":\"feed\",\"text1\":\"Blog\"}]", items));
		// A single object instead of an array also fails.
		assertFalse(Parsers.parseSBNationFeeds("{\"type\":\"header1\"}", items));
	}
}
