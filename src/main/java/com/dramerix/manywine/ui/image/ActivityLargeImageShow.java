/*
 * Full-screen image viewer: start passes a list of image URLs and a start index, and onCreate
 * pages through them with a ViewPager whose pages are plain ImageViews loaded by ImageLoader,
 * while a label shows the current position. Tapping any image closes the screen.
 */
package com.dramerix.manywine.ui.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityLargeImageShow extends BaseActivity {

    private ViewPager viewPager;
    private TextView pageView;
    private List<String> urls;

    public static void start(Context context, List<String> urls, int position) {
        Intent intent = new Intent(context, ActivityLargeImageShow.class);
        // putStringArrayListExtra needs an ArrayList, so the list is copied; a null list is sent
        // as null and the screen closes at once.
        intent.putStringArrayListExtra("urls", urls == null ? null : new ArrayList<String>(urls));
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_large_image_show);
        super.onCreate(savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pageView = (TextView) findViewById(R.id.page_tv);

        urls = getIntent().getStringArrayListExtra("urls");
        // With no URLs there is nothing to page through, so the activity finishes before any
        // adapter is set.
        if (urls == null || urls.size() == 0) {
            finish();
            return;
        }
        int position = getIntent().getIntExtra("position", 0);

        viewPager.setAdapter(new ImageAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // false jumps without the scroll animation.
        viewPager.setCurrentItem(position, false);
        // The label is set from getCurrentItem rather than position because ViewPager clamps the
        // index and may fire no page event when it stays 0: position 7 with 3 URLs shows 3/3.
        showPage(viewPager.getCurrentItem());
    }

    private void showPage(int position) {
        // The label is one-based: page 0 of 5 reads 1/5.
        pageView.setText((position + 1) + "/" + urls.size());
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(urls.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
