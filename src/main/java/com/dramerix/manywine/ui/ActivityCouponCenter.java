/*
 * Runs a coupon center screen that shows promotional banners, a horizontal list of claimable
 * coupons and a tabbed pager of coupons grouped by tag. The activity builds its views first and
 * then fires three independent CouponService requests; each request's handler fills the banner,
 * the horizontal list adapter or the tab navigator and pager. Claiming a coupon shows a loading
 * message and, on success, reloads the coupon list and the tags so their received status
 * refreshes. The banners list and the currentTab index are shared between the network callbacks
 * and the click and page listeners.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.dramerix.manywine.R;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.http.CouponService;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.CouponBanner;
import com.dramerix.manywine.model.CouponInfo;
import com.dramerix.manywine.model.CouponTagInfo;
import com.dramerix.manywine.widget.home.HomeListAdapter;
import com.dramerix.manywine.widget.home.ItemDecorationBuilder;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Views and adapters are created once in initViews and later refilled by the load methods, so
 * initViews must run before any load call.
 */
public class ActivityCouponCenter extends BaseActivity {

    private Banner banner;
    private RecyclerView topList;
    private MagicIndicator indicator;
    private ViewPager viewPager;
    private CouponPagerAdapter pagerAdapter;
    private HomeListAdapter couponAdapter;
    private CouponTagNavigatorAdapter navigatorAdapter;
    /**
     * Replaced only by a non-empty banner response, so banner click positions are matched against
     * the list that produced the shown images.
     */
    private List<CouponBanner> banners = new ArrayList<>();
    /**
     * Index of the last selected tab, set by page swipes and tab title clicks and re-applied to
     * the pager whenever the tags are reloaded.
     */
    private int currentTab = 0;

    /**
     * Every coupon tap path in this screen ends here: list items, status buttons and banners.
     */
    private void openCouponDetail(long couponId) {
        startActivity(ActivityCouponDetail.createIntent(this, couponId));
    }

