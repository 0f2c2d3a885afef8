/*
 * Tests the date helpers and the failure paths of the image and JSON helpers in Utils,
 * ImageStoreUtils and JSONUtilities. The date strings are read under a French default locale to
 * show that parsing does not follow the device language. Relative labels are checked against the
 * same SimpleDateFormat patterns under the test's own clock.
 */
package com.cc.myfeeds.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void feedDatesAreParsedWithTheirOffset() {
		assertEquals(1394500002000L, Utils.transformGoogleRssItemDate("Mon, 10 Mar 2014 20:06:42 -0500"));
		// The same wall time at +0000 is five hours earlier: 1394500002000 - 1394482002000 =
		// 18000000 ms.
		assertEquals(1394482002000L, Utils.transformGoogleRssItemDate("Mon, 10 Mar 2014 20:06:42 +0000"));
		// A date in another format gives 0.
		assertEquals(0L, Utils.transformGoogleRssItemDate("10/03/2014"));

		// Feeds name days and months in English whatever the device's language.
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRANCE);
			assertEquals(1394500002000L, Utils.transformGoogleRssItemDate("Mon, 10 Mar 2014 20:06:42 -0500"));
			// A Date.toString-style date with EST (-0500) names the same instant as the -0500 date
			// above.
			assertEquals(1394500002000L, (long) Utils.articleDateToMilliseconds("Mon Mar 10 20:06:42 EST 2014"));
			assertEquals(0L, (long) Utils.articleDateToMilliseconds("10/03/2014"));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void articleDatesSayTodayYesterdayOrTheDay() {
		assertEquals("less than a minute ago", Utils.millisecondsToDate(System.currentTimeMillis()));

		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// One hour before today's midnight is 11 pm yesterday.
		long lateYesterday = midnight.getTimeInMillis() - 60 * 60 * 1000;
		assertEquals("Yesterday, " + new SimpleDateFormat("h:mm a").format(new Date(lateYesterday)),
				Utils.millisecondsToDate(lateYesterday));

		// Two days before that is past yesterday, so the full weekday-and-date form is expected.
		long older = lateYesterday - 2 * 24 * 60 * 60 * 1000;
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, h:mm a").format(new Date(older)), Utils.millisecondsToDate(older));
	}

	@Test
	public void whatCannotBeReadGivesNullOrFalseAndLeavesNoFile() throws Exception {
		File dest = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "image");
		// Nothing listens on port 1, so the copy fails, returns false and leaves no partial file
		// behind.
		assertFalse(ImageStoreUtils.copyImageFromUrlToFileSystem("http://localhost:1/none.jpg", dest));
		assertFalse(dest.exists());
		// A URL containing a space decodes to nothing.
		assertNull(ImageStoreUtils.decodeSampledBitmapFromUrl("http://feeds.test/a picture.jpg", 100, 100, true, 1));

		// Index 0 holds a string and index 1 a JSON null; neither is an object, so both give null.
		assertNull(JSONUtilities.getJsonObjectFromArray(new JSONArray("[\"text\", null, 1]"), 0));
		assertNull(JSONUtilities.getJsonObjectFromArray(new JSONArray("[\"text\", null, 1]"), 1));
	}
}
