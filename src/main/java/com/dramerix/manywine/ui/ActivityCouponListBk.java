/*
 * Shows the buyer's coupons under valid, expired and used tabs. In mode 1 it lets the user pick
 * one coupon that fits the current order and return it to the caller. A tab click fetches that
 * status through BuyerApi on the app executor into the shared coupons field, and onLoadTimeout is
 * where that list is bound to LegacyCouponListAdapter and the blank tip is toggled. Eligibility is
 * decided on the device by canApply, which compares each coupon's restriction with the product
 * count and amount from the intent. The adapter reads the activity's mode, selectedCoupon and
 * those totals directly, and confirm returns whatever coupon is selected when pressed.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.CouponInstance;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;
import java.util.List;

public class ActivityCouponListBk extends BaseActivity implements View.OnClickListener {

    private ListView couponListView;
    private View blankTip;
    private View validCouponTab;
    private View validFlag;
    private View outDateCouponTab;
    private View outDateFlag;
    private View usedCouponTab;
    private View usedFlag;
    private View confirmButton;

    /**
     * Written by the background fetch and read in onLoadTimeout. It is replaced on every fetch,
     * whatever the result code.
     */
    private List<CouponInstance> coupons;
    private LegacyCouponListAdapter adapter;
    /**
     * Copied from the "model" extra. Only 1 turns on selection; any other value gives a read-only
     * list.
     */
    private int mode;
    /**
     * Starts as the coupon from the "coupon" extra and is compared with rows by id. Null means
     * nothing is selected.
     */
    private CouponInstance selectedCoupon;
    /**
     * From the "product_count" extra, defaulting to 0. With the default, count-restricted coupons
     * pass canApply only when their minimum count is 0.
     */
    private int productCount;
    /**
     * From the "product_amount" extra. canApply compares it without a null check, so callers whose
     * coupons may carry an amount restriction must supply it.
     */
    private BigDecimal productAmount;

    /**
     * When the network check fails, it only toasts and returns, so the list keeps its old
     * contents. Otherwise it shows the loading indicator, fetches off the main thread, and clears
     * the indicator after either outcome.
     */
    private void loadCoupons(final int status) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                coupons = BuyerApi.getInstance().getCouponList(status, result);

                // A refresh is requested on both outcomes. On failure, the server message is
                // toasted as well, and coupons still holds whatever getCouponList returned.
                if ("0".equals(result.code)) {
                    scheduleLoad(0L);
                } else {
                    sendToast(result.message);
                    scheduleLoad(0L);
                }

                sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Each tab method selects exactly one tab with its flag visible, hides the others, then
     * fetches that status. The valid tab asks for COUPON_INSTANCE_STATUS_INIT coupons, and
     * onCreate calls this one first.
     */
    private void selectValidTab() {
        validCouponTab.setSelected(true);
        validFlag.setVisibility(View.VISIBLE);

        outDateCouponTab.setSelected(false);
        outDateFlag.setVisibility(View.GONE);

        usedCouponTab.setSelected(false);
        usedFlag.setVisibility(View.GONE);

        loadCoupons(CouponInstance.COUPON_INSTANCE_STATUS_INIT);
    }

    private void selectOutDateTab() {
        validCouponTab.setSelected(false);
        validFlag.setVisibility(View.GONE);

        outDateCouponTab.setSelected(true);
        outDateFlag.setVisibility(View.VISIBLE);

        usedCouponTab.setSelected(false);
        usedFlag.setVisibility(View.GONE);

        loadCoupons(CouponInstance.COUPON_INSTANCE_STATUS_OVERDATE);
    }

    private void selectUsedTab() {
        validCouponTab.setSelected(false);
        validFlag.setVisibility(View.GONE);

        outDateCouponTab.setSelected(false);
        outDateFlag.setVisibility(View.GONE);

        usedCouponTab.setSelected(true);
        usedFlag.setVisibility(View.VISIBLE);

        loadCoupons(CouponInstance.COUPON_INSTANCE_STATUS_USED);
    }

    /**
     * Runs the base handling, then binds the latest list. A null or empty list gives a count of 0
     * and shows the blank tip.
     */
    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        adapter.setCoupons(coupons);
        if (adapter.getCount() <= 0) {
            blankTip.setVisibility(View.VISIBLE);
        } else {
            blankTip.setVisibility(View.GONE);
        }
    }

    private class LegacyCouponListAdapter extends BaseAdapter {

        private List<CouponInstance> coupons;

        public void setCoupons(List<CouponInstance> coupons) {
            this.coupons = coupons;
            notifyDataSetChanged();
        }

        // restriction type 0 = none, 1 = minimum amount, 2 = minimum count, 3 = both
        private boolean canApply(CouponInstance coupon, int productCount, BigDecimal productAmount) {
            // Minimums are inclusive, and any restriction type outside the four handled here
            // returns false. For example, with minCount 3 and minAmount 100, three items totalling
            // 100 pass the combined type, while two items totalling 150 fail it on the count
            // alone.
            if (coupon.getRestrictionType() == CouponInstance.COUPON_RESTRICTION_TYPE_NONE) {
                return true;
            } else if (coupon.getRestrictionType() == CouponInstance.COUPON_RESTRICTION_TYPE_COUNT) {
                return productCount >= coupon.getMinCount();
            } else if (coupon.getRestrictionType() == CouponInstance.COUPON_RESTRICTION_TYPE_AMOUNT) {
                return productAmount.compareTo(coupon.getMinAmount()) >= 0;
            } else if (coupon.getRestrictionType() == CouponInstance.COUPON_RESTRICTION_TYPE_AMOUNT_AND_COUNT) {
                return productCount >= coupon.getMinCount() && productAmount.compareTo(coupon.getMinAmount()) >= 0;
            } else {
                return false;
            }
        }

        @Override
        public int getCount() {
            return coupons == null ? 0 : coupons.size();
        }

        @Override
        public Object getItem(int i) {
            // Positions at or past the end return null instead of throwing.
            if (coupons != null && coupons.size() > i) {
                return coupons.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LegacyCouponItemHolder holder;
            if (convertView == null) {
                // A row is inflated only when there is none to reuse. The tag holder caches the
                // child lookups, so recycled rows skip findViewById.
                convertView = getLayoutInflater().inflate(R.layout.item_coupon, viewGroup, false);
                holder = new LegacyCouponItemHolder();
                holder.flagImage = convertView.findViewById(R.id.flag_img_view);
                holder.amountText = convertView.findViewById(R.id.coupon_amount);
                holder.descText = convertView.findViewById(R.id.coupon_desc);
                holder.periodText = convertView.findViewById(R.id.period_tv);
                holder.bottomLayout = convertView.findViewById(R.id.bottom_ly);
                holder.divider = convertView.findViewById(R.id.divider_view);
                holder.selectBox = convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (LegacyCouponItemHolder) convertView.getTag();
            }

            final CouponInstance coupon = coupons.get(i);

            // status 0 = valid, 9 = expired, 1 = used
            holder.bottomLayout.setSelected(coupon.getInstanceStatus() != CouponInstance.COUPON_INSTANCE_STATUS_INIT);
            holder.descText.setSelected(coupon.getInstanceStatus() != CouponInstance.COUPON_INSTANCE_STATUS_INIT);
            holder.divider.setSelected(coupon.getInstanceStatus() != CouponInstance.COUPON_INSTANCE_STATUS_INIT);
            holder.amountText.setSelected(coupon.getInstanceStatus() != CouponInstance.COUPON_INSTANCE_STATUS_INIT);

            // Outside selection mode, only valid coupons leave the row enabled. The mode 1 branch
            // may override this.
            convertView.setEnabled(coupon.getInstanceStatus() == CouponInstance.COUPON_INSTANCE_STATUS_INIT);

            if (coupon.getInstanceStatus() == CouponInstance.COUPON_INSTANCE_STATUS_INIT) {
                holder.flagImage.setVisibility(View.GONE);
            } else {
                if (coupon.getInstanceStatus() == CouponInstance.COUPON_INSTANCE_STATUS_OVERDATE) {
                    holder.flagImage.setVisibility(View.VISIBLE);
                    holder.flagImage.setImageResource(R.drawable.out_date_coupon_flag);
                } else if (coupon.getInstanceStatus() == CouponInstance.COUPON_INSTANCE_STATUS_USED) {
                    holder.flagImage.setVisibility(View.VISIBLE);
                    holder.flagImage.setImageResource(R.drawable.used_coupon);
                }
            }

            // Checked state comes from an id comparison, so the coupon object passed in matches a
            // freshly fetched row with the same id.
            if (selectedCoupon != null && selectedCoupon.getId() == coupon.getId()) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }

            // Discount coupons divide the stored value by 10 for display, so 85 shows as 8.5
            // followed by 折. Cash coupons show ¥ followed by the raw value.
            if (coupon.getCouponType() == CouponInstance.COUPON_TYPE_DISCOUNT) {
                float value = coupon.getCouponValue() / 10f;
                holder.amountText.setText(value + "折");
            } else if (coupon.getCouponType() == CouponInstance.COUPON_TYPE_CASH) {
                holder.amountText.setText("¥" + coupon.getCouponValue());
            }

            // The description is shown exactly as the coupon carries it, with no threshold
            // formatting added here.
            holder.descText.setText(coupon.getCouponDescription());

            // A blank end date or 1970-01-01 shows the permanent-validity label. Otherwise the
            // start and end dates are joined with a hyphen.
            if (!StringUtil.isBlank(coupon.getEndDt()) && !"1970-01-01".equals(coupon.getEndDt())) {
                holder.periodText.setText("有效期：" + coupon.getStartDt() + "-" + coupon.getEndDt());
            } else {
                holder.periodText.setText("有效期：永久有效");
            }

            // In selection mode, a row gets a visible checkbox only when it is valid and
            // getIsStart returns 1. Among those rows, canApply decides between the enabled and the
            // disabled look.
            if (mode == 1) {
                if (coupon.getInstanceStatus() == CouponInstance.COUPON_INSTANCE_STATUS_INIT && coupon.getIsStart() == 1) {
                    holder.selectBox.setVisibility(View.VISIBLE);

                    if (!canApply(coupon, productCount, productAmount)) {
                        convertView.setEnabled(false);
                        holder.bottomLayout.setSelected(true);
                        holder.descText.setSelected(true);
                        holder.divider.setSelected(true);
                        holder.amountText.setSelected(true);
                    } else {
                        convertView.setEnabled(true);
                        holder.bottomLayout.setSelected(false);
                        holder.descText.setSelected(false);
                        holder.divider.setSelected(false);
                        holder.amountText.setSelected(false);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // canApply is checked again at tap time, so tapping a shown but
                            // ineligible row leaves selectedCoupon unchanged.
                            if (canApply(coupon, productCount, productAmount)) {
                                // tapping the selected coupon again clears the selection
                                selectedCoupon = (selectedCoupon != null && selectedCoupon.getId() == coupon.getId() ?
                                        null : coupon);
                                notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // Rows that fail the status or start check get the disabled look and an
                    // INVISIBLE checkbox, which keeps its space in the layout.
                    holder.selectBox.setVisibility(View.INVISIBLE);
                    convertView.setEnabled(false);
                    holder.bottomLayout.setSelected(true);
                    holder.descText.setSelected(true);
                    holder.divider.setSelected(true);
                    holder.amountText.setSelected(true);
                }
            } else {
                // Outside selection mode, the checkbox is removed from the layout and no tap
                // listener is set here.
                holder.selectBox.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class LegacyCouponItemHolder {
            public ImageView flagImage;
            public TextView amountText;
            public TextView descText;
            public TextView periodText;
            public View bottomLayout;
            public View divider;
            public CheckBox selectBox;
        }
    }

    /**
     * Confirm returns selectedCoupon under the "coupon" key with RESULT_OK and closes. A cleared
     * selection sends null back to the caller.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.valid_coupon:
                selectValidTab();
                break;
            case R.id.out_date_coupon:
                selectOutDateTab();
                break;
            case R.id.used_coupon:
                selectUsedTab();
                break;
            case R.id.btn_confirm:
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("coupon", selectedCoupon);
                data.putExtras(bundle);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so BaseActivity's onCreate runs with this
        // layout already in place.
        setContentView(R.layout.activity_coupon_list);
        super.onCreate(savedInstanceState);

        couponListView = (ListView) findViewById(R.id.coupon_list_view);
        blankTip = findViewById(R.id.blank_tip);
        validCouponTab = findViewById(R.id.valid_coupon);
        validFlag = findViewById(R.id.select_1_flag);
        outDateCouponTab = findViewById(R.id.out_date_coupon);
        outDateFlag = findViewById(R.id.select_2_flag);
        usedCouponTab = findViewById(R.id.used_coupon);
        usedFlag = findViewById(R.id.select_3_flag);
        confirmButton = findViewById(R.id.btn_confirm);

        validCouponTab.setOnClickListener(this);
        outDateCouponTab.setOnClickListener(this);
        usedCouponTab.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        adapter = new LegacyCouponListAdapter();
        couponListView.setAdapter(adapter);

        // The key is "model". Any other key leaves mode at 0, and the list opens read-only.
        mode = getIntent().getIntExtra("model", 0);
        productCount = getIntent().getIntExtra("product_count", 0);
        // getSerializableExtra returns null when the extra is absent, and productAmount is then
        // null.
        productAmount = (BigDecimal) getIntent().getSerializableExtra("product_amount");

        if (mode == 1) {
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        // Read before selectValidTab, so the first fetched list can already show the caller's
        // coupon as checked.
        selectedCoupon = (CouponInstance) getIntent().getSerializableExtra("coupon");

        selectValidTab();
    }
}
