/*
 * A ViewPager whose swipe paging can be switched off. While the flag is set, it neither intercepts
 * nor consumes touches, so children still get taps and pages change only through code.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** 可关闭手势滑动的 ViewPager */
public class ControlScrollViewPager extends ViewPager {
	private boolean noScroll;

	public ControlScrollViewPager(Context context) {
		super(context);
	}

	public ControlScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here and in onTouchEvent lets the event pass on to children or parents
		// instead of moving the pager.
		return !noScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !noScroll && super.onTouchEvent(ev);
	}
}
