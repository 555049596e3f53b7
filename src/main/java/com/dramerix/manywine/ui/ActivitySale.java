/*
 * Shows a screen of sale activities in two lists filled from one request: a horizontal strip of
 * activity cards on top and a vertical list of full activity views below. loadActivities fetches
 * the activities once and gives the same list to both adapters, so a card's position in the top
 * strip matches its row in the lower list. Tapping a card's content scrolls the lower list to that
 * row, and its other button opens the coupon order screen for that activity. A FloatView on the
 * lower list pulls the collapsing app bar back to its fully open offset when the list returns to
 * the top.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.CouponService;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.ActivitySaleInfo;
import com.dramerix.manywine.widget.FloatView;
import com.dramerix.manywine.widget.home.ActivitySaleView;
import com.dramerix.manywine.widget.home.HomeListAdapter;

import java.util.List;

/**
 * 活动
 */
public class ActivitySale extends BaseActivity {

    /**
     * Horizontal strip of activity cards, filled in by topAdapter.
     */
    private RecyclerView topRecycler;
    private HomeListAdapter<ActivitySaleInfo> topAdapter;
    private RecyclerView saleRecycler;
    private HomeListAdapter<ActivitySaleInfo> saleAdapter;
    /**
     * Kept as a field because the top cards' click handlers use it to scroll saleRecycler to a
     * given row.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Fetches every activity in a single request with no paging, which is why load-more in
     * onCreate only shows the bottom tip.
     */
    private void loadActivities() {

        sendLoadingMessage(true, "", true);

        CouponService.getInstance().listActivities(new OnResultHandler(new TypeToken<List<ActivitySaleInfo>>() {
        }.getType()) {
            @Override
            protected void onFail(String code, String msg) {
                // On failure only the loading indicator is hidden; whatever both lists already
                // show stays in place.
                sendLoadingMessage(false, "", true);
            }

            @Override
            protected void onSuccess(Object obj) {
                sendLoadingMessage(false, "", true);
                // A null list leaves both adapters untouched. Otherwise the same list goes to
                // both, keeping top-card positions equal to lower-list row positions, which the
                // scroll-on-tap relies on.
                List<ActivitySaleInfo> list = (List<ActivitySaleInfo>) obj;
                if (list != null) {
                    topAdapter.setData(list);
                    saleAdapter.setData(list);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sale);
        // The layout is set before the base class's onCreate runs.
        super.onCreate(savedInstanceState);

        findViewById(R.id.input_search_et).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivitySale.this, ActivitySearch.class));
            }
        });

        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) findViewById(R.id.srl_refreshLayout);
        // Pull-to-refresh is turned off. Load-more is left on but only shows the bottom tip and
        // ends the load at once, because loadActivities already delivers every activity.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                sendToast(getResources().getString(R.string.bottom_tip));
                refreshLayout.finishLoadMore();
            }
        });

        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_sale);
        topRecycler = (RecyclerView) findViewById(R.id.recycler_sale_top);
        topRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        saleRecycler = (RecyclerView) findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        saleRecycler.setLayoutManager(layoutManager);
        FloatView floatView = (FloatView) findViewById(R.id.view_float);
        floatView.attachRecyclerView(saleRecycler, new FloatView.FloatScrollListener() {
            @Override
            public void onScrollToTop() {
                // Only acts when the app bar uses AppBarLayout.Behavior. An offset of 0 is the
                // fully expanded app bar, so a collapsed header is pulled back open once the list
                // reaches the top. When the offset is already 0, nothing is changed.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
                if (behavior instanceof AppBarLayout.Behavior) {
                    AppBarLayout.Behavior appBarLayoutBehavior = (AppBarLayout.Behavior) behavior;
                    int topAndBottomOffset = appBarLayoutBehavior.getTopAndBottomOffset();
                    if (topAndBottomOffset != 0) {
                        appBarLayoutBehavior.setTopAndBottomOffset(0);
                    }
                }
            }
        });
        // Builds each card from item_activity_sale_top. Slots in holder.views are used as follows:
        // 0 title, 1 and 2 promotion lines, 3 description, 4 card body, 5 join button.
        topAdapter = new HomeListAdapter<ActivitySaleInfo>(this) {

            @Override
            public HomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View v = inflater.inflate(R.layout.item_activity_sale_top, viewGroup, false);
                TextView name = (TextView) v.findViewById(R.id.tv_title);
                TextView promotion = (TextView) v.findViewById(R.id.tv_promotion);
                TextView desc = (TextView) v.findViewById(R.id.tv_activity_desc);
                TextView canyu = (TextView) v.findViewById(R.id.tv_canyu);
                TextView promotion2 = (TextView) v.findViewById(R.id.tv_promotion_2);
                View contentLayout = v.findViewById(R.id.activity_content);
                return new HomeViewHolder(v, name, promotion, promotion2, desc, contentLayout, canyu);
            }

            @Override
            public void onBindViewHolder(HomeViewHolder holder, final int position) {
                final ActivitySaleInfo saleInfo = getItem(position);
                if (holder != null && saleInfo != null) {
                    ((TextView) holder.views[0]).setText(saleInfo.activity.name);
                    //活动折扣是商品 特别展示
                    if (saleInfo.activity.type == 0) {
                        // promotionDesc 以 | 分隔多条规则
                        String promotionDesc = saleInfo.activity.promotionDesc;
                        if (promotionDesc != null && !promotionDesc.isEmpty()) {
                            // The bar is escaped because split takes a regex. Trailing empty
                            // pieces are dropped, so a text made only of bars, such as "||", gives
                            // length 0 and reaches case 0.
                            String[] promotions = promotionDesc.split("\\|");
                            switch (promotions.length) {
                                case 0://如果没有规则 显示文字简介
                                    {
                                        holder.views[1].setVisibility(View.GONE);
                                        holder.views[2].setVisibility(View.GONE);
                                        holder.views[3].setVisibility(View.VISIBLE);
                                        ((TextView) holder.views[3]).setText(saleInfo.activity.description);
                                    }
                                    break;

                                case 1: {
                                    holder.views[1].setVisibility(View.VISIBLE);
                                    ((TextView) holder.views[1]).setText(promotions[0]);
                                    holder.views[2].setVisibility(View.GONE);
                                    holder.views[3].setVisibility(View.GONE);

                                }
                                break;
                                // With two or more rules, the last rule goes in the first
                                // promotion line and the first rule in the second. Rules in
                                // between are not shown: for "a|b|c", the card shows "c" and "a".
                                default: {
                                    holder.views[1].setVisibility(View.VISIBLE);
                                    ((TextView) holder.views[1]).setText(promotions[promotions.length - 1]);
                                    holder.views[2].setVisibility(View.VISIBLE);
                                    ((TextView) holder.views[2]).setText(promotions[0]);
                                    holder.views[3].setVisibility(View.GONE);
                                }
                                break;
                            }
                        } else {
                            holder.views[1].setVisibility(View.GONE);
                            holder.views[2].setVisibility(View.GONE);
                            holder.views[3].setVisibility(View.VISIBLE);
                            ((TextView) holder.views[3]).setText(saleInfo.activity.description);
                        }

                    } else {
                        holder.views[1].setVisibility(View.GONE);
                        holder.views[2].setVisibility(View.GONE);
                        holder.views[3].setVisibility(View.VISIBLE);
                        ((TextView) holder.views[3]).setText(saleInfo.activity.description);
                    }
                    holder.views[4].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Offset 0 puts the matching activity at the top of the lower list.
                            // This works because both adapters hold the same list in the same
                            // order.
                            layoutManager.scrollToPositionWithOffset(position, 0);
                        }
                    });
                    holder.views[5].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the coupon order screen for this activity's id.
                            startActivity(ActivityCouponOrder.createIntent(ActivitySale.this, saleInfo.activity.id));
                        }
                    });
                }
            }
        };
        saleAdapter = new HomeListAdapter<ActivitySaleInfo>(this) {

            @Override
            public HomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // Each row is a fresh ActivitySaleView that draws the whole ActivitySaleInfo
                // itself in setData.
                return new HomeViewHolder(new ActivitySaleView(ActivitySale.this));
            }

            @Override
            public void onBindViewHolder(HomeViewHolder holder, int position) {
                ActivitySaleInfo saleInfo = getItem(position);
                if (holder != null && saleInfo != null) {
                    ((ActivitySaleView) holder.itemView).setData(saleInfo);
                }
            }
        };

        topRecycler.setAdapter(topAdapter);
        saleRecycler.setAdapter(saleAdapter);

        // Loading starts only after both adapters are attached, because the result callback writes
        // to topAdapter and saleAdapter.
        loadActivities();
    }
}
