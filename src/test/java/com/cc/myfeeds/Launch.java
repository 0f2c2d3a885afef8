/*
 * Runs the whole app under Robolectric at a phone-sized configuration and writes two PNG
 * screenshots. The first is taken after the feeds have had time to load, the second with the side
 * menu open. TestHost creates the providers and walks from the splash to the feeds screen. The
 * test then alternates idling the paused main looper with real sleeps, so that fetches on
 * background threads can post their results back.
 */
package com.cc.myfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cc.myfeeds.ui.MyFeedsActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android would on a phone, from the launcher activity, and saves what
 * the screen shows to target/launch.png (feeds screen) and target/launch-menu.png (side menu open).
 * Not part of the test pass; README says how to run it. With the Feed API stand-in running, the
 * articles of feeds it can reach show as tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		TestHost.startProviders();
		MyFeedsActivity activity = TestHost.launch();
		// Give the first feed's articles a few seconds to arrive.
		long end = System.currentTimeMillis() + 4000;
		// Both kinds of time must pass. idleFor only advances the main looper's clock, while
		// network work runs on real threads that need wall-clock time before they post back.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		save(activity, "target/launch.png");
		System.out.println("Title: " + activity.getTitle());

		// Clicking the home item is what opens the side menu. The second idle lets that open
		// before the screen is drawn again.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		save(activity, "target/launch-menu.png");
		// Prints only the shown texts under the menu frame, in layout order, as gathered by
		// TestHost.texts.
		System.out.println("Side menu: " + TestHost.texts(activity.findViewById(com.cc.myfeeds.R.id.menu_frame)));
	}

	private static void save(MyFeedsActivity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: Bitmap.createBitmap throws when the width or
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
