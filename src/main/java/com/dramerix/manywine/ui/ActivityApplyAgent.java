/*
 * Lets a buyer apply to become the exclusive seller of one product in an area: it shows the
 * product, a 3, 6 or 12 month period, the product's sale areas, a quantity and a delivery address,
 * and then submits the application. The product comes from the launching intent, and the area data
 * is fetched on a worker thread at every resume. resultHandler routes both server replies back to
 * the UI thread. The chosen area, the period and the quantity depend on one another: changing the
 * area or the period resets the quantity to that combination's minimum, and changing the area also
 * recomputes the price.
 */
package com.dramerix.manywine.ui;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.AgentApply;
import com.dramerix.manywine.model.AgentAreaSetting;
import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.Product;
import com.dramerix.manywine.model.ProductAgentArea;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;

import java.math.BigDecimal;
import java.util.List;

/**
 * Implements View.OnClickListener so that one onClick switch serves every tappable row and button
 * that onCreate registers.
 */
public class ActivityApplyAgent extends BaseActivity implements View.OnClickListener {
    private ImageView productImageView;
    private TextView productNameView;
    private TextView price1View;
    private TextView price2View;
    private TextView saleWayView;
    private CheckBox threeMonthsCheckBox;
    private CheckBox sixMonthsCheckBox;
    private CheckBox oneYearCheckBox;
    private ChildListView agentAreaListView;
    private AgentAreaAdapter agentAreaAdapter;
    private TextView quantityView;
    private TextView payNumTipView;
    private TextView totalNumView;
    private TextView addressView;
    private View decreaseButton;

    /**
     * Read from the "product" intent extra. The activity finishes in onCreate when it is missing,
     * so later code dereferences it without a null check.
     */
    private Product product;
    /**
     * Taken from the "saleWayType" extra, defaulting to -1. The value 2 selects the presale price
     * and label, 0 the spot label, and any other value keeps the regular sale price with an empty
     * label.
     */
    private int saleWayType;
    /**
     * Price shown and submitted. It is set in bindProduct and replaced in refreshPrice whenever an
     * area is chosen.
     */
    private BigDecimal productPrice;
    private int selectedType = -1;  // 1:三个月  2:半年  3:1年
    /**
     * Fixed to today in onCreate and never changed afterwards, so every period is measured from
     * the day the screen opened.
     */
    private String startDate;
    private String endDate;
    /**
     * Area currently ticked in the list, or null until one is chosen. Its realCount is kept equal
     * to the displayed quantity by setQuantity.
     */
    private AgentAreaSetting selectedAgentArea;
    /**
     * Written by the worker thread in loadAgentAreas and read on the UI thread in onLoadTimeout.
     */
    private ProductAgentArea productAgentArea;
    private BuyerDeliveryAddress deliveryAddress;
    private TextView agentTimeIntervalView;

    /**
     * 显示输入数量对话框
     */
    private void showQuantityDialog(String num) {
        // The dialog is shown before its content is swapped in. The flags are then cleared so that
        // the EditText can raise the soft keyboard inside an AlertDialog window.
        AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.cart_num_input, null);
        final EditText input = (EditText)view.findViewById(R.id.input);
        final View confirmButton = view.findViewById(R.id.confirm);
        View cancelButton = view.findViewById(R.id.cancel);
        View increaseNumButton = view.findViewById(R.id.increase_num);
        final View decreaseNumButton = view.findViewById(R.id.decrease_num);

