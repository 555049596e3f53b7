/*
 * Shows the detail screen for one sales order: status text, a payment deadline, delivery or
 * self-pickup details, the ordered items, the price breakdown and one action button whose meaning
 * depends on the order status. The order arrives either as a serialized Sell extra or as a bare
 * id, and every onResume fetches it again on the app executor. A successful fetch replaces the
 * shared sell field and calls scheduleLoad, and refreshViews, run from onCreate and from
 * onLoadTimeout, rebinds every view from that field. refreshViews also starts the payment
 * countdown and feeds the item and promotion adapters.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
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
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.Logistics;
import com.dramerix.manywine.model.LogisticsInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.model.SellItem;
import com.dramerix.manywine.model.SellItemProduct;
import com.dramerix.manywine.model.TimeDescription;

import java.util.List;

/**
 * Reads from and writes to the sell field on both the UI thread and executor threads; all view
 * binding reads whatever Sell is stored there at that moment.
 */
public class ActivityOrderDetail extends BaseActivity
{
    /**
     * Order being shown; taken from the intent first and later replaced by each successful server
     * fetch.
     */
    private Sell sell;
    /**
     * Id used for server fetches; 0 means no order was supplied, which makes onCreate finish the
     * activity.
     */
    private int sellId;

    private TextView statusDescText;
    private TextView noPayTipText;
    private TextView titleText;

    private View selfTakeLayout;
    private TextView selfTakeAddressText;
    private View customServiceLayout;

    // logistic info
    private View logisticsInfoLayout;
    private TextView nameText;
    private TextView phoneText;
    private TextView addressText;

    private View orderNoteLayout;
    private TextView orderNoteText;

    // order item
    private ListView productListView;
    private SellItemAdapter orderItemAdapter = new SellItemAdapter();

    // price
    private TextView logisticsText;
    private TextView logisticsNoteText;
    private TextView logisticMessageText;
    private TextView productTotalPriceText;
    private TextView logisticsPriceText;
    private TextView couponAmountText;
    private TextView scoreAmountText;
    private ListView promotionListView;
    private PromotionAdapter promotionAdapter;
    private TextView priceText;

    private View operateLayout;
    private TextView confirmButton;

    /**
     * At most one countdown is kept: showPayCountdown cancels the previous one before starting a
     * new one, and onDestroy cancels it so it stops updating a destroyed screen.
     */
    private PayCountdownTimer countdownTimer;

    /**
     * Redraws all views from the current sell field; loadSell and confirmReceipt both call
     * scheduleLoad after changing that field.
     */
    @Override
    public void onLoadTimeout()
    {
        super.onLoadTimeout();
        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.setContentView(R.layout.activity_order_detail);
        super.onCreate(savedInstanceState);

        initViews();

        // A full Sell passed in by the caller lets the screen draw at once; otherwise only the id
        // is known and the views stay empty until the first fetch succeeds.
        sell = (Sell) getIntent().getSerializableExtra("current_sell");
        if(sell != null)
        {
            sellId = sell.getId();
            refreshViews();
        } else
        {
            sellId = getIntent().getIntExtra("sell_id", 0);
            // Neither extra was usable, so there is nothing to load.
            if(sellId == 0)
            {
                finish();
            }
        }
    }

