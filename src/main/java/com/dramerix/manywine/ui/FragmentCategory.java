/*
 * Shows a paged grid of wine products that the user narrows by category, tag chip, sort order,
 * price range, medal, and a multi-select panel of sale way, locality and variety. Filter options
 * come from one background request. The result is cached in a static field and posted as handler
 * message 1, which fills every adapter and clicks the first category. Each handler edits the one
 * shared ProductQueryCondition and then reloads page one, while pull-up loading fetches later
 * pages from the current list size. Product results are posted as message 2 so the grid updates on
 * the handler's thread.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.ProductConditionList;
import com.dramerix.manywine.model.ProductPriceRange;
import com.dramerix.manywine.model.ProductQueryCondition;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.model.ProductSort;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.ItemCategoryNameView;
import com.dramerix.manywine.widget.ItemConditionView;
import com.dramerix.manywine.widget.ItemProductTagView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;
import com.dramerix.manywine.widget.SmartScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * swipeRefreshLayout and scrollView, used below, are not declared in this class and so come from
 * BaseFragment.
 */
public class FragmentCategory extends BaseFragment implements View.OnClickListener {

    private TextView orderSectionView;
    private ImageView orderArrow;
    private TextView priceSectionView;
    private ImageView priceArrow;
    private TextView medalSectionView;
    private ImageView medalArrow;
    private TextView filterSectionView;
    private ImageView filterArrow;
    private View noProductsTip;

    private View topView;
    private TextView loginView;

    private View orderPanel;
    private ListView orderList;
    private ConditionListAdapter orderAdapter;
    /**
     * The index of each label is passed straight to setOrderType, so this order fixes the order
     * type values: positions 0, 1 and 2 become order types 0, 1 and 2.
     */
    private List<String> sortLabels = Arrays.asList("综合排序", "价格升序", "价格降序");

    private View pricePanel;
    private ListView priceList;
    private ConditionListAdapter priceAdapter;

    private View medalPanel;
    private ListView medalList;
    private ConditionListAdapter medalAdapter;

    private View filterPanel;
    private ChildGridView saleWayGrid;
    private TagListAdapter saleWayAdapter;
    private List<String> saleWays;

    private ChildGridView localityGrid;
    private TagListAdapter localityAdapter;
    private List<String> localities;

    private ChildGridView varietyGrid;
    private TagListAdapter varietyAdapter;
    private List<String> varieties;

    private ListView categoryList;
    private CategoryListAdapter categoryAdapter;
    private List<ProductSort> productSorts;

    private ChildGridView tagGrid;
    private TagListAdapter tagAdapter;
    private List<String> tags;

    private ChildGridView productGrid;
    private ProductListAdapter productAdapter;

    //筛选条件
    private List<ProductPriceRange> priceRanges;
    /**
     * Labels shown in the price panel: one leading label at index 0 followed by each range's
     * description, so label index p maps to priceRanges index p - 1.
     */
    private List<String> priceLabels;
    /**
     * A copy of the server medal list with the same kind of leading label at index 0; the click
     * handler only tells index 0 apart from the rest.
     */
    private List<String> medals;

    /**
     * Static, so the last successfully loaded conditions outlive this fragment's view and any one
     * instance; onCreateView applies it at once, before a fresh request returns.
     */
    private static ProductConditionList conditionList;
    /**
     * The list currently shown. It is replaced on refresh and rebuilt on load-more, and its size
     * is the start index of the next page request.
     */
    private List<ProductSimpleInfo> products;

    /**
     * Built in initViews and changed in place by every filter handler; loadProducts does nothing
     * while it is still null.
     */
    private ProductQueryCondition queryCondition;

    /**
     * Each flag is set before its background request is queued and cleared at the end of that
     * request's run, so a second call in between returns without fetching.
     */
    private boolean isLoadingConditions;
    private boolean isLoadingProducts;