        final Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setContentView(view);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        input.setText(num);
        input.setSelection(input.getText().length());
        input.setSelectAllOnFocus(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        // The minus button starts disabled when the current value is already 1 or lower. The text
        // watcher below re-evaluates this after every edit.
        if (Integer.valueOf(num) <= 1) {
            decreaseNumButton.setEnabled(false);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text that cannot be parsed, including an empty field, leaves newNum at 0. That
                // is below any minimum, so the field is reset to the minimum before the value is
                // applied.
                int newNum = 0;
                try {
                    newNum = Integer.valueOf(input.getText().toString());
                } catch (Exception e) {

                }

                // The minimum depends on the selected area and period, for example getMinCount2 of
                // the area when the half-year period is chosen. It is 1 when no area is selected.
                int min = getMinCount();
                if (newNum < min) {
                    input.setText("" + min);
                    Toast.makeText(ActivityApplyAgent.this, "起售数量不少于" + min + product.getUnit(), Toast.LENGTH_SHORT).show();
                }

                // The field is parsed again rather than using newNum, so a value that was just
                // raised to the minimum is the one committed. setQuantity may still refuse it if
                // no area is selected.
                setQuantity(Integer.valueOf(input.getText().toString()));
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        increaseNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Plus and minus edit only the text. The afterTextChanged watcher then applies
                    // the floor of 1, the maximum and the minus button state.
                    int n = Integer.valueOf(input.getText().toString()) + 1;
                    input.setText(String.valueOf(n));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });
        decreaseNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int n = Integer.valueOf(input.getText().toString()) - 1;
                    input.setText(String.valueOf(n));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    int n = Integer.valueOf(editable.toString());
                    // Zero or negative input is replaced with 1 here, not with the area minimum.
                    // The minimum is enforced only when the user presses confirm.
                    if (n <= 0) {
                        input.setText(String.valueOf(1));
                        input.setSelection(input.getText().toString().length());
                    }
                    // For example, with a minimum of 6, typing 6 disables minus and typing 7
                    // enables it.
                    if (n <= getMinCount()) {
                        decreaseNumButton.setEnabled(false);
                    } else {
                        decreaseNumButton.setEnabled(true);
                    }

