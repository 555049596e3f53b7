/*
 * Shows product search results for a keyword passed in through the intent, as a grid with
 * pull-to-refresh and load-more. loadProducts queries on the app executor, either replacing
 * products or merging a further page into it without duplicates, and then calls scheduleLoad(0).
 * onLoadTimeout pushes products into the adapter, toggles the empty tip and stops the spinners.
 * When the intent allows it, the keyword is also saved to the buyer's search history on open.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.ProductQueryCondition;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearchResult extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView searchInput;
    private GridView productGrid;
    private View blankTip;
    /**
     * Written by loadProducts on the executor thread and read by onLoadTimeout.
     */
    List<ProductSimpleInfo> products;
    public ScrollSwipeRefreshLayout refreshLayout = null;

    private ProductSimpleAdapter adapter = new ProductSimpleAdapter(this);
    String keyword;
    /**
     * Comes from the "need_add_search_content" extra and defaults to true when the extra is
     * absent.
     */
    boolean needAddHistory;

    /**
     * Appends only products whose id is not already in the list and keeps the existing order.
     * Existing ids [1,2] plus more [2,3] give [1,2,3]. The ids come only from the existing list,
     * so repeats inside more itself are all kept. A null more changes nothing.
     */
    private void mergeProducts(List<ProductSimpleInfo> more) {
        if (more != null) {
            if (products == null) {
                products = new ArrayList<>();
            }
            List<ProductSimpleInfo> all = new ArrayList<>(products);
            List<Integer> ids = new ArrayList<>();
            for (ProductSimpleInfo info : products) {
                ids.add(info.getProductId());
            }
            // ids is a List, so each contains call scans it in full.
            for (ProductSimpleInfo info : more) {
                if (!ids.contains(info.getProductId())) {
                    all.add(info);
                }
            }
            products = all;
        }
    }

    private void loadProducts(final boolean refresh) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            finishRefresh();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                // A load-more continues from the number of items the adapter currently shows, not
                // from the size of products.
                int offset = refresh ? 0 : adapter.getCount();
                ProductQueryCondition condition = new ProductQueryCondition();
                condition.setFilter(keyword);
                ReqResult result = new ReqResult();
                List<ProductSimpleInfo> more = ProductApi.getInstance().listProductsByCondition(condition, offset, result);
                if (refresh) {
                    // A refresh replaces products even with a null result, and onLoadTimeout then
                    // shows the blank tip.
                    products = more;
                } else {
                    mergeProducts(more);
                }

                scheduleLoad(0);

                if (!"0".equals(result.code)) {
                    // The error toast comes after scheduleLoad(0), so the list is still updated or
                    // cleared as above.
                    sendToast(result.message);
                }
            }
        });
    }

    private void saveSearchKeyword() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                BuyerApi.getInstance().addSearchHistory(keyword);
            }
        });
    }

    public void initRefreshLayout(boolean showFooter) {
        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setListView(productGrid);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadProducts(false);
            }
        });
        refreshLayout.setShowFooter(showFooter);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Builds an empty grid from getCount rather than from products, so a null list counts as
        // empty too.
        adapter.setProducts(products);
        if (adapter.getCount() == 0) {
            blankTip.setVisibility(View.VISIBLE);
        } else {
            blankTip.setVisibility(View.GONE);
        }
        finishRefresh();
    }

    public void finishRefresh() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.finishLoading();
    }

    @Override
    public void onRefresh() {
        loadProducts(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_result);
        super.onCreate(savedInstanceState);

        // keyword is used both as the grid query filter and as the text shown in the search box.
        keyword = getIntent().getStringExtra("search_content");
        needAddHistory = getIntent().getBooleanExtra("need_add_search_content", true);

        productGrid = (GridView) findViewById(R.id.product_list_view);
        searchInput = (TextView) findViewById(R.id.input_search_et);
        blankTip = findViewById(R.id.blank_tip);

        searchInput.setText(keyword);

        adapter.setShowExtras(true);
        productGrid.setAdapter(adapter);

        // The history entry is skipped when the caller passes false, for example when the search
        // was launched from history.
        if (needAddHistory) {
            saveSearchKeyword();
        }
        initRefreshLayout(true);
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivitySearchResult.this, ActivitySearch.class);
                startActivity(intent);
                // Finishes this screen after opening the search screen, so a new search replaces
                // these results instead of stacking on top of them.
                finish();
            }
        });
        loadProducts(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
