/*
 * Lets the buyer pick a delivery method for an order and returns the choice to the calling screen.
 * Delivery options for the order total fill a single-choice grid, and the adapter auto-clicks one
 * row while drawing: either the first row or the row matching a type passed in. Each click updates
 * the description and the contact button, and for most types it also checks a free-freight offer,
 * which is fetched once and then cached. Confirming puts the selected LogisticsInfo into the
 * result Intent under "logistics" and closes the screen.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.FreeFreightInfo;
import com.dramerix.manywine.model.LogisticsInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.ItemLogisticTypeView;

import java.math.BigDecimal;
import java.util.List;

public class ActivityLogistics extends BaseActivity {
    /**
     * Order total from the "totalFee" extra. It is sent with the delivery-options request and
     * compared with the free-freight threshold; when it is null, the free-freight dialog never
     * shows.
     */
    private BigDecimal totalFee;
    /**
     * Box count from the "product_box_num" extra, 0 when absent. A count above 2 makes an express
     * pick prompt a switch to logistics.
     */
    int boxNum;

    private ChildGridView logisticsTypeList;
    private LogisticsAdapter logisticsAdapter;
    private TextView descView;
    /**
     * Row last clicked, by the user or by the adapter. It stays null until then, so confirming
     * earlier returns a null "logistics" extra.
     */
    private LogisticsInfo selectedLogistics;
    private View contactView;
    /**
     * Preselection state read by the adapter's getView. -1, the default when the extra is absent,
     * auto-clicks the first row. A positive value auto-clicks the row of that type. 0 means no
     * auto-click is pending.
     */
    private int currentType;
    /**
     * Cached free-freight response. It stays null after a failed request, so the next click
     * retries.
     */
    private FreeFreightInfo freeFreightInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_logistics);
        super.onCreate(savedInstanceState);

        boxNum = getIntent().getIntExtra("product_box_num", 0);
        currentType = getIntent().getIntExtra("current_type", -1);
        totalFee = (BigDecimal) getIntent().getSerializableExtra("totalFee");
        logisticsTypeList = (ChildGridView) findViewById(R.id.logistics_type_list);
        logisticsAdapter = new LogisticsAdapter();
        logisticsTypeList.setAdapter(logisticsAdapter);
        logisticsTypeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        logisticsTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only self-take shows the customer-service contact button. Express, logistics and
                // collect hide it, and other types leave it as it was.
                selectedLogistics = (LogisticsInfo) logisticsAdapter.getItem(position);
                descView.setText(selectedLogistics.description);
                if (selectedLogistics.type == LogisticsInfo.TYPE_EXPRESS) {
                    contactView.setVisibility(View.GONE);
                    // With more than 2 boxes, e.g. 3, an express pick opens the switch dialog and
                    // returns early, so that click skips the free-freight check.
                    if (boxNum>2){
                        showSwitchDialog();
                        return;
                    }
                }else if (selectedLogistics.type == LogisticsInfo.TYPE_LOGISTICS) {
                    contactView.setVisibility(View.GONE);
                } else if (selectedLogistics.type == LogisticsInfo.TYPE_SELF_TAKE) {
                    contactView.setVisibility(View.VISIBLE);
                }else if (selectedLogistics.type == LogisticsInfo.TYPE_COLLECT){
                    contactView.setVisibility(View.GONE);
                }

                // Every type except free delivery checks the free-freight offer after the click.
                if (selectedLogistics.type != LogisticsInfo.TYPE_FREE) {
                    loadFreeFreight();
                }
            }
        });

        descView = (TextView) findViewById(R.id.tv_desc);
        contactView = findViewById(R.id.contact_custom_service);

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("logistics", selectedLogistics);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        loadLogistics();
        loadConfig();

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to a fixed number when there is no CustomService instance or its
                // staff contact is blank.
                CustomService customService = CustomService.getInstance();
                if (customService == null || StringUtil.isBlank(customService.getStaffContact())) {
                    showCallDialog("400-000-0000");
                } else {
                    showCallDialog(customService.getStaffContact());
                }
            }
        });
    }

    /**
     * Requests the options for totalFee behind a loading indicator. onSuccess casts the parsed
     * list and forwards it to onResult, which hides the indicator and fills the adapter; onFail
     * hides the indicator and toasts the error text.
     */
    private void loadLogistics() {
        sendLoadingMessage(true, "", true);
        SellHttp.getInstance().getDeliveryConfig(totalFee, new OnResultHandler(new TypeToken<List<LogisticsInfo>>() {
        }.getType()) {
            protected void onResult(List<LogisticsInfo> o) {
                sendLoadingMessage(false, "", true);
                logisticsAdapter.setItems(o);
            }

            @Override
            protected void onFail(String code, String error) {
                sendLoadingMessage(false, "", true);
                Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onSuccess(Object o) {
                onResult((List) o);
            }
        });
    }

    /**
     * Starts the customer-service request on the app executor when a network is available, and
     * otherwise only toasts. The ReqResult passed in is not read afterwards here.
     */
    private void loadConfig() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        } else {
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                public void run() {
                    ReqResult result = new ReqResult();
                    BuyerApi.getInstance().getCustomService(result);
                }
            });
        }
    }

    /**
     * Accepting sets currentType to the logistics type and redraws the grid, so getView
     * auto-clicks the row of that type if the constant is positive. Declining leaves the express
     * row selected.
     */
    private void showSwitchDialog() {
        NetworkUtil.createDialogBuilder(ActivityLogistics.this)
                .setTitle("配送方式")
                .setMessage("尊敬的客户，为了减少您发货的运费，建议您选择物流发货！是否更换为物流发货？")
                .setPositiveButton("切换到物流", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        currentType=LogisticsInfo.TYPE_LOGISTICS;
                        logisticsAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("不切换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Fetches the offer only while nothing is cached, then shows the dialog; later calls reuse the
     * cached object.
     */
    private void loadFreeFreight() {
        if (freeFreightInfo == null) {
            sendLoadingMessage(true, "", true);
            SellHttp.getInstance().checkFreeFreight(new OnResultHandler(FreeFreightInfo.class) {
                protected void onResult(final FreeFreightInfo o) {
                    sendLoadingMessage(false, "", true);
                    freeFreightInfo = o;
                    showFreeFreightDialog();
                }

                @Override
                protected void onFail(String code, String error) {
                    sendLoadingMessage(false, "", true);
                }

                @Override
                protected void onSuccess(Object o) {
                    onResult((FreeFreightInfo) o);
                }
            });
        } else {
            showFreeFreightDialog();
        }
    }

    /**
     * Shows the offer only when it is enabled, both amounts are present and the total is strictly
     * below the threshold. A total of 150 against an amount of 199 shows it; a total of 199 does
     * not. setOnce runs each time, before the dialog is built.
     */
    private void showFreeFreightDialog() {
        if (freeFreightInfo != null && freeFreightInfo.isShow()
                && freeFreightInfo.amount != null && totalFee != null
                && totalFee.compareTo(freeFreightInfo.amount) < 0) {
            freeFreightInfo.setOnce();

            NetworkUtil.createDialogBuilder(ActivityLogistics.this)
                    .setTitle(freeFreightInfo.title)
                    .setMessage(freeFreightInfo.description)
                    .setPositiveButton("继续选购", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            // Dismisses and opens the main screen without finishing this activity.
                            startActivity(MainActivity.createIntent(ActivityLogistics.this, 1));
                        }
                    })
                    .setNegativeButton("残忍离开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Grid adapter that also drives auto-selection through currentType while rows are drawn.
     */
    private class LogisticsAdapter extends BaseAdapter {
        private List<LogisticsInfo> items;

        public void setItems(List<LogisticsInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(final int position) {
            // Returns null for an empty list or for a position at or past the end.
            return items == null || items.size() <= position ? null : items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ItemLogisticTypeView itemView;
            if (convertView == null) {
                itemView = new ItemLogisticTypeView(ActivityLogistics.this, null);
            } else {
                itemView = (ItemLogisticTypeView) convertView;
            }
            LogisticsInfo item = items.get(position);
            // The selected row is skipped, so redrawing it cannot click it again. currentType is
            // reset to 0 before performItemClick, so each preselection fires once: with
            // current_type 2, the first row of type 2 is clicked when drawn, and later redraws
            // leave it alone.
            if (item != selectedLogistics) {
                if (currentType == -1 && position == 0) {
                    currentType = 0;
                    logisticsTypeList.performItemClick(itemView, position, 0);
                }
                if (currentType > 0 && item.type == currentType) {
                    currentType = 0;
                    logisticsTypeList.performItemClick(itemView, position, 0);
                }
            }
            itemView.setData(item.name);

            return itemView;
        }
    }
}
