/*
 * Builds a popup that stacks the given items in one vertical column, each as wide as the popup,
 * and shows it as a drop-down from an anchor view that is shifted right and up.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/** 长按弹出的菜单，竖排列出各个 MenuItem */
public class ActionMenu extends PopupWindow {

	public ActionMenu(Context context, MenuItem[] menuItems) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (MenuItem item : menuItems) {
			layout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setContentView(layout);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background combined with outside touches and focus lets a tap outside the popup, or
		// the back key, close it.
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void show(View anchor) {
		// For a 300×90 px anchor, the popup's top-left corner sits 100 px right of the anchor's
		// left edge and 45 px above its bottom edge.
		showAsDropDown(anchor, anchor.getWidth() / 3, -anchor.getHeight() / 2);
	}
}
