/*
 * Checkable row for a logistic option that shows one reminder text. setChecked selects both the
 * inflated root and the reminder, while isChecked reads only the reminder, so change the state
 * through setChecked to keep both in step. setChildViewEnable enables or disables the same pair.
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

public class ItemLogisticTypeView extends LinearLayout implements Checkable
{
	public View rootView;
	public TextView reminderView;

	public ItemLogisticTypeView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		// With attachToRoot true, inflate returns this view itself, so rootView is this layout and
		// not the top element of the inflated file.
		rootView = LayoutInflater.from(context).inflate(R.layout.item_logistic_type, this, true);
		reminderView = (TextView) rootView.findViewById(R.id.reminder);
	}

	public boolean isChecked()
	{
		return reminderView.isSelected();
	}

	public void setChecked(boolean checked)
	{
		rootView.setSelected(checked);
		reminderView.setSelected(checked);
	}

	public void setChildViewEnable(boolean enabled)
	{
		rootView.setEnabled(enabled);
		reminderView.setEnabled(enabled);
	}

	public void setData(String text)
	{
		reminderView.setText(text);
	}

	public void toggle()
	{
	}
}
