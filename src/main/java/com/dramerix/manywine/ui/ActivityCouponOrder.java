/*
 * Shows the products of one coupon activity, lets the buyer change cart quantities for them, and
 * shows the activity's running total and promotion tip. The filter state is held in fields: sort
 * order, price range, medal, search keyword and four lists returned by ActivityFilter. The
 * drop-down menu, the search box, the filter screen and onResume all change or read these fields
 * and then call loadSaleInfo. loadSaleInfo turns the fields into one ChannelCondition, asks
 * CouponService for the activity's sale info, and refills the header, the product list and the
 * totals. Row buttons and the quantity dialog send an absolute count to
 * BuyerCartApi.changeProductInCart and reload on success, so the counts shown always come from the
 * latest server response.
 */
package com.dramerix.manywine.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.http.CouponService;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.ActivityProductInfo;
import com.dramerix.manywine.model.ActivitySaleInfo;
import com.dramerix.manywine.model.ChannelCondition;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.ProductConditionList;
import com.dramerix.manywine.model.ProductPriceRange;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.BottomSpaceDecoration;
import com.dramerix.manywine.widget.home.DropMenuView;
import com.dramerix.manywine.widget.home.HomeListAdapter;
import com.dramerix.manywine.widget.home.Selectable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is opened through createIntent. Its first data load comes from onResume, because
 * initViews only sets up views and listeners.
 */
public class ActivityCouponOrder extends BaseActivity {
    private EditText searchEditText;
    private TextView descText;
    private TextView timeText;
    private RecyclerView recyclerView;
    private HomeListAdapter<ActivityProductInfo> adapter;
    private DropMenuView dropMenu;

    /**
     * Read from the intent in initViews and sent with every loadSaleInfo request. It is 0 when the
     * extra is missing.
     */
    private long activityId;
    /**
     * Holds the last submitted search text, trimmed. It starts empty, and the search listener
     * compares against it so that resubmitting the same text does not reload.
     */
    private String searchKeyword = "";
    /**
     * The sid 0 default matches the first entry that handleConditions later puts in the "ZH" menu,
     * so the initial request and the menu agree.
     */
    private Selectable sortOrder = new Selectable("综合排序", 0);
    /**
     * Holds the initial range until the user picks one from the "PRICE" menu. Its low and upper
     * values are copied into the condition as they are.
     */
    private ProductPriceRange priceRange = new ProductPriceRange(0, -1);
    /**
     * Only its value is used. When it equals "不限", loadSaleInfo sends an empty medal. Any other
     * choice sends "1".
     */
    private Selectable medal = new Selectable("不限");
    /**
     * These four lists are passed to ActivityFilter and replaced or cleared in onActivityResult.
     * loadSaleInfo puts these same list objects into the condition; it does not copy them.
     */
    private ArrayList<String> saleWays = new ArrayList<>();
    private ArrayList<String> localities = new ArrayList<>();
    private ArrayList<String> varieties = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();

    private TextView amountText;//总金额
    private TextView promptText;//优惠提示

    /**
     * Filled from the last successful response. Only totalAmount and promotionTip are shown, by
     * updateAmountViews. Before the first successful load these fields are null.
     */
    private BigDecimal totalAmount;
    private BigDecimal validAmount;
    private BigDecimal discountAmount;
    private String promotionTip;


    /**
     * Puts the activity id under the "activityId" key, which initViews reads back with
     * getLongExtra.
     */
    public static Intent createIntent(Context context, long activityId) {
        Intent intent = new Intent(context, ActivityCouponOrder.class);
        intent.putExtra("activityId", activityId);
        return intent;
    }

