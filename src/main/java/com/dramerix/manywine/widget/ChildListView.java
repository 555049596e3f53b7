/*
 * A ListView that always asks for its full content height, so inside a scroll container all its
 * rows are laid out and the list never scrolls on its own.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 按全部内容高度测量，可放在 ScrollView 中 */
public class ChildListView extends ListView {

	public ChildListView(Context context) {
		super(context);
	}

	public ChildListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChildListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A huge AT_MOST limit makes ListView measure every row. The shift by 2 keeps the size
		// inside the 30 bits a MeasureSpec holds beside its mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
