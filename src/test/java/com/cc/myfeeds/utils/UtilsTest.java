package com.cc.myfeeds.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void feedDatesAreParsedWithTheirOffset() {
		assertEquals(1394500002000L, Utils.transformGoogleRssItemDate("Mon, 10 Mar 2014 20:06:42 -0500"));
		assertEquals(1394482002000L, Utils.transformGoogleRssItemDate("Mon, 10 Mar 2014 20:06:42 +0000"));
		assertEquals(0L, Utils.transformGoogleRssItemDate("10/03/2014"));
	}

	@Test
	public void articleDatesSayTodayYesterdayOrTheDay() {
		assertEquals("less than a minute ago", Utils.millisecondsToDate(System.currentTimeMillis()));

		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long lateYesterday = midnight.getTimeInMillis() - 60 * 60 * 1000;
		assertEquals("Yesterday, " + new SimpleDateFormat("h:mm a").format(new Date(lateYesterday)),
				Utils.millisecondsToDate(lateYesterday));

		long older = lateYesterday - 2 * 24 * 60 * 60 * 1000;
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, h:mm a").format(new Date(older)), Utils.millisecondsToDate(older));
	}
}
