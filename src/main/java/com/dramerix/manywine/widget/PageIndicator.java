/*
 * Contract for an indicator that follows a ViewPager: it is itself the pager's page-change
 * listener and can pass those callbacks on to another listener.
 */
package com.dramerix.manywine.widget;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager viewPager);

	void setViewPager(ViewPager viewPager, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
