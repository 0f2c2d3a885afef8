/*
 * Static helpers shared by every test class. startProviders must run before each test: it creates
 * the content providers and clears the recorded answers and hit counts. answer starts one HTTP
 * server on the Feed API port on first use and maps each exact path and query to a JSON body,
 * while served counts every request. launchController and next build each activity from the Intent
 * the previous one recorded. waitFor pumps the main looper with real sleeps until a condition
 * holds.
 */
package com.cc.myfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cc.myfeeds.data.DataProvider;
import com.cc.myfeeds.data.RecentSuggestionProvider;
import com.cc.myfeeds.ui.MainActivity;
import com.cc.myfeeds.ui.MyFeedsActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the tests: creates the manifest's providers as Android does when the
 * app's process starts, starts activities the way the system would, and plays the Feed API on the
 * port the app's strings name, answering each request from the JSON a test gives it.
 */
public final class TestHost {

	/**
	 * Host and port here must match the address that answer binds the server to.
	 */
	public static final String FEED_API = "http://localhost:8089";
	/** The first of the feeds the app seeds on its first launch. */
	public static final String FIRST_FEED = "http://www.engadget.com/rss.xml";

	/**
	 * Concurrent maps are needed because the server's handler threads read answers and update
	 * served while the test thread writes to them.
	 */
	private static final Map<String, String> answers = new ConcurrentHashMap<>();
	private static final Map<String, Integer> served = new ConcurrentHashMap<>();
	/**
	 * Created once per JVM and never stopped, so later tests reuse the same server and only the
	 * contents of the maps change between tests.
	 */
	private static HttpServer server;

	private TestHost() {}

	public static void startProviders() {
		Robolectric.buildContentProvider(DataProvider.class).create();
		Robolectric.buildContentProvider(RecentSuggestionProvider.class).create();
		// The server and maps are static, so clearing here keeps one test's answers and counts
		// from leaking into the next.
		answers.clear();
		served.clear();
	}

	/** Answers a Feed API request: a path with its query, as the app sends it. */
	public static synchronized void answer(String pathAndQuery, String json) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", exchange -> {
				// The lookup key is the raw request URI, path plus query, so a test's key must
				// match what the app sends character for character.
				String body = answers.get(exchange.getRequestURI().toString());
				// Requests are counted whether or not an answer exists for them.
				served.merge(exchange.getRequestURI().toString(), 1, Integer::sum);
				// An unknown request still gets HTTP 200, but with a JSON body whose
				// responseStatus is 404. The app therefore sees a Feed API failure rather than a
				// transport error.
				byte[] bytes = (body == null ? "{\"responseData\":null,\"responseStatus\":404}" : body)
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				// The length is the UTF-8 byte count rather than the string length, so a body with
				// non-ASCII text is sent whole.
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			server.start();
		}
		// A later answer for the same key replaces the earlier one. The handler reads the map on
		// every request, so answers can be added after the server starts.
		answers.put(pathAndQuery, json);
	}

	/** How many times the Feed API was asked that path with its query. */
	public static int served(String pathAndQuery) {
		return served.getOrDefault(pathAndQuery, 0);
	}

	/** Answers the app's load request for that feed with these entries. */
	public static void answerLoad(String feedUrl, String feedTitle, String... entries) throws IOException {
		// Builds the key of the app's load request, which asks for up to 40 entries, and wraps the
		// entries in responseData.feed with responseStatus 200. Text is pasted in without JSON
		// escaping, so titles and entries must not contain quotes or backslashes.
		answer("/load?v=1.0&num=40&q=" + feedUrl, "{\"responseData\":{\"feed\":{\"title\":\"" + feedTitle
				+ "\",\"link\":\"http://feeds.test\",\"entries\":[" + String.join(",", entries) + "]}},\"responseStatus\":200}");
	}

	/** One Feed API entry; media, when given, is the JSON of its mediaGroups. */
	public static String entry(String title, String link, String date, String content, String media) {
		// The author is fixed and the contentSnippet is derived from the title: for example, title
		// X gives "Snippet of X". When media is null, the mediaGroups key is left out entirely.
		return "{\"title\":\"" + title + "\",\"link\":\"" + link + "\",\"author\":\"Ann Writer\",\"publishedDate\":\""
				+ date + "\",\"content\":\"" + content + "\",\"contentSnippet\":\"Snippet of " + title + "\""
				+ (media == null ? "" : ",\"mediaGroups\":" + media) + "}";
	}

	public static String image(String url, int width) {
		return "{\"url\":\"" + url + "\",\"type\":\"image/jpeg\",\"width\":" + width + "}";
	}

	/** Runs the main looper and lets background work (Volley, AsyncTask, loaders) go on until done. */
	public static void waitFor(BooleanSupplier done) {
		// Gives up after ten seconds of wall time by throwing an AssertionError, so a condition
		// that never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs only the main-looper tasks that are already due. The sleep between checks
			// gives background threads time to finish and post more tasks.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity and, once the splash has asked for it, the feeds screen. */
	public static ActivityController<MyFeedsActivity> launchController() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One second of looper time lets whatever the splash posted to open the next screen run.
		// Robolectric records that Intent instead of starting the activity.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MyFeedsActivity.class, next).setup();
	}

	public static MyFeedsActivity launch() {
		return launchController().get();
	}

	/** The activity the given one asked the system to start, started as the system would. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// If nothing was started, getNextStartedActivity gives null and this line throws
		// NullPointerException. A different activity gives an AssertionError that names it.
		if (!expected.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("started " + next.getComponent());
		}
		return Robolectric.buildActivity(expected, next).setup();
	}

	/** The texts of the TextViews below a view, in layout order, shown ones only. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A shown TextView ends the descent. Hidden views are skipped, and subclasses such as
		// buttons count as text too.
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
