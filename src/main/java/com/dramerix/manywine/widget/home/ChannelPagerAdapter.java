/*
 * Pages a ViewPager through a caller-built list of grid views. Each stored view is added to the
 * container when instantiated and removed when destroyed, so a grid must have no other parent when
 * it is shown.
 */
package com.dramerix.manywine.widget.home;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dramerix.manywine.widget.ChildGridView;

import java.util.ArrayList;
import java.util.List;

/** 首页频道入口，每页一个 ChildGridView */
public class ChannelPagerAdapter extends PagerAdapter {
	private List<ChildGridView> pages = new ArrayList<ChildGridView>();

	public void setData(List<ChildGridView> pages) {
		// Keeps the caller's list itself, not a copy.
		this.pages = pages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ChildGridView page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes the pager destroy and rebuild all pages after
		// notifyDataSetChanged, so a new list shows at once.
		return POSITION_NONE;
	}
}