    /**
     * Besides finding the views, this wires the search button, banner, horizontal coupon list, tab
     * indicator and pager together; each adapter starts empty and is filled later by the load
     * methods.
     */
    private void initViews() {
        findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityCouponCenter.this, ActivitySearch.class));
            }
        });
        banner = (Banner) findViewById(R.id.banner);
        topList = (RecyclerView) findViewById(R.id.recycler_top);
        indicator = (MagicIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        initBanner();
        topList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Adds an 8dp gap between items, plus 16dp of space before the first item and 8dp after
        // the last, all converted from dp to pixels.
        topList.addItemDecoration(new ItemDecorationBuilder()
                .setSpacing(PriceFormatter.dp2px(8.0F))
                .setPadding(new Rect(PriceFormatter.dp2px(16.0F), 0, PriceFormatter.dp2px(8.0F), 0)));

        // Anonymous adapter for the horizontal list; its view holder keeps the item views in a
        // fixed order that onBindViewHolder reads by index.
        couponAdapter = new HomeListAdapter<CouponInfo>(this) {

            @Override
            public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = inflater.inflate(R.layout.item_coupon_list, parent, false);
                TextView tv_label = (TextView) v.findViewById(R.id.tv_label);
                TextView tv_value = (TextView) v.findViewById(R.id.tv_value);
                TextView tv_restrict = (TextView) v.findViewById(R.id.tv_restrict);
                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                TextView tv_progress = (TextView) v.findViewById(R.id.tv_progress);
                TextView tv_status = (TextView) v.findViewById(R.id.tv_status);
                ImageView imageView = (ImageView) v.findViewById(R.id.img_mark);
                // The order of views here sets the indexes used in binding: 0 label, 1 value, 2
                // restriction, 3 progress bar, 4 progress text, 5 status button, 6 mark image.
                return new HomeViewHolder(v, tv_label, tv_value, tv_restrict,
                        progressBar, tv_progress, tv_status, imageView);
            }

            @Override
            public void onBindViewHolder(HomeViewHolder holder, int position) {
                // Returns without binding when the item or holder is null, leaving whatever the
                // recycled views last showed.
                final CouponInfo couponInfo = getItem(position);
                if (couponInfo == null || holder == null) {
                    return;
                }
                ((TextView) holder.views[1]).setText(String.valueOf(couponInfo.value));

                // The restriction amount is put into a string resource and then styled as a span.
                SpannableString textRestrict = new SpannableString(getResources()
                        .getString(R.string.coupon_restriction, String.valueOf(couponInfo.restrictionAmount)));
                // Bolds everything except the first and last character; for a 10 character string,
                // characters 1 through 8 become bold.
                textRestrict.setSpan(new StyleSpan(Typeface.BOLD), 1, textRestrict.length() - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) holder.views[2]).setText(textRestrict);

                // The same progress value drives both the bar and the formatted progress text.
                int progress = couponInfo.getProgress();
                ((ProgressBar) holder.views[3]).setProgress(progress);
                ((TextView) holder.views[4]).setText(getResources()
                        .getString(R.string.coupon_progress, String.valueOf(progress)));

                TextView tv_status = (TextView) holder.views[5];
                ImageView img_mark = (ImageView) holder.views[6];
                // Reset first because holders are recycled; each status branch below then sets the
                // final visibility.
                img_mark.setVisibility(View.INVISIBLE);
                // Status 1 and 0 hide the mark image and leave the button unselected; any other
                // status selects the button and shows a mark, with a drawable that depends on
                // whether the status is 2.
                if (couponInfo.getCouponReceivedStatus() == 1) {
                    tv_status.setText("去使用");
                    img_mark.setVisibility(View.GONE);
                    tv_status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCouponDetail(couponInfo.id);
                        }
                    });
                    tv_status.setSelected(false);
                } else if (couponInfo.getCouponReceivedStatus() == 0) {
                    // Status 0: tapping claims the coupon instead of opening its detail.
                    tv_status.setText("立即领取");
                    tv_status.setSelected(false);
                    img_mark.setVisibility(View.GONE);
                    tv_status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows the loading message; it is hidden by the failure branch below
                            // or, after success, by the reload calls once they finish.
                            ActivityCouponCenter.this.sendLoadingMessage(true, "", false);
                            CouponService.getInstance()
                                    .receiveCoupon(couponInfo.id, couponInfo.activityId,
                                            new OnResultHandler<String>(String.class) {
                                                // A successful claim reloads both the coupon list
                                                // and the tag pages so every copy of the coupon
                                                // shows its new status.
                                                protected void onReceived(String s) {
                                                    loadCoupons();
                                                    loadCouponTags();
                                                }

                                                @Override
                                                protected void onSuccess(String data) {
                                                    onReceived(data);
                                                }

                                                @Override
                                                protected void onFail(String errCode, String errMsg) {
                                                    // Falls back to a fixed message when the server
                                                    // sends no error text.
                                                    Toast.makeText(ActivityCouponCenter.this.getBaseContext(),
                                                            TextUtils.isEmpty(errMsg) ? "领取失败，请稍后再试" : errMsg,
                                                            Toast.LENGTH_SHORT).show();
                                                    ActivityCouponCenter.this.sendLoadingMessage(false, "", false);
                                                }
                                            });
                        }
                    });
                } else {
                    // Selected state marks the button as inactive-looking for every status other
                    // than 0 and 1, and its tap only opens the detail.
                    tv_status.setSelected(true);
                    if (couponInfo.getCouponReceivedStatus() == 2) {
                        tv_status.setText("已领取");
                        img_mark.setVisibility(View.VISIBLE);
                        img_mark.setImageResource(R.drawable.ic_ylq);
                    } else {
                        tv_status.setText("");
                        img_mark.setVisibility(View.VISIBLE);
                        img_mark.setImageResource(R.drawable.ic_ylw);
                    }
                    tv_status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCouponDetail(couponInfo.id);
                        }
                    });
                }
                // Listeners are set again on each bind because recycled holders would otherwise
                // keep the previous coupon's id.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCouponDetail(couponInfo.id);
                    }
                });
            }
        };
        topList.setAdapter(couponAdapter);

        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Adjust mode off lets the tab titles keep their own widths and scroll, rather than being
        // spread across the indicator width.
        commonNavigator.setAdjustMode(false);
        navigatorAdapter = new CouponTagNavigatorAdapter();
        commonNavigator.setAdapter(navigatorAdapter);
        indicator.setNavigator(commonNavigator);
        // The helper animates the indicator over 300 ms when the pager reports a new page.
        final net.lucode.hackware.magicindicator.FragmentContainerHelper indicatorHelper = new net.lucode.hackware.magicindicator.FragmentContainerHelper(indicator);
        indicatorHelper.setDuration(300);
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tags does not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        // Swipes update both the indicator and currentTab, so a later tag reload returns to the
        // same tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorHelper.handlePageSelected(position);
                currentTab = position;
            }
        });
        pagerAdapter = new CouponPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Configures the banner view once: circle indicator, default transition, automatic play every
     * 3000 ms and centered indicator; images are loaded with Universal Image Loader from the
     * string path each banner item gives.
     */
    private void initBanner() {
        banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage((String) path, imageView);
            }
        });
        banner.setBannerAnimation(Transformer.Default);
        banner.setDelayTime(3000);
        banner.isAutoPlay(true);
        banner.setIndicatorGravity(BannerConfig.CENTER).setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Bounds are checked because the click position comes from the banner view while
                // the list may be replaced by a later response.
                if (banners == null) {
                    return;
                }
                int len = banners.size();
                if (position >= 0 && position < len) {
                    CouponBanner banner = banners.get(position);
                    if (banner != null) {
                        openCouponDetail(banner.associateCouponId);
                    }
                }
            }
        });
    }

    /**
     * Starts the three requests one after another without waiting; the order in which they finish
     * is not fixed.
     */
    private void loadData() {
        loadBanners();
        loadCoupons();
        loadCouponTags();
    }

    /**
     * On success the banner images are built from the returned items; an empty or null response
     * hides the whole banner.
     */
    private void loadBanners() {
        CouponService.getInstance().listBanners(new OnResultHandler<List<CouponBanner>>(
                new TypeToken<List<CouponBanner>>() {
                }.getType()) {
            protected void showBanners(List<CouponBanner> list) {
                if (list != null && list.size() > 0) {
                    banners = list;
                    List<String> urls = new ArrayList<>();
                    // Inside this loop banner is the CouponBanner item; after the loop the name
                    // again refers to the Banner view field.
                    for (CouponBanner banner : list) {
                        // Each image URL is a fixed base prefix followed by the item's banner
                        // path.
                        urls.add("https://images.example/" + banner.banner);
                    }
                    banner.update(urls);
                } else {
                    banner.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onSuccess(List<CouponBanner> data) {
                showBanners(data);
            }

            @Override
            protected void onFail(String errCode, String errMsg) {
                Toast.makeText(ActivityCouponCenter.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void loadCoupons() {
        CouponService.getInstance().listCoupons(new OnResultHandler<List<CouponInfo>>(
                new TypeToken<List<CouponInfo>>() {
                }.getType()) {
            // Replaces the horizontal list contents with the response and hides any loading
            // message left from a claim.
            protected void showCoupons(List<CouponInfo> list) {
                couponAdapter.setData(list);
                ActivityCouponCenter.this.sendLoadingMessage(false, "", false);
            }

            @Override
            protected void onSuccess(List<CouponInfo> data) {
                showCoupons(data);
            }

            @Override
            protected void onFail(String errCode, String errMsg) {
                Toast.makeText(ActivityCouponCenter.this, errMsg, Toast.LENGTH_SHORT).show();
                ActivityCouponCenter.this.sendLoadingMessage(false, "", false);
            }
        });


    }

    /**
     * Public so it can be called again after a coupon is claimed; each successful call rebuilds
     * the tabs and every page fragment.
     */
    public void loadCouponTags() {
        CouponService.getInstance().listCouponTags(new OnResultHandler<List<CouponTagInfo>>(
                new TypeToken<List<CouponTagInfo>>() {
                }.getType()) {
            protected void showCouponTags(List<CouponTagInfo> tags) {
                // A null or empty tag list returns early, keeping the tabs and pages from the
                // previous load.
                if (tags == null || tags.isEmpty()) {
                    return;
                }
                // Tags are set before the pager is refilled; the navigator then asks for one title
                // view per tag.
                navigatorAdapter.setTags(tags);
                // Re-applies the remembered tab, so after a claim the user stays on the tab they
                // were viewing.
                viewPager.setCurrentItem(currentTab);

                List<Fragment> fragments = new ArrayList<>();
                for (CouponTagInfo tag : tags) {
                    // One fragment per tag, in tag order, so pager page i matches navigator title
                    // i.
                    fragments.add(FragmentCoupon.newInstance(ActivityCouponCenter.this, (ArrayList<CouponInfo>) tag.couponList));
                }
                pagerAdapter.setFragments(fragments);

                // Hides the loading message that a claim may have shown.
                ActivityCouponCenter.this.sendLoadingMessage(false, "", false);
            }

            @Override
            protected void onSuccess(List<CouponTagInfo> data) {
                showCouponTags(data);
            }

            @Override
            protected void onFail(String errCode, String errMsg) {
                Toast.makeText(ActivityCouponCenter.this, errMsg, Toast.LENGTH_SHORT).show();
                ActivityCouponCenter.this.sendLoadingMessage(false, "", false);
            }
        });



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so views exist for anything the base class does
        // with them.
        this.setContentView(R.layout.activity_coupon_center);
        super.onCreate(savedInstanceState);
        initViews();
        loadData();
    }

    /**
     * Supplies the tab titles and the underline indicator from the current tag list.
     */
    class CouponTagNavigatorAdapter extends net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter {

        /**
         * Starts empty so getCount is 0 until the first successful tag response.
         */
        private List<CouponTagInfo> tags = new ArrayList<>();

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
            LinePagerIndicator indicator = new LinePagerIndicator(context);
            // MODE_EXACTLY uses the fixed 34dp line width instead of matching the title width.
            indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
            indicator.setLineWidth(net.lucode.hackware.magicindicator.buildins.UIUtil.dip2px(context, 34.0));
            indicator.setLineHeight(net.lucode.hackware.magicindicator.buildins.UIUtil.dip2px(context, 3.0));
            indicator.setYOffset(net.lucode.hackware.magicindicator.buildins.UIUtil.dip2px(context, 5.0));
            indicator.setColors(getResources().getColor(R.color.tab_indicator));
            return indicator;
        }

        @Override
        public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView getTitleView(Context context, final int index) {
            final CouponTagInfo tag = tags.get(index);
            // Title text is 18sp while selected and 14sp while not; the color fades between the
            // normal and selected colors set below.
            SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context) {
                @Override
                public void onSelected(int index, int totalCount) {
                    super.onSelected(index, totalCount);
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }

                @Override
                public void onDeselected(int index, int totalCount) {
                    super.onDeselected(index, totalCount);
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            };
            // Padding and minimum width are raw pixel values, not converted from dp.
            titleView.setPadding(20, 0, 20, 0);
            titleView.setMinimumWidth(200);
            titleView.setNormalColor(getResources().getColor(R.color.text_666));
            titleView.setSelectedColor(getResources().getColor(R.color.black));
            titleView.setText(tag.name);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Tapping a title moves the pager and records the tab, matching what a swipe does.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                    currentTab = index;
                }
            });
            return titleView;
        }

        /**
         * Null clears the current list; otherwise the passed list itself is kept, not a copy, and
         * the navigator is told to rebuild.
         */
        public void setTags(List<CouponTagInfo> tags) {
            if (tags == null) {
                this.tags.clear();
            } else {
                this.tags = tags;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * State pager adapter whose pages are the fragment list given by loadCouponTags.
     */
    class CouponPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Never null: setFragments clears it on null input rather than storing null.
         */
        private List<Fragment> fragments = new ArrayList<>();


        public CouponPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Shared by getItem and getCount so both treat an empty list the same way.
         */
        private boolean isEmpty() {
            return fragments == null || fragments.size() == 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Called by the pager only for positions below getCount, which is 0 when the list is
            // empty.
            return isEmpty() ? null : fragments.get(position);
        }

        // Forces every page to be recreated when the fragment list changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Replacing the list and notifying together, with getItemPosition returning POSITION_NONE,
         * makes the pager drop old pages and build new ones from this list.
         */
        public void setFragments(List<Fragment> fragments) {
            if (fragments == null) {
                this.fragments.clear();

            } else {
                this.fragments = fragments;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, three tags give three fragments and therefore three pages.
            return isEmpty() ? 0 : fragments.size();
        }
    }
}
