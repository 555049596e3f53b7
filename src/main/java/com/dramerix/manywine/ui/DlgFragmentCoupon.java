/*
 * Bottom dialog that lists the coupons for a set of coupon ids. Unclaimed coupons can be claimed
 * with a tap, and a tap on a claimed one opens its detail screen. newInstance stores the ids in
 * the arguments so onCreate can restore them after recreation. onCreateView builds the list and
 * calls loadCoupons, which fetches through CouponService and hands the result to CouponAdapter.
 * receiveCoupon claims one coupon and reloads the list on success. Loading feedback goes through
 * the host's sendLoadingMessage, so the host must be a BaseActivity.
 */
package com.dramerix.manywine.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.CouponService;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.CouponInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DlgFragmentCoupon extends DialogFragment {

    private ListView listView;
    private CouponAdapter adapter;
    public List<Integer> couponIds;
    public BaseActivity baseActivity;

    public static DlgFragmentCoupon newInstance(BaseActivity base, List<Integer> couponIds) {
        DlgFragmentCoupon fragment = new DlgFragmentCoupon();
        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle needs one. onCreate reads it back.
        args.putIntegerArrayList("couponIds", new ArrayList<Integer>(couponIds));
        fragment.setArguments(args);
        // Both direct assignments are replaced in onCreate, from the arguments and from the
        // attached activity.
        fragment.couponIds = couponIds;
        fragment.baseActivity = base;
        return fragment;

    }

    private void loadCoupons() {
        // Shows a cancelable loading dialog. Both the success and failure paths hide it again.
        baseActivity.sendLoadingMessage(true, "", true);
        // The TypeToken passes the type List<CouponInfo> to OnResultHandler, and onSuccess casts
        // its result to that type.
        CouponService.getInstance().listCouponsInCart(couponIds, new OnResultHandler(
                new TypeToken<List<CouponInfo>>() {
                }.getType()) {

            protected void onCouponsLoaded(List<CouponInfo> couponInfos) {

                adapter.setCoupons(couponInfos);
                baseActivity.sendLoadingMessage(false, "", false);
            }

            @Override
            protected void onFail(String code, String message) {
                // On failure the loading dialog is hidden and the adapter keeps its previous
                // coupons.
                baseActivity.sendLoadingMessage(false, "", false);

            }

            @Override
            protected void onSuccess(Object result) {
                onCouponsLoaded((List<CouponInfo>) result);

            }
        });
    }

    private void receiveCoupon(int couponId, int activityId) {
        // The loading dialog here cannot be cancelled. On success it is not hidden directly:
        // loadCoupons shows it again and hides it when the reload ends.
        baseActivity.sendLoadingMessage(true, "", false);
        CouponService.getInstance().receiveCoupon(couponId, activityId, new OnResultHandler(
                String.class) {

            protected void onReceived(String result) {
                Toast.makeText(baseActivity, "领取成功", Toast.LENGTH_SHORT).show();
                loadCoupons();
            }

            @Override
            protected void onFail(String code, String message) {
                // An empty server message becomes a default "claim failed, try later" text before
                // the toast.
                if (TextUtils.isEmpty(message)) {
                    message = "领取失败，请稍后再试";
                }

                Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
                baseActivity.sendLoadingMessage(false, "", false);
            }

            @Override
            protected void onSuccess(Object result) {
                onReceived((String) result);

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog exists by this point, so its window can take the BottomDialog animations.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialog;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        baseActivity = (BaseActivity) getActivity();
        couponIds = getArguments().getIntegerArrayList("couponIds");
        // Runs in onCreate, before the dialog is created, so the style applies to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_fragment_coupon, null, false);
        // Removes the title bar and pins the dialog to the bottom of the screen at full width.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        listView = (ListView) view.findViewById(R.id.coupon_list_view);
        adapter = new CouponAdapter();
        listView.setAdapter(adapter);
        view.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        loadCoupons();
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Re-applied in onStart to set full width and wrap-content height. Clearing the background
        // lets the layout's own background show.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(null);
    }

    /**
     * Holds the filtered, sorted coupons. displayedIds marks the first coupon of each status, the
     * one whose row shows the status heading.
     */
    private class CouponAdapter extends BaseAdapter {
        private List<CouponInfo> coupons;

        private Set<Integer>     displayedIds = new HashSet<Integer>();

        private class CouponViewHolder   {

            public TextView titleText;
            public ImageView receivedImage;
            public View rootView;
            public TextView valueText;
            public TextView restrictText;
            public TextView validDateText;
            public TextView receiveText;

            public CouponViewHolder(View view) {
                rootView = view;
                titleText = (TextView) view.findViewById(R.id.title);
                valueText = (TextView) view.findViewById(R.id.value_tv);
                restrictText = (TextView) view.findViewById(R.id.restrict_tv);
                validDateText = (TextView) view.findViewById(R.id.valid_date_tv);
                receiveText = (TextView) view.findViewById(R.id.receive_tv);
                receivedImage = (ImageView) view.findViewById(R.id.img_already_received_img);
            }

        }

        private void openCouponDetail(long id) {
            Intent intent = ActivityCouponDetail.createIntent(getActivity(), id);
            DlgFragmentCoupon.this.startActivity(intent);

        }
        /**
         * Sorts the given list in place, drops coupons with status above 1 and records the first
         * id per status. This also changes the caller's list. For example, sorted statuses 0,0,1,2
         * with ids 7,8,9,10 keep ids 7,8,9 and mark 7 and 9 as headings. A null list clears the
         * headings and leaves the count at zero.
         */
        public void setCoupons(List<CouponInfo> couponInfos) {
            this.coupons = couponInfos;
            displayedIds.clear();
            if (coupons != null) {
                List<CouponInfo> toRemove = new ArrayList<CouponInfo>();
                // Headings depend on CouponInfo's compareTo: a heading goes on whichever coupon of
                // a status comes first after sorting.
                Collections.sort(couponInfos);
                Map<Integer, Integer> firstIdByStatus = new HashMap<Integer, Integer>();
                for (CouponInfo info : couponInfos) {
                    int status = info.getCouponReceivedStatus();
                    if (status > 1) {
                        toRemove.add(info);
                    }
                    // Statuses above 1 also get a heading id, but those coupons are removed below,
                    // so their id never shows.
                    if (firstIdByStatus.get(status) == null) {
                        firstIdByStatus.put(status, info.id);
                        displayedIds.add(info.id);
                    }
                }
                couponInfos.removeAll(toRemove);
                this.coupons = couponInfos;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // A null list means zero rows. getItem and getView are then never called.
            return coupons == null ? 0 : coupons.size();
        }

        @Override
        public Object getItem(int position) {

            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the row id, so ids are not stable across setCoupons calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CouponViewHolder holder = null;
            // Rows are recycled. The holder is stored in the tag on first inflate and reused
            // afterwards.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.dlg_item_coupon,
                        parent, false);
                holder = new CouponViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (CouponViewHolder) convertView.getTag();
            }
            final CouponInfo coupon = coupons.get(position);
            // Visibility is set in both branches so a recycled row does not keep a heading from
            // its earlier coupon.
            if (displayedIds.contains(coupon.id)) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(coupon.getCouponReceivedStatusDesc());
            }
            else {
                holder.titleText.setVisibility(View.GONE);
            }
            holder.valueText.setText(coupon.value + "");
            // A restrictionAmount of 0 shows no limit. Otherwise the text is a minimum spend, for
            // example 100 gives "满100元可用".
            holder.restrictText.setText(coupon.restrictionAmount == 0 ? "" : "满"
                    + coupon.restrictionAmount + "元可用");
            // An endDt of zero or less is shown as unlimited ("无限期").
            holder.validDateText.setText(coupon.endDt > 0 ? "截止到" + coupon.getEndDate() : "无限期");
            // Status 0 makes the row a claim button. After filtering, every other row has status 1
            // and opens the coupon detail.
            if (coupon.getCouponReceivedStatus() == 0) {
                holder.receivedImage.setVisibility(View.GONE);
                holder.receiveText.setVisibility(View.VISIBLE);
                holder.receiveText.setBackgroundResource(R.drawable.shape_cart_group_btn_bg);
                holder.receiveText.setText("立即领取");
                holder.receiveText.setTextColor(getResources().getColor(R.color.whiteColor));
                // The click listener is replaced on every bind, so a recycled row never keeps the
                // previous coupon's action.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        receiveCoupon(coupon.id,coupon.activityId);
                    }
                });
            }
            else {
                holder.receiveText.setBackgroundResource(R.drawable.shape_coupon_dlg_product_btn);
                holder.receiveText.setText("可用商品");
                holder.receiveText.setTextColor(getResources().getColor(R.color.text_fd0815));
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCouponDetail(coupon.id);

                    }
                });
                holder.receivedImage.setVisibility(View.VISIBLE);
                // The image depends on alreadyReceivedCount: above 0 shows ic_ylq, otherwise
                // ic_ylw.
                holder.receivedImage.setImageResource(coupon.alreadyReceivedCount > 0 ? R.drawable.ic_ylq
                        : R.drawable.ic_ylw);
            }
            return convertView;
        }

    }

}
