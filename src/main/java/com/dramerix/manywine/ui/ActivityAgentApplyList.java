/*
 * Lists the user's agent applications and lets approved ones be extended. loadApplies fetches the
 * list on the executor into the applies field and calls scheduleLoad(0); the onLoadTimeout
 * override then passes that field to AgentApplyAdapter, which renders each row. An approved row
 * shows a delay button that opens showDelayDialog, where the user picks a period option and a box
 * quantity; confirming calls requestDelay, which submits the extension and, on success, refetches
 * the list through the same applies field and scheduleLoad path. The applyType field is shared by
 * the dialog's option listeners, its text watcher and its confirm button.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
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
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.AgentApply;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

import java.util.List;

public class ActivityAgentApplyList extends BaseActivity {
    private ListView listView;

    private View delayButton;

    AgentApplyAdapter adapter;

    /**
     * Set on worker threads by loadApplies and requestDelay and read in onLoadTimeout; the adapter
     * holds its own reference after setApplies.
     */
    private List<AgentApply> applies;

    /**
     * Period code selected in the delay dialog, 1, 2 or 3, matching the three-month, six-month and
     * one-year options; it picks the minimum box count and is sent with the delay request.
     */
    private int applyType;

    /**
     * leftTime is the row's remaining-period code (1 to 3); it decides how many period options
     * appear and is also the initial applyType, so until an option is tapped the minimum count and
     * the submitted type come from leftTime even though no checkbox is checked.
     */
    private void showDelayDialog(final AgentApply apply, int leftTime) {
        applyType = leftTime;
        AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.delay_agent, null);
        final EditText input = view.findViewById(R.id.input);
        final View confirm = view.findViewById(R.id.confirm);
        final View cancel = view.findViewById(R.id.cancel);
        final View add = view.findViewById(R.id.increase_num);
        final View subtract = view.findViewById(R.id.decrease_num);
        final View threeMonths = view.findViewById(R.id.three_months_ly);
        final CheckBox threeMonthsCheck = view.findViewById(R.id.three_months_cbx);
        final View sixMonths = view.findViewById(R.id.six_months_ly);
        final CheckBox sixMonthsCheck = view.findViewById(R.id.six_months_cbx);
        final View oneYear = view.findViewById(R.id.one_year_ly);
        final CheckBox oneYearCheck = view.findViewById(R.id.one_year_cbx);
        final Dialog dialog = builder.create();
        dialog.show();
        // The custom layout is installed after show(), replacing the content the dialog created
        // when it was shown.
        dialog.getWindow().setContentView(view);
        // allow the dialog's input field to take focus and bring up the keyboard
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Each higher code reveals one more option: 1 shows three months only, 2 adds six months,
        // 3 adds one year; any other value leaves the layout's default visibility.
        if (leftTime == 1) {
            threeMonths.setVisibility(View.VISIBLE);
            sixMonths.setVisibility(View.GONE);
            oneYear.setVisibility(View.GONE);
        } else if (leftTime == 2) {
            threeMonths.setVisibility(View.VISIBLE);
            sixMonths.setVisibility(View.VISIBLE);
            oneYear.setVisibility(View.GONE);
        } else if (leftTime == 3) {
            threeMonths.setVisibility(View.VISIBLE);
            sixMonths.setVisibility(View.VISIBLE);
            oneYear.setVisibility(View.VISIBLE);
        }
        // The quantity starts at the minimum for that period, with the cursor at the end and the
        // whole text selected when focused, and the keyboard is forced open.
        input.setText(apply.getMinCountByType(leftTime) + "");
        input.setSelection(input.getText().length());
        input.setSelectAllOnFocus(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The prefilled value equals the minimum, so decrement always starts disabled; this check
        // is needed because the text watcher is attached further down, after the initial setText,
        // and never saw that value.
        if (Integer.valueOf(input.getText().toString()) <= apply.getMinCountByType(leftTime)) {
            subtract.setEnabled(false);
        }

        // Selecting a period makes it the only checked option and resets the quantity to that
        // period's minimum; decrement is disabled because the new value sits exactly at the
        // minimum.
        View.OnClickListener threeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyType = 1;
                threeMonthsCheck.setChecked(true);
                sixMonthsCheck.setChecked(false);
                oneYearCheck.setChecked(false);
                input.setText(apply.getMinCountByType(applyType) + "");
                subtract.setEnabled(false);
            }
        };
        threeMonths.setOnClickListener(threeClickListener);

        sixMonths.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyType = 2;
                threeMonthsCheck.setChecked(false);
                sixMonthsCheck.setChecked(true);
                oneYearCheck.setChecked(false);
                input.setText(apply.getMinCountByType(applyType) + "");
                subtract.setEnabled(false);
            }
        });

        oneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyType = 3;
                threeMonthsCheck.setChecked(false);
                sixMonthsCheck.setChecked(false);
                oneYearCheck.setChecked(true);
                input.setText(apply.getMinCountByType(applyType) + "");
                subtract.setEnabled(false);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric input fails to parse and leaves delayNum at 0, which then
                // fails the minimum check.
                int delayNum = 0;
                try {
                    delayNum = Integer.valueOf(input.getText().toString());
                } catch (Exception ignore) {

                }
                int minBoxNum = apply.getMinCountByType(applyType);
                // Below the minimum the field is reset to it, a toast names the minimum, and the
                // dialog stays open.
                if (delayNum < minBoxNum) {
                    input.setText(minBoxNum + "");
                    Toast.makeText(ActivityAgentApplyList.this, "起售数量不少于" + minBoxNum + "瓶", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The entered value counts boxes and is converted to bottles for the request: with
                // 8 boxes and 6 bottles per box, 48 is sent. The dialog closes right away; the
                // outcome arrives later as a toast.
                requestDelay(apply, applyType, delayNum * apply.getBottlesPerBox());
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increment and decrement only rewrite the text with the cursor at the end; a
                // non-numeric field is left unchanged, and limits come from the text watcher and
                // the confirm check.
                try {
                    int num = Integer.valueOf(input.getText().toString());
                    num = num + 1;
                    input.setText(String.valueOf(num));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });
        subtract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int num = Integer.valueOf(input.getText().toString());
                    num = num - 1;
                    input.setText(String.valueOf(num));
                    input.setSelection(input.getText().toString().length());
                } catch (Exception e) {
                }
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on every text change, including rewrites made by the buttons and period
            // options. Decrement is enabled only above the current period's minimum, and values
            // above Config.getProductMaxQuantity() are clamped. The clamp's own setText re-enters
            // this method once, and the clamped value is not above the maximum, so it stops: with
            // a maximum of 99, typing 150 yields 99. Unparsable text, such as an empty field,
            // skips both checks.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int num = Integer.valueOf(s.toString());
                    if (num <= apply.getMinCountByType(applyType)) {
                        subtract.setEnabled(false);
                    } else {
                        subtract.setEnabled(true);
                    }
                    if (num > Config.getProductMaxQuantity()) {
                        input.setText("" + Config.getProductMaxQuantity());
                        input.setSelection(input.getText().toString().length());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The applyType parameter is the period chosen when confirm was pressed, captured for the
     * worker thread. On result code "0" the list is refetched without checking that second call's
     * result, and the refreshed rows appear via scheduleLoad; any other code shows the server's
     * message.
     */
    private void requestDelay(final AgentApply apply, final int applyType, final int count) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult res = new ReqResult();
                ProductApi.getInstance().applyDelayAgent(apply.getId(), applyType, count, res);
                if ("0".equals(res.code)) {
                    applies = ProductApi.getInstance().getAgentApplyList(new ReqResult());
                    scheduleLoad(0);
                    sendToast("申请延期成功");
                } else {
                    sendToast(res.message);
                }
            }
        });
    }

    private void loadApplies() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading indicator is shown here and cleared at the end of the worker run on both
        // branches.
        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult res = new ReqResult();
                // applies is overwritten even on failure, but only a "0" code schedules the
                // adapter update.
                applies = ProductApi.getInstance().getAgentApplyList(res);
                if ("0".equals(res.code)) {
                    scheduleLoad(0);
                } else {
                    sendToast(res.message);
                }
                sendLoadingMessage(false, "", false);
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Hands the latest fetched list to the adapter; this serves both the initial load and the
        // refresh after a delay request.
        adapter.setApplies(applies);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_agent_apply_list);
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.agent_apply_list);
        adapter = new AgentApplyAdapter();
        listView.setAdapter(adapter);

        delayButton = findViewById(R.id.delay);


        loadApplies();
    }

    /**
     * Adapter over its own reference to the apply list; null counts as zero rows and every row
     * reports item id 0.
     */
    private class AgentApplyAdapter extends BaseAdapter {
        private List<AgentApply> applies;

        public void setApplies(List<AgentApply> applies) {
            this.applies = applies;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return applies == null ? 0 : applies.size();
        }

        @Override
        public Object getItem(int position) {
            return applies != null && applies.size() > position ? applies.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AgentApplyViewHolder holder;
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.item_agent_apply, parent, false);
                holder = new AgentApplyViewHolder();
                holder.productImage = convertView.findViewById(R.id.product_img_view);
                holder.productName = convertView.findViewById(R.id.product_name);
                holder.pricePart1 = convertView.findViewById(R.id.price_part1);
                holder.pricePart2 = convertView.findViewById(R.id.price_part2);
                holder.productCount = convertView.findViewById(R.id.agent_product_count);
                holder.agentAddress = convertView.findViewById(R.id.agent_address);
                holder.timeInterval = convertView.findViewById(R.id.agent_time_interval);
                holder.applyStatus = convertView.findViewById(R.id.apply_status);
                holder.delayView = convertView.findViewById(R.id.delay);
                holder.saleWay = convertView.findViewById(R.id.product_sale_way);
                convertView.setTag(holder);
            } else {
                holder = (AgentApplyViewHolder) convertView.getTag();
            }

            final AgentApply apply = applies.get(position);
            ImageLoader.getInstance().displayImage("https://images.example/" + apply.getProductThumbnail(), holder.productImage);
            holder.productName.setText(ActivityAgentApplyList.this.applies.get(position).getProductName());
            // The price is split across two views: the integer part with a currency sign, then the
            // decimal part followed by "/" and the unit.
            holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(apply.getProductPrice()));
            holder.pricePart2.setText(PriceFormatter.formatDecimalPart(apply.getProductPrice()) + "/" + apply.getUnit());
            holder.productCount.setText(apply.getProductCount() + apply.getUnit());
            holder.agentAddress.setText(apply.getAgentDistrict());
            String saleWay = "";
            // Sale way code 2 is labelled presale and 0 in stock; any other code leaves the label
            // empty after the fixed prefix.
            if (apply.getSaleWay() == 2) {
                saleWay = "预售";
            } else if (apply.getSaleWay() == 0) {
                saleWay = "现货";
            }
            holder.saleWay.setText("立即发货   " + saleWay);
            String startDate = apply.getStartDt();
            // Hyphens in non-blank dates are replaced with dots before the two dates are joined
            // with a hyphen, so the range separator stays distinct.
            if (!StringUtil.isBlank(startDate)) startDate = startDate.replaceAll("-", ".");
            String endDate = apply.getEndDt();
            if (!StringUtil.isBlank(endDate)) endDate = endDate.replaceAll("-", ".");
            holder.timeInterval.setText(startDate + "-" + endDate);
            holder.applyStatus.setText(apply.getApplyStatusDesc());

            // Only approved applications get a visible delay button; the else branch hides it
            // again because rows are recycled.
            if (apply.getApplyStatus() == AgentApply.AGENT_APPLY_STATUS_AGREE) {
                holder.delayView.setVisibility(View.VISIBLE);
                final int leftTimeType = apply.getLeftTimeType();
                holder.delayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a left-time code of 0 a toast says the term cannot exceed one year
                        // instead of opening the dialog.
                        if (leftTimeType == 0) {
                            Toast.makeText(ActivityAgentApplyList.this, "包销时间不能超过一年", Toast.LENGTH_SHORT).show();
                        } else {
                            showDelayDialog(apply, leftTimeType);
                        }
                    }
                });
            } else {
                holder.delayView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class AgentApplyViewHolder {
            public ImageView productImage;
            public TextView productName;
            public TextView pricePart1;
            public TextView pricePart2;
            public TextView productCount;
            public TextView agentAddress;
            public TextView timeInterval;
            public TextView applyStatus;
            public TextView saleWay;
            public View delayView;
        }
    }
}
