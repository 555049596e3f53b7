/*
 * Shows the buyer's shopping cart with per-line selection, quantity editing, deletion and
 * move-to-favourites, plus a grid of recommended products. Every server call runs as a task on the
 * app executor, and when it is done it posts a message to uiHandler, which redraws on the
 * handler's thread. Code 100 re-renders the cart and bottom bar from the static cartItems list,
 * 102 fills the recommendations, 103 reports a failed load, and 104 toasts a server error.
 * editMode chooses between two selection models: in mode 0 selection is a per-line flag stored on
 * the server and drives the total and checkout, while in mode 1 it lives only in selectedCarts and
 * feeds delete and move-to-favourites. reloadCart resets to mode 0 and starts both loads.
 */
package com.dramerix.manywine.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.HomepageModuleProduct;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.ChildListView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;
import com.dramerix.manywine.widget.SmartScrollView;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the checkout button, select-all row, delete and favourite
 * buttons, login prompt, scroll-to-top button, total-price row and customer-service button;
 * onClick dispatches on the view id.
 */
public class FragmentCart extends BaseFragment implements View.OnClickListener {

    /**
     * Sum of unit price times item count over the selected lines. calculateTotal rebuilds it from
     * zero, and only in mode 0, so while editing it keeps its last value.
     */
    private BigDecimal totalPrice;

    /**
     * Lines ticked in edit mode (1). showEditMode clears it, and select-all replaces it with a
     * copy of cartItems. contains and remove go through BuyerCart equality.
     */
    private List<BuyerCart> selectedCarts;

    /**
     * When true at onCreateView, the cart and recommendations are reloaded while the view is
     * built.
     */
    public boolean needReload;

    /**
     * Static, so the last loaded cart outlives a recreated fragment and onCreateView can show it
     * at once. The background tasks mostly swap in a new list; the logged-out path of loadCart
     * clears it in place instead.
     */
    private static List<BuyerCart> cartItems;
    private ChildListView cartListView;
    private CartAdapter cartAdapter;

    private View bottomLayout;
    private View selectAllLayout;
    private CheckBox selectAllCheckBox;
    private View balanceLayout, modifyLayout;
    private TextView selectedPriceView;
    private TextView gotoBalanceView;

    private View deleteSelectedView;

    private View topView;

    private View recommendLabel;
    private ChildGridView recommendGridView;
    private HomepageProductAdapter recommendAdapter;
    private List<HomepageModuleProduct> recommendProducts;

    private View loginView;

    /**
     * Total units across the selected lines, not the number of selected lines; shown on the
     * checkout button.
     */
    private int selectedCount;

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * fragment; handleMessage updates views, so that thread has to be the main thread. The
     * executor tasks report back only through these message codes.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Full redraw: sets up the bottom bar for the current mode (in mode 0 this also
            // recomputes the total), rebinds the list, then handles an empty cart.
            if (msg.what == 100) {
                if (editMode == 0) {
                    showNormalMode();
                } else if (editMode == 1) {
                    showEditMode();
                }
                cartAdapter.setData(cartItems);

                // For a null or empty cart, a logged-out user sees the login prompt and a
                // logged-in user sees the empty tip.
                if (cartItems == null || cartItems.size() <= 0) {
                    if (!UserSession.isLoggedIn()) {
                        loginView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.VISIBLE);
                    } else {
                        blankTipView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.GONE);
                    }
                } else {
                    blankTipView.setVisibility(View.GONE);
                }
                loadingView.setVisibility(View.GONE);

