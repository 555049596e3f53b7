/*
 * Binds up to three homepage activity entries to three fixed image slots and opens the matching
 * screen when one is tapped. setData hands the list to setupView, which loads each icon and
 * attaches a click listener that calls openTarget. When hosted in MainActivity, openTarget first
 * asks it for a login and level check. It then picks the screen by the entry's type.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.model.HomepageActivity;
import com.dramerix.manywine.ui.ActivityChannel;
import com.dramerix.manywine.ui.ActivityCouponCenter;
import com.dramerix.manywine.ui.ActivitySale;
import com.dramerix.manywine.ui.MainActivity;

import java.util.List;

public class HomeActivityView extends LinearLayout {
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private void initView() {
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.whiteColor);
		LayoutInflater.from(getContext()).inflate(R.layout.view_home_activity, this);
		image1 = (ImageView) findViewById(R.id.image_activity1);
		image2 = (ImageView) findViewById(R.id.image_activity2);
		image3 = (ImageView) findViewById(R.id.image_activity3);
	}
	
	public HomeActivityView(Context context) {
		super(context);
		initView();
	}
	
	public HomeActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * Outside MainActivity no check runs, and a failed check stops navigation. Type 1 opens the
	 * sale screen and type 2 the coupon center; any other type opens a channel screen built from
	 * the description and selling point id.
	 */
	private void openTarget(HomepageActivity item) {
		Context context = getContext();
		if (context instanceof MainActivity) {
			MainActivity activity = (MainActivity) context;
			if (!activity.checkLoginAndLevel(true)) return;
		}
		if (item.type == 1) {
			context.startActivity(new Intent(context, ActivitySale.class));
		} else if(item.type == 2) {
			context.startActivity(new Intent(context, ActivityCouponCenter.class));
		} else {
			context.startActivity(ActivityChannel.newIntent(context, item.description, item.sellingPointId));
		}
	}
	
	private void setupView(List<HomepageActivity> activityList) {
		// Only a null list hides the view; an empty list keeps it visible and rebinds no slot.
		if (activityList == null) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		int length = activityList.size();
		// Entries beyond the third are ignored, and slots without an entry keep their previous
		// image and listener.
		if (length > 0) {
			final HomepageActivity item = activityList.get(0);
			ImageLoader.getInstance().displayImage("https://pic-storage.example/" + item.iconUrl, image1);
			image1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openTarget(item);
				}
			});
		}
		if (length > 1) {
			final HomepageActivity item = activityList.get(1);
			ImageLoader.getInstance().displayImage("https://pic-storage.example/" + item.iconUrl, image2);
			image2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openTarget(item);
				}
			});
		}
		if (length > 2) {
			final HomepageActivity item = activityList.get(2);
			ImageLoader.getInstance().displayImage("https://pic-storage.example/" + item.iconUrl, image3);
			image3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openTarget(item);
				}
			});
		}
	}
	
	public void setData(List<HomepageActivity> activityList) {
		setupView(activityList);
	}
}
