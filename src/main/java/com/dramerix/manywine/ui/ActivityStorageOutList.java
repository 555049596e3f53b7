/*
 * Lists the stock-out orders of one sale, each with its products in a nested list. start puts the
 * sale id into the intent; onCreate reads it, closes the screen when it is 0, and otherwise calls
 * loadData. loadData fetches the orders on the app executor into the storageOuts field and, on
 * code "0", calls scheduleLoad(0L); onLoadTimeout then hands that field to StorageOutAdapter. Each
 * order row builds a fresh ProductAdapter for its products. Rows and product items open the
 * logistics trace or product detail screens.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.StorageOut;
import com.dramerix.manywine.model.StorageOutProduct;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;

import java.util.List;

public class ActivityStorageOutList extends BaseActivity {
    /**
     * The sale id travels as the "sell_id" extra, and an id of 0 makes the opened screen finish at
     * once.
     */
    public static void start(Context context, int sellId) {
        Intent intent = new Intent(context, ActivityStorageOutList.class);
        intent.putExtra("sell_id", sellId);
        context.startActivity(intent);
    }

    private ChildListView listView;
    private StorageOutAdapter adapter;

    /**
     * This field is written on the executor thread by loadData and read by onLoadTimeout. It stays
     * null until a fetch returns, and the adapter treats null as an empty list.
     */
    private List<StorageOut> storageOuts;
    private int sellId;

    private void loadData() {
        // Without a network, a toast is shown and no request is made, so the list keeps its
        // current contents.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityStorageOutList.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                storageOuts = SellHttp.getInstance().getStorageOutList(sellId, reqResult);
                // Only code "0" counts as success. Any other code shows the server message and
                // schedules no refresh, although storageOuts has already been replaced by what the
                // call returned.
                if ("0".equals(reqResult.code)) {
                    scheduleLoad(0L);
                } else {
                    sendToast(reqResult.message);
                }
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        adapter.setData(storageOuts);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_storage_out_list);
        super.onCreate(savedInstanceState);

        listView = (ChildListView) findViewById(R.id.storage_out_list_view);
        adapter = new StorageOutAdapter();
        listView.setAdapter(adapter);
        sellId = getIntent().getIntExtra("sell_id", 0);
        // getIntExtra defaults to 0, so a missing extra and an explicit 0 both close the screen
        // without loading.
        if (sellId == 0) {
            finish();
            return;
        }
        loadData();

    }

    private class StorageOutAdapter extends BaseAdapter {
        private List<StorageOut> orders;

        /**
         * Replaces the list reference, which may be null, and asks the list view to redraw;
         * getCount reports 0 for null.
         */
        public void setData(List<StorageOut> orders) {
            this.orders = orders;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return orders == null ? 0 : orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StorageOutViewHolder holder;
            // Rows are recycled. A view is inflated and its children cached in a holder only when
            // no convertView is passed; otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_storage_out, parent, false);
                holder = new StorageOutViewHolder();
                holder.logisticBtn = (TextView) convertView.findViewById(R.id.check_logistic_info);
                holder.infoTv = (TextView) convertView.findViewById(R.id.info_tv);
                holder.outNumberTv = (TextView) convertView.findViewById(R.id.storage_out_tv);
                holder.productList = (ChildListView) convertView.findViewById(R.id.product_item_list_view);
                convertView.setTag(holder);
            } else {
                holder = (StorageOutViewHolder) convertView.getTag();
            }

            final StorageOut order = orders.get(position);

            // The date line falls back to the update time when the creation time is blank.
            holder.infoTv.setText(StringUtil.isBlank(order.getCreateDt()) ? order.getUpdateDt() : order.getCreateDt());
            holder.outNumberTv.setText("出库单：" + order.getOutNumber());

            // A new listener is set on each bind, so a recycled row opens the trace of the order
            // it now shows, not the one it held before.
            holder.logisticBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address joins the location description and the street address, each
                    // replaced by an empty string when blank. For example, a blank location
                    // description with a street address gives just the street address.
                    String address = (StringUtil.isBlank(order.getLocationCodeDesc()) ? "" : order.getLocationCodeDesc())
                            + (StringUtil.isBlank(order.getAddress()) ? "" : order.getAddress());
                    ActivityLogisticTrace.start(ActivityStorageOutList.this,
                            order.getDeliveryCompany(), order.getDeliveryNumber(), order.getDeliveryCompanyName(), address);
                }
            });

            // Each bind gives the nested list its own ProductAdapter over this order's products; a
            // null product list shows no items.
            holder.productList.setAdapter(new ProductAdapter(order.getProductList()));

            return convertView;
        }

        private class StorageOutViewHolder {
            public TextView outNumberTv;
            public TextView infoTv;
            public TextView logisticBtn;
            public ChildListView productList;
        }
    }

    private class ProductAdapter extends BaseAdapter {
        private List<StorageOutProduct> products;

        public ProductAdapter(List<StorageOutProduct> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            return products == null ? 0 : products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_storage_out_product, parent, false);
                holder = new ProductViewHolder();
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.product_img_view);
                holder.nameTv = (TextView) convertView.findViewById(R.id.product_name);
                holder.noteTv = (TextView) convertView.findViewById(R.id.product_note);
                convertView.setTag(holder);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }

            final StorageOutProduct product = products.get(position);
            // The thumbnail URL is the product's thumbnail path appended to a fixed host prefix.
            ImageLoader.getInstance().displayImage("https://pictures.example/" + product.getProductThumbnail(), holder.thumbnailView);
            holder.nameTv.setText(product.getProductName());
            // The quantity text is the count followed directly by the unit, with no space between
            // them.
            holder.noteTv.setText("数量：" + product.getProductCount() + product.getProductUnit());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityStorageOutList.this, ActivityProductDetail.class);
                    intent.putExtra("product_id", product.getProductId());
                    startActivity(intent);
                }
            });
            return convertView;
        }

        private class ProductViewHolder {
            public ImageView thumbnailView;
            public TextView nameTv;
            public TextView noteTv;
        }
    }
}
