package com.dramerix.manywine.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

public class IconTabPageIndicator extends LinearLayout implements PageIndicator
{
	private static final CharSequence emptyTitle = "";
	private ViewPager.OnPageChangeListener pageChangeListener;
	private final View.OnClickListener tabClickListener;
	private final LinearLayout tabContainer;
	private int currentItem;
	private int tabWidth;
	private Runnable pendingReset;
	private ViewPager viewPager;

	public IconTabPageIndicator(Context context)
	{
		this(context, null);
	}

	public IconTabPageIndicator(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		tabClickListener = new View.OnClickListener()
		{

			public void onClick(View view)
			{
				int i = ((TabView) view).getIndex();
				viewPager.setCurrentItem(i, false);
			}

		};
		setHorizontalScrollBarEnabled(false);
		tabContainer = new LinearLayout(context, null);
		addView(tabContainer, new ViewGroup.LayoutParams(-1, -1));
	}

	private void addTab(int index, CharSequence title, int iconResId)
	{
		TabView tabview = new TabView(getContext());
		tabview.index = index;
		tabview.setOnClickListener(tabClickListener);
		tabview.setLabel(title);
		tabview.setIcon(iconResId);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(0, -1, 1.0F);
		tabContainer.addView(tabview, layoutparams);
	}

	// Posts a runnable that only clears its own reference once it has run.
	private void postPendingReset()
	{
		if (pendingReset != null)
		{
			removeCallbacks(pendingReset);
		}
		pendingReset = new Runnable()
		{
			public void run()
			{
				pendingReset = null;
			}
		};
		post(pendingReset);
	}

	public void rebuildTabs()
	{
		tabContainer.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		TabAdapter tabadapter = null;
		if (adapter instanceof TabAdapter)
		{
			tabadapter = (TabAdapter) adapter;
		}
		int count = adapter.getCount();
		for (int position = 0; position < count; position++)
		{
			CharSequence title = adapter.getPageTitle(position);
			if (title == null)
			{
				title = emptyTitle;
			}
			int iconResId = 0;
			if (tabadapter != null)
			{
				iconResId = tabadapter.getIconResId(position);
			}
			addTab(position, title, iconResId);
		}

		if (currentItem > count)
		{
			currentItem = count - 1;
		}
		setCurrentItem(currentItem);
		requestLayout();
	}

	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (pendingReset != null)
		{
			post(pendingReset);
		}
	}

	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (pendingReset != null)
		{
			removeCallbacks(pendingReset);
		}
	}

	public void onMeasure(int i, int j)
	{
		int shouldReselect = 1;
		int exactly = 1073741824;
		int widthMode = View.MeasureSpec.getMode(i);
		int exactWidth;
		if (widthMode == exactly)
		{
			exactWidth = shouldReselect;
		} else
		{
			exactWidth = 0;
		}
		int childCount = tabContainer.getChildCount();
		if (childCount > 1 && (widthMode == exactly || widthMode == 0x80000000))
		{
			tabWidth = View.MeasureSpec.getSize(i) / childCount;
		} else
		{
			tabWidth = -1;
		}
		LogUtil.logDebug("IconTabpageIndicator", (new StringBuilder()).append("mTabWidth = ").append(tabWidth).toString());
		int oldWidth = getMeasuredWidth();
		super.onMeasure(i, j);
		int newWidth = getMeasuredWidth();
		if (exactWidth == 0 || oldWidth == newWidth)
		{
			shouldReselect = 0;
		}
		if (shouldReselect != 0)
		{
			setCurrentItem(currentItem);
		}
	}

	public void onPageScrollStateChanged(int i)
	{
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageScrollStateChanged(i);
		}
	}

	public void onPageScrolled(int i, float f, int j)
	{
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageScrolled(i, f, j);
		}
	}

	public void onPageSelected(int i)
	{
		setCurrentItem(i);
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageSelected(i);
		}
	}

	public void setCurrentItem(int i)
	{
		if (viewPager == null)
		{
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		currentItem = i;
		viewPager.setCurrentItem(i, false);
		int j = tabContainer.getChildCount();
		for (int k = 0; k < j; k++)
		{
			View view = tabContainer.getChildAt(k);
			boolean flag;
			if (k == i)
			{
				flag = true;
			} else
			{
				flag = false;
			}
			view.setSelected(flag);
			if (flag)
			{
				postPendingReset();
			}
		}

	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener onpagechangelistener)
	{
		pageChangeListener = onpagechangelistener;
	}

	public void setViewPager(ViewPager viewpager)
	{
		if (viewPager == viewpager)
		{
			return;
		}
		if (viewPager != null)
		{
			viewPager.setOnPageChangeListener(null);
		}
		if (viewpager.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		} else
		{
			viewPager = viewpager;
			viewpager.setOnPageChangeListener(this);
			rebuildTabs();
			return;
		}
	}

	public void setViewPager(ViewPager viewpager, int i)
	{
		setViewPager(viewpager);
		setCurrentItem(i);
	}

	private class TabView extends LinearLayout
	{
		private int index;
		private View contentView;
		private ImageView iconView;
		private TextView labelView;

		public int getIndex()
		{
			return index;
		}

		public void setIcon(int i)
		{
			if (i > 0)
			{
				iconView.setImageResource(i);
			} else
			{
				iconView.setVisibility(View.GONE);
				labelView.setHeight(PriceFormatter.dpToPx(32.0F));
				labelView.setTextSize(2, 16.0F);
				labelView.setTextColor(getResources().getColorStateList(R.color.bottom_tab_text_selector));
			}
		}

		public void setLabel(CharSequence charsequence)
		{
			if (StringUtil.isBlank(charsequence.toString()))
			{
				labelView.setVisibility(View.GONE);
				return;
			} else
			{
				labelView.setText(charsequence);
				return;
			}
		}

		protected void onMeasure(int i, int j)
		{
			if (IconTabPageIndicator.this.tabWidth > 0)
			{
				LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
				layoutparams.width = IconTabPageIndicator.this.tabWidth;
				contentView.setLayoutParams(layoutparams);
				i = MeasureSpec.makeMeasureSpec(IconTabPageIndicator.this.tabWidth, 0x40000000);
			}
			super.onMeasure(i, j);
		}

		public TabView(Context context)
		{
			super(context, null, R.attr.tabView);
			contentView = View.inflate(context, R.layout.tab_view, null);
			iconView = (ImageView) contentView.findViewById(R.id.tab_image);
			labelView = (TextView) contentView.findViewById(R.id.tab_text);
			addView(contentView);
		}
	}
}
