/*
 * Lays out all adapter items side by side in one row and lets the user drag the row sideways with
 * scrollTo. Every data change rebuilds the whole child list through fillViews, and each item gets
 * a fresh view with no recycling. onMeasure sums the child widths into contentWidth, which
 * onTouchEvent uses to clamp the scroll offset. onInterceptTouchEvent decides when a horizontal
 * drag takes the gesture away from the children.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** 横向排列全部条目的列表，可左右拖动 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int contentWidth;
	/**
	 * Distance in pixels a finger must move horizontally before the touch counts as a drag.
	 */
	private int touchSlop;
	/**
	 * X of the latest down event, used as the origin for the slop check.
	 */
	private float downX;
	/**
	 * X of the previous event; each drag step scrolls by the difference from it.
	 */
	private float lastX;
	/**
	 * Set once the slop is exceeded and returned from onInterceptTouchEvent, so the rest of the
	 * gesture goes to onTouchEvent.
	 */
	private boolean dragging;

	/**
	 * Any change or invalidation in the adapter rebuilds every child.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter first, so that adapter no longer rebuilds this view
		// after it has been replaced.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		fillViews();
	}

	/**
	 * There is no selection model: no view is ever selected, and setSelection does nothing.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void fillViews() {
		// The in-layout variants remove and add views without each call requesting a layout; a
		// single requestLayout follows at the end.
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// No convertView is passed, so the adapter creates a new view for every position
				// on every rebuild.
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		// The scroll resets to the start because an old offset may exceed the new content width.
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingV = getPaddingTop() + getPaddingBottom();
		// Children may be as tall as the parent allows minus vertical padding. For example, an
		// EXACTLY 200 px spec with 10 px padding top and bottom gives children AT_MOST 180. An
		// unspecified height is passed through unchanged.
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - paddingV), MeasureSpec.AT_MOST);
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A positive fixed width is honoured exactly. WRAP_CONTENT and MATCH_PARENT, which are
			// negative constants, get an unbounded width.
			int childWidthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Full content width including horizontal padding, kept for scroll clamping even when the
		// view itself measures narrower.
		contentWidth = width + getPaddingLeft() + getPaddingRight();
		// Three 120 px children with no padding give contentWidth 360. Under an AT_MOST 300 spec
		// the view measures 300 wide, leaving 60 px to scroll.
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(height + paddingV, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children sit left to right at their measured size; dragging moves the scroll offset,
			// not these positions.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			lastX = downX;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The drag starts only after the finger moves beyond the slop from the down point.
			// lastX jumps to the current X, so the first scroll step excludes the slop distance.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
				// Stops ancestors, such as a vertical scroll view, from taking the gesture once
				// the drag is claimed.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		default:
			break;
		}
		// Once this returns true, the children get a cancel event and the remaining events go to
		// onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// This is reached when no child consumed the down event, so the drag origin is set
			// here as well.
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// With contentWidth 360 in a 300 px view, maxScrollX is 60. Moving the finger 20 px
			// left adds 20 to the offset, and the result is clamped to 0..60.
			int maxScrollX = Math.max(0, contentWidth - getWidth());
			int x = getScrollX() + (int) (lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, maxScrollX)), 0);
			lastX = ev.getX();
			break;
		default:
			// Up, cancel and any other action end the drag.
			dragging = false;
			break;
		}
		// Consuming every event, including down, keeps the whole gesture coming to this view.
		return true;
	}
}