    /**
     * Fetching on every resume means the status is reloaded after returning from payment, pickup
     * info or any other screen started from here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        loadSell();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(countdownTimer != null)
        {
            countdownTimer.cancel();
        }
    }

    private void initViews()
    {
        statusDescText = (TextView) findViewById(R.id.status_desc);
        noPayTipText = (TextView) findViewById(R.id.no_pay_tip);
        titleText = (TextView) findViewById(R.id.title_tv);

        selfTakeLayout = findViewById(R.id.self_take_ly);
        selfTakeAddressText = (TextView) findViewById(R.id.self_take_address);
        customServiceLayout = findViewById(R.id.contact_custom_service);

        logisticsInfoLayout = findViewById(R.id.logistics_info_ly);
        nameText = (TextView) findViewById(R.id.name_tv);
        phoneText = (TextView) findViewById(R.id.phone_tv);
        addressText = (TextView) findViewById(R.id.receive_address);

        orderNoteLayout = findViewById(R.id.order_note_ly);
        orderNoteText = (TextView) findViewById(R.id.order_note_tv);

        productListView = (ListView) findViewById(R.id.product_list_view);
        productListView.setAdapter(orderItemAdapter);

        logisticsText = (TextView) findViewById(R.id.logistics_tv);
        logisticsNoteText = (TextView) findViewById(R.id.logistics_note_tv);
        logisticMessageText = (TextView) findViewById(R.id.logistic_message);
        productTotalPriceText = (TextView) findViewById(R.id.product_total_price_tv);
        logisticsPriceText = (TextView) findViewById(R.id.logistics_price_tv);
        couponAmountText = (TextView) findViewById(R.id.coupon_amount_sub);
        scoreAmountText = (TextView) findViewById(R.id.score_amount_sub);
        promotionListView = (ListView) findViewById(R.id.promotion_list_view);
        promotionAdapter = new PromotionAdapter(this);
        promotionListView.setAdapter(promotionAdapter);
        priceText = (TextView) findViewById(R.id.price_tv);

        operateLayout = findViewById(R.id.operate_layout);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);

        // Calls the staff contact from CustomService when one is present and non-blank, otherwise
        // a fixed hotline number.
        customServiceLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CustomService cs = CustomService.getInstance();
                if(cs != null && !StringUtil.isBlank(cs.getStaffContact()))
                {
                    showCallDialog(cs.getStaffContact());
                } else
                {
                    showCallDialog("400-000-0000");
                }
            }
        });
    }

    /**
     * Chooses the coarsest unit that still has a nonzero value: with 2 days left it shows "2
     * days", with 0 days and 5 hours it shows "5 hours", and only below one hour does it show
     * minutes and seconds and start a per-second timer.
     */
    private void showPayCountdown()
    {
        // The same value is handed to toTimeDescription and to the timer as its length, so it is
        // treated as milliseconds remaining.
        long overTime = sell.getOverDate();
        TimeDescription timeDescription = PriceFormatter.toTimeDescription(overTime);
        if(timeDescription.day > 0)
        {
            noPayTipText.setText(Html.fromHtml("请于<font color='#FF6B00'>" + timeDescription.day + "</font>天内付款，超时订单将自动关闭"));
        } else if(timeDescription.hour > 0)
        {
            noPayTipText.setText(Html.fromHtml("请于<font color='#FF6B00'>" + timeDescription.hour + "</font>小时内付款，超时订单将自动关闭"));
        } else if(timeDescription.day == 0 || timeDescription.hour == 0)
        {
            // Only this branch ticks live; the day and hour messages stay fixed until the next
            // refresh.
            noPayTipText.setText(Html.fromHtml("请于<font color='#FF6B00'>" + timeDescription.minute + "</font>分<font color='#FF6B00'>" + timeDescription.second + "</font>秒内付款，超时订单将自动关闭"));
            // refreshViews can run many times, so an earlier timer is cancelled to keep two timers
            // from writing the same text.
            if(countdownTimer != null)
            {
                countdownTimer.cancel();
            }
            countdownTimer = new PayCountdownTimer(sell.getOverDate(), 1000L);
            countdownTimer.start();
        }
    }

