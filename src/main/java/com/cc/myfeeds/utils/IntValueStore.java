/*
 * Holds one int and hands each value passed to setValue to at most one listener; registering again
 * replaces the earlier listener.
 */
package com.cc.myfeeds.utils;

public class IntValueStore {

	/**
	 * Package-private, so writes from this package skip the listener.
	 */
	int mValue;
	private ValueChangedListener mListener;
	
	public interface ValueChangedListener {
		public void onValueChanged(int value);
	}
	
	public IntValueStore(int initialValue) {
		mValue = initialValue;
	}
	
	public void setOnValueChangedListener(ValueChangedListener listener) {
		mListener = listener;
	}
	
	public void setValue(int value) {
		mValue = value;
		// notify listener
		if(mListener != null) {
			mListener.onValueChanged(mValue);
		}
	}
	
	public int getValue() {
		return mValue;
	}
	
}
