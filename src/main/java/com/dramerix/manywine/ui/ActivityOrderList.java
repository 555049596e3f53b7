/*
 * Shows the signed-in user's orders in a tabbed, pull-to-refresh list, where each tab asks the
 * server for one order status. A tab click or resume starts a reset load on the shared executor,
 * and reaching the list bottom appends the next page of ten. Background jobs update the shared
 * sells list and updatedSell, then call scheduleLoad. The overridden onLoadTimeout filters
 * updatedSell out, hands the result to the adapter and stops the spinners. Order rows offer pay,
 * cancel, confirm-receipt, logistics and download actions by status, and each row holds its own
 * list of order items.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.model.SellItem;
import com.dramerix.manywine.model.SellItemProduct;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.widget.ChildListView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityOrderList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private OrderListAdapter ordersAdapter = new OrderListAdapter();
    private ListView sellListView;
    /**
     * Index 0–4 of the selected tab, kept so onResume can reselect it; it is seeded from the
     * launching intent in onCreate.
     */
    private int tabIndex;
    /**
     * Server status code for the selected tab (-1, 0, 1, 2 or 9), reused by pull-to-refresh and
     * load-more so they query the same status.
     */
    private int statusFilter;

    private View blankTip;
    private View tabAll;
    private View selectFlag1;

    private View tabWaitForPay;
    private View selectFlag2;

    private View tabWaitForSender;
    private View selectFlag3;

    private View tabWaitForReceive;
    private View selectFlag4;

    private View tabFinished;
    private View selectFlag5;

    /**
     * The single list object given to the adapter; onLoadTimeout clears and refills it in place on
     * each rebuild.
     */
    private List<Sell> displayedSells = new ArrayList<>();
    /**
     * Raw accumulated server pages, written by the background loader and read by onLoadTimeout.
     */
    private List<Sell> sells = new ArrayList<>();
    // sell to drop from the list on the next refresh
    private Sell updatedSell;

    /**
     * Fetches one page of orders with the given status on the executor; reset starts again at
     * offset 0, otherwise the page is appended after what the adapter already shows.
     */
    private void loadOrders(final int status, final boolean reset) {
        // Without a network nothing is queued, so the refresh spinners are stopped here rather
        // than by onLoadTimeout.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            stopRefreshing();
            return;
        }

        sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                // Loads lock on the activity so two overlapping loads cannot interleave their
                // read, copy and write of sells.
                synchronized(ActivityOrderList.this) {
                    int offset;
                    if (reset) {
                        offset = 0;
                        // A reset reload shows every order again, so the pending removal is
                        // cleared; a load-more keeps it, and the filter in onLoadTimeout goes on
                        // hiding that sell.
                        updatedSell = null;
                    } else {
                        // The offset is the count currently displayed. For example, after two full
                        // pages it is 20, so the request asks for orders 20–29.
                        offset = ordersAdapter.getCount();
                    }

                    final ReqResult reqResult = new ReqResult();
                    // Page size is fixed at 10; reqResult is filled by the call but not read here.
                    final List<Sell> result = SellHttp.getInstance().listSells(status, offset, 10, reqResult);

                    if (reset) {
                        // On reset the returned page replaces the whole list rather than being
                        // merged.
                        sells = result;
                    } else if (result != null && result.size() > 0) {
                        if (sells == null) {
                            sells = new ArrayList<>();
                        }
                        // The append builds a new list and then assigns it, so the list object
                        // sells referred to is not changed while the copy is built.
                        List<Sell> all = new ArrayList<>(sells);
                        all.addAll(result);
                        sells = all;
                    } else {
                        // An empty or failed append page leaves the list as it was and only shows
                        // the end-of-list tip.
                        sendToast(getResources().getString(R.string.bottom_tip));
                    }

                    // Every branch reaches scheduleLoad, so the UI rebuild in onLoadTimeout
                    // follows each finished load.
                    scheduleLoad(0L);
                }
            }
        });
    }

    /**
     * Cancels the order on the server. On success it marks the sell for removal and triggers a
     * rebuild, so the row disappears without refetching.
     */
    private void cancelOrder(final Sell sell) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                final ReqResult reqResult = SellHttp.getInstance().cancelSell(sell.getId());
                // A response code of "0" is treated as success; any other code only hides the
                // loading indicator and leaves the list unchanged.
                if ("0".equals(reqResult.code)) {
                    updatedSell = sell;
                    scheduleLoad(0L);
                } else {
                    sendLoadingMessage(false, "", false);
                }
            }
        });
    }

    /**
     * Confirms receipt on the server. On success the sell is removed from the current list the
     * same way a cancelled one is.
     */
    private void confirmReceipt(final Sell sell) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                final ReqResult reqResult = SellHttp.getInstance().confirmReceived(sell.getId());
                if ("0".equals(reqResult.code)) {
                    // The in-memory sell is marked finished before it is filtered out, so this
                    // object carries the new status.
                    sell.setAppSellStatus(Sell.SELL_APP_STATUS_FINISHED);
                    updatedSell = sell;
                    scheduleLoad(0L);
                } else {
                    sendLoadingMessage(false, "", false);
                }
            }
        });
    }

    /**
     * Each select*Tab method marks its own tab as selected and shows its flag, hides the other
     * four, then starts a reset load with that tab's status code. They differ only in the tab and
     * code: all -1, wait-for-pay 0, wait-for-sender 1, wait-for-receive 2, finished 9.
     */
    private void selectAllTab() {
        tabAll.setSelected(true);
        selectFlag1.setVisibility(View.VISIBLE);

        tabWaitForPay.setSelected(false);
        selectFlag2.setVisibility(View.GONE);

        tabWaitForSender.setSelected(false);
        selectFlag3.setVisibility(View.GONE);

        tabWaitForReceive.setSelected(false);
        selectFlag4.setVisibility(View.GONE);

        tabFinished.setSelected(false);
        selectFlag5.setVisibility(View.GONE);

        loadOrders(-1, true);
    }

    private void selectWaitForPayTab() {
        tabAll.setSelected(false);
        selectFlag1.setVisibility(View.GONE);

        tabWaitForPay.setSelected(true);
        selectFlag2.setVisibility(View.VISIBLE);

        tabWaitForSender.setSelected(false);
        selectFlag3.setVisibility(View.GONE);

        tabWaitForReceive.setSelected(false);
        selectFlag4.setVisibility(View.GONE);

        tabFinished.setSelected(false);
        selectFlag5.setVisibility(View.GONE);

        loadOrders(0, true);
    }

    private void selectWaitForSenderTab() {
        tabAll.setSelected(false);
        selectFlag1.setVisibility(View.GONE);

        tabWaitForPay.setSelected(false);
        selectFlag2.setVisibility(View.GONE);

        tabWaitForSender.setSelected(true);
        selectFlag3.setVisibility(View.VISIBLE);

        tabWaitForReceive.setSelected(false);
        selectFlag4.setVisibility(View.GONE);

        tabFinished.setSelected(false);
        selectFlag5.setVisibility(View.GONE);

        loadOrders(1, true);
    }

    private void selectWaitForReceiveTab() {
        tabAll.setSelected(false);
        selectFlag1.setVisibility(View.GONE);

        tabWaitForPay.setSelected(false);
        selectFlag2.setVisibility(View.GONE);

        tabWaitForSender.setSelected(false);
        selectFlag3.setVisibility(View.GONE);

        tabWaitForReceive.setSelected(true);
        selectFlag4.setVisibility(View.VISIBLE);

        tabFinished.setSelected(false);
        selectFlag5.setVisibility(View.GONE);

        loadOrders(2, true);
    }

    private void selectFinishedTab() {
        tabAll.setSelected(false);
        selectFlag1.setVisibility(View.GONE);

        tabWaitForPay.setSelected(false);
        selectFlag2.setVisibility(View.GONE);

        tabWaitForSender.setSelected(false);
        selectFlag3.setVisibility(View.GONE);

        tabWaitForReceive.setSelected(false);
        selectFlag4.setVisibility(View.GONE);

        tabFinished.setSelected(true);
        selectFlag5.setVisibility(View.VISIBLE);

        loadOrders(9, true);
    }

    /**
     * Rebuilds the displayed list from sells, dropping the one sell whose id matches updatedSell,
     * then swaps between the list and the empty tip and stops both spinners.
     */
    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        displayedSells.clear();
        for (Sell sell : sells) {
            // With no pending removal every sell is copied. For example, sells with ids 5, 7 and 9
            // and updatedSell id 7 yield 5 and 9.
            if (updatedSell == null || sell.getId() != updatedSell.getId()) {
                displayedSells.add(sell);
            } else {
                LogUtil.logDebug("ActivityOrderList", "remove the item from list");
            }
        }
        // sells is overwritten with the filtered result, so the removed order is also gone from
        // the list later load-more pages are appended to.
        sells.clear();
        sells.addAll(displayedSells);

        ordersAdapter.setSells(displayedSells);
        // An empty result hides the ListView and shows blankTip instead.
        if (ordersAdapter.getCount() == 0) {
            sellListView.setVisibility(View.GONE);
            blankTip.setVisibility(View.VISIBLE);
        } else {
            sellListView.setVisibility(View.VISIBLE);
            blankTip.setVisibility(View.GONE);
        }

        stopRefreshing();
        sendLoadingMessage(false, "", false);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the current tab's status from offset 0.
        loadOrders(statusFilter, true);
    }

    /**
     * Handles both the pull-down refresh and the bottom load-more footer.
     */
    public ScrollSwipeRefreshLayout refreshLayout = null;

    /**
     * Requires sellListView to be bound already, because the layout is given the list to watch for
     * scroll position.
     */
    private void initRefreshLayout() {

        // Initialize the refresh layout and attach the list view
        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(
                R.id.refresh_layout);
        refreshLayout.setListViewAndScrollView(sellListView, scrollView);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(this);

        // the callback is invoked when list reach the last item
        refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Reaching the last item appends the next page for the current status.
                loadOrders(statusFilter, false);
                stopRefreshing();
            }
        });

        // enable the footer progress bar
        refreshLayout.setShowFooter(true);

        // the color scheme for the progress bar
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Ends both the pull-down refresh indicator and the footer loading state.
     */
    private void stopRefreshing() {
        // setRefreshing(false) is posted to the layout's message queue, while finishLoading is
        // called directly.
        refreshLayout.post(new Runnable() {

            @Override
            public void run() {
                // Notify swipe refresh layout that the refresh has
                // finished
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.finishLoading();
    }

    /**
     * Binds one order per row. Its list is the activity's displayedSells, passed in through
     * setSells.
     */
    private class OrderListAdapter extends BaseAdapter {

        private List<Sell> sells;

        public void setSells(List<Sell> sells) {
            this.sells = sells;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports 0 before the first setSells call.
            return sells == null ? 0 : sells.size();
        }

        @Override
        public Object getItem(int position) {
            return sells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches each row's child views in the row's tag, so findViewById runs only when a row is
         * first inflated.
         */
        private class OrderViewHolder {

            public View productLayout;

            public TextView orderCodeTv;

            public TextView orderStatus;

            public ChildListView sellItemListView;

            public View waitForPayLayout;

            public View payButton;

            public View cancelButton;

            public View waitForReceiveLayout;

            public View confirmReceiveButton;

            public View checkLogisticsButton;

            public View finishedLayout;

            public View loadInfoButton;
        }

        /**
         * Builds or reuses an order row, fills in status and order number, gives it a fresh item
         * adapter, and shows the action panel for its status.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            OrderViewHolder viewHolder = null;

            // A new row is inflated and its holder stored as the tag; recycled rows take their
            // holder from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_order, parent,
                        false);

                viewHolder = new OrderViewHolder();
                viewHolder.productLayout = convertView
                        .findViewById(R.id.product_ly);
                viewHolder.sellItemListView = (ChildListView) convertView
                        .findViewById(R.id.sell_item_list_view);
                viewHolder.orderCodeTv = (TextView) convertView
                        .findViewById(R.id.order_code_tv);
                viewHolder.orderStatus = (TextView) convertView.findViewById(R.id.order_status);

                viewHolder.waitForPayLayout = convertView
                        .findViewById(R.id.wait_for_pay_ly);
                viewHolder.payButton = convertView.findViewById(R.id.btn_pay);
                viewHolder.cancelButton = convertView.findViewById(R.id.cancel_order);

                viewHolder.waitForReceiveLayout = convertView.findViewById(R.id.wait_for_receive_ly);
                viewHolder.confirmReceiveButton = convertView.findViewById(R.id.btn_confirm_receive);
                viewHolder.checkLogisticsButton = convertView.findViewById(R.id.check_logistics);

                viewHolder.finishedLayout = convertView.findViewById(R.id.finished_ly);
                viewHolder.loadInfoButton = convertView.findViewById(R.id.btn_load_info);

                convertView.setTag(viewHolder);
            } else if (viewHolder == null) {
                viewHolder = (OrderViewHolder) convertView.getTag();
            }

            // The sell is final so the click listeners below capture this row's order.
            final Sell sell = sells.get(position);

            viewHolder.orderStatus.setText(sell.getAppStatusDesc());
            viewHolder.orderCodeTv.setText("订单号：" + sell.getSellNumber());

            // A new SellItemAdapter is made on each bind, because a recycled row may now show a
            // different order.
            viewHolder.sellItemListView.setAdapter(new SellItemAdapter(sell.getSellItemList(), sell));

            // At most one of the three action panels is visible: pay/cancel, confirm/logistics, or
            // download info.
            if (sell.getAppSellStatus()
                    == Sell.SELL_APP_STATUS_WAIT_PAY) {
                viewHolder.waitForPayLayout.setVisibility(View.VISIBLE);
                viewHolder.waitForReceiveLayout.setVisibility(View.GONE);
                viewHolder.finishedLayout.setVisibility(View.GONE);
                // Listeners are set again on every bind, because recycled rows otherwise keep
                // handlers for the order they showed before.
                viewHolder.payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An order whose price edit is still under review cannot be paid; the
                        // dialog only says to wait and is dismissed.
                        if (sell.getEditStatus() == Sell.EDIT_STATUS_EDITED) {
                            NetworkUtil
                                    .createDialogBuilder(ActivityOrderList.this)
                                    .setTitle("价格修改审核中")
                                    .setMessage("请等待审核结束后再进行支付")
                                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            Intent intent = new Intent(ActivityOrderList.this, ActivityPay.class);
                            Bundle bundle = new Bundle();
                            // The payment screen receives the whole Sell as a Serializable extra
                            // under "sell".
                            bundle.putSerializable("sell", sell);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
                viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling needs a confirmation: the positive button calls cancelOrder
                        // and the negative one only dismisses.
                        NetworkUtil
                                .createDialogBuilder(ActivityOrderList.this)
                                .setMessage("确定取消订单吗？")
                                .setPositiveButton("确定取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancelOrder(sell);
                                    }
                                })
                                .setNegativeButton("暂不取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            } else if (sell.getAppSellStatus() == Sell.SELL_APP_STATUS_WAIT_RECEIVE) {
                viewHolder.waitForPayLayout.setVisibility(View.GONE);
                viewHolder.waitForReceiveLayout.setVisibility(View.VISIBLE);
                viewHolder.finishedLayout.setVisibility(View.GONE);

                viewHolder.confirmReceiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming receipt runs at once, with no dialog.
                        confirmReceipt(sell);
                    }
                });
                viewHolder.checkLogisticsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The logistics screen is opened with only the order id.
                        ActivityStorageOutList.start(ActivityOrderList.this, sell.getId());
                    }
                });
            } else if (sell.getAppSellStatus() == Sell.SELL_APP_STATUS_FINISHED) {
                viewHolder.waitForPayLayout.setVisibility(View.GONE);
                viewHolder.waitForReceiveLayout.setVisibility(View.GONE);
                viewHolder.finishedLayout.setVisibility(View.VISIBLE);

                viewHolder.loadInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityOrderList.this, ActivityProductDownloadInfo.class);
                        // The download-info screen is opened with the order id under "sell_id".
                        intent.putExtra("sell_id", sell.getId());
                        startActivity(intent);
                    }
                });
            } else {
                // Any other status, such as waiting for shipment, shows no action panel.
                viewHolder.waitForPayLayout.setVisibility(View.GONE);
                viewHolder.waitForReceiveLayout.setVisibility(View.GONE);
                viewHolder.finishedLayout.setVisibility(View.GONE);
            }

            // Tapping the product area opens the order detail, with the Sell serialized under
            // "current_sell".
            viewHolder.productLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityOrderList.this, ActivityOrderDetail.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_sell", sell);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Lists the items of one order inside its row. It keeps the parent Sell so that tapping any
     * item opens that order's detail.
     */
    private class SellItemAdapter extends BaseAdapter {

        private List<SellItem> items;

        private Sell sell;

        public SellItemAdapter(List<SellItem> sellItems, Sell sell) {
            this.items = sellItems;
            this.sell = sell;
        }


        @Override
        public int getCount() {
            // A null item list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the item row's child views in the same way as OrderViewHolder.
         */
        private class ItemViewHolder {
            public View productLayout;
            public ImageView productImage;
            public TextView productName;
            public TextView productNote;
            public TextView pricePart1;
            public TextView pricePart2;
            public TextView totalNum;
        }

        /**
         * Item type 0 is filled from the item's first product; type 1 is a bundle filled from the
         * item's own fields.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_order_item, parent,
                        false);

                viewHolder = new ItemViewHolder();
                viewHolder.productLayout = convertView
                        .findViewById(R.id.product_ly);
                viewHolder.productImage = (ImageView) convertView
                        .findViewById(R.id.product_img_view);
                viewHolder.productName = (TextView) convertView
                        .findViewById(R.id.product_name);
                viewHolder.productNote = (TextView) convertView
                        .findViewById(R.id.product_note);
                viewHolder.pricePart1 = (TextView) convertView
                        .findViewById(R.id.price_part1);
                viewHolder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
                viewHolder.totalNum = (TextView) convertView
                        .findViewById(R.id.total_num_tv);

                convertView.setTag(viewHolder);
            } else if (viewHolder == null) {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            final SellItem sellItem = items.get(position);
            if (sellItem.getItemType() == 0) {
                final int itemCount = sellItem.getItemCount();
                final List<SellItemProduct> products = sellItem.getSellItemProducts();
                // If the item has no products, none of the row's fields are set.
                if (products != null && products.size() > 0) {
                    // Only the first product is shown, even if the item holds several.
                    final SellItemProduct product = products.get(0);
                    ImageLoader.getInstance().displayImage("https://images.example/" + product.getThumbnail(), viewHolder.productImage);
                    viewHolder.productName.setText(product.getProductName());
                    // The price is split across two views: the currency sign and integer part in
                    // one, the decimal part followed by "/" and the unit in the other.
                    viewHolder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(product.getSalePrice()));
                    final String unit = product.getUnit();
                    viewHolder.pricePart2.setText(PriceFormatter.formatDecimalPart(product.getSalePrice()) + "/" + unit);
                    // saleWay 1 shows the sample note; any other saleWay shows the bottles-per-box
                    // size, with 2 labelled presale and the rest in stock.
                    if (sellItem.getSaleWay() == 1) { // 样品
                        viewHolder.productNote.setText("样品");
                        viewHolder.totalNum.setText("×" + itemCount);
                    } else {
                        final int num = product.getBottlesPerBox();
                        if (sellItem.getSaleWay() == 2) {   // 预售
                            viewHolder.productNote.setText(String.valueOf(num) + product.getUnit() + "装  " + "预售");
                        } else {
                            viewHolder.productNote.setText(String.valueOf(num) + product.getUnit() + "装  " + "现货");
                        }

                        viewHolder.totalNum.setText("×" + itemCount);
                    }
                }
            } else if (sellItem.getItemType() == 1) {
                // The bundle count is shown as a bare number, without the "×" used for type 0.
                viewHolder.totalNum.setText(""+sellItem.getItemCount());
                ImageLoader.getInstance().displayImage("https://images.example/" + sellItem.getThumbnail(), viewHolder.productImage);
                viewHolder.productName.setText(sellItem.getItemName());
                viewHolder.productNote.setText("套餐");
                viewHolder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(sellItem.getItemPrice()));
                // Bundle prices are per set rather than per product unit.
                viewHolder.pricePart2.setText(PriceFormatter.formatDecimalPart(sellItem.getItemPrice()) + "/套");
            }

            // The whole item row opens the parent order's detail, the same as the order's product
            // area.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityOrderList.this, ActivityOrderDetail.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_sell", sell);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * A tab click records both the tab index and its status code before selecting, so refresh,
     * load-more and onResume use the same tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_sell:
                tabIndex = 0;
                statusFilter = -1;
                selectAllTab();
                break;
            case R.id.wait_for_pay:
                tabIndex = 1;
                statusFilter = 0;
                selectWaitForPayTab();
                break;
            case R.id.wait_for_sender:
                tabIndex = 2;
                statusFilter = 1;
                selectWaitForSenderTab();
                break;
            case R.id.wait_for_receive:
                tabIndex = 3;
                statusFilter = 2;
                selectWaitForReceiveTab();
                break;
            case R.id.finished_sell:
                tabIndex = 4;
                statusFilter = 9;
                selectFinishedTab();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, and every findViewById below depends on
        // that layout.
        setContentView(R.layout.activity_order_list);

        super.onCreate(savedInstanceState);

        blankTip = findViewById(R.id.blank_tip);
        tabAll = findViewById(R.id.all_sell);
        selectFlag1 = findViewById(R.id.select_1_flag);
        tabWaitForPay = findViewById(R.id.wait_for_pay);
        selectFlag2 = findViewById(R.id.select_2_flag);
        tabWaitForSender = findViewById(R.id.wait_for_sender);
        selectFlag3 = findViewById(R.id.select_3_flag);
        tabWaitForReceive = findViewById(R.id.wait_for_receive);
        selectFlag4 = findViewById(R.id.select_4_flag);
        tabFinished = findViewById(R.id.finished_sell);
        selectFlag5 = findViewById(R.id.select_5_flag);
        sellListView = (ListView) findViewById(R.id.sell_list_view);
        // The adapter is attached before initRefreshLayout, which hands sellListView to the
        // refresh layout.
        sellListView.setAdapter(ordersAdapter);
        initRefreshLayout();

        findViewById(R.id.all_sell).setOnClickListener(this);
        findViewById(R.id.wait_for_pay).setOnClickListener(this);
        findViewById(R.id.wait_for_sender).setOnClickListener(this);
        findViewById(R.id.wait_for_receive).setOnClickListener(this);
        findViewById(R.id.finished_sell).setOnClickListener(this);

        // The starting tab comes from the "default_index" extra and defaults to 0, the all-orders
        // tab. No load starts here; onResume starts it.
        tabIndex = getIntent().getIntExtra("default_index", 0);
    }

    /**
     * Each resume, including the return from the pay, detail or logistics screens, reselects the
     * stored tab and reloads it from offset 0. A tabIndex outside 0–4 selects nothing and loads
     * nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (tabIndex == 0) {
            statusFilter = -1;
            selectAllTab();
        } else if (tabIndex == 1) {
            statusFilter = 0;
            selectWaitForPayTab();
        } else if (tabIndex == 2) {
            statusFilter = 1;
            selectWaitForSenderTab();
        } else if (tabIndex == 3) {
            statusFilter = 2;
            selectWaitForReceiveTab();
        } else if (tabIndex == 4) {
            statusFilter = 9;
            selectFinishedTab();
        }
    }
}
