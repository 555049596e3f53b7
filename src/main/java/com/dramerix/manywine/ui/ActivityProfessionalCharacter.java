/*
 * Shows a four-page swipeable introduction with a row of four gray dots and a highlighted dot that
 * slides along under the pager. onCreate finds the views, inflates the pages, sets the adapter,
 * adds the dots, then links the pager to the highlight. After the first layout, the spacing
 * between dots is measured once. Scrolling then moves the highlight by that spacing, and tapping a
 * dot jumps to its page.
 */
package com.dramerix.manywine.ui;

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
import com.youth.banner.transformer.DepthPageTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * 专业特色介绍
 */
public class ActivityProfessionalCharacter extends BaseActivity {

    private ViewPager viewPager;
    private List<View> pageViews;
    private LinearLayout indicatorLayout;
    private ImageView lightDotView;
    /**
     * Pixel distance between the left edges of adjacent dots; it stays 0 until the first global
     * layout, so the highlight sits at the far left until then.
     */
    private int dotOffset;
    private ImageView dotView1;
    private ImageView dotView2;
    private ImageView dotView3;
    private ImageView dotView4;

    /**
     * Serves a fixed list of pre-inflated views, so each page's key object is the view itself.
     */
    class PageViewAdapter extends PagerAdapter {
        private List<View> views;
        public PageViewAdapter(List<View> pageViews) {
            this.views = pageViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same instance that instantiateItem added, so it can be added again later
            // without already having a parent.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view it added.
            return view==object;
        }
    }

    private void setupPageSync() {
        // Child positions are only known after layout, so this waits for the first global layout
        // and then unregisters itself so the offset is computed once. It reads children 0 and 1,
        // so at least two dots must be in indicatorLayout by then. For example, 20px dots with a
        // 40px right margin give 60.
        lightDotView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //相邻两个圆点之间的距离
                dotOffset = indicatorLayout.getChildAt(1).getLeft() - indicatorLayout.getChildAt(0).getLeft();
                lightDotView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });



        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The highlight moves continuously with the swipe. With a position of 1, an offset
                // of 0.5 and a dotOffset of 60, the margin is 90px, halfway between the second and
                // third dots.
                float translationX = dotOffset * (position+positionOffset);
                // Assumes the highlight's parent is a RelativeLayout; any other parent makes this
                // cast throw.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lightDotView.getLayoutParams();
                layoutParams.leftMargin = (int) translationX;
                lightDotView.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageSelected(int position) {
                // Snaps the highlight exactly onto the selected dot, for example 120px for page 2
                // with a dotOffset of 60.
                float translationX = dotOffset *position;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lightDotView.getLayoutParams();
                layoutParams.leftMargin = (int) translationX;
                lightDotView.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void addIndicatorDots() {
        dotView1 = new ImageView(this);
        dotView1.setImageResource(R.drawable.gray_dot);
        // One params object is shared by all four dots; its 40px right margin is part of the
        // spacing measured into dotOffset.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 40, 0);
        indicatorLayout.addView(dotView1, params);

        dotView2 = new ImageView(this);
        dotView2.setImageResource(R.drawable.gray_dot);
        indicatorLayout.addView(dotView2, params);

        dotView3 = new ImageView(this);
        dotView3.setImageResource(R.drawable.gray_dot);
        indicatorLayout.addView(dotView3, params);

        dotView4 = new ImageView(this);
        dotView4.setImageResource(R.drawable.gray_dot);
        indicatorLayout.addView(dotView4, params);

        // 绑定点击
        bindDotClicks();
    }

    /**
     * The indices 0 to 3 match the order in which initPageViews adds the pages.
     */
    private void bindDotClicks() {
        dotView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        dotView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        dotView3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        dotView4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3);
            }
        });
    }

    /**
     * The insertion order below sets the page order that the dots and their click indices rely on.
     */
    private void initPageViews() {
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        inflater = LayoutInflater.from(this);
        View view1 = inflater.inflate(R.layout.we_indicator1, null);
        View view2 = inflater.inflate(R.layout.we_indicator2, null);
        View view3 = inflater.inflate(R.layout.we_indicator3, null);
        View view4 = inflater.inflate(R.layout.we_indicator4, null);
        pageViews.add(view1);
        pageViews.add(view2);
        pageViews.add(view3);
        pageViews.add(view4);
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.in_ll);
        lightDotView = (ImageView) findViewById(R.id.iv_light_dots);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.activity_professional_character);
        super.onCreate(bundle);
        findViews();
        initPageViews();
        viewPager.setAdapter(new PageViewAdapter(pageViews));
        // The dots must be added before setupPageSync, whose layout listener reads the first two
        // children of indicatorLayout.
        addIndicatorDots();
        setupPageSync();


        // Passing true draws pages in reverse order, so the transformer can layer the incoming
        // page beneath the outgoing one.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
    }

}
