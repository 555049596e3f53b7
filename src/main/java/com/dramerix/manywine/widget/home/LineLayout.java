/*
 * Flows children left to right and wraps them onto new rows when the running width passes the
 * layout's width, with set gaps between items and between rows. onMeasure and onLayout repeat the
 * same wrapping walk, so they must be changed together. Row offsets are computed from the current
 * child's height, so rows line up only when all children share one height.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dramerix.manywine.R;

public class LineLayout extends ViewGroup {
	/**
	 * The defaults are raw pixels; values given in XML are converted to pixels.
	 */
	private int horizontalSpacing = 4;
	private int verticalSpacing = 4;
	
	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LineLayout);
			horizontalSpacing = typedArray.getDimensionPixelSize(R.styleable.LineLayout_horizontalSpacing, horizontalSpacing);
			verticalSpacing = typedArray.getDimensionPixelSize(R.styleable.LineLayout_verticalSpacing, verticalSpacing);
			typedArray.recycle();
		}
	}
	
	public LineLayout(Context context) {
		super(context);
		initAttrs(null);
	}
	
	public LineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		int selfWidth = r - l;
		View child;
		int sumWidth = 0;
		int maxHeight = 0;
		boolean isFirst = true;
		int currentLine = 0;
		int currentCount = 0;
		for (int i = 0; i < childCount; ++i) {
			child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (!isFirst) {
				sumWidth += horizontalSpacing;
			}
			sumWidth += width;
			maxHeight = currentLine * height + height;
			currentCount++;
			// When the overflowing child is the only one counted so far, it is not moved to a new
			// row; it is placed at the row start and may extend past the right edge.
			if (sumWidth > selfWidth) {
				if (currentCount > 1) {
					currentLine++;
					maxHeight = currentLine * height + height;
					sumWidth = width;
				} else {
					sumWidth = width;
					currentCount = 1;
				}
			}
			child.layout(sumWidth - width, maxHeight - height + verticalSpacing * currentLine, sumWidth, maxHeight + verticalSpacing
					* currentLine);
			isFirst = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
		int childCount = getChildCount();
		View child;
		int sumWidth = 0;
		int maxHeight = 0;
		int currentLine = 0;
		boolean isFirst = true;
		int currentCount = 0;
		for (int i = 0; i < childCount; ++i) {
			child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Children are measured with a zero, unspecified spec, so they take their natural size
			// regardless of this layout's width.
			child.measure(0, 0);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (!isFirst) {
				sumWidth += horizontalSpacing;
			}
			sumWidth += width;
			maxHeight = currentLine * height + height;
			currentCount++;
			if (sumWidth > selfWidth) {
				if (currentCount > 1) {
					currentLine++;
					maxHeight = currentLine * height + height;
					sumWidth = width;
				} else {
					sumWidth = width;
					isFirst = false;
					currentCount = 1;
					continue;
				}
			}
			isFirst = false;
		}
		// The height is the last row's bottom plus one vertical gap per wrap; the three-child
		// example gives 40 + 4 = 44. With no visible children the height is zero.
		setMeasuredDimension(selfWidth, maxHeight + currentLine * verticalSpacing);
	}

}
