/*
 * Shows one tab per page of a bound ViewPager inside an inner container and keeps each tab's
 * selected state in step with the pager. setViewPager registers this view as the pager's
 * page-change listener and calls rebuildTabs, which reads page titles from the adapter, plus icon
 * resource ids when the adapter is a TabAdapter. Tab clicks and onPageSelected both end in
 * setCurrentItem, which moves the pager without animation and selects the matching tab, while
 * scroll events go to an optional outside listener. onMeasure splits the available width among the
 * tabs and shares it through tabWidth, which every TabView reads during its own measure pass.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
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
	/**
	 * Used in place of a null page title so that TabView.setLabel can call toString on it.
	 */
	private static final CharSequence emptyTitle = "";
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Shared by every tab. It casts the clicked view to TabView, so it may only be attached to
	 * TabView instances. It jumps the pager to that tab's index without animation, and the pager's
	 * page-change callback then updates the tab selection.
	 */
	private final View.OnClickListener tabClickListener;
	private final LinearLayout tabContainer;
	private int currentItem;
	/**
	 * Width in pixels of one tab, computed in onMeasure. It is -1 when the width is unconstrained
	 * or there is at most one tab, and TabView only forces it when it is positive.
	 */
	private int tabWidth;
	/**
	 * Non-null from postPendingReset until the runnable runs. Attaching re-posts it and detaching
	 * cancels it, so it never runs while the view is off-window.
	 */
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
				viewPager.setCurrentItem(((TabView) view).getIndex(), false);
			}

		};
		setHorizontalScrollBarEnabled(false);
		// Tabs go into this inner container rather than into this layout, so rebuildTabs can clear
		// them all with removeAllViews.
		tabContainer = new LinearLayout(context, null);
		addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void addTab(int index, CharSequence title, int iconResId)
	{
		TabView tabview = new TabView(getContext());
		tabview.index = index;
		tabview.setOnClickListener(tabClickListener);
		tabview.setLabel(title);
		tabview.setIcon(iconResId);
		// Width 0 with weight 1 makes the container share its width equally, so four tabs in 400px
		// get 100px each.
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
		tabContainer.addView(tabview, layoutparams);
	}

	// Posts a runnable that only clears its own reference once it has run.
	private void postPendingReset()
	{
		// Cancels a runnable that has not run yet, so at most one is queued at a time.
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

	/**
	 * Replaces every tab from the bound adapter's current contents, so call it after the adapter's
	 * data changes. Tab positions match adapter positions, and the current item is applied again
	 * at the end so the selection survives the rebuild. A pager must already be bound.
	 */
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
			// Icon id 0 means no icon, which TabView.setIcon handles by hiding the icon view.
			int iconResId = 0;
			if (tabadapter != null)
			{
				iconResId = tabadapter.getIconResId(position);
			}
			addTab(position, title, iconResId);
		}

		// Clamps only when currentItem exceeds the page count. With 3 pages and currentItem 5, it
		// becomes 2.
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

	/**
	 * tabWidth is set before super.onMeasure so that the TabViews measured inside that call see
	 * the new value. For example, EXACTLY or AT_MOST 1080px with 4 tabs gives 270. When the mode
	 * is EXACTLY and the measured width has changed, the selection is applied again.
	 */
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int shouldReselect = 1;
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int exactWidth;
		if (widthMode == View.MeasureSpec.EXACTLY)
		{
			exactWidth = shouldReselect;
		} else
		{
			exactWidth = 0;
		}
		int childCount = tabContainer.getChildCount();
		if (childCount > 1 && (widthMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.AT_MOST))
		{
			tabWidth = View.MeasureSpec.getSize(widthMeasureSpec) / childCount;
		} else
		{
			tabWidth = -1;
		}
		LogUtil.logDebug("IconTabpageIndicator", (new StringBuilder()).append("mTabWidth = ").append(tabWidth).toString());
		// The width from the previous pass is recorded so a change in width can be detected after
		// measuring.
		int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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

	public void onPageScrollStateChanged(int state)
	{
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	/**
	 * Updates the tab selection first, then notifies the outside listener.
	 */
	public void onPageSelected(int position)
	{
		setCurrentItem(position);
		if (pageChangeListener != null)
		{
			pageChangeListener.onPageSelected(position);
		}
	}

	/**
	 * Requires a bound pager and throws IllegalStateException otherwise. An index outside the tab
	 * range leaves no tab selected. A new pending runnable is posted each time a tab is selected.
	 */
	public void setCurrentItem(int item)
	{
		if (viewPager == null)
		{
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		currentItem = item;
		viewPager.setCurrentItem(item, false);
		int tabCount = tabContainer.getChildCount();
		for (int index = 0; index < tabCount; index++)
		{
			View view = tabContainer.getChildAt(index);
			boolean selected;
			if (index == item)
			{
				selected = true;
			} else
			{
				selected = false;
			}
			view.setSelected(selected);
			if (selected)
			{
				postPendingReset();
			}
		}

	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener onpagechangelistener)
	{
		pageChangeListener = onpagechangelistener;
	}

	/**
	 * Binding the same pager again does nothing. The old pager's listener is cleared before the
	 * adapter check, so it is cleared even when the new pager has no adapter and
	 * IllegalStateException is thrown.
	 */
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

	/**
	 * Selecting initialPosition after binding overrides the selection that rebuildTabs restored.
	 */
	public void setViewPager(ViewPager viewpager, int initialPosition)
	{
		setViewPager(viewpager);
		setCurrentItem(initialPosition);
	}

	/**
	 * One tab: it inflates a layout holding an icon and a label, and keeps its adapter position
	 * for the shared click listener.
	 */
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

		public void setIcon(int iconResId)
		{
			// A non-positive id hides the icon and restyles the label to fill the tab. The label
			// gets a 32 dp height converted through PriceFormatter.dp2px, 16sp text and a color
			// state list, so its color can follow the selected state the indicator sets.
			if (iconResId > 0)
			{
				iconView.setImageResource(iconResId);
			} else
			{
				iconView.setVisibility(View.GONE);
				labelView.setHeight(PriceFormatter.dp2px(32.0F));
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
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

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// When a per-tab width exists, both the inflated content and this view are forced to
			// exactly that width. Otherwise the weight-based width from addTab applies. The cast
			// holds because addView without params gives contentView this LinearLayout's default
			// LinearLayout.LayoutParams.
			if (IconTabPageIndicator.this.tabWidth > 0)
			{
				LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
				layoutparams.width = IconTabPageIndicator.this.tabWidth;
				contentView.setLayoutParams(layoutparams);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(IconTabPageIndicator.this.tabWidth, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		public TabView(Context context)
		{
			// R.attr.tabView is passed as the default style attribute, so the theme can style
			// every tab.
			super(context, null, R.attr.tabView);
			contentView = View.inflate(context, R.layout.tab_view, null);
			iconView = (ImageView) contentView.findViewById(R.id.tab_image);
			labelView = (TextView) contentView.findViewById(R.id.tab_text);
			addView(contentView);
		}
	}
}
