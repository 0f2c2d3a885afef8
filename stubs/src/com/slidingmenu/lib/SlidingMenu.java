/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no package registry serves.
 * Written for MyFeeds from the calls its activity makes: a content view above that slides right
 * to uncover a menu view behind it, by toggle() or by a horizontal swipe on the content.
 */
package com.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A horizontal swipe anywhere on the content opens and closes the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Swipes are ignored; only toggle() and showContent() move the content. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_MS = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;

	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private int mTouchMode = TOUCHMODE_FULLSCREEN;
	private boolean mOpen;

	private float mDownX;
	private float mDownY;
	private float mDownTranslation;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mFadePaint.setColor(Color.BLACK);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/** Puts the view behind, as the menu. */
	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu);
	}

	/** Puts the view above, as the content. */
	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content);
	}

	/** How much of the content, in pixels, stays in view while the menu is open. */
	public void setBehindOffset(int px) {
		mBehindOffset = px;
		if (mOpen) {
			mAbove.setTranslationX(menuWidth());
		}
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How dark the menu is while the content covers it, from 0 (not at all) to 1 (black). */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void toggle() {
		slideTo(!mOpen);
	}

	public void showContent() {
		slideTo(false);
	}

	private int menuWidth() {
		return Math.max(0, getMeasuredWidth() - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The menu is as wide as the content's slide, so it is all in view when open.
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOpen) {
			mAbove.setTranslationX(menuWidth());
		}
	}

	private void slideTo(final boolean open) {
		mOpen = open;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.animate().cancel();
		mAbove.animate().translationX(open ? menuWidth() : 0).setDuration(ANIMATION_MS)
				.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						invalidate();
					}
				})
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// A closed menu is hidden, so nothing behind the content takes touches.
						if (!mOpen) {
							mBehind.setVisibility(View.INVISIBLE);
						}
						invalidate();
					}
				});
	}

	private void startDrag() {
		mDragging = true;
		mAbove.animate().cancel();
		mBehind.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mTouchMode == TOUCHMODE_NONE) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownTranslation = mAbove.getTranslationX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// Only a mostly horizontal move that starts on the content takes the touch.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && mDownX >= mDownTranslation) {
				startDrag();
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchMode == TOUCHMODE_NONE) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				startDrag();
			}
			if (mDragging) {
				float t = Math.max(0, Math.min(menuWidth(), mDownTranslation + dx));
				mAbove.setTranslationX(t);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				slideTo(mAbove.getTranslationX() > menuWidth() / 2f);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int edge = (int) mAbove.getTranslationX();
		if (edge <= 0) {
			return;
		}
		int width = menuWidth();
		if (mFadeDegree > 0 && width > 0) {
			// The more of the menu the content covers, the darker the menu.
			float covered = 1f - Math.min(1f, edge / (float) width);
			mFadePaint.setAlpha((int) (255 * mFadeDegree * covered));
			canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
		}
		if (mShadowDrawable != null && mShadowWidth > 0) {
			mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
