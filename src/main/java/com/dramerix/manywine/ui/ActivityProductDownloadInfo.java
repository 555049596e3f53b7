/*
 * Shows the products of one order that have downloadable files and lets the user fetch each
 * product's files. onCreate reads the order id and calls loadProducts, which fetches on the app
 * executor and keeps only products with a non-blank file path. Clicking a row's download view
 * starts a ProductDownloadTask, and its onProductDownloaded callback reports the download to the
 * server and lowers the local remaining count. Both background runnables end with scheduleLoad(0),
 * and the shared products list reaches the adapter only in onLoadTimeout, which also toggles the
 * blank tip.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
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
import com.dramerix.manywine.model.SellItemProduct;
import com.dramerix.manywine.util.ProductDownloadTask;
import com.dramerix.manywine.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityProductDownloadInfo extends BaseActivity implements ProductDownloadTask.DownloadListener {

    private View blankTipView;

    private ListView productListView;
    private ProductDownloadAdapter productAdapter = new ProductDownloadAdapter();
    /**
     * loadProducts reuses one list instance and onLoadTimeout hands that same instance to the
     * adapter, so changes made by the background runnables alter what the adapter reads.
     */
    private List<SellItemProduct> products;

    private int sellId; // 订单ID

    private SellItemProduct selectedProduct;

    private class ProductDownloadAdapter extends BaseAdapter {

        public void setProducts(List<SellItemProduct> products) {
            this.products = products;
            notifyDataSetChanged();
        }

        private List<SellItemProduct> products;

        @Override
        public int getCount() {
            // A null list, as before the first load, counts as empty, so onLoadTimeout then shows
            // the blank tip.
            return products == null ? 0 : products.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null instead of throwing when the index is past the end of the list.
            return products != null && products.size()>i? products.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only once
            // for each inflated row.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_order_item_download_info,
                        viewGroup, false);

                holder = new ViewHolder();

                holder.thumbnailView = (ImageView) view.findViewById(R.id.product_img_view);
                holder.nameView = (TextView) view.findViewById(R.id.product_name);
                holder.countView = (TextView) view.findViewById(R.id.download_count_tv);
                holder.infoView = (TextView) view.findViewById(R.id.download_info);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SellItemProduct product = products.get(i);

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage("https://product-images.example/" + product.getThumbnail(), holder.thumbnailView);

            holder.nameView.setText(product.getProductName());
            holder.countView.setText("还可以下载"+product.getLeftDownloadCount()+"次");
            // The info view is disabled once no downloads remain, so a count of 0 blocks new
            // clicks on it.
            holder.infoView.setEnabled(product.getLeftDownloadCount() > 0);
            // A new listener is set on every bind, so a recycled row acts on the product it
            // currently shows rather than the one it showed before.
            holder.infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedProduct = product;
                    String filePath = product.getFilePath();
                    if(StringUtil.isBlank(filePath)) {
                        Toast.makeText(ActivityProductDownloadInfo.this, "无商品资料！",
                                Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    // The path field holds comma-separated paths, so "a,b" gives two entries. Both
                    // go to one task together with the product id.
                    String[] filePaths = filePath.split(",");
                    new ProductDownloadTask(ActivityProductDownloadInfo.this, filePaths,
                            ActivityProductDownloadInfo.this, product.getProductId()).start();
                }
            });

            return view;
        }

        private class ViewHolder {
            public ImageView thumbnailView;
            public TextView nameView;
            public TextView countView;
            public TextView infoView;
        }
    }

    /**
     * Does nothing when offline, so that download is never reported and the local count stays the
     * same. On result code "0", the first product with a matching id loses one download, floored
     * at zero: 1 becomes 0, and 0 stays 0. scheduleLoad(0) runs whatever the result code is.
     */
    private void decrementDownloadCount(final int productId) {
        if(!NetworkUtil.isNetworkAvailable()) return;

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = SellHttp.getInstance().reportDownloadSuccess(sellId, productId);
                if("0".equals(result.code)) {
                    // 找到相应的商品数目减1

                    if(products != null) {
                        for (SellItemProduct p : products) {
                            if(p.getProductId() == productId) {
                                int count = p.getLeftDownloadCount();
                                count -= 1;
                                if(count < 0) {
                                    count = 0;
                                }
                                p.setLeftDownloadCount(count);
                                break;
                            }
                        }
                    }
                }
                scheduleLoad(0);
            }
        });
    }


    /**
     * Shows a toast and returns when offline. A null response leaves the previous list untouched.
     * Otherwise the list is cleared and refilled in place, skipping products whose file path is
     * blank, so products without files never appear.
     */
    private void loadProducts() {
        if(!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                List<SellItemProduct> sellProducts = SellHttp.getInstance().getSellItemProducts(sellId, result);
                if(sellProducts != null) {
                    if(products == null) {
                        products = new ArrayList<SellItemProduct>();
                    }
                    products.clear();
                    for(SellItemProduct product: sellProducts) {
                        if(!StringUtil.isBlank(product.getFilePath())) {
                            products.add(product);
                        }
                    }
                }
                scheduleLoad(0);
            }
        });
    }


    @Override
    public void onProductDownloaded(int productId) {
        decrementDownloadCount(productId);
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Passing the list makes the adapter notify the ListView. The blank tip is visible only
        // when the adapter reports no rows.
        productAdapter.setProducts(products);
        blankTipView.setVisibility(productAdapter.getCount()==0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.activity_product_download_info);
        super.onCreate(bundle);

        // A missing extra reads as 0, which is treated as no order. The screen then closes before
        // any view lookup or load happens.
        sellId = getIntent().getIntExtra("sell_id", 0);
        if(sellId == 0) {
            finish();
            return ;
        }

        blankTipView = findViewById(R.id.blank_tip);

        productListView = (ListView) findViewById(R.id.product_list_view);
        productListView.setAdapter(productAdapter);

        loadProducts();
    }

}