                    // The upper bound comes from Config.getProductMaxQuantity. Typing beyond it
                    // snaps the field back to that maximum.
                    if (n > Config.getProductMaxQuantity()) {
                        input.setText("" + Config.getProductMaxQuantity());
                        input.setSelection(input.getText().toString().length());
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows a non-cancelable message with a single OK button. When finishAfter is true, pressing
     * OK also closes this activity, which is how the success message ends the flow.
     */
    private void showMessageDialog(String message, final boolean finishAfter) {
        NetworkUtil.createDialogBuilder(this).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception ex) {
                }

                if (finishAfter) {
                    finish();
                }
            }
        }).setCancelable(false).show();
    }

    /**
     * Does nothing if the period is already selected. This lets bindProduct call selectPeriod(1)
     * safely, because selectedType starts at -1.
     */
    private void selectPeriod(int type) {
        if (selectedType != type) {
            selectedType = type;
            threeMonthsCheckBox.setChecked(selectedType == 1);
            sixMonthsCheckBox.setChecked(selectedType == 2);
            oneYearCheckBox.setChecked(selectedType == 3);
            if (selectedType == 1) {
                // The end date is today plus 90, 180 or 365 days. buildTimeInterval then renders
                // it together with the fixed start date.
                endDate = PriceFormatter.getDateAfterDays(90);
                threeMonthsCheckBox.setChecked(true);
                sixMonthsCheckBox.setChecked(false);
                oneYearCheckBox.setChecked(false);
                agentTimeIntervalView.setText(buildTimeInterval());
            } else if (selectedType == 2) {
                endDate = PriceFormatter.getDateAfterDays(180);
                threeMonthsCheckBox.setChecked(false);
                sixMonthsCheckBox.setChecked(true);
                oneYearCheckBox.setChecked(false);
                agentTimeIntervalView.setText(buildTimeInterval());
            } else if (selectedType == 3) {
                endDate = PriceFormatter.getDateAfterDays(365);
                threeMonthsCheckBox.setChecked(false);
                sixMonthsCheckBox.setChecked(false);
                oneYearCheckBox.setChecked(true);
                agentTimeIntervalView.setText(buildTimeInterval());
            }

            // Changing the period changes the minimum quantity, so the quantity is reset to the
            // new minimum. Before any area is chosen this call has no effect.
            refreshQuantity();
        }
    }

    /**
     * Central quantity setter used by the plus and minus buttons, the dialog and the refresh
     * methods. It refuses to act, and only shows a prompt, while no area is selected.
     */
    private void setQuantity(int i) {
        if (selectedAgentArea == null) {
            NetworkUtil.createDialogBuilder(this).setMessage("请先选择包销区域").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setCancelable(false).show();
            return;
        }

        // The outer minus button stays enabled only if one step down would still meet the minimum.
        // For example, with a minimum of 6, a quantity of 6 disables it and a quantity of 7
        // enables it. The value i itself is not clamped here.
        decreaseButton.setEnabled(i - 1 >= getMinCount());
        quantityView.setText("" + i);
        // The quantity is stored on the area object as well as in the label. submitApply reads the
        // count back from the label through getQuantity.
        selectedAgentArea.setRealCount(i);
        totalNumView.setText("共" + i + product.getUnit());
    }

    /**
     * Fills the header from the product once, in onCreate, before any area is known, so the price
     * shown here is the product's own price.
     */
    private void bindProduct() {
        ImageLoader.getInstance().displayImage("https://pic.shop.example/" + product.getThumbnail(), productImageView);
        productNameView.setText(product.getName());
        String saleWayName = "";
        productPrice = product.getSalePrice();
        if (saleWayType == 2) {
            saleWayName = "预售";
            productPrice = product.getPresalePrice();
        } else if (saleWayType == 0) {
            saleWayName = "现货";
        }
        // The price is split across two views: the integer part with a currency sign, and the
        // decimal part followed by "/unit" when the product has a non-blank unit.
        price1View.setText("¥" + PriceFormatter.formatIntegerPart(productPrice));
        String unit = "";
        if (!StringUtil.isBlank(product.getUnit())) {
            unit = "/" + product.getUnit();
        }

        price2View.setText(PriceFormatter.formatDecimalPart(productPrice) + unit);

        payNumTipView.setText("（" + product.getBottlesPerBox() + product.getUnit() + "装/箱）");
        saleWayView.setText(saleWayName);
        // Selects the three-month period by default, which also sets endDate and the interval
        // label.
        selectPeriod(1);
    }

    /**
     * An area's own price wins only when it is non-null and greater than zero. Otherwise the
     * product price is used, chosen by sale way exactly as in bindProduct.
     */
    private void refreshPrice() {
        if (selectedAgentArea != null && selectedAgentArea.getProductPrice() != null && selectedAgentArea.getProductPrice().compareTo(new BigDecimal(0)) > 0) {
            productPrice = selectedAgentArea.getProductPrice();
        } else {
            productPrice = product.getSalePrice();
            if (saleWayType == 2) {
                productPrice = product.getPresalePrice();
            }
        }

        price1View.setText("¥" + PriceFormatter.formatIntegerPart(productPrice));
        String unit = "";
        if (!StringUtil.isBlank(product.getUnit())) {
            unit = "/" + product.getUnit();
        }

        price2View.setText(PriceFormatter.formatDecimalPart(productPrice) + unit);

        // A new area can have a different minimum, so the quantity is reset to it. This repeats
        // what refreshQuantity already did just before this call in both callers.
        if (selectedAgentArea != null) {
            setQuantity(getMinCount());
        }
    }

    /**
     * Renders the area list with one checkbox per row. The ticked state is derived from
     * selectedAgentArea by id rather than from the ListView's own choice state.
     */
    private class AgentAreaAdapter extends BaseAdapter {
        private List<AgentAreaSetting> areaList;

        public void setData(List<AgentAreaSetting> data) {
            this.areaList = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return areaList == null ? 0 : areaList.size();
        }

        @Override
        public Object getItem(int i) {
            return (areaList != null && areaList.size() > i) ? areaList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_product_agent_area, viewGroup, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_choiced);
                holder.nameView = (TextView)convertView.findViewById(R.id.area_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final AgentAreaSetting area = areaList.get(i);
            // Areas are compared by id, so a fresh object for the same area returned by a reload
            // still shows as checked.
            if (selectedAgentArea != null && selectedAgentArea.getId() == area.getId()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.nameView.setText(area.getLocationName());
            // The click listener is set again on every bind because row views are recycled, and
            // each listener must capture the area currently shown in that row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the area that is already selected is ignored, so its quantity is not
                    // reset.
                    if (selectedAgentArea == null || selectedAgentArea.getId() != area.getId()) {
                        selectedAgentArea = area;
                        // Redraws the whole list so the previously ticked row clears. Then the
                        // quantity and price are recomputed for the new area.
                        agentAreaAdapter.notifyDataSetChanged();
                        refreshQuantity();
                        refreshPrice();
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            public CheckBox checkBox;
            public TextView nameView;
        }
    }

    /**
     * Runs on every onResume, so returning from the address picker or the license list fetches the
     * areas again. Without a network connection it only shows a toast and leaves the screen as it
     * is.
     */
    private void loadAgentAreas() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult rr = new ReqResult();
                // The response object is stored in the field from the worker thread. The ReqResult
                // is what gets forwarded to the handler.
                productAgentArea = ProductApi.getInstance().getProductAgentArea(product.getId(), rr);

                Message msg = new Message();
                msg.what = 2;
                msg.obj = rr;
                resultHandler.sendMessage(msg);
                sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Created on the UI thread, so the replies posted from worker threads are handled there. what
     * 1 is the reply to submitApply and what 2 is the reply to loadAgentAreas. A code of "0"
     * counts as success in both cases.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ReqResult rr = (ReqResult) msg.obj;
                if (rr != null) {
                    if ("0".equals(rr.code)) {
                        // A successful application shows a message that closes the activity when
                        // it is dismissed.
                        showMessageDialog("申请区域包销成功，工作人员将在7个工作日内进行审核，请耐心等候，谢谢", true);
                    } else {
                        sendToast(rr.message);
                    }
                }
            } else if (msg.what == 2) {
                ReqResult rr = (ReqResult) msg.obj;
                if (rr != null) {
                    if ("0".equals(rr.code)) {
                        // On a successful load, control passes to scheduleLoad with 0. The fetched
                        // data itself stays in productAgentArea, where onLoadTimeout reads it.
                        scheduleLoad(0);
                    } else {
                        sendToast("获取商品包销地区失败");
                    }
                }
            }
        }
    };

    /**
     * Joins the two dates with "-" after turning the hyphens inside each date into dots. A blank
     * side is left empty, so the separator is always present.
     */
    private String buildTimeInterval() {
        String interval = "";
        if (!StringUtil.isBlank(startDate)) {
            interval += startDate.replaceAll("-", ".");
        }
        interval += "-";

        if (!StringUtil.isBlank(endDate)) {
            interval += endDate.replaceAll("-", ".");
        }

        return interval;
    }

    /**
     * Shows a dialog explaining the first failing rule and returns false. The checks run in order:
     * an address must exist, then an area must be selected, then the area code must match one of
     * the address's three location levels.
     */
    private boolean checkDeliveryAddress() {
        boolean canDeliver = true;
        String message = "";
        if (deliveryAddress == null) { // 收货人和收货地址不能为空
            canDeliver = false;
            message = "寄送地址不能为空";
        } else if (selectedAgentArea == null) {
            canDeliver = false;
            message = "请先选择包销地区";
        } else {
            String locationCode = selectedAgentArea.getLocationCode();
            String level1Code = deliveryAddress.getLevel1LocationCode();
            String level2Code = deliveryAddress.getLevel2LocationCode();
            String level3Code = deliveryAddress.getLevel3LocationCode();
            // The address passes if the area code equals any one of its three level codes. So an
            // area defined at province level accepts every address within that province.
            if (!StringUtil.isEqual(locationCode, level1Code) && !StringUtil.isEqual(locationCode, level2Code) && !StringUtil.isEqual(locationCode, level3Code)) {
                canDeliver = false;
                message = "寄送地址不在商品包销地区范围内，请重新选择";
            }
        }

        if (!canDeliver) {
            showMessageDialog(message, false);
        }
        return canDeliver;
    }

    /**
     * Reads the quantity back from the label. Text that cannot be parsed gives 0.
     */
    private int getQuantity() {
        int n = 0;
        String s = quantityView.getText().toString();
        try {
            n = Integer.valueOf(s);
        } catch (Exception ex) {
        }
        return n;
    }

    /**
     * Chooses which of the area's three minimums applies from the selected period: 1 uses
     * getMinCount, 2 uses getMinCount2 and 3 uses getMinCount3.
     */
    private int getMinCount() {
        int n = 1;
        if (selectedAgentArea != null) {
            if (selectedType == 1) {
                n = selectedAgentArea.getMinCount();
            } else if (selectedType == 2) {
                n = selectedAgentArea.getMinCount2();
            } else if (selectedType == 3) {
                n = selectedAgentArea.getMinCount3();
            }
        }
        return n;
    }

    /**
     * Address validation runs first and also guarantees that selectedAgentArea and deliveryAddress
     * are non-null before they are dereferenced below.
     */
    private void submitApply() {
        if (!checkDeliveryAddress()) {
            return;
        }

        final AgentApply apply = new AgentApply();
        apply.setBuyerId(UserSession.getUser().id);
        apply.setLocationCode(selectedAgentArea.getLocationCode());
        apply.setLocationLevel(selectedAgentArea.getLocationLevel());
        apply.setProductId(product.getId());
        apply.setProductPrice(productPrice);
        apply.setProductCount(getQuantity());
        apply.setStartDt(startDate);
        apply.setEndDt(endDate);
        apply.setContactName(deliveryAddress.getContactName());
        apply.setContactPhone(deliveryAddress.getContactPhone());
        // The delivery code uses the level-3 code when it is non-blank and not "-1". Otherwise it
        // falls back to the level-2 code.
        String deliveryCode = deliveryAddress.getLevel2LocationCode();
        if (!StringUtil.isBlank(deliveryAddress.getLevel3LocationCode()) && !"-1".equals(deliveryAddress.getLevel3LocationCode())) {
            deliveryCode = deliveryAddress.getLevel3LocationCode();
        }
        apply.setDeliveryCode(deliveryCode);
        apply.setDeliveryAddress(deliveryAddress.getAddress());

        apply.setSaleWay(saleWayType);

        // The network check comes after the request has been built, so no request is sent while
        // offline. The built object is simply discarded.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult rr = new ReqResult();
                ProductApi.getInstance().applyAgent(apply, rr);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = rr;
                resultHandler.sendMessage(msg);
                sendLoadingMessage(false, "", false);
            }
        });
    }

    /**
     * Resets the quantity to the minimum for the current area and period. It does nothing until an
     * area is chosen.
     */
    private void refreshQuantity() {
        if (selectedAgentArea != null) {
            setQuantity(getMinCount());
        }
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();

        AlertDialog.Builder builder = null;
        String negTitle = "";
        DialogInterface.OnClickListener negClickListener = null;
        // The buyer already holds this product. Confirming opens the application list and closes
        // this screen, and cancelling only closes it.
        if (productAgentArea != null && productAgentArea.isAlreadyOwn()) {
            builder = NetworkUtil.createDialogBuilder(this).setMessage("该商品仍在您的包销有效期内，是否申请延长包销？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(ActivityApplyAgent.this, ActivityAgentApplyList.class);
                    startActivity(intent);
                    finish();
                }
            });
            negTitle = "取消";
            negClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            };
        } else if (productAgentArea == null || productAgentArea.getAllValidAgentAreaList() == null || productAgentArea.getAllValidAgentAreaList().size() == 0) {
            builder = NetworkUtil.createDialogBuilder(this).setMessage("该商品已无可包销的地区，详细请联系客服人员.");
            negTitle = "确定";
            negClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            };
        } else {
            List<AgentAreaSetting> areas = productAgentArea.getAgentAreaList();
            // Valid areas exist, but none is open to this buyer. The status code chooses between
            // two messages, and both list the other areas that are available.
            if (areas == null || areas.size() == 0) {
                String message = "您的包销地区不在商品的包销地区，该商品其它可包销地区有(" + productAgentArea.getValidAgentAreaName() + ").";
                if (productAgentArea.getStatusCode() == ProductAgentArea.AREA_BE_AGENT) {
                    message = "您可包销该商品的地区已被其它客户包销，该商品其它可包销范围有(" + productAgentArea.getValidAgentAreaName() + ").";
                }
                builder = NetworkUtil.createDialogBuilder(this).setMessage(message).setPositiveButton("增加包销区域", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(ActivityApplyAgent.this, ActivityAgentLicenseList.class);
                        // Opens the license list without finishing this screen. When the user
                        // returns, onResume reloads the areas.
                        startActivity(intent);
                    }
                });
                negTitle = "下次再说";
                negClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                };
            } else {
                // The first area is selected automatically only on the first load. After a reload
                // the user's existing choice is kept.
                AgentAreaSetting areaSetting = areas.get(0);
                agentAreaAdapter.setData(areas);
                if (selectedAgentArea == null) {
                    selectedAgentArea = areaSetting;
                    refreshQuantity();
                    refreshPrice();
                }
                return;
            }
        }

        // Only the three dialog branches reach this line, since the list branch returned early, so
        // builder is non-null here.
        builder.setNegativeButton(negTitle, negClickListener).setCancelable(false).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the address picker started from the address row in onClick.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                BuyerDeliveryAddress address = (BuyerDeliveryAddress)data.getSerializableExtra("selected_address");
                if (address != null) {
                    // The address is stored even when it fails validation. The label is updated
                    // only when it passes, and submitApply checks the address again before
                    // sending.
                    deliveryAddress = address;
                    if (checkDeliveryAddress()) {
                        addressView.setText(deliveryAddress.getAddressDesc());
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.three_months_ly:
                selectPeriod(1);
                break;
            case R.id.six_months_ly:
                selectPeriod(2);
                break;
            case R.id.one_year_ly:
                selectPeriod(3);
                break;
            case R.id.address_ly: {
                Intent intent = new Intent(this, ActivityAddressManager.class);
                intent.putExtra("model", 1);
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.add_agent_area: {
                startActivity(new Intent(this, ActivityAgentLicenseList.class));
                break;
            }
            case R.id.confirm_apply_agent:
                submitApply();
                break;
            // These buttons pass the raw next value. setQuantity enforces no minimum itself, but
            // disables the minus button once the next step would fall below the minimum.
            case R.id.decrease_num:
                setQuantity(getQuantity() - 1);
                break;
            case R.id.increase_num:
                setQuantity(getQuantity() + 1);
                break;
            case R.id.product_nums:
                showQuantityDialog(quantityView.getText().toString());
                break;
            case R.id.protocol_ly: {
                ActivitySimpleWebview.start(this, ApiConfig.SERVER + "agreementagent");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate is called, ahead of every findViewById below.
        setContentView(R.layout.activity_apply_agent);
        super.onCreate(savedInstanceState);

        productImageView = (ImageView)findViewById(R.id.product_img_view);
        productNameView = (TextView)findViewById(R.id.product_name);
        price1View = (TextView)findViewById(R.id.price_part1);
        price2View = (TextView)findViewById(R.id.price_part2);
        saleWayView = (TextView)findViewById(R.id.product_sale_way);
        threeMonthsCheckBox = (CheckBox) findViewById(R.id.three_months_cbx);
        sixMonthsCheckBox = (CheckBox) findViewById(R.id.six_months_cbx);
        oneYearCheckBox = (CheckBox)findViewById(R.id.one_year_cbx);
        agentAreaListView = (ChildListView)findViewById(R.id.product_agent_area_list_view);
        quantityView = (TextView) findViewById(R.id.product_nums);
        payNumTipView = (TextView)findViewById(R.id.pay_num_tip);
        totalNumView = (TextView)findViewById(R.id.total_num_tv);
        addressView = (TextView)findViewById(R.id.address);
        decreaseButton = findViewById(R.id.decrease_num);
        agentTimeIntervalView = (TextView)findViewById(R.id.agent_time_interval);

        agentAreaAdapter = new AgentAreaAdapter();
        // Single-choice mode is set, but the ticked row is drawn by the adapter from
        // selectedAgentArea.
        agentAreaListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        agentAreaListView.setAdapter(agentAreaAdapter);

        findViewById(R.id.three_months_ly).setOnClickListener(this);
        findViewById(R.id.six_months_ly).setOnClickListener(this);
        findViewById(R.id.one_year_ly).setOnClickListener(this);
        findViewById(R.id.add_agent_area).setOnClickListener(this);
        findViewById(R.id.address_ly).setOnClickListener(this);
        findViewById(R.id.confirm_apply_agent).setOnClickListener(this);
        decreaseButton.setOnClickListener(this);
        findViewById(R.id.increase_num).setOnClickListener(this);
        quantityView.setOnClickListener(this);
        findViewById(R.id.protocol_ly).setOnClickListener(this);

        // Without a product extra the activity finishes immediately. The return also skips
        // bindProduct, which would otherwise dereference the null product.
        product = (Product)getIntent().getSerializableExtra("product");
        if (product == null) {
            finish();
            return;
        }

        saleWayType = getIntent().getIntExtra("saleWayType", -1);
        // startDate must be set before bindProduct, because bindProduct calls selectPeriod, which
        // builds the interval text from it.
        startDate = PriceFormatter.getToday();
        bindProduct();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAgentAreas();
    }
}
