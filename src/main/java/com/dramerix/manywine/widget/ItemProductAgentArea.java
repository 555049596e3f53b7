/*
 * Checkable row for an agent area that pairs an area name with a CheckBox. The checked state is
 * handed entirely to the CheckBox, so isChecked and setChecked always agree with what it shows.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.R;

public class ItemProductAgentArea extends LinearLayout implements Checkable
{
	public TextView areaNameView;
	public CheckBox checkBox;

	public ItemProductAgentArea(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		View view = LayoutInflater.from(context).inflate(R.layout.item_product_agent_area, this, true);
		areaNameView = (TextView) view.findViewById(R.id.area_name);
		checkBox = (CheckBox) view.findViewById(R.id.item_choiced);
	}

	public boolean isChecked()
	{
		return checkBox.isChecked();
	}

	public void setChecked(boolean checked)
	{
		// The fields are public, so outside code can also change checkBox directly, and isChecked
		// reflects that change.
		checkBox.setChecked(checked);
	}

	public void setData(String text)
	{
		areaNameView.setText(text);
	}

	public void toggle()
	{
	}
}
