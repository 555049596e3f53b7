/*
 * Sets item offsets for a horizontal RecyclerView, configured through chained setters before the
 * decoration is added.
 */
package com.dramerix.manywine.widget.home;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** 横向列表的间距：条目之间 spacing，首尾加 padding */
public class ItemDecorationBuilder extends RecyclerView.ItemDecoration {
	private int spacing;
	private Rect padding = new Rect();

	public ItemDecorationBuilder setSpacing(int spacing) {
		this.spacing = spacing;
		return this;
	}

	public ItemDecorationBuilder setPadding(Rect padding) {
		this.padding = padding;
		return this;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
		// With spacing 8, left and right padding 16 and three items, the first item gets left 16
		// and the others left 8, and only the last gets right 16. Top and bottom padding apply to
		// every item.
		outRect.left = position == 0 ? padding.left : spacing;
		outRect.right = position == count - 1 ? padding.right : 0;
		outRect.top = padding.top;
		outRect.bottom = padding.bottom;
	}
}
