/*
 * Shows a vertical list of coupons that arrives as a parcelable list in the fragment arguments.
 * Each row shows a name, an optional activity tag, up to three item previews, the coupon's value
 * and restriction, and a control chosen by the coupon's received status. The rows come from an
 * anonymous HomeListAdapter whose binding reads the holder's views by array index. Claiming a
 * coupon calls CouponService and, on success, asks the hosting ActivityCouponCenter to reload both
 * its tags and its coupons. Pull-to-refresh is disabled, and load-more only shows a tip.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.CouponService;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.CouponInfo;
import com.dramerix.manywine.model.CouponItemInfo;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.FloatView;
import com.dramerix.manywine.widget.home.HomeListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentCoupon extends Fragment{

    /**
     * Created in initViews. loadCoupons depends on it, so it stays null until onCreateView has
     * run.
     */
    private HomeListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The host that owns the loading indicator and the coupon reloads. It is set in newInstance
     * and set again in onCreateView, because the system rebuilds fragments with the no-argument
     * constructor and skips newInstance.
     */
    private ActivityCouponCenter activity;
    /**
     * Puts the coupon list into the arguments bundle under "couponList", which loadCoupons reads
     * back. The arguments survive fragment recreation; the activity field set here does not.
     */
    public static FragmentCoupon newInstance(ActivityCouponCenter activity, ArrayList<CouponInfo> couponInfos){
        FragmentCoupon fragment = new FragmentCoupon();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("couponList",couponInfos);
        fragment.setArguments(bundle);
        fragment.activity=activity;
        return fragment;
    }

    /**
     * Opens the coupon detail screen for this id. It is used by both the status-1 button and the
     * row click.
     */
    private void openDetail(long couponId){
        startActivity(ActivityCouponDetail.createIntent(getActivity(),couponId));
    }

    private void initViews(View view){
        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.srl_refreshLayout);
        // The list does not refresh itself. New data comes only through the arguments read in
        // loadCoupons.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                Toast.makeText(getContext(),getResources().getString(R.string.bottom_tip),Toast.LENGTH_SHORT).show();
                // Ends load-more straight away so the footer does not stay in its loading state,
                // since no further page is ever fetched.
                refreshLayout.finishLoadMore();
            }
        });
        recyclerView = view.findViewById(R.id.rv_coupon);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        FloatView floatView = (FloatView)view.findViewById(R.id.view_float);
        // Links the floating widget to this RecyclerView so it can follow the list.
        floatView.attachRecyclerView(recyclerView);
        // The holder stores the views in constructor order after the root view, and binding uses
        // those positions: 0 name, 1–3, 4–6 and 7–9 are the container, image and price of each
        // preview, 10 value, 11 restriction, 12 status, 13 label, 14 get area, 15 second status,
        // 16 sold-out image. Reordering the arguments shifts every index.
        adapter = new HomeListAdapter<CouponInfo>(getContext()){
            @Override
            public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View mView = inflater.inflate(R.layout.item_coupon_tag, parent, false);
                TextView tv_name = mView.findViewById(R.id.tv_name);
                View view_product1 = mView.findViewById(R.id.view_product1);
                ImageView img_product1 = mView.findViewById(R.id.img_product1);
                TextView tv_price1 = mView.findViewById(R.id.tv_price1);
                View view_product2 = mView.findViewById(R.id.view_product2);
                ImageView img_product2 = mView.findViewById(R.id.img_product2);
                TextView tv_price2 = mView.findViewById(R.id.tv_price2);
                View view_product3 = mView.findViewById(R.id.view_product3);
                ImageView img_product3 = mView.findViewById(R.id.img_product3);
                TextView tv_price3 = mView.findViewById(R.id.tv_price3);
                TextView tv_value = mView.findViewById(R.id.tv_value);
                TextView tv_restrict = mView.findViewById(R.id.tv_restrict);
                TextView tv_status = mView.findViewById(R.id.tv_status);
                TextView tv_label = mView.findViewById(R.id.tv_label);
                View view_get = mView.findViewById(R.id.view_get);
                View tv_status2 = mView.findViewById(R.id.tv_status_2);
                View all_received_out = mView.findViewById(R.id.all_received_out);
                return new HomeViewHolder(mView,tv_name,view_product1,img_product1,tv_price1,view_product2,img_product2,
                        tv_price2,view_product3,img_product3,tv_price3,tv_value,tv_restrict,tv_status,tv_label,view_get,tv_status2,all_received_out);
            }

            @Override
            public void onBindViewHolder(HomeViewHolder holder, int position) {
                // If the item or the holder is null, the row is left exactly as it was last bound.
                final CouponInfo info = getItem(position);
                if(info==null||holder==null){
                    return;
                }

                ((TextView)holder.views[0]).setText("仅可购买部分"+info.name+"商品");
                // A blank tag is made INVISIBLE rather than GONE, so the label keeps its space in
                // the layout.
                if(StringUtil.isBlank(info.activityTag)){
                    holder.views[13].setVisibility(View.INVISIBLE);
                }else{
                    holder.views[13].setVisibility(View.VISIBLE);
                    ((TextView)holder.views[13]).setText(info.activityTag);
                }

                List<CouponItemInfo> itemList = info.itemList;
                // All three preview slots are hidden first because holders are recycled. Without
                // this, a row with one item that reuses a holder from a three-item row would still
                // show two old previews.
                holder.views[1].setVisibility(View.INVISIBLE);
                holder.views[4].setVisibility(View.INVISIBLE);
                holder.views[7].setVisibility(View.INVISIBLE);
                // A null item list shows no previews. Only the first three items are shown. For
                // example, 2 items make slots 1 and 4 visible and leave 7 hidden.
                if(itemList!=null){
                    int itemCount = itemList.size();
                    if(itemCount>0){
                        holder.views[1].setVisibility(View.VISIBLE);
                        final CouponItemInfo item = itemList.get(0);
                        // Only a non-blank thumbnail is loaded. The thumbnail is a path appended
                        // to the image host base URL.
                        if(!StringUtil.isBlank(item.getThumbnail())){
                            ImageLoader.getInstance().displayImage("https://img-host.example/"+item.getThumbnail(), (ImageView) holder.views[2]);
                        }
                        ((TextView)holder.views[3]).setText(item.getPrice());
                        holder.views[1].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                // itemType 0 opens product detail and itemType 1 opens package
                                // detail. Any other type ignores the click. The same rule is
                                // repeated for the second and third slots.
                                if(item.itemType==0){
                                    intent = ActivityProductDetail.createIntent(FragmentCoupon.this.getContext(),item.itemId);
                                }else if(item.itemType==1){
                                    intent = ActivityPackageDetail.createIntent(FragmentCoupon.this.getContext(),item.itemId);
                                }else{
                                    return;
                                }
                                FragmentCoupon.this.startActivity(intent);
                            }
                        });
                    }
                    // The second slot. It uses the same steps as the first, on views 4–6 and list
                    // index 1.
                    if(itemCount>1){
                        holder.views[4].setVisibility(View.VISIBLE);
                        final CouponItemInfo item = itemList.get(1);
                        if(!StringUtil.isBlank(item.getThumbnail())){
                            ImageLoader.getInstance().displayImage("https://img-host.example/"+item.getThumbnail(), (ImageView) holder.views[5]);
                        }
                        ((TextView)holder.views[6]).setText(item.getPrice());
                        holder.views[4].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                if(item.itemType==0){
                                    intent = ActivityProductDetail.createIntent(FragmentCoupon.this.getContext(),item.itemId);
                                }else if(item.itemType==1){
                                    intent = ActivityPackageDetail.createIntent(FragmentCoupon.this.getContext(),item.itemId);
                                }else{
                                    return;
                                }
                                FragmentCoupon.this.startActivity(intent);
                            }
                        });
                    }
                    // The third slot, on views 7–9 and list index 2.
                    if(itemCount>2){
                        holder.views[7].setVisibility(View.VISIBLE);
                        final CouponItemInfo item = itemList.get(2);
                        if(!StringUtil.isBlank(item.getThumbnail())){
                            ImageLoader.getInstance().displayImage("https://img-host.example/"+item.getThumbnail(), (ImageView) holder.views[8]);
                        }
                        ((TextView)holder.views[9]).setText(item.getPrice());
                        holder.views[7].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                if(item.itemType==0){
                                    intent = ActivityProductDetail.createIntent(FragmentCoupon.this.getContext(),item.itemId);
                                }else if(item.itemType==1){
                                    intent = ActivityPackageDetail.createIntent(FragmentCoupon.this.getContext(),item.itemId);
                                }else{
                                    return;
                                }
                                FragmentCoupon.this.startActivity(intent);
                            }
                        });
                    }
                }

                ((TextView)holder.views[10]).setText(String.valueOf(info.value));
                ((TextView)holder.views[11]).setText(FragmentCoupon.this.getResources().getString(R.string.coupon_restriction2,String.valueOf(info.restrictionAmount)));
                // Status 0 shows the claim control. Status 1 shows views[15], which opens the
                // detail screen. Statuses 2 and 3 show the image at views[16] instead. Any other
                // status shows none of these.
                holder.views[12].setVisibility(info.getCouponReceivedStatus()==0?View.VISIBLE:View.GONE);
                holder.views[12].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the host's loading indicator before the request. onFail hides it
                        // again; onSuccess does not touch it here and only triggers the two
                        // reloads.
                        activity.sendLoadingMessage(true, "", false);
                        CouponService.getInstance().receiveCoupon(info.id, info.activityId, new OnResultHandler<String>(String.class) {
                            @Override
                            protected void onSuccess(String data) {
                                // Reloads tags before coupons so the host's lists reflect the
                                // coupon's new status after the claim.
                                activity.loadCouponTags();
                                activity.loadCoupons();
				                Toast.makeText(FragmentCoupon.this.getActivity(),"领取成功",Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            protected void onFail(String code, String msg) {
                                // An empty server message falls back to a fixed failure text.
                                Toast.makeText(FragmentCoupon.this.getActivity(),TextUtils.isEmpty(msg)?"领取失败，请稍后再试":msg,Toast.LENGTH_SHORT).show();
                                activity.sendLoadingMessage(false, "", false);
                            }
                        });
                    }
                });
                // Listeners are set on every bind whether the view is visible or not. A recycled
                // holder therefore always points at the current item's id.
                holder.views[15].setVisibility(info.getCouponReceivedStatus()==1?View.VISIBLE:View.GONE);
                holder.views[15].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(info.id);
                    }
                });
                // Status 2 (received) and status 3 (all claimed) use the same view with different
                // drawables, so the image must be set on each bind.
                if(info.getCouponReceivedStatus()==2){
                    //已领取
                    holder.views[16].setVisibility(View.VISIBLE);
                    ((ImageView)holder.views[16]).setImageResource(R.drawable.ic_ylq);
                }else if(info.getCouponReceivedStatus()==3){
                    //已领完
                    holder.views[16].setVisibility(View.VISIBLE);
                    ((ImageView)holder.views[16]).setImageResource(R.drawable.ic_ylw);
                }else{
                    //其他
                    holder.views[16].setVisibility(View.GONE);
                }
                //跳转到详情
                holder.views[14].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For status 3 a click on the whole row does nothing. Every other status
                        // opens the detail screen.
                        if(info.getCouponReceivedStatus()==3){//已领完状态不跳转
                            return;
                        }
                        openDetail(info.id);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon,container,false);
        // Gets the host from the attached activity, so the claim callbacks work after recreation
        // too.
        activity = (ActivityCouponCenter) getActivity();
        initViews(view);
        // Must come after initViews, because loadCoupons calls setData on the adapter created
        // there.
        loadCoupons();
        return view;
    }

    /**
     * Public, so it can be called again, but it only reapplies the list stored in the arguments.
     * Calling it before onCreateView would hit the null adapter.
     */
    public void loadCoupons(){
        Bundle bundle = getArguments();
        // With no arguments bundle the adapter keeps whatever data it already has.
        if(bundle!=null){
            ArrayList<CouponInfo> couponInfos = bundle.getParcelableArrayList("couponList");
            adapter.setData(couponInfos);
        }
    }

}
