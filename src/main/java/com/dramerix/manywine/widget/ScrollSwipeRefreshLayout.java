/*
 * A swipe-to-refresh layout that also asks its listener to load more when an attached list shows
 * its last item, or when an attached scroll view is scrolled down to the bottom of its content.
 * The loading flag allows one request at a time until finishLoading is called, and for a ListView
 * a progress footer can show during the load. canChildScrollUp decides from the attached view
 * whether a pull from the top starts a refresh.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/** 下拉刷新，列表或滚动视图滑到底部时加载更多 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
	private AbsListView listView;
	private SmartScrollView scrollView;
	private OnLoadListener onLoadListener;
	private boolean showFooter;
	private boolean loading;
	private View footerView;
	/**
	 * The first visible position from the last scroll callback, so repeated callbacks at the same
	 * position do not trigger loads again.
	 */
	private int lastFirstItem = -1;

	public ScrollSwipeRefreshLayout(Context context) {
		super(context);
	}

	public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(AbsListView listView) {
		setListViewAndScrollView(listView, null);
	}

	public void setListViewAndScrollView(AbsListView listView, final SmartScrollView scrollView) {
		this.listView = listView;
		this.scrollView = scrollView;
		if (listView != null) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (firstVisibleItem == lastFirstItem) {
						return;
					}
					lastFirstItem = firstVisibleItem;
					// A load needs the list to be longer than one screen and its last item to be
					// visible. Example: 20 items with first 12 and 8 visible gives 12 + 8 >= 20,
					// so it loads. A list whose items all fit on screen never loads more.
					if (visibleItemCount < totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
						load();
					}
				}
			});
		}
		if (scrollView != null) {
			scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					View child = scrollView.getChildAt(0);
					// Only a downward scroll counts, and only once the visible bottom reaches the
					// bottom of the first child.
					if (child != null && scrollY > oldScrollY && scrollY + scrollView.getHeight() >= child.getBottom()) {
						load();
					}
				}
			});
		}
	}

	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	private void load() {
		// While a load is in progress, or with no listener set, nothing happens. The caller must
		// call finishLoading to allow the next load.
		if (loading || onLoadListener == null) {
			return;
		}
		loading = true;
		// The footer is added only when it is enabled and the view is a ListView, and one
		// ProgressBar is reused across loads.
		if (showFooter && listView instanceof ListView) {
			if (footerView == null) {
				footerView = new ProgressBar(getContext());
			}
			((ListView) listView).addFooterView(footerView, null, false);
		}
		onLoadListener.onLoad();
	}

	public void finishLoading() {
		// Clears the flag even when no footer was shown, and removes the footer if one exists.
		loading = false;
		if (footerView != null && listView instanceof ListView) {
			((ListView) listView).removeFooterView(footerView);
		}
	}

	@Override
	public boolean canChildScrollUp() {
		// A pull refreshes only when the attached view cannot scroll further up, meaning it is at
		// its top. The scroll view takes precedence over the list.
		if (scrollView != null) {
			return scrollView.canScrollVertically(-1);
		}
		if (listView != null) {
			return listView.canScrollVertically(-1);
		}
		return super.canChildScrollUp();
	}

	public interface OnLoadListener {
		void onLoad();
	}
}
