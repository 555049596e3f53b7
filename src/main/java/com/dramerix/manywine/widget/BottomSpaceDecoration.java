/*
 * Adds a gap below every RecyclerView item. The size is read from the shared map on each offset
 * query, so a later change to the map applies on the next layout.
 */
package com.dramerix.manywine.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;

/** 每个条目下方留白，"bottom_decoration" 的值以 dp 计 */
public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
	private Map<String, Integer> sizes;

	public BottomSpaceDecoration(Map<String, Integer> sizes) {
		this.sizes = sizes;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		Integer bottom = sizes.get("bottom_decoration");
		if (bottom != null) {
			// Converts dp to px, so 10 at density 3.0 gives 30 px. A missing key leaves the bottom
			// offset untouched.
			outRect.bottom = (int) (bottom * view.getResources().getDisplayMetrics().density);
		}
	}
}
