/*
 * Shows one sales channel's products, identified by the "sellid" extra, together with a grid of
 * recommended products and a bar of sort, price, medal and filter controls. onCreate inflates the
 * layout, and initViews wires both adapters and calls initDropMenu, which fetches the menu options
 * asynchronously. loadInitialData then requests the recommendations and the first product list.
 * The sort, price, medal and filter fields hold the current criteria: the listeners and
 * onActivityResult update them, and each update calls loadProducts, which sends all of them in one
 * ChannelCondition and replaces the whole list.
 */
package com.dramerix.manywine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.dramerix.manywine.R;
import com.dramerix.manywine.util.DecimalUtils;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.ChannelCondition;
import com.dramerix.manywine.model.ProductConditionList;
import com.dramerix.manywine.model.ProductPriceRange;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.widget.BottomSpaceDecoration;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.FloatView;
import com.dramerix.manywine.widget.home.DropMenuView;
import com.dramerix.manywine.widget.home.HomeListAdapter;
import com.dramerix.manywine.widget.home.ItemAdapter;
import com.dramerix.manywine.widget.home.Selectable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 频道页面.
 */

public class ActivityChannel extends BaseActivity {
    private RecyclerView productList;
    private HomeListAdapter productAdapter;
    private DropMenuView dropMenu;
    private String filter = "";
    /**
     * Sid 0 matches the first entry, "综合排序", of the sort list that showConditions builds locally,
     * so the first request uses the same order the menu shows first.
     */
    private Selectable sortOption = new Selectable("综合排序", 0);
    /**
     * Its low and upper prices are sent by loadProducts until the user picks a price entry from
     * the drop menu.
     */
    private ProductPriceRange priceRange = new ProductPriceRange(0, -1);
    /**
     * loadProducts compares this option's value with "不限": a match sends an empty medal criterion,
     * and any other option sends "1".
     */
    private Selectable medalOption = new Selectable("不限");
    /**
     * These four lists go to ActivityFilter as extras under "SALEWAYS", "LOCALITIES", "VARIETIES"
     * and "TAG", and are replaced or cleared by its result in onActivityResult.
     */
    private ArrayList<String> saleWays = new ArrayList<>();
    private ArrayList<String> localities = new ArrayList<>();
    private ArrayList<String> varieties = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();
    private ChildGridView recommendGrid;
    private ItemAdapter<ProductSimpleInfo> recommendAdapter;
    /**
     * Read from the "sellid" extra, defaulting to 0, and sent with both the recommendation and the
     * product list requests.
     */
    private long sellId;
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        // Remembers the last tapped section so that it can be deselected on the next tap, keeping
        // at most one section highlighted.
        private View selectedView;

