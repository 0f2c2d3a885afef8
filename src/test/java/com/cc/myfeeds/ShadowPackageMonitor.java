/*
 * Robolectric shadow for the hidden PackageMonitor class that replaces register with an empty
 * body. With isInAndroidSdk false, Robolectric matches the target by its class name rather than by
 * a compile-time reference.
 */
package com.cc.myfeeds;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric 4.18.1 can't register package monitors on SDK 35, which the model behind
 * ShareActionProvider does when ArticleActivity sets its share intent. Here that registration does
 * nothing, as no package changes while a test runs.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	/**
	 * Nothing is registered, so no package-change callback ever arrives while a test runs.
	 */
	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}
}
