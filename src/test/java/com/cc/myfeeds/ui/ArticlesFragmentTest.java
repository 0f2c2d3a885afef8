/*
 * Drives the article flow end to end. TestHost serves three Feed API entries for the first seeded
 * feed, and the feeds screen fetches and stores them and shows one tile each. Tapping a tile opens
 * ArticleActivity, which pages through that feed's articles. The tests also check the stored
 * columns and that a refresh stores nothing twice. Further cases cover a removed article or
 * emptied feed, tablet sizes in landscape, and handing a video link to VideoPlayerActivity for an
 * embedded player.
 */
package com.cc.myfeeds.ui;

import static com.cc.myfeeds.TestHost.FIRST_FEED;
import static com.cc.myfeeds.TestHost.entry;
import static com.cc.myfeeds.TestHost.image;
import static com.cc.myfeeds.TestHost.texts;
import static com.cc.myfeeds.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.webkit.WebView;

import com.cc.myfeeds.R;
import com.cc.myfeeds.TestHost;
import com.cc.myfeeds.data.DataProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ArticlesFragmentTest {

	/**
	 * Stored as the second article's video URL. The player test expects the value of its v
	 * parameter to appear in the embed URL.
	 */
	static final String VIDEO_LINK = "http://www.youtube.com/watch?v=kbd2026&feature=youtube_gdata";
	/**
	 * Every entry shares this body, so the tests check only its opening words.
	 */
	static final String BODY = "<p>A body long enough for the extractor to keep it as the article text</p><p>rather than the snippet of the feed entry.</p>";

	@Before
	public void setUp() {
		TestHost.startProviders();
	}

	static List<String> tileTitles(MyFeedsActivity activity) {
		// Shown tile texts in layout order; a hidden tile contributes nothing.
		return texts(activity.findViewById(R.id.articles_scroll_child));
	}

	/** The feeds screen, once the first feed's three articles have been fetched and shown. */
	static MyFeedsActivity fetchFirstFeed() throws Exception {
		// The entries are dated on consecutive days, newest first, so they are stored and shown in
		// this order: one with a photo, one video with a photo, and one with no media at all.
		TestHost.answerLoad(FIRST_FEED, "Engadget",
				entry("Phone folds twice", "http://feeds.test/phone", "Tue, 15 Dec 2026 09:30:00 +0000", BODY,
						"[{\"contents\":[" + image("http://feeds.test/phone.jpg", 320) + "]}]"),
				entry("How a keyboard is made", VIDEO_LINK, "Mon, 14 Dec 2026 09:30:00 +0000", BODY,
						"[{\"contents\":[" + image("http://feeds.test/kbd.jpg", 320) + "]}]"),
				entry("No picture today", "http://feeds.test/none", "Sun, 13 Dec 2026 09:30:00 +0000", BODY, null));
		MyFeedsActivity activity = TestHost.launch();
		// Waits for all three tiles rather than for the request, since storing and showing both
		// finish in the background.
		waitFor(() -> tileTitles(activity).size() == 3);
		return activity;
	}

	@Test
	public void fetchStoresTheArticlesAndShowsThemAsTiles() throws Exception {
		MyFeedsActivity activity = fetchFirstFeed();
		assertEquals(Arrays.asList("Phone folds twice", "How a keyboard is made", "No picture today"), tileTitles(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.articles_spinner).getVisibility());

		Cursor c = activity.getContentResolver().query(DataProvider.ARTICLES_URI, null, null, null, null);
		c.moveToPosition(1);
		// articleid is the feed URL with the article title appended directly.
		assertEquals(FIRST_FEED + "How a keyboard is made", c.getString(c.getColumnIndex("articleid")));
		assertEquals("Engadget", c.getString(c.getColumnIndex("feedtitle")));
		// Position 1 is the video entry: its link becomes videourl and its image becomes thumburl.
		// At position 2, with no media, the thumbnail is null but the video URL is an empty
		// string.
		assertEquals(VIDEO_LINK, c.getString(c.getColumnIndex("videourl")));
		assertEquals("http://feeds.test/kbd.jpg", c.getString(c.getColumnIndex("thumburl")));
		assertTrue(c.getString(c.getColumnIndex("body")).startsWith("A body long enough"));
		c.moveToPosition(2);
		assertNull(c.getString(c.getColumnIndex("thumburl")));
		assertEquals("", c.getString(c.getColumnIndex("videourl")));
		c.close();

		// Refresh fetches again; the articles already stored are not stored twice.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// A second served request shows that the refresh reached the network. The article count
		// then staying at three shows that nothing was stored twice.
		waitFor(() -> TestHost.served("/load?v=1.0&num=40&q=" + FIRST_FEED) == 2);
		waitFor(() -> MyFeedsActivityTest.count(activity, DataProvider.ARTICLES_URI) == 3 && tileTitles(activity).size() == 3);
	}

	/**
	 * The page at that position once the pager has it as its current item, else null. The scroll to
	 * it is not awaited: a pager scrolls smoothly when its data comes after its first layout, and
	 * the host draws no frames to end that scroll.
	 */
	static View shownPage(ViewPager pager, int position) {
		// The page for position p sits at p times the pager width from the left. For example, at a
		// width of 720 page 2 starts at 1440. The loop condition returns null at once if the pager
		// is on another item.
		int left = position * pager.getWidth();
		for (int i = 0; pager.getCurrentItem() == position && i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == left) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	static Intent shared(ArticleActivity activity) {
		// Reads the intent most recently given to the share provider from its shared-history
		// model, which tells which article's link is being shared.
		return ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
	}

	@Test
	public void tappingATileOpensThatArticleAndPagesThroughTheFeed() throws Exception {
		MyFeedsActivity feeds = fetchFirstFeed();
		ViewGroup tiles = (ViewGroup) feeds.findViewById(R.id.articles_scroll_child);
		// The third tile is the article without a picture.
		tiles.getChildAt(2).performClick();
		ArticleActivity article = TestHost.next(feeds, ArticleActivity.class).get();
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		// The adapter must hold all three articles and the pager must be on the tapped one before
		// its page can be read.
		waitFor(() -> pager.getAdapter().getCount() == 3 && shownPage(pager, 2) != null);
		// The activity title is the feed title with two leading spaces.
		assertEquals("  Engadget", article.getTitle().toString());

		View page = shownPage(pager, 2);
		List<String> shown = texts(page);
		assertEquals("No picture today", shown.get(0));
		assertEquals("By Ann Writer", shown.get(1));
		assertTrue(shown.get(3).startsWith("A body long enough"));
		assertEquals("Read full article", shown.get(4));
		// With no photo, the thumbnail container is gone, and sharing gives that article's own
		// link.
		assertEquals(View.GONE, page.findViewById(R.id.thumb_container).getVisibility());
		assertEquals("http://feeds.test/none", shared(article).getStringExtra(Intent.EXTRA_TEXT));

		// Jumps without smooth scrolling, then waits for the first page to be in place. The share
		// intent follows the page now current.
		pager.setCurrentItem(0, false);
		waitFor(() -> shownPage(pager, 0) != null);
		page = shownPage(pager, 0);
		assertEquals("Phone folds twice", texts(page).get(0));
		// The photo article shows its thumbnail but no play overlay, because it has no video URL.
		assertEquals(View.VISIBLE, page.findViewById(R.id.thumb2).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.play_button_overlay).getVisibility());
		assertEquals("http://feeds.test/phone", shared(article).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anArticleGoneFromItsFeedOpensTheFirstPageAndAnEmptyFeedOpensNone() throws Exception {
		MyFeedsActivity feeds = fetchFirstFeed();
		((ViewGroup) feeds.findViewById(R.id.articles_scroll_child)).getChildAt(2).performClick();
		// Takes the recorded Intent without starting it, so the article can be deleted before
		// ArticleActivity loads its feed.
		Intent open = shadowOf(feeds).getNextStartedActivity();
		feeds.getContentResolver().delete(DataProvider.ARTICLES_URI, "title=?", new String[] { "No picture today" });
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		// With the tapped article gone, the feed has two articles and the pager falls back to the
		// first page.
		waitFor(() -> pager.getAdapter().getCount() == 2 && shownPage(pager, 0) != null);
		assertEquals("Phone folds twice", texts(shownPage(pager, 0)).get(0));
		assertEquals("http://feeds.test/phone", shared(article).getStringExtra(Intent.EXTRA_TEXT));

		// With no selection the delete clears the whole table, so the same Intent now opens a
		// pager with no pages.
		feeds.getContentResolver().delete(DataProvider.ARTICLES_URI, null, null);
		ArticleActivity empty = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		// An empty pager offers no condition to wait on, so a fixed second of pumping gives
		// loading time to finish before the count is checked.
		long loaded = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > loaded);
		assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
	public void onALandscapeTabletEveryTileOpensItsArticleInTabletSizes() throws Exception {
		MyFeedsActivity feeds = fetchFirstFeed();
		ViewGroup tiles = (ViewGroup) feeds.findViewById(R.id.articles_scroll_child);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			assertTrue(tiles.getChildAt(i).hasOnClickListeners());
		}
		tiles.getChildAt(2).performClick();
		ArticleActivity article = TestHost.next(feeds, ArticleActivity.class).get();
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		waitFor(() -> shownPage(pager, 2) != null);
		TextView title = (TextView) shownPage(pager, 2).findViewById(R.id.title);
		assertEquals("No picture today", title.getText().toString());
		assertEquals(article.getResources().getDimension(R.dimen.tablet_headline_title_size), title.getTextSize(), 1f);
	}

	@Test
	public void aVideoArticlePlaysItsVideoInTheEmbeddedPlayer() throws Exception {
		MyFeedsActivity feeds = fetchFirstFeed();
		((ViewGroup) feeds.findViewById(R.id.articles_scroll_child)).getChildAt(1).performClick();
		ArticleActivity article = TestHost.next(feeds, ArticleActivity.class).get();
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		waitFor(() -> shownPage(pager, 1) != null);

		View play = shownPage(pager, 1).findViewById(R.id.play_button_overlay);
		// Only the video article shows the play overlay; tapping it asks for VideoPlayerActivity.
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		VideoPlayerActivity player = TestHost.next(article, VideoPlayerActivity.class).get();
		WebView web = (WebView) player.findViewById(R.id.webview);
		// The player loads HTML into its WebView with an embed source built from the video id,
		// with autoplay on.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
				.contains("src=\"http://www.youtube.com/embed/kbd2026?autoplay=1\""));

		// Back loads null data into the WebView and then finishes the activity.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(player.isFinishing());
	}

	@Test
	public void thePlayerClosesWithoutAVideoItCanEmbed() {
		// The player cannot embed this plain watch link. Like an Intent with no video URL at all,
		// it makes the player finish during setup.
		Intent notEmbeddable = new Intent().putExtra(VideoPlayerActivity.VIDEO_URL_KEY, "http://www.youtube.com/watch?v=abc");
		assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, notEmbeddable).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
	}
}
