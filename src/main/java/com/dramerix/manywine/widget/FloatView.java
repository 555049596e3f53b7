/*
 * An image button tied to a RecyclerView. It appears once the list has scrolled down more than the
 * list's own height, and a tap jumps back to the first item. The optional listener is told after
 * the jump.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** 列表滑过一屏后出现的回到顶部按钮 */
public class FloatView extends ImageView {
	private RecyclerView recyclerView;
	private FloatScrollListener floatScrollListener;

	public FloatView(Context context) {
		super(context);
	}

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachRecyclerView(RecyclerView recyclerView) {
		attachRecyclerView(recyclerView, null);
	}

	public void attachRecyclerView(RecyclerView recyclerView, FloatScrollListener listener) {
		this.recyclerView = recyclerView;
		floatScrollListener = listener;
		// The button starts hidden and only the scroll listener can show it.
		setVisibility(View.GONE);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// Example: a list 800 px tall shows the button once the scroll offset passes 800
				// and hides it again at 800 or less.
				setVisibility(view.computeVerticalScrollOffset() > view.getHeight() ? View.VISIBLE : View.GONE);
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the jump the button is hidden at once, without waiting for a scroll event.
				FloatView.this.recyclerView.scrollToPosition(0);
				setVisibility(View.GONE);
				if (floatScrollListener != null) {
					floatScrollListener.onScrollToTop();
				}
			}
		});
	}

	public interface FloatScrollListener {
		void onScrollToTop();
	}
}
