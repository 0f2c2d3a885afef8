/*
 * Exercises the feed search screen reached from the side menu. The test first registers a canned
 * /find reply, then types a query, and checks three things: the results list, the add and remove
 * toggle with its toasts and the feed counts, and that a blank query leaves the earlier results in
 * place.
 */
package com.cc.myfeeds.ui;

import static com.cc.myfeeds.TestHost.texts;
import static com.cc.myfeeds.TestHost.waitFor;
import static com.cc.myfeeds.ui.MyFeedsActivityTest.count;
import static com.cc.myfeeds.ui.MyFeedsActivityTest.idle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cc.myfeeds.R;
import com.cc.myfeeds.TestHost;
import com.cc.myfeeds.data.DataProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFeedsFragmentTest {

	@Before
	public void setUp() {
		TestHost.startProviders();
	}

	/**
	 * Compares constant states, because two getDrawable calls never return the same instance.
	 */
	static void assertIcon(MyFeedsActivity activity, int drawable, ImageView icon) {
		assertEquals(activity.getDrawable(drawable).getConstantState(), icon.getDrawable().getConstantState());
	}

	@Test
	public void searchListsTheFeedsFoundAndAddsOrRemovesThem() throws Exception {
		// The typed " tech news " is expected to arrive trimmed, with spaces turned into plus. The
		// reply holds two URLs that differ only in case, and one title written with an HTML
		// entity.
		TestHost.answer("/find?v=1.0&q=tech+news", "{\"responseData\":{\"entries\":["
				+ "{\"url\":\"http://feeds.test/tech.xml\",\"title\":\"Tech News\",\"contentSnippet\":\"Gadgets\",\"link\":\"http://feeds.test\"},"
				+ "{\"url\":\"http://feeds.test/TECH.xml\",\"title\":\"Tech News again\",\"contentSnippet\":\"Same feed\",\"link\":\"http://feeds.test\"},"
				+ "{\"url\":\"http://feeds.test/daily.xml\",\"title\":\"Daily &amp; Tech\",\"contentSnippet\":\"Every day\",\"link\":\"http://feeds.test\"}]},"
				+ "\"responseStatus\":200}");
		MyFeedsActivity activity = TestHost.launch();
		activity.toggle();
		idle();
		activity.findViewById(R.id.search_container).performClick();
		idle();
		assertEquals("  Search feeds", activity.getTitle().toString());

		EditText words = (EditText) activity.findViewById(R.id.search_edit_text_view);
		ListView results = (ListView) activity.findViewById(R.id.feeds_list_view);
		words.setText(" tech news ");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Two rows, not three: the TECH.xml entry is not listed alongside tech.xml, and the entity
		// shows decoded as "Daily & Tech". Each row gives title then snippet.
		waitFor(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 2);
		assertEquals(Arrays.asList("Tech News", "Gadgets", "Daily & Tech", "Every day"), texts(results));

		ImageView add = (ImageView) results.getChildAt(0).findViewById(R.id.feed_add);
		assertIcon(activity, R.drawable.add, add);
		add.performClick();
		assertEquals("Tech News added to your Feeds", ShadowToast.getTextOfLatestToast());
		assertIcon(activity, R.drawable.remove, add);
		// 5 is the four seeded feeds plus Tech News. The side menu list shows the same count.
		assertEquals(5, count(activity, DataProvider.FEEDS_URI));
		assertEquals(5, ((ListView) activity.findViewById(R.id.subscriptions_list)).getCount());

		// The same icon now removes the feed it added.
		add.performClick();
		assertEquals("Tech News removed from your Feeds", ShadowToast.getTextOfLatestToast());
		assertIcon(activity, R.drawable.add, add);
		assertEquals(4, count(activity, DataProvider.FEEDS_URI));

		// A blank query starts nothing.
		words.setText("   ");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// The spinner never shows for a blank query, and the two earlier results stay on screen.
		assertEquals(View.GONE, activity.findViewById(R.id.feeds_spinner).getVisibility());
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(2, results.getCount());
	}
}
