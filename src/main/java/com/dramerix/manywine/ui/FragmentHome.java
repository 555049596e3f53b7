package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.HomepageApi;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.http.PushMessageApi;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.HomepageActivity;
import com.dramerix.manywine.model.HomepageBanner;
import com.dramerix.manywine.model.HomepageChannel;
import com.dramerix.manywine.model.HomepageModule;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;
import com.dramerix.manywine.widget.SmartScrollView;
import com.dramerix.manywine.widget.home.HomeActivityView;
import com.dramerix.manywine.widget.home.HomeChannelView;
import com.dramerix.manywine.widget.home.ItemAdapter;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FragmentHome extends BaseFragment implements View.OnClickListener, UserSession.LoginListener {

    private ListView contentListView;
    private HomeAdapter homeAdapter;

    private static List<HomepageModule> modules;
    private static List<HomepageBanner> carouselBanners;
    private static List<HomepageBanner> banners;
    private static HomepageBanner activityBanner;
    private List<HomepageChannel> channels;
    private List<HomepageActivity> activities;

    private ImageView activityImageView;

    private TextView blankTipTextView;

    Banner bannerView;

    private View topView;

    private SmartScrollView.OnScrollChangedListener scrollListener = new SmartScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollStart() {
        }

        @Override
        public void onScrollEnd() {
        }

        @Override
        public void onScrollDown() {
            topView.setVisibility(View.GONE);
        }

        @Override
        public void onScrollUp() {
            topView.setVisibility(View.VISIBLE);
        }
    };

    private TextView messageCountView;

    private boolean loading = false;

    private int messageCount = 0;

    private List<String> bannerImageUrls = new ArrayList<>();

    private void refreshHome() {
        updateBannerView();
    }

    private void loadHomeData() {
        if (!NetworkUtil.isNetworkAvailable()) {
            LogUtil.logDebug("FragmentHome", "current net is not available");
            ReqResult reqResult = new ReqResult();
            reqResult.code = "1";
            showResult(modules, reqResult);
            stopRefresh();
            return;
        }
        if (pendingRefresh) {
            return;
        }
        pendingRefresh = true;
        handler.sendEmptyMessage(105);
        loadChannels();
        loadActivities();
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                modules = HomepageApi.getInstance().getModules(reqResult);
                if ("0".equals(reqResult.code)) {
                    handler.obtainMessage(100).sendToTarget();
                }else {
                    getBaseActivity().sendToast("请求失败: " + reqResult.message);
                }
                pendingRefresh = false;
            }
        });
    }

    private void loadActivities() {
        HomepageApi.getInstance().getActivityModules(new OnResultHandler<List<HomepageActivity>>(new TypeToken<List<HomepageActivity>>(){}.getType()) {
            protected void showActivities(List<HomepageActivity> homepageActivities) {
                activities = homepageActivities;
                handler.obtainMessage(100).sendToTarget();
            }

            @Override
            protected void onFail(String code, String message) {
                getBaseActivity().sendToast("请求失败: " + message);
            }

            @Override
            protected void onSuccess(List<HomepageActivity> result) {
                this.showActivities(result);
            }
        });
    }

    private void loadChannels() {
        HomepageApi.getInstance().getSellingPoints(new OnResultHandler<List<HomepageChannel>>(new TypeToken<List<HomepageChannel>>(){}.getType()) {
            protected void showChannels(List<HomepageChannel> list) {
                channels = list;
                handler.obtainMessage(100).sendToTarget();
            }

            @Override
            protected void onFail(String code, String message) {
                getBaseActivity().sendToast("请求失败: " + message);
            }

            @Override
            protected void onSuccess(List<HomepageChannel> result) {
                this.showChannels(result);
            }
        });
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isDetached() || !isAdded()) {
                return;
            }
            if (msg.what == 100) {
                homeAdapter.setItems(modules);
                if (modules != null && modules.size() > 0) {
                    blankTipView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    blankTipView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    blankTipTextView.setText("未发现记录");
                }
                if (blankTipView.getVisibility() == View.GONE && loadingView.getVisibility() == View.GONE) {
                    contentView.setVisibility(View.VISIBLE);
                }
                stopRefresh();
            }else if (msg.what == 102) {
                updateBannerView();
            }else if (msg.what == 103) {
                stopRefresh();
                ReqResult result = (ReqResult) msg.obj;
                showResult(modules, result);
            }else if (msg.what == 104) {
                if (messageCount == 0) {
                    messageCountView.setVisibility(View.GONE);
                } else {
                    messageCountView.setVisibility(View.VISIBLE);
                    messageCountView.setText(messageCount + "");
                }
            }else if (msg.what == 105) {
                showLoading(modules);
            }
        }
    };

    private void loadMessageCount() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                messageCount = PushMessageApi.getInstance().getUnreadMessageCount(reqResult);
                handler.obtainMessage(104).sendToTarget();
                BuyerApi.getInstance().getCustomService(new ReqResult());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home, null, false);
        contentListView = (ListView) layout.findViewById(R.id.content_list_view);

        homeAdapter = new HomeAdapter(getActivity());

        contentListView.setAdapter(homeAdapter);

        scrollView = (SmartScrollView) layout.findViewById(R.id.smart_scrollview);
        scrollView.setScanScrollChangedListener(scrollListener);

        messageCountView = (TextView) layout.findViewById(R.id.message_count);
        activityImageView = (ImageView) layout.findViewById(R.id.activity_img);
        blankTipTextView = (TextView) layout.findViewById(R.id.blank_tip_tv);

        topView = layout.findViewById(R.id.top);
        layout.findViewById(R.id.input_search_et).setOnClickListener(this);
        layout.findViewById(R.id.message).setOnClickListener(this);
        topView.setOnClickListener(this);
        layout.findViewById(R.id.customerService).setOnClickListener(this);
        activityImageView.setOnClickListener(this);

        bannerView = (Banner) layout.findViewById(R.id.banner);

        initBanner();

        bindViews(layout);

        initRefreshLayout(layout, contentListView, true);
        swipeRefreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                getBaseActivity().sendToast(getResources().getString(R.string.bottom_tip));
                stopRefresh();
            }
        });

        refreshHome();

        refreshAll();

        UserSession.addListener(this);

        return layout;
    }

    private void initBanner() {
        //设置banner样式
        bannerView.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        //设置图片加载器
        bannerView.setImageLoader(new MyLoader());
        //设置banner动画效果
        bannerView.setBannerAnimation(Transformer.Default);
        //设置轮播时间
        bannerView.setDelayTime(5 * 1000);
        //设置自动轮播
        bannerView.isAutoPlay(true);
        //设置指示器位置（当banner模式中有指示器时）
        bannerView.setIndicatorGravity(BannerConfig.CENTER)
                .setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        if (carouselBanners == null){
                            return;
                        }
                        if (position < carouselBanners.size()) {
                            HomepageBanner banner = carouselBanners.get(position);
                            if (banner.getType() == 0 && banner.getExtraId() > 0 && banner.getProductStatus() == 9) {
                                if (((MainActivity) getBaseActivity()).checkLoginAndLevel(true)) {
                                    Intent intent = new Intent(getContext(), ActivityProductDetail.class);
                                    intent.putExtra("product_id", banner.getExtraId());
                                    startActivity(intent);
                                }
                            }
                            if (banner.getType() == 1 && banner.getExtraId() > 0) {
                                if (banner.getExtraId() == 1) {
                                    startActivity(new Intent(getContext(), ActivitySale.class));
                                } else {
                                    startActivity(ActivityChannel.newIntent(getContext(), banner.description , banner.sellingPointId));
                                }
                            }
                        }
                    }
                });
    }

    private void updateBannerView() {

        bannerImageUrls.clear();

        int size = banners == null ? 0 : banners.size();

        if (carouselBanners == null) {
            carouselBanners = new ArrayList<>();
        }
        carouselBanners.clear();

        for (int i = 0; i < size; i++) {
            HomepageBanner banner = banners.get(i);
            if (banner.getBannerType() == 0) {
                carouselBanners.add(banner);
            } else if (banner.getBannerType() == 1) {
                activityBanner = banner;
            }
        }

        if (activityBanner == null) {
            activityImageView.setVisibility(View.GONE);
        } else {
            activityImageView.setVisibility(View.VISIBLE);
            if (!StringUtil.isBlank(activityBanner.getCoverImg())) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("https://pic.example/" + activityBanner.getCoverImg(), activityImageView);
            }
        }

        size = carouselBanners == null ? 0: carouselBanners.size();

        if (size == 0) {
            return;
        }

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            bannerImageUrls.add("https://pic.example/" + carouselBanners.get(i).getCoverImg());
            titles.add("");
        }
        bannerView.setBannerTitles(titles);
        bannerView.update(bannerImageUrls, titles);
        bannerView.start();
    }

    private class HomeAdapter extends ItemAdapter<HomepageModule> {

        private Point zeroPoint = new Point(0, 0);

        public HomeAdapter(Context context) {
            super(context);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder itemViewHolder = null;
            if (viewType == 1) {
                itemViewHolder = new ItemViewHolder(new HomeChannelView(getActivity()));
            }else if (viewType == 2) {
                itemViewHolder = new ItemViewHolder(new HomeActivityView(getActivity()));
            } else {
                View view = inflater.inflate(R.layout.item_home_content, parent, false);
                View layout1 = view.findViewById(R.id.type_1_title_ly);
                TextView title1 = (TextView) view.findViewById(R.id.type_1_title);
                ImageView companyImg = (ImageView) view.findViewById(R.id.advertorial_img);
                TextView companyName = (TextView) view.findViewById(R.id.advertorial_name);
                ImageView seriesImg = (ImageView) view.findViewById(R.id.advertorial_series_img);
                TextView seriesName = (TextView) view.findViewById(R.id.advertorial_series_name);
                TextView title2 = (TextView) view.findViewById(R.id.type_2_title);
                ChildGridView gridView = (ChildGridView) view.findViewById(R.id.product_list_view);
                gridView.setAdapter(new HomepageProductAdapter(getContext(), null, true));
                itemViewHolder = new ItemViewHolder(view, layout1, title1, companyImg, companyName, seriesImg, seriesName, title2, gridView);
            }
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            if (holder == null) {
                return;
            }
            int type = getItemViewType(position);
            if (type == 1 || type == 2) {
                if (holder.itemView instanceof HomeChannelView) {
                    ((HomeChannelView) holder.itemView).setData(channels);
                }else if (holder.itemView instanceof HomeActivityView) {
                    ((HomeActivityView) holder.itemView).setData(activities);
                }
                return;
            }
            final HomepageModule module = (HomepageModule) getItem(position);
            if (module == null) {
                return;
            }

            if (module.getAdvertorialSeries() == null || module.getAdvertorial() == null) {
                holder.views[0].setVisibility(View.GONE);
            } else {
                holder.views[0].setVisibility(View.VISIBLE);
                ((TextView)(holder.views[1])).setText(module.getName());
                if (module.getAdvertorial() != null) {
                    ((TextView)holder.views[3]).setText(module.getAdvertorial().getTitle());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("https://pic.example/" + module.getAdvertorial().getCoverImg(), (ImageView)holder.views[2]);
                }
                if (module.getAdvertorialSeries() != null) {
                    ((TextView)holder.views[5]).setText(module.getAdvertorialSeries().getTitle());
                    if (!StringUtil.isBlank(module.getAdvertorialSeries().getCoverImg())) {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("https://pic.example/" + module.getAdvertorialSeries().getCoverImg(), (ImageView)holder.views[4]);
                    }
                }

                holder.views[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (module.getAdvertorial().getType() == 0) {
                            if (((MainActivity) getBaseActivity()).checkLoginAndLevel(true)) {
                                Intent intent = new Intent(getContext(), ActivityAdvertorialProduct.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("advertorial", module.getAdvertorial());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }
                });

                holder.views[4].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((MainActivity) getBaseActivity()).checkLoginAndLevel(true)) {
                            Intent intent = new Intent(getContext(), ActivityAdvertorialSeriesProduct.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("advertorialSeries", module.getAdvertorialSeries());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
            }

            ListAdapter listAdapter = ((ChildGridView)holder.views[7]).getAdapter();
            if (listAdapter != null && listAdapter instanceof  HomepageProductAdapter) {
                ((HomepageProductAdapter) listAdapter).setProducts(module.getModuleProductList());
            }

        }

        @Override
        public int getCount() {
            return super.getCount() + 2;
        }

        @Override
        public HomepageModule getItem(int position) {
            if (position < 2) {
                return null;
            }
            return super.getItem(position - 2);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }else if (position == 1) {
                return 2;
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
    }

    @Override
    public void onRetry() {
        refreshAll();
    }

    public void updateMessageCount() {
        if (UserSession.isLoggedIn()) {
            loadMessageCount();
        }else {
            messageCount = 0;
            handler.obtainMessage(104).sendToTarget();
        }
    }

    public void refreshAll() {
        loadBanners();
        loadHomeData();
    }

    public void loadBanners() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                banners = HomepageApi.getInstance().getBanners(reqResult);
                handler.obtainMessage(102).sendToTarget();
                loading = false;
            }
        });
    }

    private class MyLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            String url = (String) path;
            if (!StringUtil.isBlank(url)) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
            }
        }
    }

    @Override
    public void onLoginChanged() {
        if (UserSession.isLoggedIn()) {
            refreshAll();
            loadMessageCount();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.input_search_et:
                if (((MainActivity)getBaseActivity()).checkLoginAndLevel(true)) {
                    startActivity(new Intent(getContext(), ActivitySearch.class));
                }
                break;
            case R.id.message:
                // 消息
                if (!UserSession.isLoggedIn()) {
                    startActivity(new Intent(getContext(), ActivityLoginV2.class));
                } else {
                    startActivityForResult(new Intent(getContext(), ActivityMessage.class), 1);
                }
                break;
            case R.id.top:
                scrollView.smoothScrollTo(0, 0);
                break;
            case R.id.customerService:
                CustomService customService = CustomService.getInstance();
                String number = "400-123-4567";
                if (customService != null && !StringUtil.isBlank(customService.getCustomServicePhone())) {
                    number = customService.getCustomServicePhone();
                }
                showCallDialog(number);
                break;
            case R.id.activity_img:
                if (activityBanner == null) {
                    return;
                }
                if (activityBanner.getExtraId() > 0) {
                    if (((MainActivity) getBaseActivity()).checkLoginAndLevel(true)) {
                        if (activityBanner.getType() == 0) {
                            intent = new Intent(getContext(), ActivityProductDetail.class);
                            intent.putExtra("product_id", activityBanner.getExtraId());
                            startActivity(intent);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserSession.removeListener(this);
    }
}