        @Override
        public void onClick(View v) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            selectedView = v;
            switch (v.getId()) {
                case R.id.order_section:
                    // dropMenu.show returns a boolean that becomes the section's selected state,
                    // so the arrow selector follows whether the menu is open.
                    v.setSelected(dropMenu.show(ZH));
                    break;
                case R.id.price_section:
                    v.setSelected(dropMenu.show(PRICE));
                    break;
                case R.id.medal_section:
                    v.setSelected(dropMenu.show(MEDAL));
                    break;
                case R.id.filter_section:
                    // The filter section opens a separate screen, so any open menu is closed first
                    // and this section is not marked selected.
                    dropMenu.hide();
                    Intent intent = new Intent(ActivityChannel.this, ActivityFilter.class);
                    intent.putStringArrayListExtra("SALEWAYS", saleWays);
                    intent.putStringArrayListExtra("LOCALITIES", localities);
                    intent.putStringArrayListExtra("VARIETIES", varieties);
                    intent.putStringArrayListExtra("TAG", tags);
                    // Request code 201 is the only code onActivityResult accepts, so both values
                    // must change together.
                    startActivityForResult(intent, 201);
                    break;
            }
        }
    };

    /**
     * The "title" and "sellid" keys must match the ones initViews reads.
     */
    public static Intent newIntent(Context context, String title, long sellId) {
        Intent intent = new Intent(context, ActivityChannel.class);
        intent.putExtra("title", title);
        intent.putExtra("sellid", sellId);
        return intent;
    }

    /**
     * Same as newIntent, plus a "tip" text that initViews shows in tv_tip when it is not empty.
     */
    public static Intent newIntentWithTip(Context context, String title, long sellId, String tip) {
        Intent intent = new Intent(context, ActivityChannel.class);
        intent.putExtra("title", title);
        intent.putExtra("sellid", sellId);
        intent.putExtra("tip", tip);
        return intent;
    }

    /**
     * Must run after setContentView, because every view here is looked up with findViewById. It
     * ends by calling initDropMenu, which needs dropMenu and the section views to exist.
     */
    private void initViews() {
        sellId = getIntent().getLongExtra("sellid", 0);
        String title = getIntent().getStringExtra("title");
        // The title view keeps its layout text when the extra is missing or empty; tv_tip below
        // works the same way.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }
        String tip = getIntent().getStringExtra("tip");
        if (!TextUtils.isEmpty(tip)) {
            ((TextView) findViewById(R.id.tv_tip)).setText(tip);
        }

        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) findViewById(R.id.srl_refreshLayout);
        // Pull-to-refresh is off. Load-more fetches no further page: it only shows the
        // bottom-of-list toast and calls finishLoadMore, so the footer does not keep spinning.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                sendToast(getResources().getString(R.string.bottom_tip));
                refreshLayout.finishLoadMore();
            }
        });

        findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityChannel.this, ActivitySearch.class));
            }
        });
        findViewById(R.id.tv_recommend_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the recommendations again with the same sellId, and the grid shows
                // whatever list comes back.
                loadRecommend();
            }
        });
        recommendGrid = (ChildGridView) findViewById(R.id.gv_recommend);
        recommendAdapter = new ItemAdapter<ProductSimpleInfo>(this) {
            @Override
            public ItemAdapter<ProductSimpleInfo>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = inflater.inflate(R.layout.view_channel_recommend_grid_item, parent, false);
                ImageView imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
                TextView tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
                // The order of the constructor views fixes the holder.views indexes used in
                // onBindViewHolder: 0 is the icon and 1 is the price.
                return new ItemViewHolder(itemView, imgIcon, tvPrice);
            }

            @Override
            public void onBindViewHolder(final ItemAdapter<ProductSimpleInfo>.ItemViewHolder holder, int position) {
                final ProductSimpleInfo info = getItem(position);
                // Skips binding when the position has no item or no holder, so the row keeps
                // whatever it showed before.
                if (info == null || holder == null) {
                    return;
                }
                if (!StringUtil.isBlank(info.getThumbnail())) {
                    // The thumbnail is a relative path added to the image host; a blank thumbnail
                    // skips the load request.
                    ImageLoader.getInstance().displayImage("https://images.example/" + info.getThumbnail(), (ImageView) holder.views[0]);
                }
                ((TextView) holder.views[1]).setText("¥" + DecimalUtils.format(info.getProductSalePriceForUser()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(ActivityProductDetail.createIntent(ActivityChannel.this, info.getProductId()));
                    }
                });
            }
        };
        recommendGrid.setAdapter(recommendAdapter);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_channel);
        productList = (RecyclerView) findViewById(R.id.recycler);
        productList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        HashMap<String, Integer> sizes = new HashMap<>();
        // The decoration reads its spacing from this map under the key "bottom_decoration".
        sizes.put("bottom_decoration", 5);
        productList.addItemDecoration(new BottomSpaceDecoration(sizes));
        // The holder's views are indexed in constructor order: 0 icon, 1 label, 2 name, 3 English
        // name, 4 sell point, 5 aging, 6 box, 7 activity, 8 coupon, 9 price, 10 price decimal, 11
        // second coupon. bindHolder depends on this order.
        productAdapter = new HomeListAdapter(this) {
            public HomeListAdapter<ProductSimpleInfo>.HomeViewHolder createHolder(ViewGroup parent, int viewType) {
                View productItem = inflater.inflate(R.layout.item_channel_product, parent, false);
                return new HomeViewHolder(productItem,
                        (ImageView) productItem.findViewById(R.id.img_icon),
                        (TextView) productItem.findViewById(R.id.tv_label),
                        (TextView) productItem.findViewById(R.id.product_name),
                        (TextView) productItem.findViewById(R.id.product_name_en),
                        (TextView) productItem.findViewById(R.id.tv_sell_point),
                        (TextView) productItem.findViewById(R.id.tv_agint),
                        (TextView) productItem.findViewById(R.id.tv_box),
                        (TextView) productItem.findViewById(R.id.tv_activity),
                        (TextView) productItem.findViewById(R.id.tv_coupon),
                        (TextView) productItem.findViewById(R.id.tv_price),
                        (TextView) productItem.findViewById(R.id.tv_price_2),
                        (TextView) productItem.findViewById(R.id.tv_coupon2));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The cast holds because onCreateViewHolder always returns the HomeViewHolder
                // built by createHolder.
                bindHolder((HomeListAdapter.HomeViewHolder) holder, position);
            }

            public void bindHolder(HomeListAdapter.HomeViewHolder holder, int position) {
                final ProductSimpleInfo info = (ProductSimpleInfo) getItem(position);
                if (holder == null || info == null) {
                    return;
                }
                if (!StringUtil.isBlank(info.getThumbnail())) {
                    ImageLoader.getInstance().displayImage("https://images.example/" + info.getThumbnail(), (ImageView) holder.views[0]);
                }
                //活动标签
                ((TextView) holder.views[1]).setText(info.getActivityTag());
                // INVISIBLE rather than GONE keeps the label's space, so rows without an activity
                // tag keep the same layout as rows with one.
                holder.views[1].setVisibility(TextUtils.isEmpty(info.getActivityTag()) ? View.INVISIBLE : View.VISIBLE);
                //酒名
                ((TextView) holder.views[2]).setText(info.getProductName());
                ((TextView) holder.views[3]).setText(info.getProductEnName());
                // A blank English name removes the line with GONE, which closes the gap under the
                // Chinese name.
                holder.views[3].setVisibility(StringUtil.isBlank(info.getProductEnName()) ? View.GONE : View.VISIBLE);

                //副标题
                ((TextView) holder.views[4]).setText(info.getSellingPoint());
                holder.views[4].setVisibility(TextUtils.isEmpty(info.getSellingPoint()) ? View.GONE : View.VISIBLE);

                //酒描述
                ((TextView) holder.views[5]).setText(info.getAging());
                holder.views[5].setVisibility(TextUtils.isEmpty(info.getAging())? View.GONE : View.VISIBLE);

                //规格
                ((TextView) holder.views[6]).setText(info.getProductDesc(0));

                // Holders are recycled, so the three promotion views are hidden first and shown
                // again only when this item has the matching rule. Without the reset, a row could
                // show a previous item's rules.
                holder.views[7].setVisibility(View.GONE);
                holder.views[8].setVisibility(View.GONE);
                holder.views[11].setVisibility(View.GONE);

                //活动规则
                String promotionRules = info.getActivityFirstRule();
                if (!StringUtil.isBlank(promotionRules)) {
                    holder.views[7].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[7]).setText(promotionRules);
                }
                //优惠卷规则,最小的
                promotionRules = info.getMinPromotionCouponRule();
                if (!StringUtil.isBlank(promotionRules)) {
                    // The smallest coupon rule goes to tv_coupon2 (index 11), and the largest
                    // coupon rule goes to tv_coupon (index 8) below.
                    holder.views[11].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[11]).setText(promotionRules);
                }
                //优惠卷规则，最大的
                promotionRules = info.getMaxPromotionCouponRule();
                if (!StringUtil.isBlank(promotionRules)) {
                    holder.views[8].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[8]).setText(promotionRules);
                }

                // The price is split across two text views, the integer part in index 9 and the
                // decimal part in index 10, so the two parts can be styled separately.
                BigDecimal price = info.getProductSalePriceForUser();
                //销售价格
                ((TextView) holder.views[9]).setText(PriceFormatter.formatIntegerPart(price));
                ((TextView) holder.views[10]).setText(PriceFormatter.formatDecimalPart(price));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // info is final and captured per bind, so each row opens the detail page
                        // of the product it shows at that moment.
                        startActivity(ActivityProductDetail.createIntent(ActivityChannel.this, info.getProductId()));
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }
        };
        productList.setAdapter(productAdapter);

        FloatView floatView = (FloatView) findViewById(R.id.view_float);
        //列表回到顶部时把顶部栏的偏移复位
        floatView.attachRecyclerView(productList, new FloatView.FloatScrollListener() {
            @Override
            public void onScrollToTop() {
                // When the list scrolls back to the top, the app bar's offset is set back to 0 if
                // it is not already 0. This shows the header fully again instead of leaving it
                // partly collapsed.
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                if (behavior instanceof AppBarLayout.Behavior) {
                    AppBarLayout.Behavior appBarBehavior = (AppBarLayout.Behavior) behavior;
                    if (appBarBehavior.getTopAndBottomOffset() != 0) {
                        appBarBehavior.setTopAndBottomOffset(0);
                    }
                }
            }
        });
        initDropMenu();
    }

    /**
     * These keys name the three drop menus. The same strings are passed to show, to setAdapter and
     * compared in onItemSelected, so all three uses must agree.
     */
    private static final String ZH = "ZH";
    private static final String PRICE = "PRICE";
    private static final String MEDAL = "MEDAL";

    private void initDropMenu() {
        TextView orderSection = (TextView) findViewById(R.id.order_section);
        TextView priceSection = (TextView) findViewById(R.id.price_section);
        TextView medalSection = (TextView) findViewById(R.id.medal_section);
        TextView filterSection = (TextView) findViewById(R.id.filter_section);
        Drawable orderIcon = getResources().getDrawable(R.drawable.drop_down_selector);
        Drawable priceIcon = getResources().getDrawable(R.drawable.drop_down_selector);
        Drawable medalIcon = getResources().getDrawable(R.drawable.drop_down_selector);
        Drawable filterIcon = getResources().getDrawable(R.drawable.filter_selector);
        // setCompoundDrawables uses each drawable's existing bounds, so each icon is first given a
        // square of top_arrow_size pixels.
        int px = getResources().getDimensionPixelSize(R.dimen.top_arrow_size);
        orderIcon.setBounds(0, 0, px, px);
        priceIcon.setBounds(0, 0, px, px);
        medalIcon.setBounds(0, 0, px, px);
        filterIcon.setBounds(0, 0, px, px);
        orderSection.setCompoundDrawables(null, null, orderIcon, null);
        priceSection.setCompoundDrawables(null, null, priceIcon, null);
        medalSection.setCompoundDrawables(null, null, medalIcon, null);
        filterSection.setCompoundDrawables(null, null, filterIcon, null);
        orderSection.setOnClickListener(filterClickListener);
        priceSection.setOnClickListener(filterClickListener);
        medalSection.setOnClickListener(filterClickListener);
        filterSection.setOnClickListener(filterClickListener);
        dropMenu = (DropMenuView) findViewById(R.id.view_drop_menu);
        // Any menu selection updates the matching criterion and reloads the whole list. Only the
        // sort section's text changes to show the choice.
        dropMenu.setOnItemClick(new DropMenuView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(String dropMenuType, Selectable option) {
                if (ZH.equals(dropMenuType)) {
                    sortOption = option;
                    orderSection.setText(option.getValue());
                } else if (PRICE.equals(dropMenuType)) {
                    // The cast needs every item in the PRICE menu to be a ProductPriceRange, which
                    // showConditions ensures by giving that menu only price ranges.
                    priceRange = (ProductPriceRange) option;
                } else if (MEDAL.equals(dropMenuType)) {
                    medalOption = option;
                }
                loadProducts();
            }
        });
        // The menu options arrive asynchronously. onFail does nothing, so after a failure the
        // menus get no adapters while the list still loads with the default criteria.
        ProductApi.getInstance().getProductConditionsAsync(new OnResultHandler<ProductConditionList>(ProductConditionList.class) {
            @Override
            protected void onSuccess(ProductConditionList result) {
                showConditions(result);
            }

            protected void showConditions(ProductConditionList result) {
                if (result == null) {
                    return;
                }
                // 排序选项在本地生成
                List<Selectable> sorts = Arrays.asList(
                        new Selectable("综合排序", 0),
                        new Selectable("价格降序", 2),
                        new Selectable("价格升序", 1)
                );
                dropMenu.setAdapter(ZH, sorts);
                List<ProductPriceRange> prices = result.getProductPriceRanges();
                // A default ProductPriceRange is added at index 0, so the first price entry is the
                // unrestricted choice. The medals list below gets "不限" at index 0 the same way.
                prices.add(0, new ProductPriceRange());
                dropMenu.setAdapter(PRICE, prices);
                List<Selectable> medals = result.getMedalsList();
                medals.add(0, new Selectable("不限"));
                dropMenu.setAdapter(MEDAL, medals);
            }

            @Override
            protected void onFail(String code, String msg) {

            }
        });
    }

    /**
     * The two requests are independent, and their results can arrive in either order.
     */
    private void loadInitialData() {
        loadRecommend();
        loadProducts();
    }

    private void loadRecommend() {
        ProductApi.getInstance().getRecommendedProductsAsync(sellId, new OnResultHandler<List<ProductSimpleInfo>>(new TypeToken<List<ProductSimpleInfo>>() {
        }.getType()) {
            @Override
            protected void onSuccess(List<ProductSimpleInfo> result) {
                showRecommend(result);
            }

            protected void showRecommend(List<ProductSimpleInfo> result) {
                // Replaces the grid's items with the returned list.
                recommendAdapter.setItems(result);
            }

            @Override
            protected void onFail(String code, String msg) {

            }
        });
    }

    private void loadProducts() {
        // The loading indicator turns on here and turns off in both onSuccess and onFail, so a
        // failed request does not leave it showing.
        sendLoadingMessage(true, "", true);
        ChannelCondition condition = new ChannelCondition();
        condition.sellingPointId = sellId;
        condition.orderType = sortOption.getSid();
        condition.lowPrice = priceRange.getLowPrice();
        condition.upperPrice = priceRange.getUpperPrice();
        // Only the no-medal choice is told apart here. For example, any option whose value is not
        // "不限" sends medal "1".
        condition.medal = "不限".equals(medalOption.getValue()) ? "" : "1";
        condition.filter = filter;
        // The field lists themselves are put into the condition, not copies of them.
        condition.saleWays = saleWays;
        condition.localities = localities;
        condition.varieties = varieties;
        condition.tags = tags;
        ProductApi.getInstance().listProductsByChannelAsync(condition, new OnResultHandler<List<ProductSimpleInfo>>(new TypeToken<List<ProductSimpleInfo>>() {
        }.getType()) {
            @Override
            protected void onSuccess(List<ProductSimpleInfo> result) {
                showProducts(result);
            }

            protected void showProducts(List<ProductSimpleInfo> result) {
                sendLoadingMessage(false, "", true);
                productAdapter.setData(result);
            }

            @Override
            protected void onFail(String code, String msg) {
                sendLoadingMessage(false, "", true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and results for any request other than the filter screen's
        // 201.
        if (resultCode != Activity.RESULT_OK || requestCode != 201) {
            return;
        }
        if (data != null) {
            // A returned Intent replaces all four lists with the filter screen's choices. A null
            // Intent with RESULT_OK clears them instead, which removes every filter criterion.
            saleWays = data.getStringArrayListExtra("SALEWAYS");
            localities = data.getStringArrayListExtra("LOCALITIES");
            varieties = data.getStringArrayListExtra("VARIETIES");
            tags = data.getStringArrayListExtra("TAG");
        } else {
            saleWays.clear();
            localities.clear();
            varieties.clear();
            tags.clear();
        }

        // Reloads even when the filter criteria did not change, so confirming the filter screen
        // always refreshes the list.
        loadProducts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before initViews, whose findViewById calls would otherwise find
        // nothing. Data loading starts only after all adapters and listeners are in place.
        setContentView(R.layout.activity_channel);
        super.onCreate(savedInstanceState);
        initViews();
        loadInitialData();
    }
}
