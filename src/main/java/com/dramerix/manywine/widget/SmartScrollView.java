/*
 * A ScrollView that reports when scrolling starts and ends, and when the content leaves or returns
 * to the top. Scrolling counts as ended once no scroll change arrives for 100 ms, which is
 * detected by reposting one delayed task on every change. atTop starts true, so the first move
 * away from offset 0 reports onScrollUp.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {
	private OnScrollChangedListener scrollChangedListener;
	private boolean scrolling;
	private boolean atTop = true;

	private final Runnable scrollEndTask = new Runnable() {
		@Override
		public void run() {
			scrolling = false;
			if (scrollChangedListener != null) {
				scrollChangedListener.onScrollEnd();
			}
		}
	};

	public SmartScrollView(Context context) {
		super(context);
	}

	public SmartScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScanScrollChangedListener(OnScrollChangedListener listener) {
		scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, nothing is tracked, and scrolling and atTop keep their old values
		// until one is set.
		if (scrollChangedListener == null) {
			return;
		}
		if (!scrolling) {
			scrolling = true;
			scrollChangedListener.onScrollStart();
		}
		removeCallbacks(scrollEndTask);
		// Debounce: changes at 0, 40 and 90 ms lead to a single onScrollEnd at about 190 ms.
		postDelayed(scrollEndTask, 100);
		// Only crossings of offset 0 fire, so further scrolling below the top reports nothing
		// more.
		if (t <= 0 && !atTop) {
			atTop = true;
			scrollChangedListener.onScrollDown();
		} else if (t > 0 && atTop) {
			atTop = false;
			scrollChangedListener.onScrollUp();
		}
	}

	public interface OnScrollChangedListener {
		void onScrollStart();

		void onScrollEnd();

		/** 回到顶部 */
		void onScrollDown();

		/** 离开顶部 */
		void onScrollUp();
	}
}
