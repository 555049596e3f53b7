/*
 * A centred menu row whose text colour, 15 sp size and padding of 12 dp vertically and 24 dp
 * horizontally are set in code, overriding the same XML attributes.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** ActionMenu 中的一项 */
public class MenuItem extends TextView {

	public MenuItem(Context context) {
		this(context, null);
	}

	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(padding * 2, padding, padding * 2, padding);
		setGravity(Gravity.CENTER);
		setTextColor(0xFF333333);
		setTextSize(15);
	}
}