    /**
     * Expects sell to be non-null; it sets visibility for every optional section on each call, so
     * a status change shown on a later refresh hides sections an earlier one showed.
     */
    private void refreshViews()
    {
        statusDescText.setText(sell.getAppStatusDetailDesc());
        titleText.setText(sell.getAppStatusTitle());

        if(sell.getAppSellStatus() == Sell.SELL_APP_STATUS_WAIT_PAY)
        {
            noPayTipText.setVisibility(View.VISIBLE);
            // A zero or negative deadline means payment time is already over, so the closed
            // message is shown and no timer starts.
            if(sell.getOverDate() > 0)
            {
                showPayCountdown();
            } else
            {
                noPayTipText.setText("订单已关闭");
            }
        } else
        {
            noPayTipText.setVisibility(View.GONE);

            // Outbound stock info exists only once goods have shipped, so the link appears just
            // for waiting-to-receive and finished orders.
            if(sell.getAppSellStatus() == Sell.SELL_APP_STATUS_WAIT_RECEIVE || sell.getAppSellStatus() == Sell.SELL_APP_STATUS_FINISHED)
            {
                logisticMessageText.setVisibility(View.VISIBLE);
                logisticMessageText.setText("查看出库信息");
                logisticMessageText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ActivityStorageOutList.start(ActivityOrderDetail.this, sell.getId());
                    }
                });
            } else
            {
                logisticMessageText.setVisibility(View.GONE);
            }
        }

        int deliveryType = sell.getDeliveryType();
        // Self-pickup orders show the pickup section; every other delivery type shows the
        // receiver's name, phone and address.
        if(deliveryType == LogisticsInfo.TYPE_SELF_TAKE)
        {
            selfTakeLayout.setVisibility(View.VISIBLE);
            logisticsInfoLayout.setVisibility(View.GONE);
        } else
        {
            selfTakeLayout.setVisibility(View.GONE);
            logisticsInfoLayout.setVisibility(View.VISIBLE);

            nameText.setText(sell.getReceiverName());
            phoneText.setText(sell.getReceiverPhone());
            addressText.setText(sell.getReceiverAddress());
        }
        logisticsText.setText(Logistics.getTypeName(sell.getDeliveryType()));
        logisticsNoteText.setText(sell.getDeliveryNote());

        if(StringUtil.isBlank(sell.getBuyerNote()))
        {
            orderNoteLayout.setVisibility(View.GONE);
        } else
        {
            orderNoteLayout.setVisibility(View.VISIBLE);
            orderNoteText.setText(sell.getBuyerNote());
        }
        // Each line is shown as the server sent it; the total below comes from getTotalFee and is
        // not computed from these parts.
        productTotalPriceText.setText("¥" + sell.getOriginPrice());
        logisticsPriceText.setText("+¥" + sell.getFreight());
        couponAmountText.setText("-¥" + sell.getCouponReduce());
        scoreAmountText.setText("-¥" + sell.getScoreDiscount());
        promotionAdapter.setPromotions(sell.getActivityPromotions());
        priceText.setText("¥" + sell.getTotalFee());

        // Shown by default so that the wait-to-send case below is the one that hides it; statuses
        // with no case keep whatever button text and listener an earlier refresh set.
        operateLayout.setVisibility(View.VISIBLE);

        switch(sell.getAppSellStatus())
        {
            case Sell.SELL_APP_STATUS_WAIT_PAY:  // 待付款
            {
                confirmButton.setText("去支付");
                confirmButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // While a price edit is awaiting review, payment is blocked and only an
                        // informational dialog appears.
                        if(sell.getEditStatus() == Sell.EDIT_STATUS_EDITED)
                        {
                            NetworkUtil.createDialogBuilder(ActivityOrderDetail.this).setTitle("价格修改审核中").setMessage("请等待审核结束后再进行支付").setPositiveButton("好的", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else
                        {
                            // Hands the whole Sell to the payment screen and closes this one, so
                            // onResume here does not run again after paying.
                            Intent intent = new Intent(ActivityOrderDetail.this, ActivityPay.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("sell", sell);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            ActivityOrderDetail.this.finish();
                        }
                    }
                });
                break;
            }
            case Sell.SELL_APP_STATUS_WAIT_SEND:
            {
                // Orders not yet shipped have no action for the buyer, so the whole button bar is
                // hidden.
                operateLayout.setVisibility(View.GONE);
                break;
            }
            case Sell.SELL_APP_STATUS_WAIT_RECEIVE:  // 待收货
            {
                confirmButton.setText("确认收货");
                confirmButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        confirmReceipt(sell);
                    }
                });
                break;
            }
            // Finished orders offer product document downloads, keyed by the order id.
            case Sell.SELL_APP_STATUS_FINISHED:
            {
                confirmButton.setText("下载资料");
                confirmButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(ActivityOrderDetail.this, ActivityProductDownloadInfo.class);
                        intent.putExtra("sell_id", sell.getId());
                        startActivity(intent);
                    }
                });
                break;
            }
            default:
                break;
        }

        // Items are bound last, after all order-level sections.
        orderItemAdapter.setItems(sell.getSellItemList());
    }

    /**
     * Failures are silent apart from the offline toast: a non-"0" result code leaves the previous
     * sell in place and no redraw is scheduled.
     */
    private void loadSell()
    {
        if(!NetworkUtil.isNetworkAvailable())
        {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // The network request runs on the app-wide executor so the UI thread is not blocked.
        ManyWineApp.getInstance().executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ReqResult result = new ReqResult();
                Sell s = SellHttp.getInstance().getSellDetail(sellId, result);
                if("0".equals(result.code))
                {
                    // Written from the executor thread; the following scheduleLoad is what gets
                    // the new data drawn.
                    sell = s;
                    scheduleLoad(0L);
                }
            }
        });
    }

    /**
     * Binds each SellItem to an order-item row, with separate handling for single products (type
     * 0) and packages (type 1).
     */
    private class SellItemAdapter extends BaseAdapter
    {
        /**
         * Null until the first refresh; getCount reports 0 in that case so the list starts empty.
         */
        private List<SellItem> items;

        public void setItems(List<SellItem> items)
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
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so the seven lookups run once
            // per inflated row.
            if(convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.item_order_item, parent, false);
                holder = new ViewHolder();

                holder.productLayout = convertView.findViewById(R.id.product_ly);
                holder.productImage = (ImageView) convertView.findViewById(R.id.product_img_view);
                holder.productName = (TextView) convertView.findViewById(R.id.product_name);
                holder.productNote = (TextView) convertView.findViewById(R.id.product_note);
                holder.pricePart1 = (TextView) convertView.findViewById(R.id.price_part1);
                holder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
                holder.totalNumText = (TextView) convertView.findViewById(R.id.total_num_tv);

                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final SellItem item = items.get(position);
            // A type-0 item describes its product through the first entry of its product list;
            // further entries are not shown.
            if(item.getItemType() == 0)
            {
                final int itemCount = item.getItemCount();
                List<SellItemProduct> products = item.getSellItemProducts();
                if(products != null && products.size() > 0)
                {
                    final SellItemProduct product = products.get(0);

                    ImageLoader.getInstance().displayImage("https://images.example/" + product.getThumbnail(), holder.productImage);
                    holder.productName.setText(product.getProductName());

                    // Price is split into an integer part and a decimal-plus-unit part so the two
                    // can be styled by separate views.
                    holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(product.getSalePrice()));
                    String unit = product.getUnit();
                    holder.pricePart2.setText(PriceFormatter.formatDecimalPart(product.getSalePrice()) + "/" + unit);

                    // Sale way 1 is shown as a sample; otherwise 2 is labelled presale and any
                    // other value as in stock, next to the bottles-per-box size.
                    if(item.getSaleWay() == 1)
                    {
                        holder.productNote.setText("样品");
                        holder.totalNumText.setText("×" + itemCount);
                    } else
                    {
                        String typeName = item.getSaleWay() == 2 ? "预售" : "现货";
                        int bottlesPerBox = product.getBottlesPerBox();
                        holder.productNote.setText(bottlesPerBox + product.getUnit() + "装   " + typeName);
                        holder.totalNumText.setText("×" + itemCount);
                    }

                    holder.productLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Converts the bottle count into boxes for the product screen, never
                            // below 1: 12 bottles at 6 per box gives 2, 3 bottles at 6 per box
                            // gives 0 and is raised to 1, and 0 bottles per box gives 1 to avoid
                            // dividing by zero.
                            int productCount = product.getBottlesPerBox() > 0 ? (itemCount / product.getBottlesPerBox()) : 1;
                            if(productCount < 1)
                            {
                                productCount = 1;
                            }

                            Intent intent = new Intent(ActivityOrderDetail.this, ActivityProductDetail.class);
                            intent.putExtra("product_id", product.getProductId());
                            intent.putExtra("product_count", productCount);
                            startActivity(intent);
                        }
                    });
                }
            } else if(item.getItemType() == 1)
            {
                // Package items carry their own name, thumbnail and price and are priced per set
                // instead of per unit.
                holder.totalNumText.setText("×" + item.getItemCount());
                ImageLoader.getInstance().displayImage("https://images.example/" + item.getThumbnail(), holder.productImage);
                holder.productName.setText(item.getItemName());
                holder.productNote.setText("套餐");
                holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(item.getItemPrice()));
                holder.pricePart2.setText(PriceFormatter.formatDecimalPart(item.getItemPrice()) + "/套");

                // Opens the package screen using the item's extra id as the package id.
                holder.productLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(ActivityOrderDetail.this, ActivityPackageDetail.class);
                        intent.putExtra("package_id", item.getExtraId());
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds the row's child views so getView does not search the layout again on reuse.
         */
        private class ViewHolder
        {
            public View productLayout;
            public ImageView productImage;
            public TextView productName;
            public TextView productNote;
            public TextView pricePart1;
            public TextView pricePart2;
            public TextView totalNumText;
        }
    }

    /**
     * Receives the sell object at click time and updates that same object, so the redraw shows the
     * finished state without fetching again.
     */
    private void confirmReceipt(final Sell sell)
    {
        if(!NetworkUtil.isNetworkAvailable())
        {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shows a loading indicator before the request; it is hidden again in the worker whether
        // or not the call succeeds.
        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the executor; only result code "0" counts as success.
                ReqResult result = SellHttp.getInstance().confirmReceived(sell.getId());
                if("0".equals(result.code))
                {
                    // Changing the status locally lets the next refresh switch the button to
                    // document downloads and show the outbound info link.
                    sell.setAppSellStatus(Sell.SELL_APP_STATUS_FINISHED);
                    scheduleLoad(0L);
                }
                // Runs after the success branch too, so the indicator always clears; a failure
                // shows no message.
                sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Redraws the minutes and seconds once per interval and closes the screen when time runs out.
     */
    protected class PayCountdownTimer extends CountDownTimer
    {
        public PayCountdownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            noPayTipText.setText("订单已自动关闭");
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            TimeDescription timeDescription = PriceFormatter.toTimeDescription(millisUntilFinished);
            noPayTipText.setText(Html.fromHtml("请于<font color='#FF6B00'>" + timeDescription.minute + "</font>分<font color='#FF6B00'>" + timeDescription.second + "</font>秒内付款，超时订单将自动关闭"));
        }
    }
}
