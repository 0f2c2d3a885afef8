/*
 * Shows a splash image and then opens the feeds screen. onCreate lays an overlay over the content
 * view, with a portrait or landscape picture chosen by the display's shape, and posts a message
 * delayed by one second. When the message arrives, MyFeedsActivity is started and the splash
 * finishes, unless the splash was destroyed or back was pressed first. The handler keeps only a
 * weak reference, so a pending message cannot keep a destroyed activity alive.
 */
package com.cc.myfeeds.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cc.myfeeds.R;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {
    private static final int LAUNCH_NEWS_TILES_ACTIVITY = 1;

    /**
     * Set in onDestroy so a message arriving late does not launch the next screen.
     */
    private boolean mOnDestroyTriggered = false;

    private static MainHandler mMainHandler;

    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        MainHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            // The reference is null once the activity has been garbage collected, and the message
            // is then dropped.
            if (activity != null) {
                activity.processMessage(msg);
            }
        }
    }

    private void processMessage(Message msg) {
        switch (msg.what) {
            case LAUNCH_NEWS_TILES_ACTIVITY:
                if (!mOnDestroyTriggered && !mBackKeyPressed) {
                    Intent i = new Intent(MainActivity.this, MyFeedsActivity.class);
                    startActivity(i);
                    // Finishing removes the splash from the back stack, so back from the feeds
                    // screen does not return to it.
                    finish();
                }
                break;
        }
    }

    private boolean mBackKeyPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View imageOverlay = new View(getBaseContext());
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        imageOverlay.setLayoutParams(params);

        if (getResources().getBoolean(R.bool.allow_landscape))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Portrait is chosen when width is less than height; a square display gets the landscape
        // image.
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            imageOverlay.setBackgroundResource(R.drawable.splash);
        } else {
            imageOverlay.setBackgroundResource(R.drawable.splash_land);
        }

        // The overlay is added to the window's content root, since no layout is set for this
        // activity.
        ViewGroup vg = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
        vg.addView(imageOverlay);

        // Show the splash for a second, then launch the feeds screen
        mMainHandler = new MainHandler(this);
        mMainHandler.sendEmptyMessageDelayed(LAUNCH_NEWS_TILES_ACTIVITY, 1000);
    }

    @Override
    protected void onDestroy() {
        mOnDestroyTriggered = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is still passed on to the default handling, which closes the splash; the flag stops
        // the delayed launch that follows.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            mBackKeyPressed = true;
        return super.onKeyDown(keyCode, event);
    }
}
