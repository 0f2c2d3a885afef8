/*
 * Plays a video inside a full-screen WebView. onCreate takes a URL from the intent extras, cuts
 * the video id out of it, builds an autoplaying embed URL and loads a small HTML page whose iframe
 * is sized to the body. If there are no extras, or setup throws any exception, the activity
 * finishes. The Back key clears the page and then finishes.
 */
package com.cc.myfeeds.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cc.myfeeds.R;

@SuppressLint("SetJavaScriptEnabled")
public class VideoPlayerActivity extends Activity {
	
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * The key under which the caller puts the video URL in the extras.
     */
    public static final String VIDEO_URL_KEY = "VIDEO_URL_KEY";
	private WebView mWebView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to happen before setContentView, or the window feature request would fail.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Bundle b = getIntent().getExtras();
		if (b != null) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			String videoUrl = b.getString(VIDEO_URL_KEY);

			setContentView(R.layout.activity_video_player);
			try {
				mWebView = (WebView) findViewById(R.id.webview);
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);
				// JavaScript is needed for the page's onload sizing function and for the embedded
				// player.
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setPluginsEnabled(true);
				mWebView.setWebChromeClient(new WebChromeClient() {

				});
				mWebView.setWebViewClient(new WebViewClient() {
	                @Override
	                public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                    // Returning true stops any navigation started inside the page from
	                    // loading.
	                    return true; //Do nothing with the url
	                }
	            });
				// The page is loaded from a string, using a custom base URL.
				mWebView.loadDataWithBaseURL("myfeeds://fake.fake", getHtml(getEmbedUrl(videoUrl)), "text/html", "utf-8", null);
				mWebView.requestFocus(); 
			} catch (Exception e) {
				finish();
			}
		} else {
			//Error if we get here.
			finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        		if (mWebView != null) {
        			// Replacing the content with an empty page stops playback before the activity
        			// closes.
        			mWebView.loadDataWithBaseURL("myfeeds://fake.fake", null, "text/html", "utf-8", null);
        		}
            finish();
            return false;
        }
        // If it wasn't the Back key, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The id is the text between the first '=' and "&feature=youtube_gdata", e.g.
	 * "watch?v=abc&feature=youtube_gdata" gives "abc" and the URL ".../embed/abc?autoplay=1".
	 */
	private String getEmbedUrl(String videoUrl) {
		int s = videoUrl.indexOf("=") + 1;
    		int e = videoUrl.indexOf("&feature=youtube_gdata");
		String youtubeVideoId = videoUrl.substring(s,e);
		String embedUrl = "http://www.youtube.com/embed/" + youtubeVideoId + "?autoplay=1";
		return embedUrl;
	}
	
	/**
	 * Builds a black page whose onload script sets the iframe's height and width to the body's
	 * offset dimensions.
	 */
	private String getHtml(String embedUrl) {
		String html = "<html><head><style type=\"text/css\">";
		html += "body { width:100%; height:100%; background-color:black; }";
		html += "</style><script>";
		html += "function sizeiFrame() {";
		html += "var body = document.getElementById('body');";
		html += "var player = document.getElementById('ytplayer');";
		html += "player.style.height = body.offsetHeight;";
		html += "player.style.width = body.offsetWidth;";
		html += "}";
		html += "</script></head>";
		html += "<body id=\"body\" onload=\"sizeiFrame();\">";
		html += "<iframe id=\"ytplayer\" type=\"text/html\" src=\"" +
				embedUrl +
				"\" frameborder=\"0\"/>";
		html += "</body></html>";
		return html;
	}
}
