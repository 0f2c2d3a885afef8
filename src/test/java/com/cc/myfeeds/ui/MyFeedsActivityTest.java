/*
 * Drives MyFeedsActivity end to end against the providers TestHost starts before each test. The
 * helpers read the feed shown in content_frame, count provider rows and advance the main looper.
 * The tests check four things: seeding the default feeds on first launch only, opening and closing
 * the side menu, switching feeds across recreation, removing feeds (and their articles) in edit
 * mode, and the about dialog. Titles carry two leading spaces, and the assertions compare them
 * with those spaces.
 */
package com.cc.myfeeds.ui;

import static com.cc.myfeeds.TestHost.FIRST_FEED;
import static com.cc.myfeeds.TestHost.texts;
import static com.cc.myfeeds.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cc.myfeeds.R;
import com.cc.myfeeds.TestHost;
import com.cc.myfeeds.data.DataProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFeedsActivityTest {

	/**
	 * The four feeds seeded on first launch, in the order the side menu lists them.
	 */
	private static final List<String> DEFAULT_FEEDS = Arrays.asList("Engadget", "News Desk | The New Yorker",
			"SBN Dallas Cowboys", "Simply Recipes");

	@Before
	public void setUp() {
		TestHost.startProviders();
	}

	/**
	 * Fails the test unless an ArticlesFragment fills content_frame, then returns the feed URL
	 * that fragment was given in its arguments.
	 */
	static String shownFeedUrl(MyFeedsActivity activity) {
		Fragment f = activity.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(f instanceof ArticlesFragment);
		return f.getArguments().getString(ArticlesFragment.ARTICLES_FEED_URL_KEY);
	}

	/**
	 * Counts the provider's rows by running a full query and closing the cursor before returning.
	 */
	static int count(MyFeedsActivity activity, android.net.Uri uri) {
		Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Advances the main looper by one second, so posted and delayed UI work, such as the menu
	 * opening or closing, has run before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static ListView feedsList(MyFeedsActivity activity) {
		return (ListView) activity.findViewById(R.id.subscriptions_list);
	}

	@Test
	public void feedsScreenSeedsTheDefaultFeedsOnceAndOpensTheFirst() {
		MyFeedsActivity activity = TestHost.launch();
		assertEquals("  Engadget", activity.getTitle().toString());
		assertEquals(FIRST_FEED, shownFeedUrl(activity));

		View menu = activity.findViewById(R.id.menu_frame);
		assertFalse(menu.isShown());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		idle();
		assertTrue(menu.isShown());
		// The side menu's text at index 0 is not a feed, so indexes 1 to 4 hold the four seeded
		// feeds and 5 to 7 the three catalogue entries.
		assertEquals(DEFAULT_FEEDS.subList(0, 4), texts(menu).subList(1, 5));
		assertEquals(Arrays.asList("Search feeds", "Premium feeds", "SBNation feeds"), texts(menu).subList(5, 8));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		idle();
		assertFalse(menu.isShown());

		// Only the first launch seeds: a feed removed stays removed.
		activity.getContentResolver().delete(DataProvider.FEEDS_URI, "title=?", new String[] { "Engadget" });
		MyFeedsActivity again = TestHost.launch();
		// Three rows, not four: the second launch did not seed again, so Engadget stays deleted.
		assertEquals(3, count(again, DataProvider.FEEDS_URI));
		// With Engadget gone, the title shows the first feed left.
		assertEquals("  News Desk | The New Yorker", again.getTitle().toString());
	}

	@Test
	public void switchingFeedShowsItsArticlesAndSurvivesRecreation() throws Exception {
		ActivityController<MyFeedsActivity> controller = TestHost.launchController();
		MyFeedsActivity activity = controller.get();
		String newYorker = "http://www.newyorker.com/online/blogs/newsdesk/rss.xml";
		// Registers the reply for the New Yorker feed before it is opened, so the load finds its
		// entry.
		TestHost.answerLoad(newYorker, "News Desk", TestHost.entry("Desk story", "http://feeds.test/d",
				"Tue, 15 Dec 2026 09:30:00 +0000", "<p>Desk story body</p>", null));
		activity.toggle();
		idle();

		ListView list = feedsList(activity);
		// Position 1 is the second seeded feed, News Desk.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle();
		assertEquals("  News Desk | The New Yorker", activity.getTitle().toString());
		assertFalse(activity.findViewById(R.id.menu_frame).isShown());
		// Articles load off the main thread, so the test polls until the tile appears.
		waitFor(() -> ArticlesFragmentTest.tileTitles(activity).contains("Desk story"));

		// Recreation must keep the chosen feed rather than fall back to the first one.
		controller.recreate();
		MyFeedsActivity recreated = controller.get();
		idle();
		assertEquals("  News Desk | The New Yorker", recreated.getTitle().toString());
		assertEquals(newYorker, shownFeedUrl(recreated));
	}

	@Test
	public void editMyFeedsRemovesFeedsAndTheirArticles() {
		MyFeedsActivity activity = TestHost.launch();
		// An article tied to FIRST_FEED, so removing that feed must also delete it from the
		// articles table.
		ContentValues article = new ContentValues();
		article.put("title", "An Engadget story");
		article.put("feedurl", FIRST_FEED);
		article.put("feedcolid", 1);
		activity.getContentResolver().insert(DataProvider.ARTICLES_URI, article);
		activity.toggle();
		idle();

		View menu = activity.findViewById(R.id.menu_frame);
		ImageView edit = (ImageView) menu.findViewById(R.id.edit_feeds);
		ListView list = feedsList(activity);
		// Remove buttons stay hidden until edit mode is turned on.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.feed_remove_container).getVisibility());
		menu.findViewById(R.id.edit_feeds_container).performClick();
		idle();
		// Drawables are compared by constant state, because each getDrawable call returns a new
		// instance; the ok icon marks edit mode.
		assertEquals(activity.getDrawable(R.drawable.ok).getConstantState(), edit.getBackground().getConstantState());
		View remove = list.getChildAt(0).findViewById(R.id.feed_remove_container);
		assertEquals(View.VISIBLE, remove.getVisibility());

		// Removing the feed on screen switches to the first one left.
		remove.performClick();
		idle();
		assertEquals("Engadget removed from your Feeds", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getCount());
		// Articles are deleted asynchronously, so the test polls until the table is empty.
		waitFor(() -> count(activity, DataProvider.ARTICLES_URI) == 0);
		assertEquals("  News Desk | The New Yorker", activity.getTitle().toString());
		assertEquals("http://www.newyorker.com/online/blogs/newsdesk/rss.xml", shownFeedUrl(activity));

		// Removing a feed not on screen leaves the screen as it is.
		list.getChildAt(2).findViewById(R.id.feed_remove_container).performClick();
		idle();
		assertEquals("  News Desk | The New Yorker", activity.getTitle().toString());
		// After Engadget went, the list was News Desk, SBN Dallas Cowboys, Simply Recipes; index 2
		// removed Simply Recipes.
		assertEquals(Arrays.asList("News Desk | The New Yorker", "SBN Dallas Cowboys"), texts(list));

		// With none left, Search feeds is shown.
		list.getChildAt(0).findViewById(R.id.feed_remove_container).performClick();
		// Two removals at index 0 take out the last two feeds.
		idle();
		list.getChildAt(0).findViewById(R.id.feed_remove_container).performClick();
		idle();
		assertEquals(0, count(activity, DataProvider.FEEDS_URI));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFeedsFragment);

		menu.findViewById(R.id.edit_feeds_container).performClick();
		idle();
		// Leaving edit mode puts back the remove icon.
		assertEquals(activity.getDrawable(R.drawable.remove).getConstantState(), edit.getBackground().getConstantState());
	}

	@Test
	public void aboutShowsTheDialogAndItsButtonClosesIt() {
		MyFeedsActivity activity = TestHost.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.about_dialog_content)));
		// The positive button alone is enough to dismiss the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}
}
