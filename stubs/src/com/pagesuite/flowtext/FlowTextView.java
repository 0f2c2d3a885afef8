/*
 * Stand-in for FlowTextView (com.pagesuite.flowtext), which no package registry serves. MyFeeds
 * only casts to it and sets text and size, so a plain TextView does that work.
 */
package com.pagesuite.flowtext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text does not flow around child views here.
 */
public class FlowTextView extends TextView {

	public FlowTextView(Context context) {
		super(context);
	}

	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
