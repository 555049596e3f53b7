/*
 * Feeds the fragments of a given list to a FragmentPagerAdapter and gives each page's title and
 * icon resource from that fragment. The list is kept by reference, so its order is the page order
 * and its size is the page count.
 */
package com.dramerix.manywine.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dramerix.manywine.ui.BaseFragment;

import java.util.List;

/** 底部标签页：标题取 getTitle()，图标取 getIconResId() */
public class FragmentTabAdapter extends FragmentPagerAdapter implements TabAdapter {
	private List<BaseFragment> fragments;

	public FragmentTabAdapter(List<BaseFragment> fragments, FragmentManager fm) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getTitle();
	}

	@Override
	public int getIconResId(int position) {
		return fragments.get(position).getIconResId();
	}
}