    /**
     * Looked up lazily on the first hideKeyboard call and reused after that.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Clears the focus before hiding the keyboard so the search box does not keep the cursor. A
     * null view does nothing.
     */
    private void hideKeyboard(EditText view) {
        if(inputMethodManager == null){
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (view != null) {
            view.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Lets the user type an absolute quantity for one product. num is the current count text taken
     * from the row, and it must parse as an int because it is parsed below outside any try.
     * Confirm checks the minimum quantity and the stock, then sends the new count. The step
     * buttons and the text watcher only change the text field.
     */
    private void showQuantityDialog(final ProductSimpleInfo info, String num) {
        AlertDialog.Builder alertDialogBuilder = NetworkUtil.createDialogBuilder(this);

        View v = LayoutInflater.from(this).inflate(R.layout.cart_num_input, null);
        final EditText inputEdit = v.findViewById(R.id.input);
        View confirmImg = v.findViewById(R.id.confirm);
        View cancelImg = v.findViewById(R.id.cancel);
        View numIncrease = v.findViewById(R.id.increase_num);
        View numDecrease = v.findViewById(R.id.decrease_num);

        // The dialog is shown before setContentView, because an AlertDialog installs its own
        // content when it is first shown. Content set before show would be replaced.
        final Dialog dialog = alertDialogBuilder.create();
        dialog.show();
        dialog.getWindow().setContentView(v);

        // let the dialog's EditText receive focus and show the soft keyboard
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The cursor is placed at the end. Select-all-on-focus then lets the first keystroke
        // replace the whole number.
        inputEdit.setText(num);
        inputEdit.setSelection(inputEdit.getText().length());
        inputEdit.setSelectAllOnFocus(true);
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard right away, so the user can type without tapping the field.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        // The minimum order quantity depends on the product's sale way. The same value drives both
        // the confirm check and the decrease button state.
        final int miniQuantity = Config.getMiniQuantity(info.saleWay);

        // The row always passes String.valueOf of a long count, so this parse succeeds for counts
        // that fit in an int.
        if (Integer.valueOf(num) <= miniQuantity) {
            numDecrease.setEnabled(false);
        }

        confirmImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty or non-numeric input becomes 0.
                int num = 0;
                try {
                    num = Integer.valueOf(inputEdit.getText().toString());
                } catch (Exception e) {
                    num = 0;
                }

                // A count of 0 skips the minimum check and is sent as it is. For example, with a
                // minimum of 6, typing 3 shows the toast and keeps the dialog open, while typing 0
                // or 6 passes this check.
                if (num != 0 && num < miniQuantity) {
                    String str = "起售数量不少于" + miniQuantity + info.getUnit();

                    Toast.makeText(ActivityCouponOrder.this, str, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A depot count of 0 turns the stock check off. Otherwise, with a stock of 10,
                // typing 12 is refused.
                if(info.getDepotCount() != 0 && num > info.getDepotCount()){
                    Toast.makeText(getBaseContext() , "已超过最大库存数量", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Sends num as the new count, not as a change from the old one. The product type
                // and sale way go with it so the server can find the right cart line.
                BuyerCartApi.getInstance().changeProductInCart(info.getProductId(), info.getType(), num, info.saleWay,
                        new OnResultHandler<String>(String.class) {
                            @Override
                            protected void onSuccess(String result) {
                                // On success the whole screen reloads, which refreshes the row
                                // counts and the totals.
                                sendLoadingMessage(false, "", true);
                                loadSaleInfo();

                            }

                            @Override
                            protected void onFail(String errorCode, String errorMessage) {
                                sendLoadingMessage(false, "", true);
                                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }

                        });

                // Closes the dialog as soon as the request is sent, without waiting for the
                // response. A failure is reported only by the toast.
                dialog.dismiss();
            }
        });


        cancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Adds one sale step. Setting the text fires afterTextChanged, which updates the decrease
        // button and caps the value at the configured maximum. A text that cannot be parsed is
        // left as it is.
        numIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int num = Integer.valueOf(inputEdit.getText().toString());
                    num += info.getMiniScale();
                    inputEdit.setText(String.valueOf(num));
                    inputEdit.setSelection(inputEdit.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        // Subtracts one sale step. The afterTextChanged watcher disables this button once the
        // value is at or below the minimum, so it cannot be pressed past that point.
        numDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int num = Integer.valueOf(inputEdit.getText().toString());
                    num -= info.getMiniScale();
                    inputEdit.setText(String.valueOf(num));
                    inputEdit.setSelection(inputEdit.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, with a minimum of 6: text "6" disables decrease and "7" enables it.
                // A value above the maximum is replaced by the maximum, and that re-enters this
                // watcher once; the new value is no longer above the maximum, so it stops there.
                try {
                    int num = Integer.valueOf(s.toString());
                    if ( num <= miniQuantity) {
                        numDecrease.setEnabled(false);
                    } else {
                        numDecrease.setEnabled(true);
                    }
                    if (num > Config.getProductMaxQuantity()) {
                        inputEdit.setText(String.valueOf(Config.getProductMaxQuantity()));
                        inputEdit.setSelection(inputEdit.getText().toString().length());
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * One listener serves all four header sections. It remembers the last clicked section so that
     * only one stays highlighted at a time.
     */
    private View.OnClickListener sectionClickListener = new View.OnClickListener() {
        private View selectedView;

        @Override
        public void onClick(View v) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }

            selectedView = v;

            switch (v.getId()) {
                case R.id.order_section:
                    // The section's selected state follows what dropMenu.show returns for that
                    // menu key.
                    v.setSelected(dropMenu.show("ZH"));
                    break;
                case R.id.price_section:
                    v.setSelected(dropMenu.show("PRICE"));
                    break;
                case R.id.medal_section:
                    v.setSelected(dropMenu.show("MEDAL"));
                    break;
                // The filter section closes any open drop-down and opens ActivityFilter with the
                // current lists. onActivityResult matches the request code 201.
                case R.id.filter_section:
                    dropMenu.hide();
                    Intent intent = new Intent(ActivityCouponOrder.this, ActivityFilter.class);
                    intent.putStringArrayListExtra("SALEWAYS", saleWays);
                    intent.putStringArrayListExtra("LOCALITIES", localities);
                    intent.putStringArrayListExtra("VARIETIES", varieties);
                    intent.putStringArrayListExtra("TAG", tags);
                    startActivityForResult(intent, 201);
                    break;
                default:
                    break;
            }


        }
    };

    private void initViews() {
        // Read before any listener can run, so every later loadSaleInfo call has the id.
        activityId = getIntent().getLongExtra("activityId", 0);

        searchEditText = findViewById(R.id.input_search_et);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled, and a reload happens only when the
                // trimmed text changed. Returning false leaves the default editor handling in
                // place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String str = searchEditText.getEditableText().toString().trim();
                    if (!str.equals(searchKeyword)) {
                        searchKeyword = str;
                        loadSaleInfo();
                    }
                }
                return false;
            }
        });

        descText = findViewById(R.id.tv_desc);
        timeText = findViewById(R.id.tv_time);

        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) findViewById(R.id.srl_refreshLayout);
        // Pull-to-refresh is off. Load-more only shows the bottom tip and marks that there is no
        // more data, because each load replaces the whole list in one response.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                sendToast(getResources().getString(R.string.bottom_tip));
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
        });
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        HashMap<String, Integer> heightMap = new HashMap();
        heightMap.put("bottom_decoration", 5);
        recyclerView.addItemDecoration(new BottomSpaceDecoration(heightMap));

        // bindProduct reads holder.views by position, so the order of these view arguments fixes
        // those indices. For example, index 0 is cast to ImageView, 9 and 15 hold the price parts,
        // and 11 holds the quantity.
        adapter = new HomeListAdapter<ActivityProductInfo>(this) {
            @Override
            public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.item_coupon_order_product, parent, false);
                return new HomeViewHolder(view,
                        view.findViewById(R.id.img_icon),
                        view.findViewById(R.id.tv_label),
                        view.findViewById(R.id.product_name),
                        view.findViewById(R.id.product_name_en),
                        view.findViewById(R.id.tv_sell_point),
                        view.findViewById(R.id.tv_agint),
                        view.findViewById(R.id.tv_box),
                        view.findViewById(R.id.tv_activity),
                        view.findViewById(R.id.iv_add_card),
                        view.findViewById(R.id.tv_price),
                        view.findViewById(R.id.decrease_num),
                        view.findViewById(R.id.product_num),
                        view.findViewById(R.id.increase_num),
                        view.findViewById(R.id.layout_num),
                        view.findViewById(R.id.unit),
                        view.findViewById(R.id.tv_price_2),
                        view.findViewById(R.id.tv_coupon),
                        view.findViewById(R.id.tv_coupon2)
                );
            }

