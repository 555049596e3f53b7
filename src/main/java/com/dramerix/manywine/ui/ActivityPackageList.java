/*
 * Shows the packages offered for one product as an expandable list, and lets the user pick a
 * quantity and add a package to the cart. Packages arrive in one of two ways: ready-made in the
 * launching intent, or page by page from ProductApi on the app executor. A pull-down refresh
 * reloads from offset 0, and a bottom load appends the next page. Fetched results are stored in
 * the packages field and reach PackageAdapter only in onLoadTimeout, which also ends the spinners
 * and toggles the empty-list tip. PackageAdapter expands the package whose id matches
 * selectedPackage, and ProductAdapter lists the products inside it.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.model.ProductPackageProduct;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityPackageList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Latest package list. Each load replaces it with a new list rather than changing it in place,
     * since the adapter may hold the same list object. It is null until the first load, or after a
     * refresh that returned null.
     */
    private List<ProductPackage> packages;

    private PackageAdapter adapter;

    private ListView listView;

    /**
     * Shown by onLoadTimeout when the adapter has no rows, hidden otherwise.
     */
    private View blankTip;

    /**
     * Package whose detail panel is open. Rows are matched to it by getId(), so a package from the
     * intent matches a fetched one with the same id. Null means every row is collapsed.
     */
    private ProductPackage selectedPackage;

    /**
     * Product whose packages are fetched; 0 means the intent carried none.
     */
    private int productId;

    public ScrollSwipeRefreshLayout refreshLayout = null;


    /**
     * Reads the quantity shown in a row's count view. Text that is not an integer, such as an
     * empty string, yields 0 instead of throwing, so the +/- and cart handlers always get a
     * number.
     */
    private int parseCount(TextView v) {
        String count = v.getText().toString();
        int c = 0;
        try {
            c = Integer.valueOf(count);
        } catch (Exception ex) {

        }
        return c;
    }

    /**
     * Sends one cart entry on the app executor while a loading indicator is shown. With no network
     * it only shows a toast and returns, so no loading indicator is opened.
     */
    private void addToCart(final BuyerCart cart) {
        if ( !NetworkUtil.isNetworkAvailable() ) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        sendLoadingMessage(true, "", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {

            @Override

            public void run() {


                ReqResult r = new ReqResult();
                BuyerCartApi.getInstance().addCart(cart, r);
                // A code of "0" is success; any other code shows the server's message instead.
                if ("0".equals(r.code)) {
                    sendToast("加入购物车成功");
                } else {
                    sendToast(r.message);
                }
                // The loading indicator is cleared after either outcome, so a failed request does
                // not leave it on screen.
                sendLoadingMessage(false, "", true);

            }

        });
    }

    /**
     * Fetches a page of up to 30 packages. With refresh true it restarts from offset 0 and
     * replaces the list; with false it starts at the number of rows the adapter already shows and
     * appends. For example, with 30 rows on screen a load-more asks for offset 30, size 30, which
     * is the next page.
     */
    private void loadPackages(final boolean refresh) {
        if (!NetworkUtil.isNetworkAvailable() ) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            // Without network it still calls scheduleLoad(0L), the same call a finished fetch
            // makes.
            scheduleLoad(0L);
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ManyWineApp.getInstance().executor.execute(new Runnable() {

                    @Override

                    public void run() {
                        int offset = refresh ?
                                0 : adapter.getCount();
                        int size = 30;
                        ReqResult r = new ReqResult();

                        // ProductApi fills r with the result code and message; the returned list
                        // may be null.
                        List<ProductPackage> list = ProductApi.getInstance().getPackagesOfProduct(productId, offset, size, r);
                        if (refresh) {
                            // A refresh takes the fetched list as is, even null, which leaves the
                            // adapter empty and shows the blank tip.
                            packages = list;
                        } else {
                            if (packages == null) {
                                packages = new ArrayList<ProductPackage>();
                            }
                            // Appending goes into a fresh copy and then the field is swapped, so
                            // the list object the adapter currently holds is not changed from this
                            // background thread.
                            List<ProductPackage> all = new ArrayList<ProductPackage>(packages);
                            if (list != null) {
                                all.addAll(list);
                            }
                            packages = all;
                        }

                        // The list is not handed to the adapter here; onLoadTimeout is where the
                        // adapter receives packages.
                        scheduleLoad(0L);
                        // A code other than "0" is shown as a toast; the stored list is kept
                        // either way.
                        if (!"0".equals(r.code)) {
                            sendToast(r.message);
                        }

                    }

                });

            }
        });
    }

    /**
     * Wires both gestures to loadPackages: a pull-down reaches onRefresh and reloads from offset
     * 0, while the layout's load callback appends the next page. It must run after listView is
     * found, since the layout is given that list.
     */
    private void initRefreshLayout() {
        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setListView(listView);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {
                loadPackages(false);
            }

        });
        refreshLayout.setShowFooter(false);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Ends both kinds of loading. The pull-down spinner is stopped through post(), which queues
     * the call on the view's message queue rather than running it at once.
     */
    private void finishLoading() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.finishLoading();
    }

    /**
     * Calls the base handling, then stops the spinners and applies whatever packages now holds to
     * the adapter. The blank tip shows only when there are zero rows.
     */
    @Override

    public void onLoadTimeout() {
        super.onLoadTimeout();
        finishLoading();
        adapter.setData(packages);
        blankTip.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Pull-down handler: reloads the first page and replaces the list.
     */
    @Override

    public void onRefresh() {

        loadPackages(true);

    }

    /**
     * There are three start paths, chosen by the intent. A "product_packages" list is shown at
     * once with no fetch. Otherwise a nonzero "product_id" starts a fetch of the first page. With
     * neither, the activity finishes. An optional "product_package" opens that package's panel
     * from the start.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_package_list);
        super.onCreate(savedInstanceState);

        listView = (ListView) findViewById(R.id.package_list_view);
        blankTip = findViewById(R.id.blank_tip);

        initRefreshLayout();

        selectedPackage = (ProductPackage) getIntent().getSerializableExtra("product_package");

        productId = getIntent().getIntExtra("product_id", 0);
        List<ProductPackage> handed = (List<ProductPackage>) getIntent().getSerializableExtra("product_packages");
        if (productId == 0 && handed == null) {
            finish();
            return;
        }

        // The adapter starts on the packages field, still null here, so it shows zero rows until
        // onLoadTimeout calls setData.
        adapter = new PackageAdapter(packages);
        listView.setAdapter(adapter);

        if (handed != null) {
            packages = handed;
            // Calling onLoadTimeout directly reuses its binding and empty-tip logic for the handed
            // list.
            onLoadTimeout();
            return;
        }
        loadPackages(true);
    }


    /**
     * Binds one row per package. Each row has a title that toggles open; the open package alone
     * also gets a panel with prices, a quantity stepper, the product list and an add-to-cart
     * button.
     */
    private class PackageAdapter extends BaseAdapter {

        private class PackageViewHolder {
            public View titleLayout;
            public TextView packageName;
            public ImageView upDownFlag;
            public View panel;
            public ChildListView productListView;
            public TextView pricePart1;
            public TextView pricePart2;
            public View decreaseNum;
            public View increaseNum;
            public TextView productNums;
            public TextView unit;
            public TextView promPricePart1;
            public TextView promPricePart2;
            public Button addToCart;


        }

        /**
         * The adapter's own reference; it can differ from the activity field until setData is
         * called.
         */
        private List<ProductPackage> packages;

        public PackageAdapter(List<ProductPackage> packages) {
            this.packages = packages;
        }

        /**
         * Swaps in a new list and redraws every visible row.
         */
        public void setData(List<ProductPackage> packages) {
            this.packages = packages;
            notifyDataSetChanged();
        }

        public int getCount() {
            return packages == null ? 0 : packages.size();
        }

        /**
         * An index at or beyond the count gives null instead of throwing.
         */
        public Object getItem(int index) {
            if (index >= getCount()) {
                return null;
            }
            return packages.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        /**
         * Opens a dialog for typing a quantity, starting from count, the text of the row's count
         * view. Confirm stores the value into productPackage and redraws; cancel drops it. Values
         * below the minimum are raised on confirm, and values above Config.getProductMaxQuantity()
         * are lowered while typing.
         */
        private void showCountDialog(final ProductPackage productPackage, String count) {

            AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(ActivityPackageList.this);

            View view = LayoutInflater.from(ActivityPackageList.this).inflate(R.layout.cart_num_input, null);
            final EditText countInput = (EditText) view.findViewById(R.id.input);
            View confirm = view.findViewById(R.id.confirm);
            View cancel = view.findViewById(R.id.cancel);
            View plus = view.findViewById(R.id.increase_num);
            final View minus = view.findViewById(R.id.decrease_num);
            final Dialog dialog = builder.create();
            dialog.show();
            // The custom layout replaces the dialog's content on its window after show().
            dialog.getWindow().setContentView(view);
            // Clearing these window flags lets the EditText inside the custom view take focus and
            // receive the soft keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            countInput.setText(count);
            // Moves the cursor to the end of the prefilled number.
            countInput.setSelection(countInput.getText().length());
            countInput.setSelectAllOnFocus(true);
            countInput.setFocusable(true);
            countInput.setFocusableInTouchMode(true);
            countInput.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS );

            // The starting minus state is set here because the text watcher is only added below,
            // after setText, so it did not run for the prefilled value. At or below the minimum,
            // minus starts disabled.
            int c = Integer.valueOf(count);

            if (c<=Config.getMiniQuantity(100)) {
                minus.setEnabled(false);
            }

            final int minQuantity = Config.getMiniQuantity(100);

            //点击确定
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Text that is not a number leaves count at 0, which is then handled as below
                    // the minimum whenever the minimum is above 0.
                    int count = 0;
                    try {
                        count = Integer.valueOf(countInput
                                .getText().toString());
                    } catch (Exception e) {
                    }

                    // Below the minimum, the field is rewritten to the minimum and a toast says
                    // so. The value saved next is then the minimum: typing 2 with a minimum of 5
                    // saves 5, and the dialog still closes.
                    if (count < minQuantity) {
                        countInput.setText("" + minQuantity);
                        Toast.makeText(ActivityPackageList.this, "起售数量不少于"
                                        + minQuantity + "套",
                                Toast.LENGTH_SHORT).show();
                    }

                    // The field is parsed again, not count, so the rewritten minimum is what gets
                    // stored.
                    productPackage.setCount(Integer.valueOf(countInput.getText().toString()));
                    // The redraw lets getView show the new count and enable or disable the row's
                    // minus button.
                    notifyDataSetChanged();

                    dialog.dismiss();
                }
            });

            //点击取消
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            //点击increase_num
            plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        // Non-numeric text makes plus do nothing. The new text passes through the
                        // watcher below, which lowers it to the maximum if it goes over.
                        int count = Integer.valueOf(countInput.getText().toString());
                        count++;
                        countInput.setText(String.valueOf(count));
                        countInput.setSelection(countInput.getText().toString().length());

                    } catch (Exception e) {

                    }

                }
            });

            //点击minus
            minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        // Minus has no minimum check of its own. The watcher disables the button
                        // once the value reaches the minimum; with a minimum of 5, stepping from 6
                        // to 5 disables it.
                        int count = Integer.valueOf(countInput.getText().toString());
                        count--;
                        countInput.setText(String.valueOf(count));
                        countInput.setSelection(countInput.getText().toString().length());

                    } catch (Exception e) {

                    }

                }
            });

            countInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        // Runs on every edit; text that does not parse, such as an empty field,
                        // changes nothing.
                        int count = Integer.valueOf(s.toString());

                        if (count <= minQuantity) {
                            minus.setEnabled(false);
                        } else {
                            minus.setEnabled(true);
                        }

                        // Above the maximum, the text is reset to the maximum. That setText runs
                        // this watcher again, which then finds the value equal to the maximum and
                        // stops.
                        if (count > Config.getProductMaxQuantity()) {
                            countInput.setText("" + Config.getProductMaxQuantity());
                            countInput.setSelection(countInput.getText().toString().length());
                        }

                    } catch (Exception e) {

                    }

                }
            });

        }

        /**
         * Views are recycled through the tag holder, so every state and listener is set again on
         * each bind. Otherwise a row reused from an expanded package would keep its open panel.
         */
        public View getView(int index, View convertView, ViewGroup parent) {
            final PackageViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_package, parent, false);
                holder = new PackageViewHolder();
                holder.titleLayout = convertView.findViewById(R.id.title_ly);
                holder.packageName = (TextView) convertView.findViewById(R.id.package_name);
                holder.upDownFlag = (ImageView) convertView.findViewById(R.id.up_down_flag);
                holder.panel = convertView.findViewById(R.id.panel);
                holder.productListView = (ChildListView) convertView.findViewById(R.id.package_product_list_view);
                holder.pricePart1 = (TextView) convertView.findViewById(R.id.price_part1);
                holder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
                holder.decreaseNum = convertView.findViewById(R.id.decrease_num);
                holder.increaseNum = convertView.findViewById(R.id.increase_num);
                holder.productNums = (TextView) convertView.findViewById(R.id.product_nums);
                holder.unit = (TextView) convertView.findViewById(R.id.unit);
                holder.promPricePart1 = (TextView) convertView.findViewById(R.id.prom_price_part1);
                holder.promPricePart2 = (TextView) convertView.findViewById(R.id.prom_price_part2);
                holder.addToCart = (Button) convertView.findViewById(R.id.add_to_cart);

                convertView.setTag(holder);
            } else {
                holder = (PackageViewHolder) convertView.getTag();
            }
            final ProductPackage productPackage = packages.get(index);
            holder.packageName.setText(productPackage.getName());

            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the open package closes it. Tapping another package opens it and
                    // closes the former one, since only rows matching the id in selectedPackage
                    // are expanded.
                    selectedPackage = (selectedPackage != null && selectedPackage.getId() == productPackage.getId()) ? null : productPackage;
                    notifyDataSetChanged();
                }
            });

            if (selectedPackage != null && selectedPackage.getId() == productPackage.getId()) {
                holder.titleLayout.setSelected(true);
                holder.upDownFlag.setSelected(true);
                holder.panel.setVisibility(View.VISIBLE);
                // An open package's count is raised to the minimum; with a minimum of 5, a count
                // of 0 becomes 5. Larger counts are kept.
                int count = Config.getMiniQuantity(100);
                if (count > productPackage.getCount()) {
                    productPackage.setCount(count);
                }

                // The total price is split into an integer part with the currency sign and a
                // decimal part, in separate views; the promotional price is shown the same way.
                holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(productPackage.getTotalPrice()));
                holder.pricePart2.setText(PriceFormatter.formatDecimalPart(productPackage.getTotalPrice()));

                holder.promPricePart1.setText("¥" + PriceFormatter.formatIntegerPart(productPackage.getPromPrice()));
                holder.promPricePart2.setText(PriceFormatter.formatDecimalPart(productPackage.getPromPrice()));

                holder.productNums.setText("" + productPackage.getCount());

                // Minus is enabled only while the shown count exceeds the minimum.
                holder.decreaseNum.setEnabled(
                        parseCount(holder.productNums) > count );

                // A new ProductAdapter is made on each bind for the open package's products.
                holder.productListView.setAdapter(new ProductAdapter(productPackage.getProductList()));
                holder.increaseNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each step reads the count from the view text through parseCount, then
                        // redraws, which rewrites the text from the model.
                        int count = parseCount(holder.productNums);
                        productPackage.setCount(count+1);
                        notifyDataSetChanged();
                    }
                });

                holder.decreaseNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int count = parseCount(holder.productNums);
                        // At or below the minimum the tap is ignored, so stepping never goes below
                        // it.
                        if (count > Config.getMiniQuantity(100)){
                            count--;
                        }else {
                            return;
                        }
                        productPackage.setCount(count);
                        notifyDataSetChanged();
                    }
                });

                holder.productNums.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                holder.addToCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuyerCart cart = new BuyerCart();
                        // The quantity comes from the displayed text, which getView has just
                        // written from the model. The package is identified by its id as the extra
                        // id.
                        cart.setItemCount(parseCount(holder.productNums));
                        cart.setType(1);
                        cart.setExtraId(productPackage.getId());
                        cart.setIsSelected(1);
                        cart.setSaleWay(0);
                        addToCart(cart);
                    }
                });

                // This listener replaces the empty one set above, so tapping the count opens the
                // quantity dialog.
                holder.productNums.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showCountDialog(productPackage, holder.productNums.getText().toString());

                    }
                });


            } else {
                // Collapsed rows show only the title.
                holder.titleLayout.setSelected(false);
                holder.upDownFlag.setSelected(false);
                holder.panel.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Lists the products inside one package, each with its image, name, quantity with unit, and
     * prices.
     */
    private class ProductAdapter extends BaseAdapter {

        private class ProductViewHolder {
            public ImageView image;
            public TextView productName;
            public TextView payNum;
            public TextView originalPrice;
            public TextView saleWayLabel;
            public TextView pricePart1;
            public TextView pricePart2;
        }

        private List<ProductPackageProduct> products;

        public ProductAdapter(List<ProductPackageProduct> products) {
            this.products = products;
        }

        public int getCount() {
            return products == null ? 0 : products.size();
        }

        public Object getItem(int index) {
            if (index >= getCount()) {
                return null;
            }
            return products.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            ProductViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_package_product, parent, false);
                holder = new ProductViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.product_img_view);
                holder.productName = (TextView) convertView.findViewById(R.id.product_name);
                holder.payNum = (TextView) convertView.findViewById(R.id.pay_num);
                holder.originalPrice = (TextView) convertView.findViewById(R.id.original_price_part1);
                holder.saleWayLabel = (TextView) convertView.findViewById(R.id.sale_way_label);
                holder.pricePart1 = (TextView) convertView.findViewById(R.id.price_part1);
                holder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
                convertView.setTag(holder);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }
            ProductPackageProduct product = products.get(index);

            // The thumbnail path is appended to a fixed image host and loaded by ImageLoader into
            // the recycled view.
            ImageLoader.getInstance().displayImage("https://pic-storage.example/" + product.getThumbnail(), holder.image);

            holder.productName.setText(product.getProductName());
            // Quantity and unit are joined with no space; a count of 2 and unit "box" gives
            // "2box".
            holder.payNum.setText(product.getProductCount()+product.getUnit());
            holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(product.getProductSalePriceForUser()));
            // The decimal part gets a "/unit" suffix only when the unit is not blank.
            holder.pricePart2.setText(PriceFormatter.formatDecimalPart(product.getProductSalePriceForUser())+(StringUtil.isBlank(product.getUnit())?"":"/"+product.getUnit()));
            // The original price is printed as the raw value, not split through PriceFormatter.
            holder.originalPrice.setText("原价： ¥" + product.getOriginalPrice());

            return convertView;
        }

    }

}
