/*
 * Draws one short horizontal line per ViewPager page, centred in the view, with the current page
 * in the highlight colour. It registers itself as the pager's page-change listener, updates
 * currentPage when a page is selected, and forwards every callback to an optional outer listener.
 * setViewPager has to come before setCurrentItem, which uses the pager directly. The page count is
 * read from the pager's adapter on each measure and draw; notifyDataSetChanged re-measures and
 * clamps the highlighted page after the adapter changes.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** 线段样式的页码指示器，一页一段，当前页高亮 */
public class LinePageIndicator extends View implements PageIndicator {
	private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Line length and gap are fixed in pixels when the view is built, from the display density.
	 */
	private final float lineWidth;
	private final float gapWidth;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int currentPage;

	public LinePageIndicator(Context context) {
		this(context, null);
	}

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		lineWidth = 12 * density;
		gapWidth = 4 * density;
		unselectedPaint.setStrokeWidth(2 * density);
		unselectedPaint.setColor(0xFFCCCCCC);
		selectedPaint.setStrokeWidth(2 * density);
		selectedPaint.setColor(0xFFFD0815);
	}

	/**
	 * Zero when no pager or adapter is attached. onDraw then draws nothing, and onMeasure asks
	 * only for the padding width.
	 */
	private int getPageCount() {
		if (viewPager == null) {
			return 0;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		// One page or none needs no indicator.
		if (count <= 1) {
			return;
		}
		float total = count * lineWidth + (count - 1) * gapWidth;
		// At density 2, three pages give total 3×24 + 2×8 = 88 px; in a 200 px wide view the first
		// line starts at x = 56.
		float left = (getWidth() - total) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawLine(left, y, left + lineWidth, y, i == currentPage ? selectedPaint : unselectedPaint);
			left += lineWidth + gapWidth;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int width = (int) (count * lineWidth + Math.max(0, count - 1) * gapWidth) + getPaddingLeft() + getPaddingRight();
		// Height is the stroke width plus vertical padding, truncated to int.
		int height = (int) selectedPaint.getStrokeWidth() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		// Attaching the same pager again does nothing, which avoids registering this listener
		// twice.
		if (this.viewPager == viewPager) {
			return;
		}
		if (this.viewPager != null) {
			// Detaches from the old pager so it stops driving this indicator.
			this.viewPager.removeOnPageChangeListener(this);
		}
		this.viewPager = viewPager;
		// The pager must not be null here.
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		// The new pager may have a different page count, so both size and drawing are refreshed.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager viewPager, int initialPosition) {
		setViewPager(viewPager);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Requires a pager to have been set.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void notifyDataSetChanged() {
		// If pages were removed and the highlighted index no longer exists, the highlight falls
		// back to the first page; index 4 with three pages becomes 0.
		if (currentPage >= getPageCount()) {
			currentPage = 0;
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Swipes reach the highlight through here; setCurrentItem sets it directly.
		currentPage = position;
		invalidate();
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}
}
