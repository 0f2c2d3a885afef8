/*
 * Checks the two bundled catalogue screens reached from the side menu. Each opens from its menu
 * entry and lists headers and feeds. A feed can be added to or removed from the user's feeds,
 * which shows a toast and flips the row's icon between add and remove. The SBNation screen also
 * has an action bar toggle between list and grid, which must vanish once another screen replaces
 * it. Helpers read the side menu's feeds from its adapter and look up stored feeds and shown
 * action items.
 */
package com.cc.myfeeds.ui;

import static com.cc.myfeeds.TestHost.texts;
import static com.cc.myfeeds.TestHost.waitFor;
import static com.cc.myfeeds.ui.MyFeedsActivityTest.idle;
import static com.cc.myfeeds.ui.SearchFeedsFragmentTest.assertIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ActionMenuItemView;

import com.cc.myfeeds.R;
import com.cc.myfeeds.TestHost;
import com.cc.myfeeds.data.DataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CataloguesTest {

	@Before
	public void setUp() {
		TestHost.startProviders();
	}

	/**
	 * toggle opens the side menu. Idling after it, and again after the click, lets the menu open
	 * and the chosen fragment be swapped in before the caller looks.
	 */
	static MyFeedsActivity open(int entry) {
		MyFeedsActivity activity = TestHost.launch();
		activity.toggle();
		idle();
		activity.findViewById(entry).performClick();
		idle();
		return activity;
	}

	/** The feeds the side menu lists, shown or not. */
	static List<String> feedTitles(MyFeedsActivity activity) {
		// Reads the adapter's cursor rows, so feeds not drawn on screen are included, unlike with
		// texts.
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.subscriptions_list)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		return titles;
	}

	/** The action bar's item of that id, or null while it is not shown there. */
	static MenuItem shownActionItem(MyFeedsActivity activity, int id) {
		// An item that is not drawn as a shown action button anywhere under the decor view gives
		// null.
		return findActionItem(activity.getWindow().getDecorView(), id);
	}

	private static MenuItem findActionItem(View v, int id) {
		// Depth-first search; the first shown match wins.
		if (v instanceof ActionMenuItemView && v.isShown() && ((ActionMenuItemView) v).getItemData().getItemId() == id) {
			return ((ActionMenuItemView) v).getItemData();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MenuItem found = findActionItem(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static boolean stored(MyFeedsActivity activity, String title, String url) {
		// True only for exactly one row with both this title and this URL; a duplicate row or a
		// different URL gives false.
		Cursor c = activity.getContentResolver().query(DataProvider.FEEDS_URI, null, "title=? AND url=?",
				new String[] { title, url }, null);
		boolean found = c.getCount() == 1;
		c.close();
		return found;
	}

	@Test
	public void premiumListsTheCatalogueAndAddsOrRemovesAFeed() {
		MyFeedsActivity activity = open(R.id.premium_container);
		assertEquals("  Premium feeds", activity.getTitle().toString());
		AbsListView list = (AbsListView) activity.findViewById(R.id.premium_feeds_list_view);
		// Header rows and feed rows are counted together, so eight rows laid out means the whole
		// catalogue is shown. The third row is its first feed.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 8);
		assertEquals(Arrays.asList("Premium feeds", "Technology", "Loopback Tech News", "Gadgets, phones and software"),
				texts(list).subList(0, 4));
		assertEquals("Simply Recipes", texts(list.getChildAt(7)).get(0));
		// The eighth row starts with the remove icon while the third starts with add, so the icon
		// follows each feed's own stored state.
		assertIcon(activity, R.drawable.remove, (ImageView) list.getChildAt(7).findViewById(R.id.add));

		ImageView add = (ImageView) list.getChildAt(2).findViewById(R.id.add);
		assertIcon(activity, R.drawable.add, add);
		// One tap stores the feed under its catalogue title and URL and lists it in the side menu.
		// A second tap removes it and flips the icon back to add.
		add.performClick();
		assertEquals("Loopback Tech News added to your Feeds", ShadowToast.getTextOfLatestToast());
		assertIcon(activity, R.drawable.remove, add);
		assertTrue(stored(activity, "Loopback Tech News", "http://localhost:8089/feeds/tech.xml"));
		assertTrue(feedTitles(activity).contains("Loopback Tech News"));

		add.performClick();
		assertIcon(activity, R.drawable.add, add);
		assertFalse(feedTitles(activity).contains("Loopback Tech News"));
	}

	@Test
	public void sbnationListsThreeHeaderLevelsTogglesGridAndAddsTeams() {
		MyFeedsActivity activity = open(R.id.sbnation_container);
		MenuItem toggle = shownActionItem(activity, R.id.sbn_view_toggle);
		assertTrue(toggle != null);
		AbsListView list = (AbsListView) activity.findViewById(R.id.sbnation_feeds_list_view);
		AbsListView grid = (AbsListView) activity.findViewById(R.id.sbnation_feeds_grid_view);
		// Eleven rows in all, with three header levels before the first feed.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 11);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(Arrays.asList("NFL", "NFC", "NFC East", "Dallas Cowboys", "Blogging The Boys"), texts(list).subList(0, 5));
		assertIcon(activity, R.drawable.remove, (ImageView) list.getChildAt(3).findViewById(R.id.add));

		ImageView add = (ImageView) list.getChildAt(4).findViewById(R.id.add);
		// The toast and the stored title use the name the screen builds for this feed, checked
		// here together with its URL.
		add.performClick();
		assertEquals("SBN New York Giants added to your Feeds", ShadowToast.getTextOfLatestToast());
		assertTrue(stored(activity, "SBN New York Giants", "http://www.bigblueview.com/rss/current"));
		add.performClick();
		assertEquals("SBN New York Giants removed from your Feeds", ShadowToast.getTextOfLatestToast());
		assertFalse(feedTitles(activity).contains("SBN New York Giants"));

		// The toggle's icon shows the view the next tap gives.
		shadowOf(activity).clickMenuItem(R.id.sbn_view_toggle);
		idle();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Icons are compared by constant state, because each getDrawable call returns a new
		// Drawable object.
		assertEquals(activity.getDrawable(R.drawable.ic_list).getConstantState(), toggle.getIcon().getConstantState());
		// The grid shows the same entries in the same order as the list.
		assertEquals(Arrays.asList("NFL", "NFC", "NFC East", "Dallas Cowboys"), texts(grid).subList(0, 4));
		shadowOf(activity).clickMenuItem(R.id.sbn_view_toggle);
		idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(activity.getDrawable(R.drawable.ic_grid).getConstantState(), toggle.getIcon().getConstantState());

		// Leaving the catalogue hides its toggle.
		activity.switchContent(SearchFeedsFragment.class, null);
		idle();
		// switchContent replaces the catalogue fragment. After that, the toggle is no longer a
		// shown action item.
		assertNull(shownActionItem(activity, R.id.sbn_view_toggle));
	}
}
