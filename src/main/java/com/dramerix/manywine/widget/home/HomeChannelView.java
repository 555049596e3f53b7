/*
 * Shows homepage channels as swipeable pages of icon grids, ten per page in five columns, with a
 * line indicator that tracks the pager. setData passes the list to setupView, which slices it into
 * pages, builds one grid per page through createGrid and hands the grids to the pager adapter.
 * When hosted by MainActivity, a tap first goes through its login check. It then opens the sale
 * screen, the coupon center or a channel screen.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.model.HomepageChannel;
import com.dramerix.manywine.ui.ActivityChannel;
import com.dramerix.manywine.ui.ActivityCouponCenter;
import com.dramerix.manywine.ui.ActivitySale;
import com.dramerix.manywine.ui.MainActivity;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.ControlScrollViewPager;
import com.dramerix.manywine.widget.LinePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class HomeChannelView extends LinearLayout {
	private ControlScrollViewPager viewPager;
	private ChannelPagerAdapter pagerAdapter;
	private LinePageIndicator indicator;
	
	/**
	 * The pager adapter and the indicator are created once here and reused; later setData calls
	 * only replace the pages.
	 */
	private void initView() {
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.whiteColor);
		LayoutInflater.from(getContext()).inflate(R.layout.view_home_channel, this);
		viewPager = (ControlScrollViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new ChannelPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		indicator = (LinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
	}
	
	public HomeChannelView(Context context) {
		super(context);
		initView();
	}
	
	public HomeChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Each grid gets its own adapter, and setItems runs last, after the adapter and the click
	 * listener are attached.
	 */
	private ChildGridView createGrid(List<HomepageChannel> dataList) {
		ChildGridView gridView = new ChildGridView(getContext());
		gridView.setClipChildren(false);
		// Five columns with ten items per page gives two rows on a full page.
		gridView.setNumColumns(5);
		gridView.setSelector(R.drawable.selector_common_bg);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		ItemAdapter<HomepageChannel> itemAdapter = new ItemAdapter<HomepageChannel>(getContext()) {
			@Override
			public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = inflater.inflate(R.layout.view_grid_item, parent, false);
				ImageView iconView = (ImageView)view.findViewById(R.id.img_icon);
				TextView textView = (TextView) view.findViewById(R.id.tv_name);
				return new ItemViewHolder(view, iconView, textView);
			}

			@Override
			public void onBindViewHolder(ItemViewHolder holder, int position) {
				HomepageChannel itemData = getItem(position);
				if (holder != null && itemData != null) {
					// A blank icon skips loading, leaving whatever image the cell showed before.
					if (!StringUtil.isBlank(itemData.icon)) {
						ImageLoader.getInstance().displayImage("https://pic-storage.example/" + itemData.icon, (ImageView) holder.views[0]);
					}
					
					((TextView) holder.views[1]).setText(itemData.name);
				}
			}
		};
		gridView.setAdapter(itemAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the grid's own adapter at the tapped position, so it comes
				// from this page's slice.
				HomepageChannel item = (HomepageChannel) parent.getAdapter().getItem(position);
				Context context = getContext();
				if (context instanceof MainActivity) {
					MainActivity activity = (MainActivity) context;
					// A failed login or level check cancels the tap; outside MainActivity no check
					// is made.
					if (!activity.checkLoginAndLevel(true)) return;
				}
				if (item.type == HomepageChannel.TYPE_ACTIVITY) {
					context.startActivity(new Intent(context, ActivitySale.class));
				} else if(item.type == HomepageChannel.TYPE_COUPON) {
					context.startActivity(new Intent(context, ActivityCouponCenter.class));
				} else {
					context.startActivity(ActivityChannel.newIntentWithTip(context, item.name, item.id, item.title));
				}
			}
		});
		itemAdapter.setItems(dataList);
		return gridView;
	}
	
	private void setupView(List<HomepageChannel> channelList) {
		// A null list hides the view; an empty list yields zero pages but stays visible.
		if (channelList == null) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		int length = channelList.size();
		List<ChildGridView> gridList = new ArrayList<ChildGridView>();
		int maxNumPerPage = 10;
		// The page count rounds up: 23 channels give 2 full pages plus 1 for the 3 left over,
		// covering 0-10, 10-20 and 20-23.
		int pageCount = length / maxNumPerPage;
		int leftCount = length % maxNumPerPage;
		if (leftCount != 0) {
			pageCount++;
		}
		for (int i = 0; i < pageCount; ++i) {
			int start = i * maxNumPerPage;
			int end = start + maxNumPerPage;
			// The last page's end is clamped to the list size; each slice is a subList view of
			// channelList.
			List<HomepageChannel> dataList = end > length ? channelList.subList(start, length) : channelList.subList(start, end);
			gridList.add(createGrid(dataList));
		}
		pagerAdapter.setData(gridList);
		// The indicator is told to redraw only after the pager has its new pages.
		indicator.notifyDataSetChanged();
	}
	
	public void setData(List<HomepageChannel> channelList) {
		setupView(channelList);
	}
}
