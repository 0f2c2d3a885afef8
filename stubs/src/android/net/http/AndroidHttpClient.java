/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android's current platform (and so
 * Robolectric's android-all) no longer holds: the three calls ImageStoreUtils makes, handed on to
 * Apache httpclient 4.5's DefaultHttpClient, as Utils.getFeed uses it (the 4.5 builder's TLS
 * classes clash with the older org.apache.http ones that android-all carries).
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {

	private final DefaultHttpClient client;

	private AndroidHttpClient(DefaultHttpClient client) {
		this.client = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// Unlike the platform class, which leaves redirects to the caller and sets timeouts, this
		// client keeps DefaultHttpClient's defaults.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return new AndroidHttpClient(client);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
