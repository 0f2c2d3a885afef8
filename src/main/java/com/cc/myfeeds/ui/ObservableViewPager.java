/*
 * A ViewPager that stops intercepting a touch when a nested ViewPager lies under the touch point,
 * so the inner pager receives the swipe instead of this one.
 */
package com.cc.myfeeds.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ObservableViewPager extends ViewPager {

	/**
	 * One static Rect reused by every hit test; each getHitRect call overwrites it.
	 */
	private static final Rect TEMP_RECT = new Rect();

	public ObservableViewPager(Context context) {
		super(context);
	}

	public ObservableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);

		// Let a nested ViewPager under the touch point handle the event
		if (hasViewPagerUnderneath(this, ev.getX(), ev.getY())) {
			// Returning false lets the event go on to the child views under the touch.
			result = false;
		}

		return result;
	}

	private String describeAction(MotionEvent ev) {
		String ret = "";
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ret = "DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			ret = "MOVE";
			break;
		case MotionEvent.ACTION_UP:
			ret = "UP";
			break;
		}
		return ret;
	}

	/**
	 * Depth-first search: adds the parent's scroll to the point, tests each ViewGroup child's hit
	 * rect, and recurses with the point shifted into the child's coordinates; stops at the first
	 * match and skips non-ViewGroup children.
	 */
	private boolean hasViewPagerUnderneath(ViewGroup parent, float x, float y) {
		boolean found = false;
		int count = parent.getChildCount();
		float xOffset = x + parent.getScrollX();
		float yOffset = y + parent.getScrollY();
		for (int i = 0; i < count && !found; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				ViewGroup childViewGroup = (ViewGroup) child;
				Rect r = TEMP_RECT;
				childViewGroup.getHitRect(r);
				if (r.contains((int) xOffset, (int) yOffset)) {

					if (child instanceof ViewPager) {
						found = true;
					} else {
						found = hasViewPagerUnderneath(childViewGroup, xOffset
								- child.getX(), yOffset - child.getY());
					}
				}

			}
		}
		return found;
	}
}
