/*
 * Row describing one way a Product is sold. For a given sellType it fills in the price label,
 * price, unit, original price and saving, and it is Checkable so a list can mark the chosen way.
 * sellType 0, 1 and 2 show the price block. -1 hides the price block and shows a reminder text
 * instead, whose wording depends on remind. Checked and enabled states are pushed onto the child
 * views.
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
import com.dramerix.manywine.model.Product;

import java.math.BigDecimal;

public class ItemSaleWayView extends LinearLayout implements Checkable
{
	public View rootView;
	public TextView saleWayLabel;
	public TextView rmbLabel;
	public TextView priceView;
	public TextView unitLabel;
	public TextView reminderView;
	public View saleWayLayout;
	public TextView originalPriceView;
	public TextView reducePriceView;

	public ItemSaleWayView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		// inflate with attachToRoot true returns this view, so rootView is this layout itself.
		rootView = LayoutInflater.from(context).inflate(R.layout.item_sale_way, this, true);
		saleWayLabel = (TextView) rootView.findViewById(R.id.sale_way_label);
		rmbLabel = (TextView) rootView.findViewById(R.id.rmb_label);
		priceView = (TextView) rootView.findViewById(R.id.price_tv);
		unitLabel = (TextView) rootView.findViewById(R.id.unit_label);
		reminderView = (TextView) rootView.findViewById(R.id.reminder);
		saleWayLayout = rootView.findViewById(R.id.sale_way_ly);
		originalPriceView = (TextView) rootView.findViewById(R.id.original_price_tv);
		reducePriceView = (TextView) rootView.findViewById(R.id.reduce_price_tv);
	}

	public boolean isChecked()
	{
		// Only the price view's selected flag is read, though setChecked writes several views.
		return priceView.isSelected();
	}

	public void setChecked(boolean checked)
	{
		// The sale-way label and layout are left out of the checked state; only setChildViewEnable
		// changes them.
		rootView.setSelected(checked);
		rmbLabel.setSelected(checked);
		priceView.setSelected(checked);
		unitLabel.setSelected(checked);
		reminderView.setSelected(checked);
	}

	public void setChildViewEnable(boolean enabled)
	{
		rootView.setEnabled(enabled);
		saleWayLabel.setEnabled(enabled);
		rmbLabel.setEnabled(enabled);
		priceView.setEnabled(enabled);
		unitLabel.setEnabled(enabled);
		reminderView.setEnabled(enabled);
		saleWayLayout.setEnabled(enabled);
	}

	public void setData(Product product, int sellType, boolean remind)
	{
		// Any sellType other than 0, 1, 2 or -1 leaves the label empty but still shows the price
		// block.
		String label = "";
		if (sellType == 0)
		{
			label = "\u73B0\u8D27\u4EF7\uFF1A";
		} else
		{
			if (sellType == 1)
			{
				label = "\u6837\u54C1\u4EF7\uFF1A";
			} else
			{
				if (sellType == 2)
				{
					label = "\u9884\u552E\u4EF7\uFF1A";
				} else
				{
					if (sellType == -1)
					{
						label = "\u5230\u8D27\u63D0\u9192";
						if (remind)
						{
							label = "\u5DF2\u6DFB\u52A0\u5230\u8D27\u63D0\u9192";
						}
					}
				}
			}
		}
		// Both prices are read and subtracted before the branch, even for sellType -1, so the
		// product must return non-null values for that sellType and for the origin price.
		BigDecimal price = product.getPrice(sellType);
		String unit = product.getUnit();
		BigDecimal originPrice = product.getOriginPrice();
		BigDecimal savedAmount = originPrice.subtract(price);
		if (sellType == -1)
		{
			reminderView.setVisibility(View.VISIBLE);
			reminderView.setText(label);
			saleWayLayout.setVisibility(View.GONE);
		} else
		{
			originalPriceView.getPaint().setFlags(17);
			saleWayLabel.setText(label);
			priceView.setText(price.toString());
			unitLabel.setText(unit);
			saleWayLayout.setVisibility(View.VISIBLE);
			reminderView.setVisibility(View.GONE);
			originalPriceView.setText((new StringBuilder()).append("\u539F\u4EF7:\u00A5").append(originPrice).toString());
			// The saving appears only when it is positive. An origin price of 120 and a price of
			// 100 show 20, while an equal or lower origin price hides the view.
			if (savedAmount.compareTo(BigDecimal.ZERO) > 0)
			{
				reducePriceView.setVisibility(View.VISIBLE);
				reducePriceView.setText((new StringBuilder()).append("\u4E3A\u60A8\u8282\u7701:\u00A5").append(savedAmount).toString());
				return;
			} else
			{
				reducePriceView.setVisibility(View.GONE);
				return;
			}
		}
	}

	public void toggle()
	{
	}
}
