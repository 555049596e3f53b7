/*
 * Shows the buyer's activity coupons under three status tabs. When the "model" extra is 1, it also
 * lets the user pick one coupon and return it to the caller. Each tab click updates the tab
 * highlights and calls loadCoupons, which fetches on the app executor with the cart ids from the
 * intent and stores the list in the shared coupons field. onLoadTimeout is where that field is
 * handed to CouponListAdapter and the empty-list tip is toggled. The adapter reads the activity's
 * mode and selectedCoupon directly, so a row tap changes selectedCoupon and redraws, and confirm
 * returns whatever is selected at that moment.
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
import com.dramerix.manywine.http.CouponApi;
import com.dramerix.manywine.model.ActivityCouponInstance;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;
import java.util.List;

public class ActivityCouponList extends BaseActivity implements View.OnClickListener {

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
     * Written by the background fetch in loadCoupons and read in onLoadTimeout. It is replaced on
     * every fetch, whatever the result code.
     */
    private List<ActivityCouponInstance> coupons;
    private CouponListAdapter adapter;
    /**
     * Copied from the "model" extra. A value of 1 turns on selection (confirm button, checkboxes,
     * tappable rows), and any other value gives a read-only list.
     */
    private int mode;

    /**
     * Starts as the coupon passed in the "coupon" extra and is matched to rows by id, so an
     * earlier choice shows checked. Null means nothing is selected.
     */
    private ActivityCouponInstance selectedCoupon;
    /**
     * Cart ids from the "buyerCartIds" extra, sent with every fetch. It is null when the caller
     * leaves the extra out.
     */
    private List<Integer> buyerCartIds;

    /**
     * When the network check fails, it only shows a toast and returns, so the list keeps its
     * previous contents. Otherwise it shows the loading indicator and runs the request off the
     * main thread, and the runnable clears the indicator after either outcome.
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
                coupons = CouponApi.getInstance().getMyCoupons(status, buyerCartIds, result);

                // Only code "0" counts as success and requests scheduleLoad(0L). Any other code
                // shows the server message instead, and no refresh is requested.
                if ("0".equals(result.code)) {
                    scheduleLoad(0L);
                } else {
                    sendToast(result.message);
                }

                sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Each of the three tab methods selects exactly one tab with its flag visible, hides the other
     * two, then fetches that tab's status. onCreate calls this one, so active coupons load first.
     */
    private void selectValidTab() {
        validCouponTab.setSelected(true);
        validFlag.setVisibility(View.VISIBLE);

        outDateCouponTab.setSelected(false);
        outDateFlag.setVisibility(View.GONE);

        usedCouponTab.setSelected(false);
        usedFlag.setVisibility(View.GONE);

        loadCoupons(ActivityCouponInstance.INSTANCE_STATUS_ACTIVE);
    }

    private void selectOutDateTab() {
        validCouponTab.setSelected(false);
        validFlag.setVisibility(View.GONE);

        outDateCouponTab.setSelected(true);
        outDateFlag.setVisibility(View.VISIBLE);

        usedCouponTab.setSelected(false);
        usedFlag.setVisibility(View.GONE);

        loadCoupons(ActivityCouponInstance.INSTANCE_STATUS_OVERDATE);
    }

    private void selectUsedTab() {
        validCouponTab.setSelected(false);
        validFlag.setVisibility(View.GONE);

        outDateCouponTab.setSelected(false);
        outDateFlag.setVisibility(View.GONE);

        usedCouponTab.setSelected(true);
        usedFlag.setVisibility(View.VISIBLE);

        loadCoupons(ActivityCouponInstance.INSTANCE_STATUS_USED);
    }

    /**
     * Runs the base handling first, then binds the latest fetched list. A null or empty list gives
     * a count of 0, which shows the blank tip.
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

    /**
     * ListView recycles rows, so getView sets every piece of row state on each branch instead of
     * relying on the inflated layout's defaults.
     */
    private class CouponListAdapter extends BaseAdapter {

        private List<ActivityCouponInstance> coupons;

        public void setCoupons(List<ActivityCouponInstance> coupons) {
            this.coupons = coupons;
            notifyDataSetChanged();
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
            CouponItemHolder holder;
            if (convertView == null) {
                // A row is inflated only when there is no view to reuse. The holder stored in the
                // tag caches the child lookups, so reused rows skip findViewById.
                convertView = getLayoutInflater().inflate(R.layout.item_coupon, viewGroup, false);
                holder = new CouponItemHolder();
                holder.flagImage = convertView.findViewById(R.id.flag_img_view);
                holder.amountText = convertView.findViewById(R.id.coupon_amount);
                holder.descText = convertView.findViewById(R.id.coupon_desc);
                holder.periodText = convertView.findViewById(R.id.period_tv);
                holder.bottomLayout = convertView.findViewById(R.id.bottom_ly);
                holder.divider = convertView.findViewById(R.id.divider_view);
                holder.selectBox = convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (CouponItemHolder) convertView.getTag();
            }

            final ActivityCouponInstance coupon = coupons.get(i);

            // status 1 = valid, -1 = expired, 9 = used
            holder.bottomLayout.setSelected(coupon.getInstanceStatus() != ActivityCouponInstance.INSTANCE_STATUS_ACTIVE);
            holder.descText.setSelected(coupon.getInstanceStatus() != ActivityCouponInstance.INSTANCE_STATUS_ACTIVE);
            holder.divider.setSelected(coupon.getInstanceStatus() != ActivityCouponInstance.INSTANCE_STATUS_ACTIVE);
            holder.amountText.setSelected(coupon.getInstanceStatus() != ActivityCouponInstance.INSTANCE_STATUS_ACTIVE);

            // Outside selection mode, only active coupons leave the row enabled. The mode 1 branch
            // below may override this.
            convertView.setEnabled(coupon.getInstanceStatus() == ActivityCouponInstance.INSTANCE_STATUS_ACTIVE);

            if (coupon.getInstanceStatus() == ActivityCouponInstance.INSTANCE_STATUS_ACTIVE) {
                holder.flagImage.setVisibility(View.GONE);
            } else {
                if (coupon.getInstanceStatus() == ActivityCouponInstance.INSTANCE_STATUS_OVERDATE) {
                    holder.flagImage.setVisibility(View.VISIBLE);
                    holder.flagImage.setImageResource(R.drawable.out_date_coupon_flag);
                } else if (coupon.getInstanceStatus() == ActivityCouponInstance.INSTANCE_STATUS_USED) {
                    holder.flagImage.setVisibility(View.VISIBLE);
                    holder.flagImage.setImageResource(R.drawable.used_coupon);
                }
            }

            // The checkbox follows an id comparison with selectedCoupon, so the coupon object
            // passed in still matches a freshly fetched row with the same id.
            if (selectedCoupon != null && selectedCoupon.getId() == coupon.getId()) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }

            holder.amountText.setText("¥" + coupon.getValue());

            // A spending threshold is shown only when the restriction amount is above zero. For
            // example, 100 yields 满¥100可用, while 0 clears the description.
            if (coupon.getRestrictionAmount().compareTo(new BigDecimal(0)) > 0) {
                holder.descText.setText("满¥" + coupon.getRestrictionAmount() + "可用");
            } else {
                holder.descText.setText("");
            }

            // A blank end date or the value 1970-01-01 is treated as having no end date and shows
            // the permanent-validity label. Otherwise the start and end dates are joined.
            if (!StringUtil.isBlank(coupon.getEndDt()) && !"1970-01-01".equals(coupon.getEndDt())) {
                holder.periodText.setText("有效期：" + coupon.getStartDt() + "至" + coupon.getEndDt());
            } else {
                holder.periodText.setText("有效期：永久有效");
            }

            // In selection mode, a row is selectable only when it is active and
            // isCanBeUsedInThisOrder is true. Such rows get a visible checkbox, the enabled look
            // and a tap listener. Every other row gets the disabled look and an INVISIBLE
            // checkbox, which still keeps its space in the layout.
            if (mode == 1) {
                if (coupon.getInstanceStatus() == ActivityCouponInstance.INSTANCE_STATUS_ACTIVE && coupon.isCanBeUsedInThisOrder()) {
                    holder.selectBox.setVisibility(View.VISIBLE);

                    if (!coupon.isCanBeUsedInThisOrder()) {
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
                            // tapping the selected coupon again clears the selection
                            selectedCoupon = (selectedCoupon != null && selectedCoupon.getId() == coupon.getId() ?
                                    null : coupon);
                            // Redraws every row, so the box that was checked before clears and
                            // only the new choice shows checked.
                            notifyDataSetChanged();
                        }
                    });
                } else {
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

        private class CouponItemHolder {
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
     * Confirm returns selectedCoupon under the "coupon" key with RESULT_OK and closes. If the user
     * cleared the choice, the extra holds null and the caller receives no coupon.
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

        adapter = new CouponListAdapter();
        couponListView.setAdapter(adapter);

        // The key is "model". A caller using any other key gets the default 0 and a read-only
        // list.
        mode = getIntent().getIntExtra("model", 0);
        buyerCartIds = getIntent().getIntegerArrayListExtra("buyerCartIds");

        if (mode == 1) {
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        // Read before selectValidTab, so the first fetched list can already show the caller's
        // coupon as checked.
        selectedCoupon = (ActivityCouponInstance) getIntent().getSerializableExtra("coupon");

        selectValidTab();
    }
}
