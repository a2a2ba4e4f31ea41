/*
 * A WebView that reports reaching the bottom of its content to one optional listener, checking the
 * scroll position each time the view over-scrolls.
 */
package com.talmetro.guardian.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class TalmetroWebView extends WebView {

	public static final Class C = TalmetroWebView.class;

	public OnBottomReachedListener mOnBottomReachedListener = null;

	public TalmetroWebView(Context context) {
		super(context);
	}
	
	public TalmetroWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnBottomReachedListener (OnBottomReachedListener bottomReachedListener){
		mOnBottomReachedListener = bottomReachedListener;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		int height = getHeight();
		// The bottom is reached once scrollY is at least the scroll range minus the visible
		// height; for a range of 3000 and height 800, scrollY 2200 fires. Every over-scroll event
		// at the bottom calls the listener again.
		if (scrollY >= computeVerticalScrollRange() - height && mOnBottomReachedListener != null) {
			mOnBottomReachedListener.onBottomReached(this);	
		}
	}

	/**
	 * Notified when the web view is scrolled to its bottom.
	 */
	public interface OnBottomReachedListener {
		void onBottomReached(View view);
	}

}
