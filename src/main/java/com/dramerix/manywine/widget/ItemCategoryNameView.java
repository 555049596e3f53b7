/*
 * Row view for a ProductSort category that shows the sort's name and a selection marker. It
 * implements Checkable so a choice-mode list can drive it. The checked state is stored as the
 * marker's visibility, and the name's selected state is set to match.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.model.ProductSort;

public class ItemCategoryNameView extends LinearLayout implements Checkable
{
	private View selectedFlag;
	private TextView nameView;

	public ItemCategoryNameView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		View view = LayoutInflater.from(context).inflate(R.layout.item_category_name, this, true);
		selectedFlag = view.findViewById(R.id.selected_flag);
		nameView = (TextView) view.findViewById(R.id.category_name);
	}

	/**
	 * Checked is read from the marker's visibility, so any other code that changes that visibility
	 * also changes isChecked.
	 */
	public boolean isChecked()
	{
		return selectedFlag.getVisibility() == View.VISIBLE;
	}

	public void setChecked(boolean checked)
	{
		TextView textview;
		if (checked)
		{
			selectedFlag.setVisibility(View.VISIBLE);
			textview = nameView;
			checked = true;
		} else
		{
			selectedFlag.setVisibility(View.GONE);
			textview = nameView;
			checked = false;
		}
		// The name's selected state always matches the marker: selected when it is visible, not
		// selected when it is gone.
		textview.setSelected(checked);
	}

	public void setData(ProductSort productsort)
	{
		nameView.setText(productsort.getName());
	}

	public void toggle()
	{
	}
}
