/*
 * Shows one coupon activity and the products it applies to, and lets the user change each
 * product's cart quantity in place. onCreate sets the layout, initViews wires the views and builds
 * the product list adapter, and loadCouponInfo then fetches the coupon. A successful fetch fills
 * the banner, description, dates and list, stores the total, threshold and coupon value, and
 * updateAmounts turns them into the threshold prompt. Quantity changes come from the row buttons
 * through changeCount or from the typed dialog in showQuantityDialog. Both send an absolute count
 * to the cart service and reload the whole coupon on success, so the counts and total shown come
 * from the reloaded data rather than local edits.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.CouponInfo;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.util.DecimalUtils;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.BottomSpaceDecoration;
import com.dramerix.manywine.widget.home.HomeListAdapter;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Screen opened through createIntent with a coupon id; it keeps the last loaded coupon and the
 * amounts derived from it for the prompt.
 */
public class ActivityCouponDetail extends BaseActivity {
    /**
     * Read from the intent in initViews; a missing extra gives 0, which loadCouponInfo still sends
     * to the service.
     */
    private long couponId;
    /**
     * Null until the first successful load; bindProduct reads its sale way for each row's price
     * and description, and rows only exist after setData, which runs after this is assigned.
     */
    private CouponInfo couponInfo;

    /**
     * The extra key "couponId" must match the key initViews reads, or the screen loads coupon 0.
     */
    public static Intent createIntent(Context context, long couponId) {
        Intent intent = new Intent(context, ActivityCouponDetail.class);
        intent.putExtra("couponId", couponId);
        return intent;
    }

