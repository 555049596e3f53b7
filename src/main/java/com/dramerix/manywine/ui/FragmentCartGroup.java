/*
 * Shows the buyer's cart as a list of server-supplied groups, each with its own nested list of
 * items, under three tabs (all items, price-reduced items, often-bought items), with a
 * recommended-products grid below. Server changes such as selecting, changing a quantity, deleting
 * or moving to favourites run on the app executor and then call loadCartData; some do so only when
 * the reply code is "0". loadCartData re-fetches the groups and posts message 100, and the handler
 * then rebuilds the flattened lists, totals, tab labels and adapters. In normal mode each cart's
 * check state is its server isSelected flag. In edit mode it is the local selectedCarts list,
 * which delete and move-to-favourites use.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.dramerix.manywine.model.BuyerCartActivityInfo;
import com.dramerix.manywine.model.BuyerCartGroup;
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

// 功能:购物车
public class FragmentCartGroup extends BaseFragment implements View.OnClickListener {

    // tab
    private TextView allLabel;
    private TextView downPriceLabel;
    private TextView oftenBuyLabel;
    /**
     * Index of the visible tab: 0 shows every group, 1 the groups with price-reduced items and 2
     * the groups with often-bought items. switchTab, the group adapter and the select-all logic
     * all branch on this value.
     */
    private int currentTab = 0;

    // bottom
    private View bottomLayout;
    private View selectAllLayout;
    private CheckBox selectAllBox;
    private View balanceLayout;
    private TextView selectedPriceView;
    private TextView discountPriceView;
    private TextView gotoBalanceView;
    private View modifyLayout;
    private View deleteView;

    // top
    private View topView;

    // list
    private ChildListView cartListView;
    /**
     * Latest groups fetched by loadCartData. The field is static, so the list outlives this
     * fragment's view and onCreateView can hand it to the group adapter before a new fetch
     * returns. Each fetch reassigns it, the logged-out path clears it, and it may be null after an
     * empty reply.
     */
    private static List<BuyerCartGroup> allCartGroups;
    /**
     * Sum of the groups' total and discount amounts, and the summed item count of selected carts.
     * updatePriceSummary recomputes all three from zero on every rebuild.
     */
    private BigDecimal totalPrice;
    private BigDecimal discountPrice;
    private int selectedCount;

    // listAdapter
    private CartGroupAdapter groupAdapter;

    // grid
    private ChildGridView recommendGridView;
    private HomepageProductAdapter recommendAdapter;
    private List<HomepageModuleProduct> recommendProducts;
    private View recommendLabel;

    // default view
    private View loginView;

    /**
     * Stops loadRecommendProducts from starting a second fetch while one is running; the worker
     * task sets it and clears it.
     */
    private boolean loadingRecommend = false;

    /**
     * Flattened views of allCartGroups, rebuilt by rebuildLists. The three cart lists drive the
     * tab labels, totals and select-all state. The two group lists hold only groups that contain
     * at least one matching cart, and they back tabs 1 and 2.
     */
    private List<BuyerCart> allCarts;
    private List<BuyerCart> downPriceCarts;
    private List<BuyerCart> oftenBoughtCarts;
    private List<BuyerCartGroup> downPriceGroups;
    private List<BuyerCartGroup> oftenBoughtGroups;

    /**
     * Current mode, EDIT_MODE_NORMAL or EDIT_MODE_EDIT; toggleEditMode flips it and refreshView
     * resets it to normal.
     */
    private int editMode = 0;
    private static final int EDIT_MODE_NORMAL = 0;
    private static final int EDIT_MODE_EDIT = 1;
    /**
     * Local selection, used only in edit mode for delete and move-to-favourites; normal mode
     * ignores it and relies on each cart's isSelected flag. It is created empty in onCreateView
     * and emptied by showEditMode.
     */
    private List<BuyerCart> selectedCarts;

    /**
     * Not assigned in this class; onCreateView reads it and calls refresh straight away when it is
     * true.
     */
    public boolean needReload;

    /**
     * Receives results from the worker tasks so that views are touched on the handler's thread.
     * 100 rebuilds everything from allCartGroups, 102 fills the recommendation grid, 103 reports a
     * failed cart fetch and 104 toasts a failed quantity update. Created with no Looper argument,
     * it binds to the thread that constructs the fragment.
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Order matters here. rebuildLists runs first so that the mode, tab and select-all
            // updates read fresh flattened lists, and switchTab then hands the right group list to
            // the adapter.
            if (msg.what == 100) {
                rebuildLists();

                if (editMode == EDIT_MODE_NORMAL) {
                    showNormalMode();
                } else if (editMode == EDIT_MODE_EDIT) {
                    showEditMode();
                }

                switchTab(currentTab);

                // Picks the placeholder to show. If groups exist, the empty tip is hidden. With no
                // groups and no login, the login prompt is shown. With no groups while logged in,
                // the empty tip is shown instead.
                if (allCartGroups != null && allCartGroups.size() > 0) {
                    blankTipView.setVisibility(View.GONE);
                } else if (!UserSession.isLoggedIn()) {
                    loginView.setVisibility(View.VISIBLE);
                    loginView.setVisibility(View.VISIBLE);
                } else {
                    blankTipView.setVisibility(View.VISIBLE);
                    loginView.setVisibility(View.GONE);
                }
                loadingView.setVisibility(View.GONE);
                stopRefresh();
            } else if (msg.what == 102) {
                recommendAdapter.setProducts(recommendProducts);
                if (recommendAdapter.getCount() > 0) {
                    recommendLabel.setVisibility(View.VISIBLE);
                } else {
                    recommendLabel.setVisibility(View.GONE);
                }
            }
            // 加载失败提示
            else if (msg.what == 103) {
                // A failed fetch keeps the groups already on screen, and showResult gets them
                // together with the failing result.
                stopRefresh();
                ReqResult reqResult = (ReqResult) msg.obj;
                showResult(allCartGroups, reqResult);
            } else if (msg.what == 104) {// 更新商品数量失败
                String m = (String) msg.obj;
                Toast.makeText(getActivity(), m, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Changes one cart's checked state on the server in normal mode. The request carries a copy
     * holding the new flag, so the listed cart changes only after the server answers with code
     * "0", and the data is then reloaded. On failure nothing is reloaded and no message is shown.
     * The loading indicator is raised before the task and lowered at its end either way.
     */
    private void updateSelection(final BuyerCart cart, final int isSelected) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            public void run() {
                ReqResult reqResult = new ReqResult();
                BuyerCart c = new BuyerCart(cart);
                c.setIsSelected(isSelected);
                BuyerCartApi.getInstance().modifyCart(c, reqResult);
                if ("0".equals(reqResult.code)) {
                    cart.setIsSelected(isSelected);
                    loadCartData();
                }
                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Sends a new quantity for one cart with the same copy-then-commit steps as updateSelection.
     * On success the local cart takes the count and the data is reloaded. Otherwise the server's
     * message is posted as message 104, so the handler toasts it on its own thread.
     */
    private void updateItemCount(final BuyerCart cart, final int count) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }
        getBaseActivity().sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            public void run() {
                ReqResult reqResult = new ReqResult();
                BuyerCart c = new BuyerCart(cart);
                c.setItemCount(count);
                BuyerCartApi.getInstance().modifyCart(c, reqResult);
                if ("0".equals(reqResult.code)) {
                    cart.setItemCount(count);
                    loadCartData();
                } else {
                    Message msg = new Message();
                    msg.what = 104;
                    msg.obj = reqResult.message;
                    handler.sendMessage(msg);
                }
                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Opens a dialog to type a quantity for one cart. The plus and minus buttons step by the
     * cart's mini scale. A text watcher keeps the minus button and the upper limit in line with
     * the minimum and Config's maximum. Confirm rounds the value, checks it and sends it through
     * updateItemCount. itemCount must be a decimal integer string, because it is parsed without a
     * guard when the dialog opens.
     */
    private void showQuantityDialog(final BuyerCart cart, String itemCount) {
        AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(getBaseActivity());
        View v = LayoutInflater.from(getBaseActivity()).inflate(
                R.layout.cart_num_input, null);
        final EditText input = (EditText) v.findViewById(R.id.input);
        View confirm = v.findViewById(R.id.confirm);
        View cancel = v.findViewById(R.id.cancel);
        View increase = v.findViewById(R.id.increase_num);
        View decrease = v.findViewById(R.id.decrease_num);
        // setContentView on the window is called only after show, once the dialog has been
        // created, so the custom layout replaces the content the builder produced.
        final Dialog dialog = builder.create();
        dialog.show();

        dialog.getWindow().setContentView(v);
        // Clearing these two flags lets the EditText in the custom view take focus and receive the
        // soft keyboard inside the alert dialog window.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The starting text gets the cursor at its end, and select-all-on-focus lets a new number
        // overwrite it when the field is tapped.
        input.setText(itemCount);
        input.setSelection(input.getText().length());
        input.setSelectAllOnFocus(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getBaseActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The minimum comes from miniQuantityOf. The minus button starts disabled when the current
        // count is already at or under it.
        final int min = miniQuantityOf(cart);
        if (Integer.valueOf(itemCount) <= min) {
            decrease.setEnabled(false);
        }
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text that does not parse leaves inputCount at 0, which then goes through the
                // rounding and the minimum check below.
                int inputCount = 0;
                try {
                    inputCount = Integer.valueOf(input.getText().toString());
                } catch (Exception e) {

                }

                // For type 0 carts with more than one bottle per box, the count is rounded down to
                // whole boxes by integer division. Example: 25 typed with 6 per box gives 25 / 6 =
                // 4, times 6 = 24. Typing 5 gives 0, which then meets the minimum check.
                if (cart.getType() == 0 && cart.getProductSimpleInfo().getBottlesPerBox() > 1)
                    inputCount = inputCount / cart.getProductSimpleInfo().getBottlesPerBox() * cart.getProductSimpleInfo().getBottlesPerBox() ;

                    // A count under the minimum gets a toast naming the minimum and the unit, and
                    // the dialog stays open so the user can correct it.
                    if (inputCount < min) {
                        Toast.makeText(getBaseActivity(), "起售数量不少于" + min + cart.getUnit(),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                // The rounded value is written back and sent, and the dialog closes without
                // waiting for the server; the outcome arrives later through the reload or message
                // 104.
                input.setText(String.valueOf(inputCount));
                updateItemCount(cart, inputCount);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Adds one mini scale step to the typed count. Non-numeric text is ignored, and a sum
        // above Config's maximum is pulled back by the text watcher.
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int inputCount = Integer.valueOf(input.getText().toString()) + cart.getMiniScale();
                    input.setText(String.valueOf(inputCount));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {

                }

            }
        });

        // Subtracts one mini scale step. The lower bound is enforced elsewhere: the text watcher
        // disables this button at or under the minimum, and confirm rejects smaller values.
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int inputCount = Integer.valueOf(input.getText().toString()) - cart.getMiniScale();
                    input.setText(String.valueOf(inputCount));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {

                }
            }
        });

        // Keeps the buttons and the limit in step with whatever lands in the field, whether typed
        // or set by the plus and minus buttons.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int count = Integer.valueOf(s.toString());
                    // Minus stays enabled only while the count is strictly above the minimum. With
                    // a minimum of 6, a count of 6 disables it and 12 enables it.
                    if (count <= min) {
                        decrease.setEnabled(false);
                    } else {
                        decrease.setEnabled(true);
                    }
                    // Clamps the count to Config's maximum. setText re-enters this method with the
                    // maximum itself, which is not greater than the maximum, so the clamp runs
                    // once and stops. With a maximum of 999, typing 1500 becomes 999.
                    if (count > Config.getProductMaxQuantity()) {
                        input.setText(String.valueOf(Config.getProductMaxQuantity()));
                        input.setSelection(input.getText().toString().length());
                    }
                } catch (Exception e) {
                }

            }
        });
    }


    /**
     * Rebuilds selectedCarts without any cart whose id appears in carts, matching by id rather
     * than by object. It does nothing when either list is null or empty, so selectedCarts stays as
     * it was.
     */
    private void removeFromSelected(List<BuyerCart> carts) {
        if (selectedCarts != null && selectedCarts.size() != 0
                && carts != null && carts.size() != 0) {
            List<BuyerCart> newSelected = new ArrayList<>();
            for (BuyerCart nc : selectedCarts) {
                boolean exists = false;
                for (BuyerCart oc : carts) {
                    if (nc.getId() == oc.getId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    newSelected.add(nc);
                }
            }
            selectedCarts = newSelected;
        }
    }

    /**
     * Adds each cart from carts whose id is not yet in selectedCarts, creating the list if needed,
     * so adding the same group twice leaves no duplicates.
     */
    private void addToSelected(List<BuyerCart> carts) {
        if (carts != null && carts.size() != 0) {
            if (selectedCarts == null) {
                selectedCarts = new ArrayList<>();
            }
            for (BuyerCart nc : carts) {
                boolean exists = false;
                for (BuyerCart oc : selectedCarts) {
                    if (oc.getId() == nc.getId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    selectedCarts.add(nc);
                }
            }
        }
    }

    /**
     * Tells whether every cart in the given list counts as checked in the current mode; a null or
     * empty list counts as not selected. Normal mode checks each cart's isSelected flag, and edit
     * mode checks that each cart's id is present in selectedCarts.
     */
    private boolean isAllSelected(List<BuyerCart> currentCarts) {
        boolean isSelected = false;

        if (currentCarts == null || currentCarts.size() == 0) {
            return isSelected;
        }

        if (editMode == EDIT_MODE_NORMAL) {
            for (BuyerCart c : currentCarts) {
                if (c.getIsSelected() == 0) {
                    return isSelected;
                }
            }
            isSelected = true;
        } else if (editMode == EDIT_MODE_EDIT) {
            if (selectedCarts == null || selectedCarts.size() == 0) {
                return isSelected;
            }
            // A selection smaller than the list cannot cover it, so the id scan is skipped. A
            // larger one still goes through the scan, since it may hold carts from other groups.
            if (selectedCarts.size() < currentCarts.size()) {
                return isSelected;
            }
            for (BuyerCart nc : currentCarts) {
                boolean exists = false;
                for (BuyerCart oc : selectedCarts) {
                    if (nc.getId() == oc.getId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    return isSelected;
                }
            }
            isSelected = true;
        }

        return isSelected;
    }

    /**
     * Each tab title shows the size of its flattened list, so rebuildLists must create the lists
     * before this runs.
     */
    private void updateTabLabels() {
        allLabel.setText("全部(" + allCarts.size() + ")");
        downPriceLabel.setText("降价(" + downPriceCarts.size() + ")");
        oftenBuyLabel.setText("常买(" + oftenBoughtCarts.size() + ")");
    }

    /**
     * Turns allCartGroups into the three flattened cart lists and the two filtered group lists,
     * reusing list objects that already exist. It then refreshes the tab labels and the bottom
     * price summary. With no groups, every list ends up empty but not null.
     */
    private void rebuildLists() {
        if (allCarts == null) {
            allCarts = new ArrayList<>();
        } else {
            allCarts.clear();
        }
        if (downPriceCarts == null) {
            downPriceCarts = new ArrayList<>();
        } else {
            downPriceCarts.clear();
        }
        if (oftenBoughtCarts == null) {
            oftenBoughtCarts = new ArrayList<>();
        }
        oftenBoughtCarts.clear();

        if (downPriceGroups == null) {
            downPriceGroups = new ArrayList<>();
        } else {
            downPriceGroups.clear();
        }
        if (oftenBoughtGroups == null) {
            oftenBoughtGroups = new ArrayList<>();
        } else {
            oftenBoughtGroups.clear();
        }

        // Each group adds all its carts to allCarts and its filtered carts to the other two lists.
        // A group joins a filtered group list only if it reports having a matching cart.
        if (allCartGroups != null && allCartGroups.size() > 0) {
            for (BuyerCartGroup bg : allCartGroups) {
                allCarts.addAll(bg.getBuyerCarts());
                downPriceCarts.addAll(bg.getDownPriceBuyerCarts());
                oftenBoughtCarts.addAll(bg.getOftenBoughtBuyerCarts());

                if (bg.hasDownPriceCart()) {
                    downPriceGroups.add(bg);
                }
                if (bg.hasOftenBoughtCart()) {
                    oftenBoughtGroups.add(bg);
                }
            }
        }
        updateTabLabels();
        updatePriceSummary();
    }

    /**
     * Fills the bottom bar. The item count sums the quantities of carts flagged selected, while
     * the money totals come from the groups' own amounts, not from the carts. Example: selected
     * carts with counts 2 and 3 give 5, and the checkout button shows (5) on a second line; with
     * nothing selected the count is left off.
     */
    private void updatePriceSummary() {
        int allCount = allCarts == null ? 0 : allCarts.size();

        selectedCount = 0;
        totalPrice = new BigDecimal(0);
        discountPrice = new BigDecimal(0);
        for (int i = 0; i < allCount; i++) {
            BuyerCart cart = allCarts.get(i);
            if (cart.getIsSelected() == 1) {
                selectedCount += cart.getItemCount();
            }
        }
        // Group amounts are read only when there is at least one cart, so an empty cart shows both
        // amounts as 0.
        if (allCount > 0) {
            for (BuyerCartGroup bg : allCartGroups) {
                totalPrice = totalPrice.add(bg.getTotalAmount());
                discountPrice = discountPrice.add(bg.getDiscountAmount());
            }
        }

        selectedPriceView.setText("¥" + totalPrice.toString());
        discountPriceView.setText("¥" + discountPrice.toString());

        if (selectedCount > 0) {
            gotoBalanceView.setText("去结算\n（" + selectedCount + "）");
        } else {
            gotoBalanceView.setText("去结算");
        }
    }

    /**
     * Records the tab, highlights its label, gives the group adapter the matching group list and
     * refreshes the select-all box. Group rows read currentTab when they bind, so it is set first.
     */
    private void switchTab(int tab) {
        currentTab = tab;

        allLabel.setSelected(currentTab == 0);
        downPriceLabel.setSelected(currentTab == 1);
        oftenBuyLabel.setSelected(currentTab == 2);

        if (currentTab == 0) {
            groupAdapter.setGroups(allCartGroups);
        } else if (currentTab == 1) {
            groupAdapter.setGroups(downPriceGroups);
        } else if (currentTab == 2) {
            groupAdapter.setGroups(oftenBoughtGroups);
        }

        refreshSelectAllState(editMode);
    }

    /**
     * Applies normal mode: the title action shows the manage label, the checkout bar is shown and
     * the edit bar is hidden. It returns early when the activity or its title view is absent.
     */
    private void showNormalMode() {
        if (getBaseActivity() == null || getBaseActivity().titleTextView == null)
            return;
        getBaseActivity().titleTextView.setText("管理");
        balanceLayout.setVisibility(View.VISIBLE);
        modifyLayout.setVisibility(View.GONE);

        refreshSelectAllState(EDIT_MODE_NORMAL);

    }

    /**
     * Applies edit mode with a fresh, empty selection. Every rebuild in edit mode clears
     * selectedCarts before the select-all box is updated, including the rebuild queued by
     * toggleEditMode and any rebuild after a reload.
     */
    private void showEditMode() {
        selectedCarts.clear();
        getBaseActivity().titleTextView.setText("完成");
        balanceLayout.setVisibility(View.GONE);
        modifyLayout.setVisibility(View.VISIBLE);

        refreshSelectAllState(EDIT_MODE_EDIT);
    }

    /**
     * Binds the carts of one group inside a nested list. CartGroupAdapter makes a new instance for
     * every group row and reads the public carts field back to set the group check box and to
     * select the group.
     */
    private class CartItemAdapter extends BaseAdapter {
        public List<BuyerCart> carts;

        private class CartItemHolder {
            public View selectArea;
            public CheckBox selectBox;

            public View productLayout;
            public ImageView productImage;
            public TextView productName;
            public TextView productNote;
            public TextView pricePart1;
            public TextView pricePart2;
            public View decreaseButton;
            public View increaseButton;
            public TextView quantityView;
            public TextView unitView;
            public TextView englishNameView;
            public TextView sellingPointView;//卖点
            public TextView agingView;// 保质期

            public CartItemHolder(View v) {
                selectBox = (CheckBox) v.findViewById(R.id.item_choiced);
                selectArea = v.findViewById(R.id.item_choiced_ly);

                productLayout = v.findViewById(R.id.product_ly);
                productImage = (ImageView) v.findViewById(R.id.product_img_view);
                productName = (TextView) v.findViewById(R.id.product_name);
                productNote = (TextView) v.findViewById(R.id.product_note);
                pricePart1 = (TextView) v.findViewById(R.id.price_part1);
                pricePart2 = (TextView) v.findViewById(R.id.price_part2);
                decreaseButton = v.findViewById(R.id.decrease_num);
                increaseButton = v.findViewById(R.id.increase_num);
                quantityView = (TextView) v.findViewById(R.id.product_nums);
                unitView = (TextView) v.findViewById(R.id.unit);
                englishNameView = (TextView) v.findViewById(R.id.product_eng_name);
                sellingPointView = (TextView) v.findViewById(R.id.tv_sell_point);
                agingView = (TextView) v.findViewById(R.id.tv_agint);
            }
        }

        /**
         * Handles the plus or minus button for one cart: it adds step to the current count,
         * refuses results under the minimum with a toast, and otherwise sends the new count.
         * Example: count 12, step -6, minimum 6 gives 6, which is sent; from 6 the same step gives
         * 0, which is refused.
         */
        private class QuantityStepListener implements View.OnClickListener {
            private BuyerCart cart;
            private int step;

            public QuantityStepListener(BuyerCart c, int s) {
                step = s;
                cart = c;
            }

            public void onClick(View v) {
                int newCount = cart.getItemCount() + step;

                int min = miniQuantityOf(cart);
                if (newCount < min) {
                    Toast.makeText(
                            getBaseActivity(),
                            "起售数量不少于" + min
                                    + cart.getUnit(), Toast.LENGTH_SHORT).show();
                    return;
                }
                updateItemCount(cart, newCount);
            }
        }

        /**
         * Hides the view when the text is blank instead of leaving it empty, and otherwise makes
         * it visible again, because a recycled row may have hidden it.
         */
        private void setTextOrHide(TextView v, String str) {
            if (StringUtil.isBlank(str)) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
                v.setText(str);
            }
        }

        public void setCarts(List<BuyerCart> carts) {
            this.carts = carts;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return carts == null ? 0 : carts.size();
        }

        @Override
        public Object getItem(int position) {
            return carts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the view holder stored in the tag, so every field and listener
         * is set again for the current cart; otherwise a recycled row would keep listeners bound
         * to another cart.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CartItemHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_cart, parent, false);
                holder = new CartItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CartItemHolder) convertView.getTag();
            }
            final BuyerCart cart = carts.get(position);
            // Normal mode shows the server flag. Edit mode shows membership in selectedCarts using
            // the list's contains, which relies on the carts' equals.
            if (editMode == EDIT_MODE_NORMAL) {
                holder.selectBox.setChecked(cart.getIsSelected() == 1);
            } else if (editMode == EDIT_MODE_EDIT) {
                holder.selectBox.setChecked(selectedCarts.contains(cart));
            }

            // Type 0 carts are drawn from their ProductSimpleInfo and type 1 carts from their
            // ProductPackage.
            if (cart.getType() == 0) {
                holder.productLayout.setVisibility(View.VISIBLE);
                int itemCount = cart.getItemCount();

                final ProductSimpleInfo info = cart.getProductSimpleInfo();
                String thumbImage = info.getThumbnail();
                if (!StringUtil.isBlank(thumbImage)) {
                    ImageLoader.getInstance().displayImage(
                            "https://images.example/" + thumbImage,
                            holder.productImage);
                }

                holder.productName.setText(info.getProductName());
                // The price is split into an integer part and a decimal part with a unit suffix,
                // each formatted by PriceFormatter from the price for this cart's sale way.
                holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(info.getPriceBySaleType(cart.getSaleWay())));
                String unit = info.getUnit();
                // The unit gets a leading slash only when it is not blank.
                if (!StringUtil.isBlank(unit)) {
                    unit = "/" + unit;
                }
                holder.pricePart2.setText(PriceFormatter.formatDecimalPart(info.getPriceBySaleType(cart.getSaleWay())) + unit);

                holder.unitView.setText(info.getUnit());
                holder.quantityView.setText(itemCount + "");

                // Items flagged as materiel get a fixed note in place of the sale-way description.
                if (cart.getProductSimpleInfo().getMateriel() == 1) {
                    holder.productNote.setText("物料");
                } else {
                    setTextOrHide(holder.productNote, info.getProductDesc(cart.getSaleWay()));
                }

                setTextOrHide(holder.englishNameView, info.getProductEnName());
                setTextOrHide(holder.sellingPointView, info.getSellingPoint());
                setTextOrHide(holder.agingView, info.getAging());

                holder.productImage
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(),
                                        ActivityProductDetail.class);
                                intent.putExtra("product_id", info.getProductId());
                                // The count passed to the detail screen is read back from the
                                // quantity text, so it matches what the row shows.
                                intent.putExtra("product_count", Integer.valueOf(holder.quantityView.getText().toString()));
                                startActivity(intent);
                            }
                        });
            } else if (cart.getType() == 1) {
                ProductPackage pkg = cart.getProductPackage();
                holder.productLayout.setVisibility(View.VISIBLE);

                holder.productName.setText(pkg.getName());
                holder.quantityView.setText(cart.getItemCount() + "");

                if (!StringUtil.isBlank(pkg.getThumbnail())) {
                    ImageLoader.getInstance().displayImage(
                            "https://images.example/" + pkg.getThumbnail(),
                            holder.productImage);
                }

                holder.productNote.setText(pkg.getDescription());
                holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(pkg.getPrice()));
                holder.pricePart2.setText(PriceFormatter.formatDecimalPart(pkg.getPrice()) + "/套");
                holder.unitView.setText("套");
                holder.productImage
                        .setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(),
                                        ActivityPackageDetail.class);
                                intent.putExtra("package_id", cart.getExtraId());
                                startActivity(intent);
                            }
                        });
            }

            // Minus is enabled only while the shown quantity is above the minimum; text that does
            // not parse counts as 0 and disables it.
            if (parseQuantity(holder.quantityView) > miniQuantityOf(cart)) {
                holder.decreaseButton.setEnabled(true);
            } else {
                holder.decreaseButton.setEnabled(false);
            }

            // Flips the box first, then acts on the new state. Normal mode sends it to the server,
            // while edit mode changes selectedCarts locally and redraws this group's rows.
            holder.selectArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.selectBox.setChecked(!holder.selectBox.isChecked());
                    if (editMode == EDIT_MODE_NORMAL) {
                        updateSelection(cart, holder.selectBox.isChecked() ? 1 : 0);
                    } else if (editMode == EDIT_MODE_EDIT) {
                        if (holder.selectBox.isChecked()) {
                            selectedCarts.add(cart);
                        } else {
                            selectedCarts.remove(cart);
                        }

                        // Sets the bottom select-all box by comparing the size of the whole
                        // selection with this group's row count.
                        int cnum = getCount();
                        if (selectedCarts.size() < cnum) {
                            selectAllBox.setChecked(false);
                        } else {
                            selectAllBox.setChecked(true);
                        }
                        notifyDataSetChanged();
                    }
                }
            });

            // Listeners are rebuilt on every bind, with the cart's mini scale as the step in
            // either direction.
            holder.decreaseButton.setOnClickListener(new QuantityStepListener(cart,
                    -(cart.getMiniScale())));
            holder.increaseButton.setOnClickListener(new QuantityStepListener(cart,
                    cart.getMiniScale()));
            // Tapping the number opens the quantity dialog seeded with the shown count, so that
            // text must be numeric.
            holder.quantityView.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            showQuantityDialog(cart, holder.quantityView.getText()
                                    .toString());
                        }
                    });
            return convertView;
        }
    }


    /**
     * Checks or unchecks every cart on the server in one call. On code "0" the local flags follow,
     * and the data is reloaded whatever the result.
     */
    private void selectAllOnServer(final int isSelected) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            public void run() {
                ReqResult reqResult = new ReqResult();
                if (isSelected == 1) {
                    BuyerCartApi.getInstance().selectAll(reqResult);
                } else {
                    BuyerCartApi.getInstance().cancelSelectAll(reqResult);
                }

                if ("0".equals(reqResult.code)) {
                    int allCount = allCarts == null ? 0 : allCarts.size();
                    for (int i = 0; i < allCount; i++) {
                        BuyerCart cart = allCarts.get(i);
                        cart.setIsSelected(isSelected);
                    }
                }
                loadCartData();
                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Binds one row per group: a coupon button, an activity or group-type header, a nested item
     * list for the current tab and a group check box.
     */
    private class CartGroupAdapter extends BaseAdapter {
        private List<BuyerCartGroup> groups;

        public void setGroups(List<BuyerCartGroup> groups) {
            this.groups = groups;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CartGroupHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_cart_group, parent, false);
                holder = new CartGroupHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CartGroupHolder) convertView.getTag();
            }

            // The coupon button appears only when the group lists coupon ids, and it opens a
            // coupon dialog fragment with those ids.
            final BuyerCartGroup group = groups.get(position);
            List<Integer> couponIds = group.getCouponIds();
            if (couponIds == null || couponIds.size() == 0) {
                holder.couponButton.setVisibility(View.GONE);
            } else {
                holder.couponButton.setVisibility(View.VISIBLE);
                holder.couponButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DlgFragmentCoupon.newInstance(
                                getBaseActivity(),
                                group.getCouponIds()).show(
                                getBaseActivity().getFragmentManager(),
                                "sks");
                    }
                });
            }

            // Group type 1 shows the activity header: its rule, tag and promotion text, plus a
            // link that opens ActivityCouponOrder for the activity id. Other types hide all of
            // that and show the group's type description.
            if (group.getGroupType() == 1) {
                holder.groupTypeDescView.setVisibility(View.GONE);
                holder.activityRuleView.setVisibility(View.VISIBLE);
                holder.activityLayout.setVisibility(View.VISIBLE);
                holder.activityTypeButton.setVisibility(View.VISIBLE);

                holder.collectBillView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBaseActivity().startActivity(
                                com.dramerix.manywine.ui.ActivityCouponOrder
                                        .createIntent(
                                                getBaseActivity(),
                                                group.getActivityInfo()
                                                        .getActivityId()));
                    }
                });
                // Activity texts are set only when activity info is present. The promotion line
                // prefers the extra promotion text and falls back to the current promotion text
                // when that is blank.
                BuyerCartActivityInfo activity = group.getActivityInfo();
                if (activity != null) {
                    holder.activityRuleView.setText(Html.fromHtml("<font color=#EC1B2E>*  </font>" + activity.getActivityFirstRule()));
                    holder.activityTypeButton.setText(activity
                            .getActivityTag());

                    if(!StringUtil.isBlank(activity.getMorePromotionInfo())){
                        holder.activityPromoView.setText(activity
                                .getMorePromotionInfo());
                    }else {
                        holder.activityPromoView.setText(activity
                                .getCurrentPromotionInfo());
                    }
                }
            } else {
                holder.activityRuleView.setVisibility(View.GONE);
                holder.activityLayout.setVisibility(View.GONE);
                holder.activityTypeButton.setVisibility(View.GONE);
                holder.groupTypeDescView.setVisibility(View.VISIBLE);
                holder.groupTypeDescView.setText(group.getGroupTypeDesc());
            }

           // A fresh item adapter on every bind keeps the nested rows tied to this group;
           // currentTab decides which of the group's cart lists it gets.
           final CartItemAdapter adapter = new CartItemAdapter();
            holder.cartListView.setAdapter(adapter);
            if (currentTab == 0){
                List<BuyerCart> buyerCarts = group.getBuyerCarts();
                adapter.setCarts(buyerCarts);
            } else if (currentTab == 1) {
                List<BuyerCart> buyerCarts = group.getDownPriceBuyerCarts();
                adapter.setCarts(buyerCarts);
            } else if (currentTab == 2) {
                List<BuyerCart> buyerCarts = group.getOftenBoughtBuyerCarts();
                adapter.setCarts(buyerCarts);
            }
            // The group box is checked when isAllSelected finds every cart shown in this group
            // checked in the current mode.
            holder.selectBox.setChecked(isAllSelected(adapter.carts));

            // Tapping the group area flips its box and applies the new state to every cart shown
            // in the group through selectCarts.
            holder.selectArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.selectBox.setChecked(!holder.selectBox.isChecked());
                    selectCarts(adapter.carts, holder.selectBox.isChecked());
                }
            });

            return convertView;
        }

        private class CartGroupHolder {
            public View selectArea;
            public CheckBox selectBox;
            public TextView activityRuleView;
            public View couponButton;
            public View activityLayout;
            public Button activityTypeButton;
            public TextView activityPromoView;
            public View collectBillView;
            public ChildListView cartListView;
            public TextView groupTypeDescView;

            public CartGroupHolder(View v) {
                selectArea = v.findViewById(R.id.item_choiced_ly);
                selectBox = (CheckBox) v.findViewById(R.id.item_choiced);
                activityRuleView = (TextView) v.findViewById(R.id.activity_rule_tv);
                couponButton = v.findViewById(R.id.coupon_btn);
                activityLayout = v.findViewById(R.id.activity_ly);
                activityTypeButton = (Button) v
                        .findViewById(R.id.activity_type_btn);
                activityPromoView = (TextView) v
                        .findViewById(R.id.activity_promo_tv);
                collectBillView = v.findViewById(R.id.collect_bill_txt);
                cartListView = (ChildListView) v.findViewById(R.id.cart_list);
                groupTypeDescView = (TextView) v.findViewById(R.id.group_type_desc);
            }
        }
    }

    /**
     * Deletes carts by id on the server. Without a network it returns with no toast, unlike the
     * selection calls. On success the deleted ids are filtered out of allCarts. The data is
     * reloaded in every case, so rebuildLists later refills allCarts from the fetched groups.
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
            public void run() {
                ReqResult reqResult = new ReqResult();
                BuyerCartApi.getInstance().deleteCarts(ids, reqResult);
                if ("0".equals(reqResult.code)) {
                    int allCount = allCarts == null ? 0 : allCarts.size();
                    List<BuyerCart> newCarts = new ArrayList<>();
                    for (int i = 0; i < allCount; i++) {
                        BuyerCart cart = allCarts.get(i);
                        if (!ids.contains(cart.getId())) {
                            newCarts.add(cart);
                        }
                    }
                    allCarts = newCarts;
                }
                loadCartData();
                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Fetches the cart groups and passes the outcome to the handler. Without a network it reports
     * a made-up failure with code "1" through showResult and keeps the current groups. When logged
     * out it empties the static group list and redraws. If a fetch is already running, the call
     * only calls stopRefresh.
     */
    private void loadCartData() {
        if (!NetworkUtil.isNetworkAvailable()) {
            LogUtil.logDebug("FragmentHome", "current net is not available");
            ReqResult reqResult = new ReqResult();
            reqResult.code = "1";
            showResult(allCartGroups, reqResult);
            stopRefresh();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            if (allCartGroups != null) {
                allCartGroups.clear();
            }
            groupAdapter.notifyDataSetChanged();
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
                // pendingRefresh is raised at the start of the worker task and lowered after the
                // handler message has been posted.
                pendingRefresh = true;
                ReqResult reqResult = new ReqResult();
                List<BuyerCartGroup> buyerCartGroups = BuyerCartApi.getInstance().listGroups(reqResult);
                // A non-empty reply is copied into a new list. An empty or null reply is stored as
                // returned, so allCartGroups can be null afterwards.
                int count = buyerCartGroups == null ? 0 : buyerCartGroups.size();
                if (count == 0) {
                    allCartGroups = buyerCartGroups;
                } else {
                    allCartGroups = new ArrayList<>();
                    for (BuyerCartGroup g : buyerCartGroups) {
                        allCartGroups.add(g);
                    }
                }

                // Code "0" posts message 100 to rebuild the screen; any other code posts 103
                // carrying the result for showResult.
                if ("0".equals(reqResult.code)) {
                    handler.obtainMessage(100).sendToTarget();
                } else {
                    Message msg = handler.obtainMessage(103);
                    msg.obj = reqResult;
                    msg.sendToTarget();
                }
                pendingRefresh = false;
            }
        });
    }


    /**
     * Fetches recommended products on the executor, one fetch at a time, and posts message 102
     * whether or not the request succeeded. Without a network it returns with no message.
     */
    private void loadRecommendProducts() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        if (loadingRecommend) {
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            public void run() {
                loadingRecommend = true;
                ReqResult reqResult = new ReqResult();
                recommendProducts = ProductApi.getInstance()
                        .getRecommendedProducts(reqResult);
                handler.sendEmptyMessage(102);
                loadingRecommend = false;
            }
        });
    }

    public void refresh() {
        refreshView();
    }

    /**
     * Hides the back-to-top view while scrolling down and shows it while scrolling up; the start
     * and end of a scroll are ignored.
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

    /**
     * Inflates the layout, wires the adapters and click listeners, draws the first tab from
     * whatever groups are already held, and sets up the pull-to-refresh layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cart_group,
                null, false);

        cartListView = (ChildListView) rootView.findViewById(R.id.cart_group_list);
        recommendGridView = (ChildGridView) rootView.findViewById(R.id.recommend_product_list_view);
        loginView = rootView.findViewById(R.id.login);

        // selectedCarts must exist before any bind in edit mode, since the item adapter and
        // refreshSelectAllState use it with no null check.
        selectedCarts = new ArrayList<>();

        groupAdapter = new CartGroupAdapter();
        cartListView.setAdapter(groupAdapter);

        recommendAdapter = new HomepageProductAdapter(
                getActivity());
        recommendAdapter.setShowExtras(true);
        recommendGridView
                .setAdapter(recommendAdapter);

        // bottom
        bottomLayout = rootView.findViewById(R.id.bottom_ly);
        selectAllLayout = rootView.findViewById(R.id.select_all_ly);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.select_all);
        balanceLayout = rootView.findViewById(R.id.balance_ly);
        selectedPriceView = (TextView) rootView
                .findViewById(R.id.selected_price);
        discountPriceView = (TextView) rootView
                .findViewById(R.id.discount_price);
        gotoBalanceView = (TextView) rootView
                .findViewById(R.id.goto_balance);

        modifyLayout = rootView.findViewById(R.id.modify_ly);
        deleteView = rootView
                .findViewById(R.id.delete_selected);

        // top
        topView = rootView.findViewById(R.id.top);
        scrollView = (SmartScrollView) rootView.findViewById(R.id.smart_scrollview);
        scrollView.setScanScrollChangedListener(scrollListener);
        selectAllLayout.setOnClickListener(this);
        gotoBalanceView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        rootView.findViewById(R.id.move_to_favourite)
                .setOnClickListener(this);
        loginView.setOnClickListener(this);
        gotoBalanceView.setOnClickListener(this);
        topView.setOnClickListener(this);
        rootView.findViewById(R.id.total_price_ly).setOnClickListener(this);
        rootView.findViewById(R.id.customerService).setOnClickListener(this);

        allLabel = (TextView) rootView.findViewById(R.id.all_label);
        downPriceLabel = (TextView) rootView.findViewById(R.id.down_price_label);
        oftenBuyLabel = (TextView) rootView.findViewById(R.id.often_buy_label);
        allLabel.setOnClickListener(this);
        downPriceLabel.setOnClickListener(this);
        oftenBuyLabel.setOnClickListener(this);

        // Runs before any fetch. The flattened lists may still be null here, and
        // refreshSelectAllState treats that as an empty tab.
        switchTab(currentTab);

        bindViews(rootView);

        initRefreshLayout(rootView, recommendGridView, true);
        // Pulling to load more only shows the bottom-of-list tip and ends the refresh.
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

        // Groups from an earlier fetch, held in the static field, are shown at once, before any
        // reload started above has finished.
        groupAdapter.setGroups(allCartGroups);
        recommendLabel = rootView.findViewById(R.id.recommend_label);
        return rootView;
    }

    @Override
    public void onRetry() {
        refreshView();
    }


    /**
     * Brings the screen in line with the login state and starts both fetches. It returns early
     * while the view does not yet exist, since loginView is assigned in onCreateView.
     */
    public void refreshView() {
        if (loginView == null) {
            return;
        }

        if (UserSession.isLoggedIn()) {
            loginView.setVisibility(View.GONE);
            cartListView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            // A refresh leaves edit mode and queues an immediate rebuild from the current data,
            // replacing any rebuild already queued, before the fresh fetch replaces the data.
            editMode = EDIT_MODE_NORMAL;

            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 0);
        } else {
            cartListView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            blankTipView.setVisibility(View.GONE);
        }
        // Both fetches start whether or not the user is logged in; loadCartData handles the
        // logged-out case itself by clearing the groups.
        loadCartData();
        loadRecommendProducts();
    }

    /**
     * Flips between normal and edit mode and queues a rebuild 50 ms later. Any queued rebuild is
     * dropped first, so quick toggles collapse into one redraw of the final mode.
     */
    public void toggleEditMode() {
        if (editMode == EDIT_MODE_NORMAL) {
            editMode = EDIT_MODE_EDIT;
        } else if (editMode == EDIT_MODE_EDIT) {
            editMode = EDIT_MODE_NORMAL;
        }
        handler.removeMessages(100);
        handler.sendEmptyMessageDelayed(100, 50);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.all_label:
                switchTab(0);
                break;

            case R.id.down_price_label:
                switchTab(1);
                break;

            case R.id.often_buy_label:
                switchTab(2);
                break;

            // Checkout gathers the carts flagged selected across all groups, whatever tab is
            // visible, and passes them to ActivityOrderSubmit. With none selected it only shows a
            // toast.
            case R.id.goto_balance:
                List<BuyerCart> selected = new ArrayList<>();
                int cartCount = allCarts == null ? 0 : allCarts.size();
                for (int i = 0; i < cartCount; i++) {
                    BuyerCart cart = allCarts.get(i);
                    if (cart.getIsSelected() == 1) {
                        selected.add(cart);
                    }
                }
                if (selected.size() == 0) {
                    Toast.makeText(getActivity(), "未选中任何商品", Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                Intent intent = new Intent(getActivity(),
                        ActivityOrderSubmit.class);
                Bundle bundle = new Bundle();
                // The cast relies on selected being an ArrayList, which implements Serializable.
                bundle.putSerializable("buyer_cart_list", (Serializable) selected);
                intent.putExtras(bundle);
                startActivity(intent);

                break;

            // The box is flipped before anything else, so its new state drives what follows. In
            // normal mode, tab 0 uses the server's select-all call, while tabs 1 and 2 send the
            // ids of that tab's carts. In edit mode the change stays local.
            case R.id.select_all_ly:
                selectAllBox.setChecked(!selectAllBox.isChecked());
                if (editMode == EDIT_MODE_NORMAL) {
                    if (currentTab == 0) {
                        selectAllOnServer(selectAllBox.isChecked() ? 1 : 0);
                    } else if (currentTab == 1) {
                        List<Integer> ids = new ArrayList<>();
                        // An empty tab returns without a request; the flipped box stays as it is
                        // until the next rebuild.
                        if (downPriceCarts == null || downPriceCarts.size() <= 0) {
                            return;
                        }
                        for (BuyerCart cart : downPriceCarts) {
                            ids.add(cart.getId());
                        }
                        setCartsSelected(ids, selectAllBox.isChecked() ? 1 : 0);
                    } else if (currentTab == 2) {
                        List<Integer> ids = new ArrayList<>();
                        if (oftenBoughtCarts == null || oftenBoughtCarts.size() <= 0) {
                            return;
                        }
                        for (BuyerCart cart : oftenBoughtCarts) {
                            ids.add(cart.getId());
                        }
                        setCartsSelected(ids, selectAllBox.isChecked() ? 1 : 0);
                    }
                } else if (editMode == EDIT_MODE_EDIT) {
                    List<BuyerCart> cartList = null;
                    if (currentTab == 0) {
                        cartList = allCarts;
                    } else if (currentTab == 1) {
                        cartList = downPriceCarts;
                    } else if (currentTab == 2) {
                        cartList = oftenBoughtCarts;
                    }

                    if (selectAllBox.isChecked()) {
                        // copy, so that changing the selection leaves the tab's cart list intact
                        selectedCarts = cartList == null ? null : new ArrayList<>(cartList);
                    } else {
                        // Unchecking removes only this tab's carts from the selection, so carts
                        // picked on other tabs stay selected.
                        removeFromSelected(cartList);
                    }
                    groupAdapter.notifyDataSetChanged();
                }
                break;

            // Deletion works on the edit-mode selection. The ids are collected when the button is
            // pressed and are sent only if the user confirms in the dialog.
            case R.id.delete_selected:
                int delCount = selectedCarts == null ? 0 : selectedCarts.size();
                if (delCount == 0) {
                    return;
                }
                final List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < delCount; i++) {
                    BuyerCart delCart = selectedCarts.get(i);
                    ids.add(delCart.getId());
                }

                NetworkUtil
                        .createDialogBuilder(getActivity())
                        .setMessage("确定要把这些商品从购物车里移除吗？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        deleteCarts(ids);
                                    }

                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                break;

            // Moving to favourites also asks for confirmation; unlike delete, the selection is
            // read when the task runs, not when the button is pressed.
            case R.id.move_to_favourite:
                int mvCount = selectedCarts == null ? 0 : selectedCarts.size();
                if (mvCount == 0) {
                    return;
                }

                NetworkUtil
                        .createDialogBuilder(getActivity())
                        .setMessage("确定要把这些商品移入到收藏夹吗？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        moveSelectedToFavourite();
                                    }

                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                break;

            case R.id.top:
                scrollView.smoothScrollTo(0, 0);
                break;

            case R.id.login:
                startActivity(new Intent(getActivity(), ActivityLoginV2.class));
                break;

            case R.id.customerService:
                CustomService customService = CustomService.getInstance();
                // Calls the configured customer service phone, or a fixed number when none is
                // configured; the case then falls into default, which only breaks.
                showCallDialog(customService == null || StringUtil.isBlank(customService.getCustomServicePhone()) ? "400-000-0000" : customService.getCustomServicePhone());
            default:
                break;
        }
    }

    /**
     * Sets the checked flag of the listed carts on the server in one call, then reloads the cart
     * data whatever the result.
     */
    private void setCartsSelected(final List<Integer> ids, final int isSelected) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        getBaseActivity().sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            public void run() {
                ReqResult reqResult = new ReqResult();
                BuyerCartApi.getInstance().updateSelectStatus(ids, isSelected,
                        reqResult);
                if ("0".equals(reqResult.code)) {
                    int allCount = allCarts == null ? 0 : allCarts.size();
                    for (int i = 0; i < allCount; i++) {
                        BuyerCart cart = allCarts.get(i);
                        cart.setIsSelected(isSelected);
                    }
                }
                loadCartData();
                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Deletes the selected carts on the server and, on success, adds the extra ids of the selected
     * type 0 carts to favourites in one batch. Carts of other types are removed without being
     * added.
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
                ReqResult reqResult = new ReqResult();
                List<Integer> idList = new ArrayList<>();
                List<Integer> extraIds = new ArrayList<>();
                int count = selectedCarts.size();
                for (int i = 0; i < count; i++) {
                    BuyerCart cart = selectedCarts.get(i);
                    idList.add(cart.getId());
                    if (cart.getType() == 0) {
                        extraIds.add(cart.getExtraId());
                    }
                }
                // Deletion comes first. Favourites are added only when it returns code "0", and
                // allCarts is then filtered the same way as in deleteCarts before the reload.
                BuyerCartApi.getInstance().deleteCarts(idList, reqResult);

                if ("0".equals(reqResult.code)) {
                    BuyerApi.getInstance().addFavouriteBatch(extraIds);
                    int allCount = allCarts == null ? 0 : allCarts.size();
                    List<BuyerCart> newCarts = new ArrayList<>();
                    for (int i = 0; i < allCount; i++) {
                        BuyerCart cart = allCarts.get(i);
                        if (!idList.contains(cart.getId())) {
                            newCarts.add(cart);
                        }
                    }
                    allCarts = newCarts;
                }

                loadCartData();
                getBaseActivity().sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Sets the bottom select-all box for the visible tab. Normal mode checks it only when the tab
     * has carts and none of them has isSelected 0. Edit mode checks it when the selection is at
     * least as large as the tab's cart count, comparing counts rather than ids.
     */
    private void refreshSelectAllState(int mode) {
        if (mode == EDIT_MODE_NORMAL) {
            List<BuyerCart> tabCarts = null;
            if (currentTab == 0) {
                tabCarts = allCarts;
            } else if (currentTab == 1) {
                tabCarts = downPriceCarts;
            } else if (currentTab == 2) {
                tabCarts = oftenBoughtCarts;
            }
            int tabCartCount = tabCarts == null ? 0 : tabCarts.size();

            boolean isAll = tabCartCount > 0;
            if (isAll) {
                for (BuyerCart c : tabCarts) {
                    if (c.getIsSelected() == 0) {
                        isAll = false;
                        break;
                    }
                }
            }

            selectAllBox.setChecked(tabCartCount > 0 && isAll);
        } else if (mode == EDIT_MODE_EDIT) {
            if (currentTab == 0) {
                int cartCount = allCarts == null ? 0 : allCarts.size();
                selectAllBox.setChecked(cartCount > 0 && selectedCarts.size() >= cartCount);
            } else if (currentTab == 1) {
                int cartCount = downPriceCarts == null ? 0 : downPriceCarts.size();
                selectAllBox.setChecked(cartCount > 0 && selectedCarts.size() >= cartCount);
            } else if (currentTab == 2) {
                int cartCount = oftenBoughtCarts == null ? 0 : oftenBoughtCarts.size();
                selectAllBox.setChecked(cartCount > 0 && selectedCarts.size() >= cartCount);
            } else {
                return;
            }
        }
    }

    /**
     * Applies a group check box to its carts. Normal mode sends their ids to the server with the
     * new flag, skipping an empty list. Edit mode adds them to selectedCarts or removes them, then
     * redraws the groups.
     */
    private void selectCarts(List<BuyerCart> carts, boolean selected) {
        if (editMode == EDIT_MODE_NORMAL) {
            if (carts != null && carts.size() > 0) {
                List<Integer> ids = new ArrayList<>();
                for (BuyerCart cart : carts) {
                    ids.add(cart.getId());
                }
                setCartsSelected(ids, selected ? 1 : 0);
            }
        } else if (editMode == EDIT_MODE_EDIT) {
            if (selected) {
                addToSelected(carts);
            } else {
                removeFromSelected(carts);
            }
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the quantity shown in a row, giving 0 for text that is not an integer.
     */
    private int parseQuantity(TextView quantityView) {
        int quantity = 0;
        String quantityText = quantityView.getText().toString();
        try {
            quantity = Integer.valueOf(quantityText);
        } catch (Exception e) {
        }

        return quantity;
    }

    /**
     * Looks up the minimum order quantity in Config, keyed by the cart's sale way, or by 100 for
     * type 1 carts.
     */
    private int miniQuantityOf(BuyerCart cart) {
        return Config.getMiniQuantity(cart.getType() == 1 ? 100 : cart.getSaleWay());
    }
}