                stopRefresh();
            } else if (msg.what == 102) {
                // The recommend label is shown only when the adapter reports at least one product
                // after the new list is set.
                recommendAdapter.setProducts(recommendProducts);
                if (recommendAdapter.getCount() > 0) {
                    recommendLabel.setVisibility(View.VISIBLE);
                } else {
                    recommendLabel.setVisibility(View.GONE);
                }
            } else if (msg.what == 103) {
                stopRefresh();
                // A failed cart load: showResult gets the current list together with the failing
                // result.
                ReqResult result = (ReqResult) msg.obj;
                showResult(cartItems, result);
            } else if (msg.what == 104) {
                // Carries the server's message text from updateItemCount, shown as is.
                String errorMsg = (String) msg.obj;
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reads the number shown in a quantity view; text that does not parse counts as 0, so the
     * decrease check in getView then keeps that button disabled.
     */
    private int parseQuantity(TextView textview) {
        String text = textview.getText().toString();
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sends a new count for one cart line. A BuyerCart built from item carries the new count to
     * the server. The local item gets the count only after the server answers code "0", so a
     * rejected change never reaches the list.
     */
    private void updateItemCount(final BuyerCart item, final int quantity) {
        // Offline: a toast, and neither the server nor the list is touched. A logged-out user is
        // ignored without a message.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        // Shows the activity's loading indicator; the task hides it again whichever way the server
        // answers.
        getBaseActivity().sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                BuyerCart cart = new BuyerCart(item);
                cart.setItemCount(quantity);
                BuyerCartApi.getInstance().modifyCart(cart, result);
                if ("0".equals(result.code)) {
                    item.setItemCount(quantity);

                    // Removing any pending 100 before posting a new one 50 ms later folds several
                    // quick updates into a single redraw.
                    uiHandler.removeMessages(100);
                    uiHandler.sendEmptyMessageDelayed(100, 50);
                } else {
                    Message msg = new Message();
                    msg.what = 104;
                    msg.obj = result.message;
                    uiHandler.sendMessage(msg);
                }

                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Opens a dialog for typing a count. quantity is the line's current count as text and must
     * parse as an integer, because the initial minimum check calls Integer.valueOf on it outside
     * any try.
     */
    private void showQuantityDialog(final BuyerCart cart, String quantity) {
        AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(getBaseActivity());
        LayoutInflater inflater = LayoutInflater.from(getBaseActivity());
        View view = inflater.inflate(R.layout.cart_num_input, null);
        final EditText inputView = (EditText) view.findViewById(R.id.input);
        View okView = view.findViewById(R.id.confirm);
        View cancelView = view.findViewById(R.id.cancel);
        View increaseView = view.findViewById(R.id.increase_num);
        View decreaseView = view.findViewById(R.id.decrease_num);
        final Dialog dialog = builder.create();
        dialog.show();
        // The custom layout is set on the window after show() so that it replaces the content the
        // builder installed during show.
        dialog.getWindow().setContentView(view);
        // Clearing these flags lets the dialog window take input focus and the soft keyboard, so
        // the EditText can be typed into.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        inputView.setText(quantity);
        inputView.setSelection(inputView.getText().length());
        inputView.setSelectAllOnFocus(true);
        inputView.setFocusable(true);
        inputView.setFocusableInTouchMode(true);
        inputView.requestFocus();

        InputMethodManager imm =
                (InputMethodManager) getBaseActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        // Minimum orderable count for this line's sale way; decrease starts disabled when the
        // initial count is already at or below it.
        final int minQuantity = Config.getMiniQuantity(cart.getSaleWay());
        if (Integer.valueOf(quantity) <= minQuantity) {
            decreaseView.setEnabled(false);
        }

        // Text that does not parse leaves quantity at 0, which fails the minimum check, so the
        // dialog stays open with a toast. Example: minimum 6, typed 4 gives a toast; typed 12 goes
        // to updateItemCount and the dialog closes without waiting for the server's answer.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int quantity = 0;
                try {
                    quantity = Integer.valueOf(inputView.getText().toString());
                } catch (Exception e) {
                }

                if (quantity < minQuantity) {
                    Toast.makeText(getBaseActivity(), "起售数量不少于" + minQuantity + cart.getUnit(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                inputView.setText(String.valueOf(quantity));
                updateItemCount(cart, quantity);
                dialog.dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Steps by the line's mini scale, not by 1: 12 with a scale of 6 becomes 18. Text that
        // does not parse makes the tap do nothing. The TextWatcher below then clamps the value and
        // enables decrease again.
        increaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int value = Integer.valueOf(inputView.getText().toString());
                    value = value + cart.getMiniScale();
                    inputView.setText(String.valueOf(value));
                    inputView.setSelection(inputView.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        // This step has no bound of its own. The watcher disables the button once the value is at
        // or below the minimum, and the confirm handler rejects any lower count.
        decreaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int value = Integer.valueOf(inputView.getText().toString());
                    value = value - cart.getMiniScale();
                    inputView.setText(String.valueOf(value));
                    inputView.setSelection(inputView.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.valueOf(s.toString());

                    if (value <= minQuantity) {
                        decreaseView.setEnabled(false);
                    } else {
                        decreaseView.setEnabled(true);
                    }

                    if (value > Config.getProductMaxQuantity()) {
                        inputView.setText(String.valueOf(Config.getProductMaxQuantity()));
                        inputView.setSelection(inputView.getText().toString().length());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 0 is normal mode (server-side selection, total, checkout) and 1 is edit mode (local
     * selection for delete and move). It is private and read by the handler and the adapter;
     * reloadCart sets it back to 0.
     */
    private int editMode = 0;

    /**
     * Binds cart lines to item_cart rows. After setData it holds the same list object as
     * cartItems, so when a task swaps in a new list, the rows change only at the next setData from
     * message 100.
     */
    private class CartAdapter extends BaseAdapter {

        private List<BuyerCart> items;

        public void setData(List<BuyerCart> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows as an empty cart.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // position must be within getCount; a null list has no valid positions.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the ViewHolder is stored in the view's tag on first inflation so
            // later binds skip the findViewById lookups.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_cart, parent, false);
                viewHolder.itemChoiced = (CheckBox) convertView.findViewById(R.id.item_choiced);
                viewHolder.itemChoicedLayout = convertView.findViewById(R.id.item_choiced_ly);
                viewHolder.productLayout = convertView.findViewById(R.id.product_ly);
                viewHolder.productImage = (ImageView) convertView.findViewById(R.id.product_img_view);
                viewHolder.productName = (TextView) convertView
                        .findViewById(R.id.product_name);
                viewHolder.productNote = (TextView) convertView.findViewById(R.id.product_note);
                viewHolder.pricePart1 = (TextView) convertView.findViewById(R.id.price_part1);
                viewHolder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
                viewHolder.decreaseButton = convertView.findViewById(R.id.decrease_num);
                viewHolder.increaseButton = convertView.findViewById(R.id.increase_num);
                viewHolder.productNums = (TextView) convertView.findViewById(R.id.product_nums);
                viewHolder.unitView = (TextView) convertView.findViewById(R.id.unit);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BuyerCart cart = items.get(position);

            // The checkbox shows the server flag in mode 0 but membership in selectedCarts in mode
            // 1, so the same row can change state when the mode changes.
            if (editMode == 0) {
                viewHolder.itemChoiced.setChecked(cart.getIsSelected() == 1);
            } else if (editMode == 1) {
                viewHolder.itemChoiced.setChecked(selectedCarts.contains(cart));
            }

            // Type 0 is a single product line; loadCart keeps it only when its product info is
            // present, so productInfo can be dereferenced here.
            if (cart.getType() == 0) {
                viewHolder.productLayout.setVisibility(View.VISIBLE);
                int quantity = cart.getItemCount();
                final ProductSimpleInfo productInfo = cart.getProductSimpleInfo();

                ImageLoader.getInstance().displayImage("https://images.example/" +
                        productInfo.getThumbnail(), viewHolder.productImage);
                viewHolder.productName.setText(productInfo.getProductName());
                viewHolder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(productInfo.getPriceBySaleType(cart.getSaleWay())));
                // The unit gets a slash only when it is not blank, so a blank unit adds nothing
                // after the decimal part of the price.
                String unit = productInfo.getUnit();
                if (!StringUtil.isBlank(unit)) {
                    unit = "/" + unit;
                }
                viewHolder.pricePart2.setText(PriceFormatter.formatDecimalPart(productInfo.getPriceBySaleType(cart.getSaleWay())) + unit);

                if (cart.getProductSimpleInfo().getMateriel() == 1) {
                    viewHolder.productNote.setText("物料");
                    viewHolder.unitView.setText(productInfo.getUnit());
                    viewHolder.productNums.setText("" + quantity);
                } else {
                    // Sale ways other than 1 are counted in boxes: the stored count is divided by
                    // bottles per box, so 12 with 6 per box shows 2. Integer division drops any
                    // part box. Sale way 1 shows the raw count with the product's own unit.
                    if (cart.getSaleWay() != 1) {
                        int bottlesPerBox = cart.getProductSimpleInfo().getBottlesPerBox();
                        viewHolder.unitView.setText("箱");
                        // Sale way 2 gets one label and every other box sale way gets the other;
                        // the bottles-per-box text comes before it when present.
                        String desc = cart.getSaleWay() == 2 ? "预售" : "现货";
                        if (StringUtil.isBlank(productInfo.getBottlesPerBoxDesc())) {
                            viewHolder.productNote.setText(desc);
                        } else {
                            viewHolder.productNote.setText(productInfo.getBottlesPerBoxDesc() + "  " + desc);
                        }
                        viewHolder.productNums.setText("" + quantity / bottlesPerBox);
                    } else {
                        viewHolder.productNote.setText("样品");
                        viewHolder.unitView.setText(productInfo.getUnit());
                        viewHolder.productNums.setText("" + quantity);
                    }
                }

                // The detail screen gets the number shown on screen, which for box sale ways is
                // the box count rather than the raw item count.
                final ViewHolder holder = viewHolder;
                viewHolder.productLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ActivityProductDetail.class);
                        intent.putExtra("product_id", productInfo.getProductId());
                        intent.putExtra("product_count", Integer.valueOf(holder.productNums.getText().toString()));
                        startActivity(intent);
                    }
                });
            } else if (cart.getType() == 1) {
                // Type 1 is a package line. Its raw count is shown with the set unit, and tapping
                // it opens the package screen by the line's extra id.
                final ProductPackage productPackage = cart.getProductPackage();
                viewHolder.productLayout.setVisibility(View.VISIBLE);
                viewHolder.productName.setText(productPackage.getName());
                viewHolder.productNums.setText(cart.getItemCount() + "");

                ImageLoader.getInstance().displayImage("https://images.example/" +
                        productPackage.getThumbnail(), viewHolder.productImage);
                viewHolder.productNote.setText(productPackage.getDescription());
                viewHolder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(productPackage.getPrice()));
                viewHolder.pricePart2.setText(PriceFormatter.formatDecimalPart(productPackage.getPrice()) + "/套");
                viewHolder.unitView.setText("套");
                viewHolder.productLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ActivityPackageDetail.class);
                        intent.putExtra("package_id", cart.getExtraId());
                        startActivity(intent);
                    }
                });
            }

            // Decrease is enabled only while the number shown is above the minimum. For box lines
            // this compares the box count with the minimum for the sale way.
            if (parseQuantity(viewHolder.productNums) > Config.getMiniQuantity(cart.getSaleWay())) {
                viewHolder.decreaseButton.setEnabled(true);
            } else {
                viewHolder.decreaseButton.setEnabled(false);
            }

            final ViewHolder holderForClicks = viewHolder;
            // Flips the checkbox at once. In mode 0 the new state goes to the server, and the flag
            // changes only on success, so a rejected toggle leaves the list as it was and any
            // later redraw shows the old state. In mode 1 only selectedCarts changes, and
            // select-all is ticked exactly when every line is in it.
            viewHolder.itemChoicedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holderForClicks.itemChoiced.setChecked(
                            !holderForClicks.itemChoiced.isChecked());

                    if (editMode == 0) {
                        updateSelected(cart, holderForClicks.itemChoiced.isChecked() ? 1 : 0);
                    } else if (editMode == 1) {
                        if (holderForClicks.itemChoiced.isChecked()) {
                            selectedCarts.add(cart);
                        } else {
                            selectedCarts.remove(cart);
                        }
                        int count = getCount();
                        if (selectedCarts.size() < count) {
                            selectAllCheckBox.setChecked(false);
                        } else {
                            selectAllCheckBox.setChecked(true);
                        }
                        notifyDataSetChanged();
                    }
                }
            });

            // The steppers move by the line's mini scale in either direction; the sign is fixed
            // when each listener is created.
            viewHolder.decreaseButton.setOnClickListener(
                    new QuantityClickListener(cart, -cart.getMiniScale()));

            viewHolder.increaseButton.setOnClickListener(
                    new QuantityClickListener(cart, cart.getMiniScale()));

            // Opens the dialog with the raw item count, even for lines shown in boxes.
            viewHolder.productNums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuantityDialog(cart, String.valueOf(cart.getItemCount()));
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public View itemChoicedLayout;
            public CheckBox itemChoiced;
            public View productLayout;
            public ImageView productImage;
            public TextView productName;
            public TextView productNote;
            public TextView pricePart1;
            public TextView pricePart2;
            public View decreaseButton;
            public View increaseButton;
            public TextView productNums;
            public TextView unitView;
        }

        /**
         * Checks the stepped raw count against the minimum before any network call. Example: count
         * 6, scale 6, minimum 6; decrease gives 0, which is rejected with a toast, while increase
         * sends 12.
         */
        private class QuantityClickListener implements View.OnClickListener {

            private int delta;
            private BuyerCart cart;

            public QuantityClickListener(BuyerCart item, int delta) {
                this.delta = delta;
                this.cart = item;
            }

            @Override
            public void onClick(View v) {
                int quantity = cart.getItemCount() + delta;

                int min = Config.getMiniQuantity(cart.getSaleWay());
                if (quantity < min) {
                    Toast.makeText(getBaseActivity(), "起售数量不少于" + min + cart.getUnit(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                updateItemCount(cart, quantity);
            }
        }
    };

    /**
     * Returns early when the host activity or its title view is gone, for example when a delayed
     * message 100 arrives after the fragment is detached.
     */
    private void showNormalMode() {
        if (getBaseActivity() == null || getBaseActivity().titleTextView == null) {
            return;
        }
        getBaseActivity().titleTextView.setText("编辑");

        balanceLayout.setVisibility(View.VISIBLE);
        modifyLayout.setVisibility(View.GONE);

        // Select-all is ticked only when the list is not empty and no line has flag 0.
        boolean isAllSelected = true;
        if (cartAdapter.getCount() > 0) {
            for (BuyerCart item : cartItems) {
                if (item.getIsSelected() == 0) {
                    isAllSelected = false;
                    break;
                }
            }

            boolean isSelected = false;
            for (BuyerCart item : cartItems) {
                if (item.getIsSelected() == 1) {
                    isSelected = true;
                    break;
                }
            }
        }
        selectAllCheckBox.setChecked(cartAdapter.getCount() > 0 && isAllSelected);

        calculateTotal();

        // BigDecimal.toString keeps the scale the arithmetic produced: a price of 12.50 times a
        // count of 3 gives 37.50, and integer prices print without decimals.
        selectedPriceView.setText("¥" + totalPrice.toString());
        if (selectedCount > 0) {
            // The count on the checkout button is the unit total from calculateTotal and goes on a
            // second line.
            gotoBalanceView.setText("去结算\n（" + selectedCount + "）");
        } else {
            gotoBalanceView.setText("去结算");
        }
    }

    /**
     * Edit mode always starts with nothing selected. Select-all is therefore ticked only when the
     * cart is empty, because 0 selected is not less than 0 lines.
     */
    private void showEditMode() {
        selectedCarts.clear();

        getBaseActivity().titleTextView.setText("完成");

        balanceLayout.setVisibility(View.GONE);
        modifyLayout.setVisibility(View.VISIBLE);

        int count = cartAdapter.getCount();
        selectAllCheckBox.setChecked(selectedCarts.size() < count ? false : true);
    }

    /**
     * Offline: code "1" goes straight to showResult on the calling thread. Logged out: the shared
     * list is emptied in place. While a load is already running (pendingRefresh), this call only
     * stops the refresh spinner.
     */
    private void loadCart() {
        if (!NetworkUtil.isNetworkAvailable()) {
            LogUtil.logDebug("FragmentHome", "current net is not available");

            ReqResult result = new ReqResult();
            result.code = "1";
            showResult(cartItems, result);
            stopRefresh();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            if (cartItems != null) {
                cartItems.clear();
            }
            cartAdapter.notifyDataSetChanged();
            stopRefresh();
            return;
        }

        if (pendingRefresh) {
            stopRefresh();
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                pendingRefresh = true;

                ReqResult result = new ReqResult();

                // Keeps only product lines with product info and package lines with a package, so
                // getView and calculateTotal can dereference them; lines of any other type are
                // dropped. A null or empty result is stored as returned.
                List<BuyerCart> items = BuyerCartApi.getInstance().listCarts(result);
                int size = items == null ? 0 : items.size();
                if (size == 0) {
                    cartItems = items;
                } else {
                    cartItems = new ArrayList<>();
                    for (BuyerCart cart : items) {
                        if (cart.getType() == 0 && cart.getProductSimpleInfo() != null) {
                            cartItems.add(cart);
                        }

                        if (cart.getType() == 1 && cart.getProductPackage() != null) {
                            cartItems.add(cart);
                        }
                    }
                }

                // cartItems is assigned before the code is checked; the code then picks between a
                // redraw (100) and a failure report (103).
                if ("0".equals(result.code)) {
                    uiHandler.obtainMessage(100).sendToTarget();
                } else {
                    Message msg = uiHandler.obtainMessage(103);
                    msg.obj = result;
                    msg.sendToTarget();
                }

                pendingRefresh = false;
            }
        });
    }

    /**
     * Stops a second recommendation fetch from starting while one runs; the task itself sets and
     * clears it.
     */
    private boolean recommendLoading = false;

    private void loadRecommend() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (recommendLoading) {
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                recommendLoading = true;
                ReqResult result = new ReqResult();
                // Replaces the list and posts 102 whatever the result code, so a failed fetch
                // simply feeds the adapter whatever the API returned.
                recommendProducts = ProductApi.getInstance()
                        .getRecommendedProducts(result);

                uiHandler.sendEmptyMessage(102);
                recommendLoading = false;
            }
        });
    }

    /**
     * Deletes every line in selectedCarts. Only if that succeeds are the extra ids of the product
     * lines added to favourites; packages are removed without being favourited. Example: a product
     * line with id 5 and extra id 301 plus a package line with id 7 gives deleteCarts([5, 7]) and
     * favourites [301].
     */
    private void moveSelectedToFavourite() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                List<Integer> selectedIds = new ArrayList<>();
                List<Integer> favouriteIds = new ArrayList<>();
                for (int i = 0; i < selectedCarts.size(); i++) {
                    BuyerCart cart = selectedCarts.get(i);
                    selectedIds.add(cart.getId());

                    if (cart.getType() == 0) {
                        favouriteIds.add(cart.getExtraId());
                    }
                }
                BuyerCartApi.getInstance().deleteCarts(selectedIds, result);

                if ("0".equals(result.code)) {
                    BuyerApi.getInstance().addFavouriteBatch(favouriteIds);

                    // Rebuilds the local list without the deleted ids, so the screen updates
                    // without another load; message 100 is posted in either outcome.
                    int size = cartItems == null ? 0 : cartItems.size();
                    List<BuyerCart> newItems = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        BuyerCart item = cartItems.get(i);
                        if (selectedIds.contains(item.getId())) {
                        } else {
                            newItems.add(item);
                        }
                    }
                    cartItems = newItems;
                }

                uiHandler.removeMessages(100);
                uiHandler.sendEmptyMessageDelayed(100, 50);

                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Returns a new list holding the same BuyerCart objects, so a later clear() of selectedCarts
     * leaves cartItems intact.
     */
    private List<BuyerCart> copyCartList() {
        List<BuyerCart> copiedList = new ArrayList<>();
        int size = cartItems == null ? 0 : cartItems.size();
        for (int i = 0; i < size; i++) {
            copiedList.add(cartItems.get(i));
        }
        return copiedList;
    }

    /**
     * Same flow as updateItemCount, but for the selection flag. On failure no redraw is posted and
     * no toast is shown; the loading indicator is still hidden.
     */
    private void updateSelected(final BuyerCart item, final int selected) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                BuyerCart cart = new BuyerCart(item);
                cart.setIsSelected(selected);
                BuyerCartApi.getInstance().modifyCart(cart, result);
                if ("0".equals(result.code)) {
                    item.setIsSelected(selected);

                    uiHandler.removeMessages(100);
                    uiHandler.sendEmptyMessageDelayed(100, 50);
                }

                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * ids are cart-line ids. On success the local list is rebuilt without them; the redraw is
     * posted either way.
     */
    private void deleteCarts(final List<Integer> ids) {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();

                BuyerCartApi.getInstance().deleteCarts(ids, result);

                if ("0".equals(result.code)) {
                    int size = cartItems == null ? 0 : cartItems.size();
                    List<BuyerCart> newItems = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        BuyerCart item = cartItems.get(i);
                        if (ids.contains(item.getId())) {
                        } else {
                            newItems.add(item);
                        }
                    }
                    cartItems = newItems;
                }

                uiHandler.removeMessages(100);
                uiHandler.sendEmptyMessageDelayed(100, 50);

                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * One bulk select-all or unselect-all call to the server; on success the same flag is copied
     * onto every local line.
     */
    private void setAllSelected(final int selected) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                if (selected == 1) {
                    BuyerCartApi.getInstance().selectAll(result);
                } else {
                    BuyerCartApi.getInstance().cancelSelectAll(result);
                }
                if ("0".equals(result.code)) {
                    int size = cartItems == null ? 0 : cartItems.size();
                    for (int i = 0; i < size; i++) {
                        cartItems.get(i).setIsSelected(selected);
                    }
                }

                uiHandler.removeMessages(100);
                uiHandler.sendEmptyMessageDelayed(100, 50);

                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Hides the scroll-to-top button while scrolling down and shows it again when scrolling up.
     */
    private SmartScrollView.OnScrollChangedListener scrollListener = new SmartScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollStart() {

        }

        @Override
        public void onScrollEnd() {

        }

        @Override
        public void onScrollDown() {
            topView.setVisibility(View.GONE);
        }

        @Override
        public void onScrollUp() {
            topView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and wires the listeners before the optional reload. The handler runs on
        // this same thread, so messages from refresh are handled only after this method returns,
        // by which time recommendLabel has been looked up.
        View rootView = inflater.inflate(R.layout.fragment_cart, null, false);

        cartListView = (ChildListView) rootView.findViewById(R.id.cart_list);
        recommendGridView = (ChildGridView) rootView.findViewById(R.id.recommend_product_list_view);
        loginView = rootView.findViewById(R.id.login);

        // Created before any listener or redraw can read it.
        selectedCarts = new ArrayList<>();

        cartAdapter = new CartAdapter();
        cartListView.setAdapter(cartAdapter);

        recommendAdapter = new HomepageProductAdapter(getActivity());
        recommendAdapter.setShowExtras(true);
        recommendGridView.setAdapter(recommendAdapter);

        bottomLayout = rootView.findViewById(R.id.bottom_ly);
        selectAllLayout = rootView.findViewById(R.id.select_all_ly);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.select_all);
        balanceLayout = rootView.findViewById(R.id.balance_ly);
        selectedPriceView = (TextView) rootView.findViewById(R.id.selected_price);
        gotoBalanceView = (TextView) rootView.findViewById(R.id.goto_balance);
        modifyLayout = rootView.findViewById(R.id.modify_ly);
        deleteSelectedView = rootView.findViewById(R.id.delete_selected);
        topView = rootView.findViewById(R.id.top);

        scrollView = (SmartScrollView) rootView.findViewById(R.id.smart_scrollview);
        scrollView.setScanScrollChangedListener(scrollListener);

        selectAllLayout.setOnClickListener(this);
        gotoBalanceView.setOnClickListener(this);
        deleteSelectedView.setOnClickListener(this);
        rootView.findViewById(R.id.move_to_favourite).setOnClickListener(this);
        loginView.setOnClickListener(this);
        gotoBalanceView.setOnClickListener(this);
        topView.setOnClickListener(this);
        rootView.findViewById(R.id.total_price_ly).setOnClickListener(this);
        rootView.findViewById(R.id.customerService).setOnClickListener(this);

        bindViews(rootView);

        initRefreshLayout(rootView, recommendGridView, true);

        // There is no paging: pulling for more only shows the bottom-of-list tip and ends the
        // spinner.
        swipeRefreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                getBaseActivity().sendToast(getResources().getString(R.string.bottom_tip));
                stopRefresh();
            }
        });

        if (needReload) {
            refresh();
        }

        // Shows whatever the static list still holds from an earlier instance, until a load
        // replaces it.
        cartAdapter.setData(cartItems);

        recommendLabel = rootView.findViewById(R.id.recommend_label);

        return rootView;
    }

    @Override
    public void onRetry() {
        reloadCart();
    }

    public void refresh() {
        reloadCart();
    }

    /**
     * Logged in: shows the list and bottom bar, forces mode 0 and redraws at once from the cached
     * list while loadCart fetches fresh data. Logged out: shows only the login prompt. Both paths
     * go on to call loadCart and loadRecommend.
     */
    public void reloadCart() {
        if (UserSession.isLoggedIn()) {
            loginView.setVisibility(View.GONE);
            cartListView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            editMode = 0;
            uiHandler.removeMessages(100);
            uiHandler.sendEmptyMessageDelayed(100, 0);
        } else {
            cartListView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            blankTipView.setVisibility(View.GONE);
        }
        loadCart();
        loadRecommend();
    }

    /**
     * Runs only in mode 0. Example: a selected product at 12.50 with count 3 and a selected
     * package at 100 with count 1 give totalPrice 137.50 and selectedCount 4; unselected lines add
     * nothing. Product prices depend on each line's sale way.
     */
    public void calculateTotal() {
        if (editMode != 0) {
            return;
        }

        selectedCount = 0;
        totalPrice = new BigDecimal(0);
        int count = cartItems != null ? cartItems.size() : 0;
        if (count > 0) {
            for (BuyerCart item : cartItems) {
                if (item.getIsSelected() == 1) {
                    selectedCount = selectedCount + item.getItemCount();

                    if (item.getType() == 0) {
                        ProductSimpleInfo info = item.getProductSimpleInfo();

                        totalPrice = totalPrice.add(info.getPriceBySaleType(item.getSaleWay()).multiply(
                                new BigDecimal(item.getItemCount())));
                    } else if (item.getType() == 1) {
                        totalPrice = totalPrice.add(item.getProductPackage().getPrice().multiply(
                                new BigDecimal(item.getItemCount())));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_balance:
                // Checkout reads the server-side flags, not selectedCarts, and passes the selected
                // lines to the order screen as one Serializable extra; an ArrayList is
                // Serializable.
                List<BuyerCart> selectedItems = new ArrayList<>();
                int size = cartItems == null ? 0 : cartItems.size();
                for (int i = 0; i < size; i++) {
                    BuyerCart cartItem = cartItems.get(i);
                    if (cartItem.getIsSelected() == 1) {
                        selectedItems.add(cartItem);
                    }
                }

                if (selectedItems.size() == 0) {
                    Toast.makeText(getActivity(), "未选中任何商品", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(getActivity(), ActivityOrderSubmit.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("buyer_cart_list", (Serializable) selectedItems);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            // The box is flipped first and its new state is acted on: mode 0 asks the server, and
            // mode 1 rebuilds selectedCarts locally and rebinds the rows.
            case R.id.select_all_ly:
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
                if (editMode == 0) {
                    setAllSelected(selectAllCheckBox.isChecked() ? 1 : 0);
                } else if (editMode == 1) {
                    if (selectAllCheckBox.isChecked()) {
                        selectedCarts = copyCartList();
                    } else {
                        selectedCarts.clear();
                    }
                    cartAdapter.notifyDataSetChanged();
                }

                break;

            case R.id.top:
                scrollView.smoothScrollTo(0, 0);
                break;

            case R.id.delete_selected:
                // The ids are collected before the confirm dialog opens, so the deletion uses the
                // selection as it stood at the tap.
                final int selectedSize = selectedCarts == null ? 0 : selectedCarts.size();
                if (selectedSize == 0) {
                    return;
                }

                final List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < selectedSize; i++) {
                    ids.add(selectedCarts.get(i).getId());
                }

                NetworkUtil.createDialogBuilder(getActivity())
                        .setMessage("确定要把这些商品从购物车里移除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCarts(ids);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                break;

            case R.id.move_to_favourite:
                // Unlike delete, the selected lines are read only when the user confirms, inside
                // moveSelectedToFavourite.
                if ((selectedCarts != null ? selectedCarts.size() : 0) == 0) {
                    return;
                }

                NetworkUtil.createDialogBuilder(getActivity())
                        .setMessage("确定要把这些商品移入到收藏夹吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moveSelectedToFavourite();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                break;

            case R.id.login:
                startActivity(new Intent(getActivity(), ActivityLoginV2.class));
                break;

            case R.id.customerService:
                // Uses the configured phone number when one is present and not blank; otherwise it
                // falls back to the built-in default.
                CustomService customService = CustomService.getInstance();
                String number = "400-000-0000";
                if (customService != null && !StringUtil.isBlank(customService.getCustomServicePhone())) {
                    number = customService.getCustomServicePhone();
                }
                showCallDialog(number);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
