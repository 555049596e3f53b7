/*
 * Shows a one-page first-run guide in a ViewPager with a dot indicator. A light dot slides over a
 * row of gray dots as pages scroll. Tapping the page stores a "guide shown" flag and opens the
 * main screen. The gap between dots is measured once after the first layout, and the scroll
 * listener uses it to place the light dot.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.youth.banner.transformer.DepthPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class ActivityGuide extends BaseActivity {

	private List<View> pages;
	private ViewPager viewPager;
	
	private ImageView grayDot;//灰点
	private ImageView lightDots;//白点
	/**
	 * Pixel distance between the left edges of two adjacent gray dots; 0 while there is only one
	 * dot.
	 */
	private int dotOffset;//白点移动的距离
	private LinearLayout dotContainer;
	
	private void setupPageIndicator(){
		// Dot positions are known only after layout, so the gap is measured in the first global
		// layout pass, and the listener then removes itself.
		lightDots.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (dotContainer.getChildCount() > 1) {// 计算相邻两个点之间的距离
					dotOffset = dotContainer.getChildAt(1).getLeft() - dotContainer.getChildAt(0).getLeft();
				} else {
					dotOffset = 0;
				}
				lightDots.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Moves the light dot in proportion to scroll progress: with a 60 px gap, position
				// 0 at offset 0.5 gives a left margin of 30.
				float len = dotOffset * (position + positionOffset);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lightDots.getLayoutParams();
				params.leftMargin = (int) len;
				lightDots.setLayoutParams(params);
			}

			@Override
			public void onPageSelected(int position) {
				// Snaps the light dot to the selected page's dot when scrolling settles.
				float len = dotOffset * position;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lightDots.getLayoutParams();
				params.leftMargin = (int) len;
				lightDots.setLayoutParams(params);
			}

		});
		
	}
	private void addDotIndicator(){
		// -2 is WRAP_CONTENT for both width and height; the 40 px right margin sets the spacing
		// that dotOffset would measure between dots.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params.setMargins(0, 0, 40, 0);
		grayDot = new ImageView(this);
		grayDot.setImageResource(R.drawable.gray_dot);

		dotContainer.addView(grayDot, params);
		setupDotClick();
	}

	private void setupDotClick(){
		grayDot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests page index 1 no matter which page is currently shown.
				viewPager.setCurrentItem(1);
			}
		});

	}
	private void initPages(){
		pages = new ArrayList<View>();
		View guidePage = LayoutInflater.from(this).inflate(R.layout.guide_1, null);
		guidePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the flag under the "AppConfig" and "guide_showed" keys before leaving, and
				// finish() removes the guide from the back stack.
				NetworkUtil.saveValue("AppConfig", "guide_showed", "1");
				Intent intent = new Intent(ActivityGuide.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		pages.add(guidePage);
	}
	private void findViews(){
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		dotContainer = (LinearLayout)findViewById(R.id.in_ll);
		lightDots = (ImageView) findViewById(R.id.iv_light_dots);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_guide);
		super.onCreate(savedInstanceState);
		findViews();
		initPages();
		// The adapter must be set before the page-change listener is attached in
		// setupPageIndicator.
		viewPager.setAdapter(new GuidePagerAdapter(pages));
		addDotIndicator();
		setupPageIndicator();
		viewPager.setPageTransformer(true, new DepthPageTransformer());
	}

	/**
	 * Serves prebuilt page views. Each view is its own page key, so a view is added to the
	 * container when its page is created and removed when it is destroyed.
	 */
	class GuidePagerAdapter extends PagerAdapter{

		private List<View> pageViews;
		
		public GuidePagerAdapter(List<View> pageViews){
			this.pageViews = pageViews;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(pageViews.get(position));
		}
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the view itself, so an identity check is
			// enough.
			return view==object;
		}
	}

}