    /**
     * Created without a Looper argument, so messages run on the looper of the thread that
     * constructs the fragment; background tasks post here so they don't touch views themselves. A
     * what of 1 means conditions arrived, and 2 means products arrived.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                // The adapters are filled before the click below, so the category adapter already
                // has rows to count.
                applyConditionList();
                if (categoryAdapter.getCount() > 0)
                {
                    // Position 0 is the id 0 entry that ensureAllSort puts first. In single-choice
                    // mode the list marks it checked before calling its listener, so the listener
                    // reads position 0, sets product sort id 0 and starts a fresh product load.
                    // The view passed is a newly built row, used only as the click argument.
                    categoryList.performItemClick(categoryAdapter.getView(0, null, null), 0, 0L);
                }
            }
            else if (msg.what == 2)
            {
                // The adapter keeps this list reference; mergeProducts builds a new list rather
                // than editing the one the adapter holds.
                productAdapter.setProducts(products);
                stopRefresh();

                // A null or empty result shows the empty-state tip, and any product hides it.
                if (products == null || products.size() == 0)
                {
                    noProductsTip.setVisibility(View.VISIBLE);
                }
                else
                {
                    noProductsTip.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Hides the back-to-top view while scrolling down and shows it again when scrolling up; start
     * and end events are ignored.
     */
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_category, null, false);
        // initViews must run first, because it creates the adapters and the query condition that
        // applyConditionList and later loads use.
        initViews(rootView);
        // Applies conditions cached in the static field by an earlier load; on the first creation
        // the field is still null and nothing happens.
        applyConditionList();
        return rootView;
    }

    /**
     * Chooses between the product area and the login text. Logged out shows a login prompt, and
     * logged in with buyerLevelType 0 shows a message that the level is too low. Any other level
     * shows the products. Data is reloaded in all three cases.
     */
    public void refreshLoginState()
    {
        if (UserSession.isLoggedIn())
        {
            if (UserSession.getUser().buyerLevelType != 0)
            {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                loginView.setVisibility(View.GONE);
            }
            else
            {
                swipeRefreshLayout.setVisibility(View.GONE);
                loginView.setVisibility(View.VISIBLE);
                loginView.setText("等级不够，请联系客服");
            }
        }
        else
        {
            swipeRefreshLayout.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            loginView.setText("还未登录？");
        }

        reloadData();
    }

    /**
     * Starts both requests, and they run independently on the executor. The product load uses the
     * current query condition; when the conditions arrive, message 1 clicks the first category,
     * which starts another page-one load.
     */
    public void reloadData()
    {
        loadConditions();
        loadProducts(true);
    }

    /**
     * Loads one page of products in the background. With refresh true it asks from index 0 and
     * replaces the list; with false it asks from the current list size and appends only unseen
     * ids. Example: with 20 products shown, a pull-up load requests from index 20.
     */
    private void loadProducts(final boolean refresh)
    {
        // No request will run to end the spinner here, so it is stopped directly.
        if (!NetworkUtil.isNetworkAvailable())
        {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            stopRefresh();
            return;
        }

        // Before initViews has built the condition there is nothing to query.
        if (queryCondition == null)
        {
            stopRefresh();
            return;
        }

        // A call made while a load runs is dropped. The running load stops the spinner through
        // message 2 when it succeeds.
        if (isLoadingProducts)
        {
            return;
        }
        isLoadingProducts = true;

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult r = new ReqResult();

                int startIndex = 0;

                // A refresh always starts from 0, and so does a load-more when no list exists yet.
                if (!refresh && products != null)
                {
                    startIndex = products.size();
                }

                List<ProductSimpleInfo> tempProducts = ProductApi.getInstance().listProductsByCondition(queryCondition, startIndex, r);

                // Code "0" is the only result treated as success; on any other code the list stays
                // as it was and no message 2 is posted.
                if ("0".equals(r.code))
                {
                    if (refresh)
                    {
                        products = tempProducts;
                    }
                    else
                    {
                        mergeProducts(tempProducts);
                    }

                    // An empty follow-up page means no more products came back, so the bottom tip
                    // string is shown.
                    if (!refresh && (tempProducts == null || tempProducts.size() == 0))
                    {
                        getBaseActivity().sendToast(getResources().getString(R.string.bottom_tip));
                    }

                    messageHandler.sendEmptyMessage(2);
                }

                //关闭加载提示，否则loading提示会一直在界面
                getBaseActivity().sendLoadingMessage(false, "", true);

                // The flag is cleared last, after the list is stored and the loading message is
                // closed, so the next call sees the updated list size as its start index.
                isLoadingProducts = false;
            }
        });
    }

    /**
     * Copies every option list out of the cached conditions and hands each to its adapter; does
     * nothing when no conditions are loaded. The adapters notify their views, so this runs on the
     * handler's thread or in onCreateView.
     */
    private void applyConditionList()
    {
        if (conditionList != null)
        {
            productSorts = conditionList.getProductSorts();
            tags = conditionList.getTags();
            priceRanges = conditionList.getProductPriceRanges();
            priceLabels = new ArrayList<String>();
            // A null range list counts as zero ranges, leaving only the leading label.
            int priceRangeCount = priceRanges == null ? 0 : priceRanges.size();

            for (int i = 0; i < priceRangeCount; i++)
            {
                priceLabels.add(priceRanges.get(i).getDesc());
            }
            // Example: ranges described d1 and d2 become labels [leading label, d1, d2]; the price
            // handler maps label 2 back to priceRanges.get(1).
            priceLabels.add(0, "不限");
            // A new ArrayList is built so that inserting the leading label does not add it to the
            // list held by conditionList.
            medals = new ArrayList<String>(conditionList.getMedals());
            medals.add(0, "不限");
            saleWays = conditionList.getSaleWays();
            localities = conditionList.getLocalities();
            varieties = conditionList.getVarieties();

            // Runs before setSorts so the category list begins with an id 0 entry, which the
            // message 1 handler clicks.
            ensureAllSort();

            categoryAdapter.setSorts(productSorts);
            tagAdapter.setTags(tags);
            orderAdapter.setItems(sortLabels);
            priceAdapter.setItems(priceLabels);
            medalAdapter.setItems(medals);
            saleWayAdapter.setTags(saleWays);
            localityAdapter.setTags(localities);
            varietyAdapter.setTags(varieties);
        }
    }

    /**
     * Makes sure productSorts starts with an entry of id 0, creating an empty list first if
     * needed, and changes that list in place. Example: sorts with ids [5, 8] become [0, 5, 8]. A
     * list that already starts with id 0 is left unchanged, so repeated calls on one list add only
     * one such entry.
     */
    private void ensureAllSort()
    {
        if (productSorts == null)
        {
            productSorts = new ArrayList<ProductSort>();
        }

        if (productSorts.size() > 0 && productSorts.get(0).getId() == 0)
        {
            return;
        }

        productSorts.add(0, new ProductSort(0, "全部"));
    }

    /**
     * Fetches filter options in the background; on success it stores them in the static field and
     * posts message 1. Unlike loadProducts it has no spinner to stop on its early returns.
     */
    private void loadConditions()
    {
        if (!NetworkUtil.isNetworkAvailable())
        {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isLoadingConditions)
        {
            return;
        }
        isLoadingConditions = true;

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run()
            {
                ReqResult r = new ReqResult();
                ProductConditionList tempList = ProductApi.getInstance().getProductConditions(r);

                if ("0".equals(r.code))
                {
                    // Only a success code replaces the cache; a failed request keeps the last good
                    // conditions.
                    conditionList = tempList;
                    messageHandler.sendEmptyMessage(1);
                }

                isLoadingConditions = false;
            }
        });
    }

    /**
     * Appends the items of list whose productId is not already in products, keeping the existing
     * items first. Example: shown ids [1, 2, 3] and a page [3, 4] give [1, 2, 3, 4]. A null list
     * leaves products unchanged, and with no current list the page becomes the list as it is. Each
     * new item is compared with every existing one.
     */
    private void mergeProducts(List<ProductSimpleInfo> list)
    {
        if (products == null)
        {
            products = list;
        }
        else if (list != null)
        {
            List<ProductSimpleInfo> toAdd = new ArrayList<ProductSimpleInfo>();

            for(ProductSimpleInfo i : list)
            {
                boolean isExist = false;
                for(ProductSimpleInfo j : products)
                {
                    if (i.getProductId() == j.getProductId())
                    {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist)
                {
                    toAdd.add(i);
                }
            }

            // A new list is built instead of adding to products, so the list the adapter holds is
            // not changed from the background thread before message 2 hands over the new one.
            List<ProductSimpleInfo> all = new ArrayList<ProductSimpleInfo>(products);
            all.addAll(toAdd);
            products = all;
        }
    }

    /**
     * Looks up the header views and builds each section with its adapter. This fragment is
     * registered as click listener for the section headers, the blank areas under the panels,
     * confirm, reset, back-to-top, the service button and the login text. Last, the query
     * condition is created and pull-to-refresh is set up.
     */
    private void initViews(View view)
    {
        orderSectionView = (TextView)view.findViewById(R.id.order_section);
        orderArrow = (ImageView)view.findViewById(R.id.order_arrow);
        priceSectionView = (TextView)view.findViewById(R.id.price_section);
        priceArrow = (ImageView)view.findViewById(R.id.price_arrow);
        medalSectionView = (TextView)view.findViewById(R.id.medal_section);
        medalArrow = (ImageView)view.findViewById(R.id.medal_arrow);
        filterSectionView = (TextView)view.findViewById(R.id.filter_section);
        filterArrow = (ImageView)view.findViewById(R.id.filter_arrow);

        noProductsTip = view.findViewById(R.id.no_products_tip);

        filterPanel = view.findViewById(R.id.filter_section_panel);

        scrollView = (SmartScrollView)view.findViewById(R.id.smart_scrollview);
        scrollView.setScanScrollChangedListener(scrollListener);

        topView = view.findViewById(R.id.top);
        loginView = (TextView)view.findViewById(R.id.login);

        initOrderSection(view);
        initPriceSection(view);
        initMedalSection(view);
        initCategorySection(view);
        initTagSection(view);
        initProductSection(view);
        initSaleWaySection(view);
        initLocalitySection(view);
        initVarietySection(view);

        view.findViewById(R.id.sort_section_ly).setOnClickListener(this);
        view.findViewById(R.id.price_section_ly).setOnClickListener(this);
        view.findViewById(R.id.medal_section_ly).setOnClickListener(this);
        view.findViewById(R.id.filter_section_ly).setOnClickListener(this);
        view.findViewById(R.id.sort_section_blank).setOnClickListener(this);
        view.findViewById(R.id.price_section_blank).setOnClickListener(this);
        view.findViewById(R.id.medal_section_blank).setOnClickListener(this);
        view.findViewById(R.id.filter_section_blank).setOnClickListener(this);
        view.findViewById(R.id.confirm).setOnClickListener(this);
        view.findViewById(R.id.reset).setOnClickListener(this);
        topView.setOnClickListener(this);
        view.findViewById(R.id.customerService).setOnClickListener(this);
        loginView.setOnClickListener(this);

        // Created only after the sections exist; until then loadProducts returns early.
        queryCondition = new ProductQueryCondition();

        bindViews(view);
        initRefreshLayout(view, productGrid, true);

        // Pulling up asks for the next page, which is appended to the current list.
        swipeRefreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadProducts(false);
            }
        });
    }

    /**
     * A single-choice list of the fixed sort labels. A pick shows the label in the header, closes
     * the panel, stores the position as the order type and reloads page one.
     */
    private void initOrderSection(View view)
    {
        orderPanel = view.findViewById(R.id.order_section_panel);
        orderList = (ListView)view.findViewById(R.id.order_section_list_view);
        orderAdapter = new ConditionListAdapter();
        orderList.setAdapter(orderAdapter);
        orderList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String label = sortLabels.get(position);
                orderSectionView.setText(label);
                orderPanel.setVisibility(View.GONE);
                orderArrow.setImageResource(R.drawable.drop_down);
                queryCondition.setOrderType(position);
                loadProducts(true);
            }
        });
    }

    /**
     * Position 0 clears both bounds to -1, and a position p above 0 uses priceRanges.get(p - 1).
     * The header and arrow are marked selected whenever a non-zero row is picked, and every pick
     * closes the panel and reloads page one.
     */
    private void initPriceSection(View view)
    {
        pricePanel = view.findViewById(R.id.price_section_panel);
        priceList = (ListView)view.findViewById(R.id.price_section_list_view);
        priceAdapter = new ConditionListAdapter();
        priceList.setAdapter(priceAdapter);
        priceList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        priceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    queryCondition.setLowPrice(new BigDecimal(-1));
                    queryCondition.setUpperPrice(new BigDecimal(-1));
                    priceSectionView.setSelected(false);
                    priceArrow.setSelected(false);
                }
                else {
                    // Guards the p - 1 index: with two ranges, positions 1 and 2 pass and map to
                    // indices 0 and 1.
                    if (position <= (priceRanges != null ? priceRanges.size() : 0))
                    {
                        queryCondition.setLowPrice(new BigDecimal(priceRanges.get(position - 1).getLowPrice()));
                        queryCondition.setUpperPrice(new BigDecimal(priceRanges.get(position - 1).getUpperPrice()));
                    }
                    priceSectionView.setSelected(true);
                    priceArrow.setSelected(true);
                }
                pricePanel.setVisibility(View.GONE);
                priceArrow.setImageResource(R.drawable.drop_down_selector);
                loadProducts(true);
            }
        });
    }

    /**
     * Position 0 sets the medal condition to an empty string and unmarks the header. Any other
     * position sets it to "1" and marks the header, so in the query only the first row differs
     * from the rest.
     */
    private void initMedalSection(View view)
    {
        medalPanel = view.findViewById(R.id.medal_section_panel);
        medalList = (ListView)view.findViewById(R.id.medal_section_list_view);
        medalAdapter = new ConditionListAdapter();
        medalList.setAdapter(medalAdapter);
        medalList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        medalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    queryCondition.setMedal("");
                    medalSectionView.setSelected(false);
                    medalArrow.setSelected(false);
                }
                else {
                    queryCondition.setMedal("1");
                    medalSectionView.setSelected(true);
                    medalArrow.setSelected(true);
                }
                medalPanel.setVisibility(View.GONE);
                medalArrow.setImageResource(R.drawable.drop_down_selector);
                loadProducts(true);
            }
        });
    }

    /**
     * The item listener reads the checked position from the list rather than the click argument.
     * Both agree because single-choice mode updates the check before calling the listener,
     * including for the performItemClick from message 1.
     */
    private void initCategorySection(View view)
    {
        categoryList = (ListView)view.findViewById(R.id.category_list_view);
        categoryList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        categoryAdapter = new CategoryListAdapter();
        categoryList.setAdapter(categoryAdapter);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int selectedIndex = categoryList.getCheckedItemPosition();
                // productSorts matches the adapter rows because applyConditionList passes this
                // same list to setSorts.
                ProductSort sort = productSorts.get(selectedIndex);
                queryCondition.setProductSortId(sort.getId());
                loadProducts(true);
            }
        });
    }

    /**
     * This adapter is checkable, so its rows handle their own clicks and keep one tag selected
     * through selectedTagIndex.
     */
    private void initTagSection(View view)
    {
        tagGrid = (ChildGridView)view.findViewById(R.id.product_tag_list);
        tagAdapter = new TagListAdapter(true);
        tagGrid.setAdapter(tagAdapter);
    }

    private void initProductSection(View view)
    {
        productGrid = (ChildGridView)view.findViewById(R.id.product_list);
        productAdapter = new ProductListAdapter();
        productGrid.setAdapter(productAdapter);
    }

    /**
     * Multi-choice grid: after a tap, getCheckedItemPositions already holds the new state of that
     * cell, so the sale way is added when checked and removed when unchecked. Nothing reloads
     * here; confirm or the blank area under the panel starts the load.
     */
    private void initSaleWaySection(View view)
    {
        saleWayGrid = (ChildGridView)view.findViewById(R.id.sale_way_section_list_view);
        saleWayAdapter = new TagListAdapter();
        saleWayGrid.setAdapter(saleWayAdapter);
        saleWayGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        saleWayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SparseBooleanArray checkedItems = saleWayGrid.getCheckedItemPositions();
                boolean isChecked = checkedItems.get(position);
                String saleWay = saleWays.get(position);
                if (isChecked)
                {
                    queryCondition.getSaleWays().add(saleWay);
                }
                else
                {
                    queryCondition.getSaleWays().remove(saleWay);
                }
            }
        });
    }

    /**
     * Same pattern as the sale way grid, writing to the condition's locality list.
     */
    private void initLocalitySection(View view)
    {
        localityGrid = (ChildGridView)view.findViewById(R.id.locality_section_list_view);
        localityAdapter = new TagListAdapter();
        localityGrid.setAdapter(localityAdapter);
        localityGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        localityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SparseBooleanArray checkedItems = localityGrid.getCheckedItemPositions();
                boolean isChecked = checkedItems.get(position);
                String locality = localities.get(position);
                if (isChecked)
                {
                    queryCondition.getLocalities().add(locality);
                }
                else
                {
                    queryCondition.getLocalities().remove(locality);
                }
            }
        });
    }

    /**
     * Same pattern as the sale way grid, writing to the condition's variety list.
     */
    private void initVarietySection(View view)
    {
        varietyGrid = (ChildGridView)view.findViewById(R.id.variety_section_list_view);
        varietyAdapter = new TagListAdapter();
        varietyGrid.setAdapter(varietyAdapter);
        varietyGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        varietyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SparseBooleanArray checkedItems = varietyGrid.getCheckedItemPositions();
                boolean isChecked = checkedItems.get(position);
                String variety = varieties.get(position);
                if (isChecked)
                {
                    queryCondition.getVarieties().add(variety);
                }
                else
                {
                    queryCondition.getVarieties().remove(variety);
                }
            }
        });
    }

    /**
     * Reports whether any of the four drop-down panels is open, so a caller can close them with
     * hideAllPanels.
     */
    public boolean isAnyPanelShowing()
    {
        return orderPanel.getVisibility() == View.VISIBLE
                || pricePanel.getVisibility() == View.VISIBLE
                || medalPanel.getVisibility() == View.VISIBLE
                || filterPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Closes all four panels and resets the three arrows to their closed images; the filter
     * header's selected state is left as it is.
     */
    public void hideAllPanels()
    {
        orderPanel.setVisibility(View.GONE);
        orderArrow.setImageResource(R.drawable.drop_down);

        pricePanel.setVisibility(View.GONE);
        priceArrow.setImageResource(R.drawable.drop_down_selector);

        medalPanel.setVisibility(View.GONE);
        medalArrow.setImageResource(R.drawable.drop_down_selector);

        filterPanel.setVisibility(View.GONE);
    }

    /**
     * Besides the base behaviour, this ends the swipe layout's spinner.
     */
    @Override
    public void stopRefresh()
    {
        super.stopRefresh();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Dispatches every registered click by view id. Blank areas close their panel. The filter
     * blank and confirm also mark the filter header when any sale way, locality or variety is
     * chosen, then reload page one. Headers toggle their own panel and close the others.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sort_section_blank:
                orderPanel.setVisibility(View.GONE);
                orderArrow.setImageResource(R.drawable.drop_down);
                break;
            case R.id.price_section_blank:
                pricePanel.setVisibility(View.GONE);
                priceArrow.setImageResource(R.drawable.drop_down_selector);
                break;
            case R.id.medal_section_blank:
                medalPanel.setVisibility(View.GONE);
                medalArrow.setImageResource(R.drawable.drop_down_selector);
                break;
            case R.id.filter_section_blank:
                filterPanel.setVisibility(View.GONE);
                // Example: one locality and no other choices gives 1 + 0 + 0 > 0, so the header is
                // shown selected.
                if (queryCondition.getLocalities().size() + queryCondition.getVarieties().size() + queryCondition.getSaleWays().size() > 0)
                {
                    filterSectionView.setSelected(true);
                    filterArrow.setSelected(true);
                }
                else
                {
                    filterSectionView.setSelected(false);
                    filterArrow.setSelected(false);
                }
                loadProducts(true);
                break;
            case R.id.top:
                scrollView.smoothScrollTo(0,0);
                break;
            case R.id.customerService:
                CustomService customService = CustomService.getInstance();
                String phoneNumber;
                // Uses the service phone when a service object exists and its phone is not blank,
                // else the fixed number below.
                if (customService != null && !StringUtil.isBlank(customService.getCustomServicePhone()))
                {
                    phoneNumber = customService.getCustomServicePhone();
                }
                else
                {
                    phoneNumber = "400-000-0000";
                }
                showCallDialog(phoneNumber);
                // Nothing follows the switch, so this return leaves the method just as a break
                // would.
                return;
            case R.id.login:
                // A logged-in user whose level is too low also sees this text; tapping it then
                // does nothing.
                if (!UserSession.isLoggedIn())
                {
                    Intent loginIntent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(loginIntent);
                }
                return;
            // Clears the three filter lists and the grids' visible checks so both agree, removes
            // the header highlight and reloads page one, leaving the panel open.
            case R.id.reset:
                queryCondition.getSaleWays().clear();
                queryCondition.getLocalities().clear();
                queryCondition.getVarieties().clear();
                saleWayGrid.clearChoices();
                saleWayAdapter.notifyDataSetChanged();
                localityGrid.clearChoices();
                localityAdapter.notifyDataSetChanged();
                varietyGrid.clearChoices();
                varietyAdapter.notifyDataSetChanged();
                filterSectionView.setSelected(false);
                filterArrow.setSelected(false);
                loadProducts(true);
                break;
            case R.id.confirm:
                filterPanel.setVisibility(View.GONE);
                if (queryCondition.getLocalities().size() + queryCondition.getVarieties().size() + queryCondition.getSaleWays().size() > 0)
                {
                    filterSectionView.setSelected(true);
                    filterArrow.setSelected(true);
                }
                else
                {
                    filterSectionView.setSelected(false);
                    filterArrow.setSelected(false);
                }
                loadProducts(true);
                break;
            case R.id.sort_section_ly:
                // Toggle: GONE becomes VISIBLE and anything else becomes GONE, while the other
                // panels close regardless.
                orderPanel.setVisibility(orderPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                pricePanel.setVisibility(View.GONE);
                medalPanel.setVisibility(View.GONE);
                filterPanel.setVisibility(View.GONE);
                // The sort arrow uses plain up and down images, while the price and medal arrows
                // use selector images and also get setSelected calls elsewhere.
                if (orderPanel.getVisibility() == View.VISIBLE)
                {
                    orderArrow.setImageResource(R.drawable.drop_up);
                    priceArrow.setImageResource(R.drawable.drop_down_selector);
                    medalArrow.setImageResource(R.drawable.drop_down_selector);
                }
                else
                {
                    orderArrow.setImageResource(R.drawable.drop_down);
                    priceArrow.setImageResource(R.drawable.drop_down_selector);
                    medalArrow.setImageResource(R.drawable.drop_down_selector);
                }
                break;
            case R.id.price_section_ly:
                orderPanel.setVisibility(View.GONE);
                pricePanel.setVisibility(pricePanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                medalPanel.setVisibility(View.GONE);
                filterPanel.setVisibility(View.GONE);
                if (pricePanel.getVisibility() == View.VISIBLE)
                {
                    priceArrow.setImageResource(R.drawable.drop_up_selector);
                }
                else
                {
                    priceArrow.setImageResource(R.drawable.drop_down_selector);
                }
                orderArrow.setImageResource(R.drawable.drop_down);
                medalArrow.setImageResource(R.drawable.drop_down_selector);
                break;
            case R.id.medal_section_ly:
                orderPanel.setVisibility(View.GONE);
                pricePanel.setVisibility(View.GONE);
                medalPanel.setVisibility(medalPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                filterPanel.setVisibility(View.GONE);
                if (medalPanel.getVisibility() == View.VISIBLE)
                {
                    medalArrow.setImageResource(R.drawable.drop_up_selector);
                }
                else
                {
                    medalArrow.setImageResource(R.drawable.drop_down_selector);
                }
                orderArrow.setImageResource(R.drawable.drop_down);
                priceArrow.setImageResource(R.drawable.drop_down_selector);
                break;
            case R.id.filter_section_ly:
                orderPanel.setVisibility(View.GONE);
                pricePanel.setVisibility(View.GONE);
                medalPanel.setVisibility(View.GONE);
                // The filter panel toggles without changing its arrow image; only confirm, the
                // blank area and reset change the filter header's selected state.
                filterPanel.setVisibility(filterPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                orderArrow.setImageResource(R.drawable.drop_down);
                priceArrow.setImageResource(R.drawable.drop_down_selector);
                medalArrow.setImageResource(R.drawable.drop_down_selector);
                break;
        }
    }

    /**
     * Index of the chosen tag, or -1 when none. The fragment holds it, and every checkable
     * TagListAdapter row reads it.
     */
    private int selectedTagIndex = -1;
    /**
     * Adapter for string chips. Non-checkable instances only display text and leave clicks to the
     * grid's choice mode; the checkable one binds a click listener to each row view.
     */
    private class TagListAdapter extends BaseAdapter
    {
        private List<String> tags;
        private boolean checkable;

        public TagListAdapter(){
        }

        public TagListAdapter(boolean checkable)
        {
            this.checkable = checkable;
        }

        public void setTags(List<String> tags)
        {
            this.tags = tags;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return tags == null ? 0 : tags.size();
        }

        @Override
        public Object getItem(int i)
        {
            return tags != null  && tags.size() > i ? tags.get(i) : null;
        }

        @Override
        public long getItemId(int i)
        {
            // Every id is 0; nothing here looks rows up by id.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {
            ItemProductTagView tagView;
            if (view == null)
            {
                tagView = new ItemProductTagView(getActivity(), null);
            }
            else
            {
                tagView = (ItemProductTagView)view;
            }
            tagView.setData(tags.get(position));

            if (checkable)
            {
                // Set on every bind, so a recycled view drops a stale check.
                tagView.setChecked(position == selectedTagIndex);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Clearing first keeps at most one tag in the condition. Tapping the
                        // selected chip resets the index to -1 and leaves the tag list empty, and
                        // tapping another chip selects it. Example: with index 2 selected, tapping
                        // 2 gives -1 and no tag, and tapping 4 gives index 4 with that one tag.
                        queryCondition.getTags().clear();
                        if (position == selectedTagIndex)
                        {
                            selectedTagIndex = -1;
                            // Reads the fragment's tags, which is the list passed to setTags for
                            // this adapter.
                            queryCondition.getTags().remove(FragmentCategory.this.tags.get(position));
                        }
                        else
                        {
                            selectedTagIndex = position;
                            queryCondition.getTags().add(FragmentCategory.this.tags.get(position));
                        }
                        // Reloads and then redraws, so the new check shows on the chips.
                        loadProducts(true);
                        notifyDataSetChanged();
                    }
                });
            }

            return tagView;
        }
    }

    /**
     * Adapter for the category list, showing each ProductSort through an ItemCategoryNameView that
     * is reused when the list offers one back.
     */
    private class CategoryListAdapter extends BaseAdapter
    {
        private List<ProductSort> sorts;

        public void setSorts(List<ProductSort> sorts)
        {
            this.sorts = sorts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return sorts == null ? 0 : sorts.size();
        }

        @Override
        public Object getItem(int i)
        {
            return sorts != null && sorts.size() > i ? sorts.get(i) : null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ItemCategoryNameView categoryView;
            if (view == null)
            {
                categoryView = new ItemCategoryNameView(getActivity(), null);
            }
            else
            {
                categoryView = (ItemCategoryNameView) view;
            }

            categoryView.setData(sorts.get(i));
            return categoryView;
        }
    }

    /**
     * Adapter for the sort, price and medal panels: one ItemConditionView per label, reused when
     * the list offers a view back.
     */
    private class ConditionListAdapter extends BaseAdapter
    {
        private List<String> items;

        public void setItems(List<String> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items != null  && items.size() > i ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ItemConditionView conditionView;
            if (view == null)
            {
                conditionView = new ItemConditionView(getActivity(), null);
            }
            else
            {
                conditionView = (ItemConditionView)view;
            }
            conditionView.setData(items.get(i));
            return conditionView;
        }
    }

    /**
     * Binds product rows using a view holder: each row is inflated once and its child views are
     * cached in its tag.
     */
    private class ProductListAdapter extends BaseAdapter
    {
        private List<ProductSimpleInfo> products;
        private Point origin = new Point(0, 0);

        public void setProducts(List<ProductSimpleInfo> products)
        {
            this.products = products;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return products == null ? 0 : products.size();
        }

        @Override
        public Object getItem(int position) {
            return products == null || products.size() <= position ? null : products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ProductViewHolder holder;
            if (convertView == null)
            {
                // Inflated against the parent without attaching, so the grid adds the row itself.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_category_product, parent, false);
                holder = new ProductViewHolder();
                holder.productImage = (ImageView)convertView.findViewById(R.id.product_img_view);
                holder.nameView = (TextView)convertView.findViewById(R.id.product_name);
                holder.countryView = (TextView)convertView.findViewById(R.id.country_name);
                holder.pricePart1View = (TextView)convertView.findViewById(R.id.price_part1);
                holder.pricePart2View = (TextView)convertView.findViewById(R.id.price_part2);
                holder.labelView = (TextView)convertView.findViewById(R.id.label_tv);
                holder.medalImage = (ImageView)convertView.findViewById(R.id.medal_img);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ProductViewHolder)convertView.getTag();
            }

            final ProductSimpleInfo info = products.get(position);

            holder.nameView.setText(info.getProductName());
            // A blank English name is shown as a single space rather than left empty.
            holder.countryView.setText(StringUtil.isBlank(info.getProductEnName()) ? " " : info.getProductEnName());

            String unit = info.getUnit();
            // Example: unit "bottle" becomes "/bottle" after the decimal part, while a blank unit
            // is appended as it is.
            if (!StringUtil.isBlank(unit))
            {
                unit = "/" + unit;
            }

            //客户登录显示价格，未登录一律显示"***"
            if (UserSession.isLoggedIn()) {
                //设置价格
                holder.pricePart1View.setText("¥" + PriceFormatter.formatIntegerPart(info.getProductSalePriceForUser()));
                // The price is split across two text views: the integer part after the currency
                // sign, then the decimal part followed by the unit.
                holder.pricePart2View.setText(PriceFormatter.formatDecimalPart(info.getProductSalePriceForUser()) + unit);
            }
            else {
                // Logged-out users see a masked price with the same unit suffix.
                holder.pricePart1View.setText("¥***");
                holder.pricePart2View.setText(".**" + unit);
            }

            if (!StringUtil.isBlank(info.getThumbnail()))
            {
                //加载图片
                ImageLoader.getInstance().displayImage("https://pic-cdn.example/" + info.getThumbnail(), holder.productImage);
            }
            else
            {
                // A null URI is still passed so a recycled row does not keep the previous
                // product's picture.
                ImageLoader.getInstance().displayImage(null, holder.productImage);
            }

            //活动标签文案
            if(!StringUtil.isBlank(info.getActivityTag()))
            {
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setText(info.getActivityTag());
            }
            else
            {
                // Hidden for rows without a tag, which also clears a reused row.
                holder.labelView.setVisibility(View.GONE);
            }

            //加载金牌icon
            holder.medalImage.setVisibility(View.VISIBLE);
            // The icon is made visible first and hidden again for non-medal rows, so a reused row
            // always ends in the right state.
            if(info.isMedal()){
                holder.medalImage.setImageResource(R.drawable.gold_icon);
            }else
            {
                holder.medalImage.setVisibility(View.GONE);
            }

            //点击事件处理
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new listener on each bind captures this row's product, so a reused view
                    // opens the product it now shows.
                    Intent detailIntent = new Intent(getActivity(), ActivityProductDetail.class);
                    detailIntent.putExtra("product_id", info.getProductId());
                    startActivity(detailIntent);
                }
            });

            return convertView;
        }

        /**
         * Child views of one product row, looked up once when the row is inflated.
         */
        private class ProductViewHolder
        {
            public ImageView productImage;
            public TextView nameView;
            public TextView countryView;
            public TextView pricePart1View;
            public TextView pricePart2View;
            public ImageView medalImage;
            public TextView labelView;
        }
    }

}