            // A zero count hides the quantity block and the unit. INVISIBLE keeps their space, so
            // the row layout does not jump. The text is still set.
            private void setQuantityVisibility(long quantity, View numLayout, TextView quantityView, TextView unitView) {
                numLayout.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
                unitView.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
                quantityView.setText(String.valueOf(quantity));
            }

            // Works out the new absolute count as current ± step, checks the minimum and the
            // stock, then sends it. For example, with a minimum of 6 and a scale of 1, decreasing
            // from 6 gives 5, which is not 0 and is below 6, so a toast is shown and nothing is
            // sent. A result of 0 is sent.
            private void adjustCount(boolean increase, int step, final ProductSimpleInfo product) {
                long currentCount = product.getCount();
                int miniQuantity = Config.getMiniQuantity(product.saleWay);
                long count = increase ? currentCount + step : currentCount - step;
                if (count != 0 && count < miniQuantity) {
                    String str = "起售数量不少于" + miniQuantity + product.getUnit();
                    Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(product.getDepotCount() != 0 && count > product.getDepotCount()){
                    Toast.makeText(getBaseContext() , "已超过最大库存数量", Toast.LENGTH_SHORT).show();

                    return;
                }
                // Both callbacks hide this loading indicator. On success the screen reloads so the
                // row shows the server's count.
                sendLoadingMessage(true ,"" , true);
                BuyerCartApi.getInstance().changeProductInCart(product.getProductId(), product.getType(), count, product.saleWay,
                        new OnResultHandler<String>(String.class) {
                            @Override
                            protected void onSuccess(String result) {
                                sendLoadingMessage(false, "", true);
                                loadSaleInfo();
                            }

                            @Override
                            protected void onFail(String errorCode, String errorMessage) {
                                sendLoadingMessage(false, "", true);
                                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }

                        });

            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindProduct((HomeViewHolder) holder, position);
            }

            // Returns without touching the row when the item or its product is null.
            public void bindProduct(final HomeViewHolder holder, int position) {
                final ActivityProductInfo activityProductInfo = getItem(position);

                if (holder == null || activityProductInfo == null) {
                    return;
                }

                final ProductSimpleInfo product = activityProductInfo.getProduct();

                if (product == null) {
                    return;
                }

                if (!StringUtil.isBlank(product.getThumbnail())) {
                    // The image is requested only when the thumbnail path is not blank.
                    ImageLoader.getInstance().displayImage("https://cdn.example/" + product.getThumbnail(), (ImageView) holder.views[0]);
                }

                ((TextView) holder.views[1]).setText(product.getActivityTag());
                // The tag uses INVISIBLE, which keeps its space. The selling point and aging use
                // GONE, which collapses them.
                holder.views[1].setVisibility(TextUtils.isEmpty(product.getActivityTag()) ? View.INVISIBLE : View.VISIBLE);
                ((TextView) holder.views[2]).setText(product.getProductName());
                if (StringUtil.isBlank(product.getProductEnName())) {
                    holder.views[3].setVisibility(View.GONE);
                } else {
                    ((TextView) holder.views[3]).setText(product.getProductEnName());
                }
                ((TextView) holder.views[4]).setText(product.getSellingPoint());
                holder.views[4].setVisibility(TextUtils.isEmpty(product.getSellingPoint()) ? View.GONE : View.VISIBLE);
                ((TextView) holder.views[5]).setText(product.getAging());
                holder.views[5].setVisibility(TextUtils.isEmpty(product.getAging()) ? View.GONE : View.VISIBLE);
                TextView tv = (TextView) holder.views[6];
                // The description and the price below both use the sale way of the activity entry,
                // not the product's own sale way.
                tv.setText(product.getProductDesc(activityProductInfo.saleWay));
                // The activity rule and both coupon rule views are hidden first and shown only
                // when their text is not blank. This way a recycled row does not keep another
                // product's rules.
                holder.views[7].setVisibility(View.GONE);

                holder.views[16].setVisibility(View.GONE);
                holder.views[17].setVisibility(View.GONE);

                final String activityRule = product.getActivityFirstRule();

                if (!StringUtil.isBlank(activityRule)) {
                    holder.views[7].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[7]).setText(activityRule);
                }
                final String minCouponRule = product.getMinPromotionCouponRule();
                if(!StringUtil.isBlank(minCouponRule)){
                    holder.views[17].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[17]).setText(minCouponRule);
                }
                final String maxCouponRule = product.getMaxPromotionCouponRule();
                if(!StringUtil.isBlank(maxCouponRule)){
                    holder.views[16].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[16]).setText(maxCouponRule);
                }

                final TextView quantityText = (TextView) holder.views[11];
                View layoutNum = holder.views[13];
                TextView unitText = (TextView) holder.views[14];
                unitText.setText(product.getUnit());
                // The price is split into an integer part and a decimal part, shown in two
                // separate views.
                BigDecimal price = product.getPriceBySaleType(activityProductInfo.saleWay);
                ((TextView) holder.views[9]).setText(PriceFormatter.formatIntegerPart(price));
                ((TextView) holder.views[15]).setText(PriceFormatter.formatDecimalPart(price));

                // The add-to-cart icon steps by the minimum order quantity when the product is not
                // yet in the cart, so the first add meets the minimum. After that it steps by the
                // sale scale.
                holder.views[8].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int step = product.getCount() > 0 ? product.getMiniScale() : Config.getMiniQuantity(product.saleWay);
                        adjustCount(true, step, product);
                    }
                });
                // The minus button. It is disabled below when the count is not above the minimum.
                holder.views[10].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustCount(false, product.getMiniScale(), product);
                    }
                });
                holder.views[12].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustCount(true, product.getMiniScale(), product);
                    }
                });

                // Tapping the quantity opens the typing dialog with the count shown in the row.
                holder.views[11].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQuantityDialog(product, quantityText.getText().toString());
                    }
                });

                // With a minimum of 6, a count of 6 disables the minus button and a count of 7
                // enables it.
                setQuantityVisibility(product.getCount(), layoutNum, quantityText, unitText);
                int miniQuantity = Config.getMiniQuantity(product.saleWay);
                holder.views[10].setEnabled(product.getCount() > miniQuantity);

                // Type 0 opens the product detail screen and type 1 opens the package detail
                // screen. Any other type does nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (product.getType() == 0) {
                            startActivity(ActivityProductDetail.createIntent(ActivityCouponOrder.this, product.getProductId()));
                        } else if (product.getType() == 1) {
                            startActivity(ActivityPackageDetail.createIntent(ActivityCouponOrder.this, product.getProductId()));
                        }
                    }
                });
            }
        };

        recyclerView.setAdapter(adapter);

        amountText = findViewById(R.id.tv_amount);
        promptText = findViewById(R.id.tv_promt);

        // Opens the cart screen. Changes made there show up here through onResume's reload.
        findViewById(R.id.tv_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityCouponOrder.this, ActivityBuyerCarts.class));
            }
        });


        initFilterMenu();
    }

    /**
     * Adds icons to the header sections, wires them to sectionClickListener, and fills the
     * drop-down menus once the product conditions arrive.
     */
    private void initFilterMenu() {
        final TextView orderView = (TextView) findViewById(R.id.order_section);
        final TextView priceView = (TextView) findViewById(R.id.price_section);
        final TextView medalView = (TextView) findViewById(R.id.medal_section);
        final TextView filterView = (TextView) findViewById(R.id.filter_section);

        Resources res = getResources();
        Drawable orderIcon = res.getDrawable(R.drawable.drop_down_selector);
        Drawable priceIcon = res.getDrawable(R.drawable.drop_down_selector);
        Drawable medalIcon = res.getDrawable(R.drawable.drop_down_selector);
        Drawable filterIcon = res.getDrawable(R.drawable.filter_selector);
        // setCompoundDrawables draws nothing unless each drawable has bounds, so every icon is set
        // to the same square size.
        int dropDownIconSize = res.getDimensionPixelSize(R.dimen.top_arrow_size);
        orderIcon.setBounds(0, 0, dropDownIconSize, dropDownIconSize);
        priceIcon.setBounds(0, 0, dropDownIconSize, dropDownIconSize);
        medalIcon.setBounds(0, 0, dropDownIconSize, dropDownIconSize);
        filterIcon.setBounds(0, 0, dropDownIconSize, dropDownIconSize);

        orderView.setCompoundDrawables(null, null, orderIcon, null);
        priceView.setCompoundDrawables(null, null, priceIcon, null);
        medalView.setCompoundDrawables(null, null, medalIcon, null);
        filterView.setCompoundDrawables(null, null, filterIcon, null);

        orderView.setOnClickListener(sectionClickListener);
        priceView.setOnClickListener(sectionClickListener);
        medalView.setOnClickListener(sectionClickListener);
        filterView.setOnClickListener(sectionClickListener);

        dropMenu = findViewById(R.id.view_drop_menu);

        // Stores the choice by menu key. Only the sort section's label text is updated. Every
        // selection reloads, even one with a key not matched here.
        dropMenu.setOnItemClick(new DropMenuView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String dropMenuType, Selectable option) {
                if ("ZH".equals(dropMenuType)) {
                    sortOrder = option;
                    orderView.setText(option.getValue());
                } else if ("PRICE".equals(dropMenuType)) {
                    priceRange = (ProductPriceRange) option;
                } else if ("MEDAL".equals(dropMenuType)) {
                    medal = option;
                }

                loadSaleInfo();
            }
        });

        // The conditions load asynchronously. On failure the menus get no options.
        ProductApi.getInstance().getProductConditionsAsync(new OnResultHandler<ProductConditionList>(ProductConditionList.class) {
            @Override
            protected void onSuccess(ProductConditionList result) {
                handleConditions(result);
            }

            @Override
            protected void onFail(String errorCode, String errorMessage) {

            }

            private void handleConditions(ProductConditionList result) {
                if (result != null) {
                    // 排序在此定义
                    List<Selectable> sortOrders = Arrays.asList(new Selectable("综合排序", 0), new Selectable("价格降序", 2), new Selectable("价格升序", 1));
                    dropMenu.setAdapter("ZH", sortOrders);

                    List<ProductPriceRange> priceRanges = result.getProductPriceRanges();
                    // The lists returned by the result are changed in place. Inserting at index 0
                    // puts the unrestricted choice first in each menu.
                    priceRanges.add(0, new ProductPriceRange());
                    dropMenu.setAdapter("PRICE", priceRanges);

                    List<Selectable> medals = result.getMedalsList();
                    medals.add(0, new Selectable("不限"));
                    dropMenu.setAdapter("MEDAL", medals);
                }
            }
        });
    }

    /**
     * Each call starts a new request with the current filter fields.
     */
    private void loadSaleInfo() {
        sendLoadingMessage(true ,"" , true);

        final ChannelCondition mainCondition = new ChannelCondition();
        mainCondition.orderType = sortOrder.getSid();
        mainCondition.lowPrice = priceRange.getLowPrice();
        mainCondition.upperPrice = priceRange.getUpperPrice();
        // Only whether a medal was chosen is sent, not which one.
        mainCondition.medal = "不限".equals(medal.getValue()) ? "" : "1";
        mainCondition.filter = searchKeyword;
        // The field lists are assigned by reference. Replacing or clearing them in
        // onActivityResult affects only later requests, since this condition has already been
        // built.
        mainCondition.saleWays = saleWays;
        mainCondition.localities = localities;
        mainCondition.varieties = varieties;
        mainCondition.tags = tags;

        CouponService.getInstance().getActivityByCondition(activityId, mainCondition, new OnResultHandler<ActivitySaleInfo>(ActivitySaleInfo.class) {
            @Override
            protected void onSuccess(ActivitySaleInfo result) {
                handleSaleInfo(result);
            }

            @Override
            protected void onFail(String errorCode, String errorMessage) {
                sendLoadingMessage(false ,"" , true);
            }

            private void handleSaleInfo(ActivitySaleInfo result) {
                sendLoadingMessage(false ,"" , true);
                // A null result only hides the loading indicator, so the previous list and totals
                // stay on screen.
                if (result != null) {
                    String desc = result.activity.description;
                    descText.setText(desc);
                    timeText.setText("截止时间：" + result.activity.getEndDate());

                    // The product list is replaced as a whole on every load.
                    adapter.setData(result.productList);

                    totalAmount = result.totalAmount;
                    validAmount = result.validActivityAmount;
                    discountAmount = result.discountAmount;
                    promotionTip = result.promotionTip;
                    // A blank tip is replaced with a default message so the prompt view is never
                    // left empty.
                    if(StringUtil.isBlank(promotionTip)) {
                        // 默认提示
                        promotionTip = "快去选购商品参加活动吧！";
                    }

                    updateAmountViews();
                }
            }
        });
    }

    /**
     * Called only after handleSaleInfo has filled the amount fields. Calling it earlier would meet
     * a null totalAmount.
     */
    private void updateAmountViews(){
        amountText.setText(totalAmount.toString());
        promptText.setText(promotionTip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the filter screen (request 201) is handled. Missing data clears all
        // four lists in place. Either way the list reloads.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 201:
                    if (data != null) {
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

                    loadSaleInfo();

                    break;
            }
        }
    }

    /**
     * The layout is set before initViews runs, because initViews looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_coupon_order);

        super.onCreate(savedInstanceState);

        initViews();
    }

    /**
     * Hides the search keyboard when the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard(searchEditText);
    }

    /**
     * Runs on first start and on every return to this screen. This is the first load, and it also
     * picks up cart changes made on other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSaleInfo();
    }
}
