/*
 * Utility methods for the feed app: they fetch feed text over HTTP or from bundled assets, parse
 * feed date strings into epoch milliseconds and format them back as relative or absolute labels,
 * answer calendar questions, and check the network and screen. Every method is static except
 * getCurrentMonth, and no mutable state is shared between calls. The date formatters all compare a
 * timestamp against the current clock and the time elapsed since local midnight, so the same input
 * gives different output depending on when it is called.
 */
package com.cc.myfeeds.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.cc.myfeeds.ui.globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils {
	
	/**
	 * English month names indexed like Calendar.MONTH, so index 0 is January and index 11 is
	 * December.
	 */
	public static String[] mMonths = new String[] {
		    "January", "February", "March", "April", "May",
		    "June", "July", "August", "September", "October",
		    "November", "December"
		};
	
	
	
	
	/**
	 * Returns the whole response body as one string, or null if an IOException occurs. Lines are
	 * appended without separators, so line breaks are dropped from the result.
	 */
	public static String getFeed(String url, boolean setJsonHeader) {
		HttpClient httpclient = null;
		String feedsSource = null;
		StringBuilder sb = new StringBuilder();
		InputStream content = null;
		    try {
		    	
		    	// Both the connect timeout and the socket read timeout come from globals, so a
		    	// stalled server ends in an IOException instead of blocking forever.
		    	HttpParams params = new BasicHttpParams();
		    	HttpConnectionParams.setConnectionTimeout(params, globals.TIMEOUT_CONNECTION);
			    HttpConnectionParams.setSoTimeout(params, globals.TIMEOUT_SOCKET);
		    	
		        httpclient = new DefaultHttpClient(params);
		        HttpGet httpget = new HttpGet(url);
		        // The Accept header is added only when the caller asks for JSON.
		        if (setJsonHeader)
		        	httpget.addHeader("Accept", "application/json");
		        HttpResponse response = httpclient.execute(httpget);
		        
		        content = response.getEntity().getContent();
		        
		        BufferedReader buffReader = new BufferedReader(new InputStreamReader(content, "utf-8"));
		        String line = null;
		        
		        while ((line = buffReader.readLine()) != null)
		        	sb.append(line);
		        
		        feedsSource = sb.toString();
		        
		        
		    } catch (IOException ioe) {
		        ioe.printStackTrace();
		    } finally {
		    	// The stream is closed before the connection manager is shut down, and both steps
		    	// run on success or failure.
		    	if (content != null)
		    		try { content.close(); } catch (IOException ioe) {ioe.printStackTrace();}
		    	httpclient.getConnectionManager().shutdown();
		    }
		    
		    return feedsSource;
	}
	
	/**
	 * Reads an asset file in the platform default charset. On any exception it returns whatever
	 * text was read so far, which may be an empty string.
	 */
	public static String getFeedFromAssets(Context ctx, String filename) {
    	StringBuffer buffer = new StringBuffer();
    	
    	try {
    		int nb_chars_read_at_a_time = 8000;
    		InputStream is = ctx.getAssets().open(filename);
    		InputStreamReader isr = new InputStreamReader(is);
    		
    		char[] inputBuffer = new char[nb_chars_read_at_a_time];
    		int ret = isr.read(inputBuffer, 0, nb_chars_read_at_a_time);
    		
    		while (ret != -1) {
    			String read = new String(inputBuffer);
    			// The char array keeps stale characters from earlier passes, so only the first ret
    			// characters are taken. For example, a 9000-char file gives one 8000-char pass,
    			// then a pass that reads 1000.
    			buffer.append(read.substring(0, ret)); 
    			
    			ret = isr.read(inputBuffer, 0, nb_chars_read_at_a_time);
    		}
    		
    		isr.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return buffer.toString();
    }
	
	
	/**
     * Executes an AsyncTask on a thread pool where supported.
     * 
     * @param task
     *            the task to execute
     * @param params
     *            any parameters to the task
     */
    @SuppressLint("NewApi")
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task,
            T... params) {
        // On API 13 or later, tasks go to the shared thread pool so that several can run in
        // parallel; on older versions the plain execute call is used.
        if (globals.api13OrLater) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
	
	
	public static double screenDiagonal(Activity activity) {
        int densityDpi, screenWidth, screenHeight;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;
        // Pixel sizes are divided by dots per inch to get inches, and the diagonal comes from
        // Pythagoras.
        screenWidth = displayMetrics.widthPixels / densityDpi;
        screenHeight = displayMetrics.heightPixels / densityDpi;
        double screenDiagonal = Math.sqrt((screenWidth * screenWidth) + (screenHeight * screenHeight));
        
        return screenDiagonal;
	}
	
	public static boolean onWiFi(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo counts as not on Wi-Fi, and "connecting" counts as on.
		return mWifi != null && mWifi.isConnectedOrConnecting();
	}
	
	public static Long articleDateToMilliseconds(String in) {
		// Expects the Date.toString() layout, e.g. "Mon Mar 10 20:06:42 EST 2014", with English
		// names. Any parse failure returns 0.
		SimpleDateFormat formatter_in = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
		Date date = null;
		try {
			date = formatter_in.parse(in);
		} catch (ParseException pe) {
		}
		
		return date != null ? date.getTime() : 0L;
	}
	
	/**
	 * Formats the time as in "Monday Mar 10, 2014 8:06 PM", using the default locale and time
	 * zone.
	 */
	public static String millisecondsToFullDate(Long ms) {
		String out = null;
		Date date = new Date(ms);
		if (date != null) {
			SimpleDateFormat formatter_out = new SimpleDateFormat ("EEEE MMM d, yyyy h:mm a");
			out = formatter_out.format(date);
		}
		
		return out;
	}
	
	/**
	 * Chooses a label by age. Within today it gives minutes or hours, for example "2 hours ago"
	 * for a time 2.5 h old when it is now 10:00. Since local midnight the previous day it gives
	 * "Yesterday, 8:00 PM". Anything older gets the full weekday and date. Future times have a
	 * negative age, which is below every threshold, so they read "less than a minute ago".
	 */
	public static String millisecondsToDate(Long ms) {
		String out = null;
		Date published = new Date(ms);
		if (published != null) {
    		Calendar now = Calendar.getInstance();
    			    		
    		long age = now.getTimeInMillis() - published.getTime();
    		// Time since local midnight, to the second (milliseconds ignored). For example,
    		// 10:30:15 gives 37,815,000 ms.
    		long millisecondsFromLastMidnight = 
    				now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + 
    				now.get(Calendar.MINUTE) * 60 * 1000 + 
    				now.get(Calendar.SECOND) * 1000;

    		// An age shorter than the time since midnight means the item falls on today's calendar
    		// day.
    		if (age < millisecondsFromLastMidnight) {
    			if (age < 60 * 1000) {
    				out = "less than a minute ago";
    			} else if (age < 2 * 60 * 1000) {
    				out = "1 minute ago";
    			} else if (age < 60 * 60 * 1000) {
    				out = Integer.toString((int)Math.floor((age)/(60 * 1000))) + " minutes ago";
    			} else if (age < 2 * 60 * 60 * 1000) {
    				out = "1 hour ago";
    			} else if (age < 24 * 60 * 60 * 1000) {
    				out = Integer.toString((int)Math.floor((age)/(60 * 60 * 1000))) + " hours ago";
    			} 
    		} else if (age < 24 * 60 * 60 * 1000 + millisecondsFromLastMidnight) {
    			out = "Yesterday, ";
    			SimpleDateFormat formatter_out = new SimpleDateFormat ("h:mm a");
    			out += formatter_out.format(published);
    		} else {
    			SimpleDateFormat formatter_out = new SimpleDateFormat ("EEEE, MMMM d, h:mm a");
    			out = formatter_out.format(published);
    		}
    	}
		
		return out;
	}
	
	
	/**
	 * Same age buckets as millisecondsToDate, but with shorter labels: "Yesterday" has no time,
	 * and older items show as "Mon, Mar 10".
	 */
	public static String millisecondsToShortDate(Long ms) {
		String out = null;
		Date published = new Date(ms);
		if (published != null) {
    		Calendar now = Calendar.getInstance();
    			    		
    		long age = now.getTimeInMillis() - published.getTime();
    		long millisecondsFromLastMidnight = 
    				now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + 
    				now.get(Calendar.MINUTE) * 60 * 1000 + 
    				now.get(Calendar.SECOND) * 1000;
    		if (age < millisecondsFromLastMidnight) {
    			if (age < 60 * 1000) {
    				out = "< 1 minute ago";
    			} else if (age < 2 * 60 * 1000) {
    				out = "1 minute ago";
    			} else if (age < 60 * 60 * 1000) {
    				out = Integer.toString((int)Math.floor((age)/(60 * 1000))) + " minutes ago";
    			} else if (age < 2 * 60 * 60 * 1000) {
    				out = "1 hour ago";
    			} else if (age < 24 * 60 * 60 * 1000) {
    				out = Integer.toString((int)Math.floor((age)/(60 * 60 * 1000))) + " hours ago";
    			}
    		} else if (age < 24 * 60 * 60 * 1000 + millisecondsFromLastMidnight) {
    			out = "Yesterday";
    		} else {
    			SimpleDateFormat formatter_out = new SimpleDateFormat ("EEE, MMM d");
    			out = formatter_out.format(published);
    		}
    	}
		
		return out;
	}
	
	/**
	 * Like millisecondsToDate, but items from 2 to 5 calendar days back read "N days ago", and
	 * anything older shows only the month and day.
	 */
	public static String millisecondsToFeaturedDate(Long ms) {
		String out = null;
		Date published = new Date(ms);
		if (published != null) {
    		Calendar now = Calendar.getInstance();
    			    		
    		long age = now.getTimeInMillis() - published.getTime();
    		long millisecondsFromLastMidnight = 
    				now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + 
    				now.get(Calendar.MINUTE) * 60 * 1000 + 
    				now.get(Calendar.SECOND) * 1000;

    		if (age < millisecondsFromLastMidnight) {
    			if (age < 60 * 1000) {
    				out = "less than a minute ago";
    			} else if (age < 2 * 60 * 1000) {
    				out = "1 minute ago";
    			} else if (age < 60 * 60 * 1000) {
    				out = Integer.toString((int)Math.floor((age)/(60 * 1000))) + " minutes ago";
    			} else if (age < 2 * 60 * 60 * 1000) {
    				out = "1 hour ago";
    			} else if (age < 24 * 60 * 60 * 1000) {
    				out = Integer.toString((int)Math.floor((age)/(60 * 60 * 1000))) + " hours ago";
    			} 
    		} else if (age < 24 * 60 * 60 * 1000 + millisecondsFromLastMidnight) {
    			out = "Yesterday, ";
    			SimpleDateFormat formatter_out = new SimpleDateFormat ("h:mm a");
    			out += formatter_out.format(published);
    		} else if (age < 5 * 24 * 60 * 60 * 1000 + millisecondsFromLastMidnight){
    			// Whole days are counted past yesterday's start, plus one. For example, at 10:00 a
    			// time 73 h old gives (73 − 10) / 24 = 2, then 2 + 1 = 3, so "3 days ago".
    			out = Integer.toString((int)Math.floor(1 + (age - millisecondsFromLastMidnight)/(24 * 60 * 60 * 1000))) + " days ago";
    		} else {
    			SimpleDateFormat formatter_out = new SimpleDateFormat ("MMMM d");
    			out = formatter_out.format(published);
    		}
    	}
		
		return out;
	}
	
	/**
	 * Takes a zero-based month as in Calendar.MONTH. Returns the weekday of the 1st, from
	 * Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
	 */
	public static int getFirstDayOfMonth(int nMonth, int nYear) {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.YEAR, nYear);
		cal.set(Calendar.MONTH, nMonth);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		 
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	public int getCurrentMonth(){
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.MONTH);
	}
	
	public static int getCurrentYear(){
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}
	
	public static int getNumberDaysInMonth(int nMonth, int nYear) {
		Calendar cal = Calendar.getInstance();
		// Day 1 first, so today's day of month can't roll a short month into the next one.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, nMonth);
		cal.set(Calendar.YEAR, nYear);
		// Returns the real length of the month, leap years included. For example, month 1 of 2024
		// gives 29.
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Upcoming dates report their own year. Past dates and the present moment report the current
	 * year instead.
	 */
	public static int getGameYear(long dateLong) {

		Date now = new Date();
		Date gameDate = new Date(dateLong);
		
		int year = 0;

		if (now.getTime() < gameDate.getTime()) {
			//is upcoming
			Calendar cal = Calendar.getInstance();
			cal.setTime(gameDate);
			year = cal.get(Calendar.YEAR);
		} else {
			//is past or current
			year = getCurrentYear();
		}
		
		return year;
	}
	
	public static String getLocalTime(Long time) {
		Date date = new Date(time);
		// "K" is the hour from 0 to 11 with no AM/PM marker. For example, 13:05 gives "1:05" and
		// 12:00 gives "0:00".
		SimpleDateFormat formatter_out = new SimpleDateFormat ("K:mm");
		String out = formatter_out.format(date);
		return out;
	}
	
	/**
	 * Splits the text into 1000-char chunks so that long feeds fit Logcat's per-line limit. The
	 * loop stops after the first chunk shorter than 1000. For example, 2500 chars log as 1000,
	 * 1000 and 500.
	 */
	public static void logFeed(String tag, String feed) {
		int position = 0;
		int delta = 0;
		
		do {
			delta = Math.min(1000, feed.length() - position);
			android.util.Log.d(tag, (String)feed.subSequence(position, position + delta));
			position += delta;
		} while (delta >= 1000);
	}
	
	public static void log_bundle(Bundle b) {
		android.util.Log.d("bundle", "bundle: " + b);
		if (b != null && b.size() > 0) {
			int content = b.describeContents(); 
			android.util.Log.d("bundle", "content: " + content);
			for (int i = 0; i < b.size(); i++) {
				
			}
		}
	}
	
	public static String getViewAddress(View view){
		if (view == null)
			return null;
		String str = view.toString();
		// Returns the text after the first '@' in View.toString(), which is normally the identity
		// hash in hex. Without an '@', indexOf gives −1 and the whole string is returned.
		return str.subSequence(str.indexOf("@") + 1, str.length()).toString();
	}
	
	   
    public static void logMemoryInfo()
    {
        // Each size in bytes is divided by 0x100000 (1,048,576) to give megabytes with two
        // decimals.
        Log.d(globals.TAG, "Native heap:  total:" + 
            String.format("%.2fMB", (float)Debug.getNativeHeapSize()/(float)0x100000L) + 
            "  used:"+ 
            String.format("%.2fMB", (float)Debug.getNativeHeapAllocatedSize()/(float)0x100000L) + 
            "  free:" + 
            String.format("%.2fMB", (float)Debug.getNativeHeapFreeSize()/(float)0x100000L));
        
    }
    
    
    //transform date from such as  Mon, 10 Mar 2014 20:06:42 -0500
    public static long transformGoogleRssItemDate(String rssPubDate) {
    	// Stays 0 when the date can't be parsed.
    	long timeInMillis = 0;
		try {
			// "Z" parses a numeric offset like -0500. Names are English whatever the device's
			// language. Any parse failure returns 0.
			SimpleDateFormat formatter_in = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			Date date = formatter_in.parse(rssPubDate);
			timeInMillis = date.getTime();
		} catch (Exception e) {
		}
		
		return timeInMillis;
    }
    
}