    private void initViews() {
        couponId = getIntent().getLongExtra("couponId", 0L);
        // The search box acts only as a button that opens the search screen.
        findViewById(R.id.input_search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent to = new Intent(ActivityCouponDetail.this, ActivitySearch.class);
                        startActivity(to);
                    }
                }
        );
        SmartRefreshLayout refreshlayout = findViewById(R.id.srl_refreshLayout);
        // Pull-to-refresh is off, and load-more fetches nothing: it shows the bottom tip and
        // finishes at once, because the whole list arrives in one coupon response.
        refreshlayout.setEnableRefresh(false);
        refreshlayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                sendToast(getResources().getString(R.string.bottom_tip));
                refreshLayout.finishLoadMore();
            }
        });

        bannerImage = (ImageView) findViewById(R.id.image_banner);
        descText = findViewById(R.id.tv_desc);
        timeText = findViewById(R.id.tv_time);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // BottomSpaceDecoration takes its spacing from a map keyed "bottom_decoration".
        HashMap<String, Integer> dimensions = new HashMap<>();
        dimensions.put("bottom_decoration", 5);
        recyclerView.addItemDecoration(new BottomSpaceDecoration(dimensions));
        // Every row of this adapter is a product from the coupon; the rows share changeCount and
        // updateCountViews defined inside it.
        productAdapter = new HomeListAdapter<ProductSimpleInfo>(this) {

            // A count of 0 hides the quantity box and unit with INVISIBLE, so the row keeps its
            // layout space; the count text is set either way.
            private void updateCountViews(long count, View numLayout, TextView countText, TextView unitText) {
                numLayout.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                unitText.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                countText.setText(String.valueOf(count));
            }

            // Works out the new absolute count from the item's current count plus or minus mini,
            // checks it, then sends it to the cart. For example, with a minimum of 6, adding 6 to
            // 0 gives 6 and is sent. Taking a step of 1 from 6 gives 5, which is below the
            // minimum, so a toast appears and nothing is sent. Taking 6 from 6 gives 0, which is
            // allowed.
            private void changeCount(final boolean isAdd, final int mini, final ProductSimpleInfo info) {
                // The loading indicator is shown before validation, so each early return below
                // must hide it again.
                sendLoadingMessage(true, "", true);
                long current = info.getCount();
                int miniQuantity = Config.getMiniQuantity(info.saleWay);
                current = isAdd ? current + mini : current - mini;
                // Zero is exempt from the minimum so a product can be taken out of the cart.
                if (current != 0 && current < miniQuantity) {
                    Toast.makeText(getBaseContext(), "起售数量不少于" + miniQuantity + info.getUnit(), Toast.LENGTH_SHORT).show();
                    sendLoadingMessage(false, "", true);
                    return;
                }
                // A depot count of 0 skips the stock cap entirely.
                if (info.getDepotCount() != 0 && current > info.getDepotCount()) {
                    Toast.makeText(getBaseContext(), "已超过最大库存数量", Toast.LENGTH_SHORT).show();
                    sendLoadingMessage(false, "", true);
                    return;
                }
                final long newCount = current;
                // The request carries the target quantity, not a difference, so a repeated tap
                // sends the same total again.
                BuyerCartApi.getInstance().changeProductInCart(info.getProductId(), info.getType(), newCount, info.saleWay, new OnResultHandler<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        sendLoadingMessage(false, "", true);
                        // Reloading the coupon refreshes every row's count and the total amount
                        // from the server instead of patching this row.
                        loadCouponInfo();
                    }

                    @Override
                    protected void onFail(String errorCode, String msg) {
                        // The row is left as it was, since it still shows the last count the
                        // server returned.
                        sendLoadingMessage(false, "", true);
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // bindProduct reads holder.views by index, assuming this argument order: 0 icon, 1
            // label, 2 name, 3 English name, 4 selling point, 5 aging, 6 box, 7 activity, 8
            // add-cart, 9 price, 10 decrease, 11 count, 12 increase, 13 number layout, 14 unit, 15
            // second price part, 16 and 17 coupon rules. Reordering would break those casts.
            public HomeViewHolder createProductHolder(ViewGroup group, int viewType) {
                View product = inflater.inflate(R.layout.item_coupon_order_product, group, false);
                ImageView iconImage = product.findViewById(R.id.img_icon);
                TextView labelText = product.findViewById(R.id.tv_label);
                TextView nameText = product.findViewById(R.id.product_name);
                TextView enNameText = product.findViewById(R.id.product_name_en);
                TextView sellPointText = product.findViewById(R.id.tv_sell_point);
                TextView agingText = product.findViewById(R.id.tv_agint);
                TextView boxText = product.findViewById(R.id.tv_box);
                TextView activityText = product.findViewById(R.id.tv_activity);
                View addCartView = product.findViewById(R.id.iv_add_card);
                TextView priceText = product.findViewById(R.id.tv_price);
                View decreaseView = product.findViewById(R.id.decrease_num);
                TextView countText = product.findViewById(R.id.product_num);
                View increaseView = product.findViewById(R.id.increase_num);
                View numLayout = product.findViewById(R.id.layout_num);
                TextView unitText = product.findViewById(R.id.unit);
                TextView price2Text = product.findViewById(R.id.tv_price_2);
                TextView couponText = product.findViewById(R.id.tv_coupon);
                TextView coupon2Text = product.findViewById(R.id.tv_coupon2);

                return new HomeViewHolder(product,
                        iconImage, labelText, nameText, enNameText, sellPointText, agingText,
                        boxText, activityText, addCartView, priceText, decreaseView, countText, increaseView, numLayout, unitText, price2Text, couponText, coupon2Text);
            }

            // Every position is bound as a product, matching onCreateViewHolder, which ignores the
            // view type.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder,  final int position) {
                bindProduct((HomeViewHolder) holder, position);
            }

            public void bindProduct(final HomeViewHolder holder, final int position) {
                final ProductSimpleInfo product = getItem(position);
                // A missing product leaves the recycled holder as it is and binds nothing.
                if (holder == null || product == null) {
                    return;
                }
                if (!StringUtil.isBlank(product.getThumbnail())) {
                    // The thumbnail key is appended to the image host; a blank key skips the load.
                    ImageLoader.getInstance().displayImage("https://images.example/" + product.getThumbnail(), (ImageView)holder.views[0]);
                }
                ((TextView) holder.views[1]).setText(product.getActivityTag());
                // The label and English name use INVISIBLE to keep their space, while the selling
                // point and aging below use GONE so their lines collapse.
                holder.views[1].setVisibility(TextUtils.isEmpty(product.getActivityTag()) ? View.INVISIBLE : View.VISIBLE);
                ((TextView) holder.views[2]).setText(product.getProductName());
                ((TextView) holder.views[3]).setText(product.getProductEnName());
                holder.views[3].setVisibility(TextUtils.isEmpty(product.getProductEnName()) ? View.INVISIBLE : View.VISIBLE);
                ((TextView) holder.views[4]).setText(product.getSellingPoint());
                holder.views[4].setVisibility(TextUtils.isEmpty(product.getSellingPoint()) ? View.GONE : View.VISIBLE);
                ((TextView) holder.views[5]).setText(product.getAging());
                holder.views[5].setVisibility(TextUtils.isEmpty(product.getAging()) ? View.GONE : View.VISIBLE);
                ((TextView) holder.views[6]).setText(product.getProductDesc(couponInfo.getSaleWayByType()));
                // The activity rule and both coupon rule views are reset to GONE first because
                // holders are recycled, and a row would otherwise keep a previous product's rule.
                holder.views[7].setVisibility(View.GONE);
                holder.views[16].setVisibility(View.GONE);
                holder.views[17].setVisibility(View.GONE);

                String activityRule = product.getActivityFirstRule();
                if (!StringUtil.isBlank(activityRule)) {
                    holder.views[7].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[7]).setText(activityRule);
                }
                // The minimum promotion rule goes into view 17 and the maximum rule into view 16.
                String couponRule = product.getMinPromotionCouponRule();
                if (!StringUtil.isBlank(couponRule)) {
                    holder.views[17].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[17]).setText(couponRule);
                }
                couponRule = product.getMaxPromotionCouponRule();
                if (!StringUtil.isBlank(couponRule)) {
                    holder.views[16].setVisibility(View.VISIBLE);
                    ((TextView) holder.views[16]).setText(couponRule);
                }
                // The price is chosen by the coupon's sale way, then shown split into an integer
                // part in view 9 and a decimal part in view 15.
                BigDecimal price = product.getPriceBySaleType(couponInfo.getSaleWayByType());

                ((TextView) holder.views[9]).setText(PriceFormatter.formatIntegerPart(price));
                ((TextView) holder.views[15]).setText(PriceFormatter.formatDecimalPart(price));

                final TextView countText = (TextView) holder.views[11];
                final View numLayout = holder.views[13];
                final TextView unitText = (TextView) holder.views[14];

                unitText.setText(product.getUnit());

                holder.views[8].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // first add uses the minimum sale quantity, later adds the step size
                        changeCount(true, (int) (product.getCount() > 0? product.getMiniScale() :Config.getMiniQuantity(product.saleWay)), product);
                    }
                });
                // View 10 is the decrease button; it always steps by the product's mini scale, so
                // reaching 0 needs the count to fall exactly on the steps or come down from the
                // minimum.
                holder.views[10].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeCount(false, product.getMiniScale(), product);
                    }
                });
                // View 12 is the increase button; unlike the add-cart button it always uses the
                // step size.
                holder.views[12].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeCount(true, product.getMiniScale(), product);
                    }
                });

                // Tapping the count opens the typed-quantity dialog, seeded with the count
                // currently displayed.
                countText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQuantityDialog(product, countText.getText().toString());
                    }
                });
                updateCountViews(product.getCount(), numLayout, countText, unitText);

                // Row taps open a detail screen by product type: 0 opens the product detail, 1
                // opens the package detail, and any other type does nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (product.getType() == 0) {
                            startActivity(ActivityProductDetail.createIntent(ActivityCouponDetail.this, product.getProductId()));
                        } else if (product.getType() == 1) {
                            startActivity(ActivityPackageDetail.createIntent(ActivityCouponDetail.this, product.getProductId()));
                        } else {
                            return;
                        }
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
                return createProductHolder(viewGroup, pos);
            }
        };
        recyclerView.setAdapter(productAdapter);
        amountText = (TextView)findViewById(R.id.tv_amount);
        promptText = (TextView)findViewById(R.id.tv_promt);
        // The cart button just opens the cart screen; quantities are already saved there by each
        // change.
        findViewById(R.id.tv_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityCouponDetail.this, ActivityBuyerCarts.class));
            }
        });
    }

    private ImageView bannerImage;
    private RecyclerView recyclerView;
    private HomeListAdapter productAdapter;
    private TextView descText, timeText, amountText, promptText;
    /**
     * totalAmount, restrictionAmount and couponValue are set together on each successful load and
     * are read only by updateAmounts, which runs right after they are set.
     */
    private BigDecimal totalAmount;
    private BigDecimal restrictionAmount;
    private BigDecimal couponValue;
    private String hintText;
    /**
     * Each call shows the loading indicator and fetches the coupon again. It runs from onCreate
     * and after every successful quantity change, replacing the list and amounts.
     */
    private void loadCouponInfo() {
        sendLoadingMessage(true, "", true);
        CouponService.getInstance().getCouponDetail(couponId, new OnResultHandler<CouponInfo>(CouponInfo.class) {
            @Override
            protected void onSuccess(CouponInfo data) {
                sendLoadingMessage(false, "", true);
                // Null data means the activity is offline: a dialog that cannot be cancelled
                // appears, and its only button closes the screen.
                if (data != null) {
                    couponInfo = data;
                    // A blank image key hides the banner instead of leaving an empty image.
                    if (!StringUtil.isBlank(data.imageKey)) {
                        ImageLoader.getInstance().displayImage("https://images.example/"+data.imageKey, bannerImage);
                    } else {
                        bannerImage.setVisibility(View.GONE);
                    }
                    descText.setText(data.description);
                    // The start and end dates are joined with "至" into one range.
                    timeText.setText(data.getActivityStartDate() + "至" + data.getActivityEndDate());
                    productAdapter.setData(data.getProductList());
                    hintText = "快去选购商品参加活动吧！";
                    totalAmount = data.getTotalAmount();
                    // The threshold and coupon value are rebuilt as BigDecimal on each load so
                    // updateAmounts can do exact arithmetic.
                    restrictionAmount = new BigDecimal(data.restrictionAmount);
                    couponValue = new BigDecimal(data.value);
                    updateAmounts();
                } else {
                    NetworkUtil.createDialogBuilder(ActivityCouponDetail.this).setTitle("提示").setCancelable(false)
                            .setMessage("优惠券活动已下线").setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                }
            }

            @Override
            protected void onFail(String errorCode, String msg) {
                sendLoadingMessage(false, "", true);
                // An empty failure message falls back to a generic network error text.
                Toast.makeText(getBaseContext(), TextUtils.isEmpty(msg) ? "网络异常，请稍后再试" : msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Prompt depends on whether the total already reaches the coupon's threshold amount
    private void updateAmounts() {
        // Example: with a total of 80 and a threshold of 100, d is -20, so the first prompt shows
        // 20 still needed along with the threshold and value. With a total of 120 or exactly 100,
        // d is 0 or more, so the second prompt shows that the coupon value is reached.
        amountText.setText(totalAmount.toString());
        promptText.setText(hintText);
        BigDecimal d = totalAmount.subtract(restrictionAmount);
        if (DecimalUtils.compare(d, BigDecimal.ZERO) >= 0) {
            promptText.setText(getResources().getString(R.string.coupon_promt2, DecimalUtils.format(couponValue)));
        } else {
            // Multiplying by -1 turns the negative shortfall into the positive amount still
            // needed.
            promptText.setText(getResources().getString(R.string.coupon_promt1, DecimalUtils.format(d.multiply(new BigDecimal(-1))), restrictionAmount, couponValue));
        }
    }

    /**
     * Opens a custom dialog where the user types or steps a quantity. Confirming applies the same
     * minimum and stock checks as changeCount, then sends the absolute count.
     */
    private void showQuantityDialog(final ProductSimpleInfo info, String num) {
        AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.cart_num_input, null);
        final EditText input = view.findViewById(R.id.input);
        final View confirm = view.findViewById(R.id.confirm);
        final View cancel = view.findViewById(R.id.cancel);
        final View increase = view.findViewById(R.id.increase_num);
        final View decrease = view.findViewById(R.id.decrease_num);
        final AlertDialog dialog = builder.create();

        // setContentView is called after show() so the dialog's own content, installed when it is
        // shown, does not replace the custom view.
        dialog.show();
        dialog.getWindow().setContentView(view);
        // Clearing these flags lets the EditText inside the AlertDialog's window take focus and
        // bring up the keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_VISIBLE);
        input.setText(num);
        input.setSelection(input.getText().length());
        input.setSelectAllOnFocus(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput opens the keyboard without the user tapping the field.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        final int miniQuantity = Config.getMiniQuantity(info.saleWay);
        // num comes from the count text, which updateCountViews writes as a number; the decrease
        // button starts disabled at or below the minimum.
        if (Integer.valueOf(num).intValue() <= miniQuantity) {
            decrease.setEnabled(false);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Text that cannot be parsed leaves newCount at 0,
                                           // which passes both checks, so an empty or non-numeric
                                           // entry is sent as a count of 0.
                                           int newCount = 0;
                                           try {
                                               newCount = Integer.valueOf(input.getText().toString());
                                           } catch (Exception e) {
                                           }
                                           if (newCount != 0 && newCount < miniQuantity) {
                                               Toast.makeText(getBaseContext(), "起售数量不少于" + miniQuantity + info.getUnit(), Toast.LENGTH_SHORT).show();
                                               return;
                                           }
                                           // As in changeCount, a depot count of 0 means no stock
                                           // cap.
                                           if (info.getDepotCount() != 0 && newCount > info.getDepotCount()) {
                                               Toast.makeText(getBaseContext(), "已超过最大库存数量", Toast.LENGTH_SHORT).show();
                                               return;
                                           }
                                           // The dialog is dismissed right after this request is
                                           // sent, without waiting for its result; a successful
                                           // result reloads the coupon.
                                           BuyerCartApi.getInstance().changeProductInCart(info.getProductId(),
                                                   info.getType(), newCount, info.saleWay, new OnResultHandler<String>(String.class) {
                                                       @Override
                                                       protected void onSuccess(String data) {
                                                           loadCouponInfo();
                                                           sendLoadingMessage(false, "", true);
                                                       }

                                                       @Override
                                                       protected void onFail(String errorCode, String msg) {
                                                           sendLoadingMessage(false, "", true);
                                                           Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                                       }
                                                   });
                                           dialog.dismiss();
                                       }
                                   }
        );

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The step changes only the text, and afterTextChanged then updates the
                    // decrease button and cap; text that is not a number makes the step do
                    // nothing.
                    int count = Integer.valueOf(input.getText().toString()) + info.getMiniScale();
                    input.setText(String.valueOf(count));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Example: with a minimum of 6, a step of 4 and a count of 10, one tap gives 6
                    // and afterTextChanged then disables decrease. Lower values typed by hand are
                    // rejected on confirm.
                    int count = Integer.valueOf(input.getText().toString()) - info.getMiniScale();
                    input.setText(String.valueOf(count));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                try {
                    int count = Integer.valueOf(s.toString());
                    // Decrease stays disabled at or below the minimum quantity, whether the value
                    // was typed or stepped.
                    if (count <= miniQuantity) {
                        decrease.setEnabled(false);
                    } else {
                        decrease.setEnabled(true);
                    }
                    // A value above the product maximum is replaced by the maximum; that setText
                    // fires this listener again, but the new value no longer exceeds the cap, so
                    // it does not loop.
                    if (count > Config.getProductMaxQuantity()) {
                        input.setText(String.valueOf(Config.getProductMaxQuantity()));
                        input.setSelection(input.getText().toString().length());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView because it looks up views, and loadCouponInfo
        // must follow initViews because its callback writes to those views and the adapter.
        setContentView(R.layout.activity_coupon_detail);
        super.onCreate(savedInstanceState);
        initViews();
        loadCouponInfo();
    }
}
