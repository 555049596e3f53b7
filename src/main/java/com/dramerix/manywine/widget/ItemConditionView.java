/*
 * Checkable row that shows one condition string. Its checked state is stored only as the name
 * TextView's selected state, with no separate field.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.R;

public class ItemConditionView extends LinearLayout implements Checkable
{
	private TextView nameView;

	public ItemConditionView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		nameView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_condition, this, true).findViewById(R.id.condition_name);
	}

	public boolean isChecked()
	{
		// Reads the same flag that setChecked writes, so calling nameView.setSelected directly
		// also changes the checked state.
		return nameView.isSelected();
	}

	public void setChecked(boolean checked)
	{
		TextView textview;
		if (checked)
		{
			textview = nameView;
			checked = true;
		} else
		{
			textview = nameView;
			checked = false;
		}
		textview.setSelected(checked);
	}

	public void setData(String text)
	{
		nameView.setText(text);
	}

	public void toggle()
	{
		// Works by flipping the flag that isChecked reads; this is the only item view in this
		// package with a working toggle.
		setChecked(!isChecked());
	}
}
