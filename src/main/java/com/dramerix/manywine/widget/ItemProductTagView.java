/*
 * Checkable chip that shows a product tag name. Its checked state is the name TextView's selected
 * state, set by setChecked.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.R;

public class ItemProductTagView extends LinearLayout implements Checkable
{
	private TextView tagNameView;

	public ItemProductTagView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		tagNameView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_product_tag, this, true).findViewById(R.id.tag_name);
	}

	public boolean isChecked()
	{
		// Reads the flag setChecked writes, so calling tagNameView.setSelected directly also
		// changes the checked state.
		return tagNameView.isSelected();
	}

	public void setChecked(boolean checked)
	{
		TextView textview;
		if (checked)
		{
			textview = tagNameView;
			checked = true;
		} else
		{
			textview = tagNameView;
			checked = false;
		}
		textview.setSelected(checked);
	}

	public void setData(String text)
	{
		tagNameView.setText(text);
	}

	public void toggle()
	{
	}
}
