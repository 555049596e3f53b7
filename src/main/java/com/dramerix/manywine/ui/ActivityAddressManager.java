/*
 * Shows the buyer's delivery addresses so they can be added, edited or made default, or, when the
 * "model" extra is 1, lets one be picked and returned to the caller under "selected_address". Each
 * resume fetches the list from BuyerApi on the app's shared executor into the outer addresses
 * field, the master copy. The adapter shows either that master list or a subset matching the
 * search box. Adds and edits go to ActivityAddressModify with request code 1, and their results
 * are merged into the master list here without a new fetch.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.model.ReqResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Options:活动模式0:add & 修改 Buyer_delivery_address, 1:选择
 * 传入：buyer_delivery_address 传出：selected_address
 */
public class ActivityAddressManager extends BaseActivity implements View.OnClickListener {

    private View searchLayout, titleView;
    private ListView listView;
    private AddressAdapter adapter;
    private View addButton;
    /**
     * mode is 0 for managing and 1 for picking; it decides row tap behaviour, checkbox meaning and
     * what back does.
     */
    private int mode = 0, reserved = 0;
    private List<BuyerDeliveryAddress> addresses;   //地址列表
    private BuyerDeliveryAddress selectedAddress;   //传入的地址; 未传入时为默认地址
    private EditText searchEdit;

    /**
     * Marks one address as default on the server, then mirrors that locally so that exactly the
     * matching id carries isDefault 1. On a failed reply only a toast is sent and the other
     * addresses keep their flags.
     */
    private void setDefault(final BuyerDeliveryAddress address) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityAddressManager.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                address.setIsDefault(1);
                BuyerApi.getInstance().modifyDeliveryAddress(address, result);

                // A code of "0" means success, the same check loadAddresses uses.
                if ("0".equals(result.code)) {
                    address.setIsDefault(1);

                    // Matching is by id, not by object, because the address passed in may be a
                    // different instance from the one in the master list.
                    if (addresses != null) {
                        for (BuyerDeliveryAddress a : addresses) {
                            if (a.getId() != address.getId()) {
                                a.setIsDefault(0);
                            } else {
                                a.setIsDefault(1);
                            }
                        }
                    }

                    // The worker thread never touches the adapter. The full list is rebound in
                    // onLoadTimeout.
                    scheduleLoad(0L);
                } else {
                    sendToast("编辑失败");
                }

                // Sent on both branches, so the loading state is cleared whether the request
                // worked or not.
                sendLoadingMessage(false, "", true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_agent_licence_list_page:
                startActivity(new Intent(this,ActivityAgentLicenseList.class));
                break;
            case R.id.add_address:

                // Request code 1 is shared with the row edit button, so onActivityResult handles
                // new and edited addresses in one path.
                Intent intent = new Intent(this, ActivityAddressModify.class);
                intent.putExtra("model", 0);    //add
                startActivityForResult(intent, 1);
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate runs.
        setContentView(R.layout.activity_address_manager);
        super.onCreate(savedInstanceState);

        searchLayout = findViewById(R.id.search_ly);
        titleView = findViewById(R.id.title_tv);

        // The same "model" key is used in the other direction when starting ActivityAddressModify,
        // where 0 means add and 1 means edit.
        mode = getIntent().getIntExtra("model", 0);
        selectedAddress = (BuyerDeliveryAddress) getIntent().getSerializableExtra("buyer_delivery_address");

        searchLayout.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);

        searchEdit = (EditText) findViewById(R.id.input_search_et);
        listView = (ListView) findViewById(R.id.address_list);
        addButton = findViewById(R.id.add_address);
        adapter = new AddressAdapter();
        listView.setAdapter(adapter);
        // addresses is still null here, so the list starts empty until the first load finishes.
        adapter.setAddresses(addresses);

        addButton.setOnClickListener(this);

        findViewById(R.id.goto_agent_licence_list_page).setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterByName(s.toString());
            }
        });
    }

    /**
     * Builds a new list of addresses whose contact name contains the typed text, and gives only
     * the adapter that list. The master list stays whole. An empty query matches every entry, so
     * clearing the box shows all addresses again. For example, "Li" keeps "Li Wei" and drops "Wang
     * Fang". The check is case-sensitive.
     */
    private void filterByName(String name) {
        if (addresses != null) {
            List<BuyerDeliveryAddress> list = new ArrayList<>();
            for (BuyerDeliveryAddress address : addresses) {
                if (address.getContactName().contains(name)) {
                    list.add(address);
                }
            }
            adapter.setAddresses(list);
        }
    }

    @Override
    public void onBackPressed() {
        // In pick mode, back also returns a result: the address passed in, or the default found by
        // loadAddresses, possibly null.
        if (mode == 1) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_address", selectedAddress);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else super.onBackPressed();
    }

    protected void onResume() {
        super.onResume();
        // The list is re-fetched on every resume, including when returning from
        // ActivityAddressModify.
        loadAddresses();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {

            Serializable addrObj = data.getSerializableExtra("modified_buyer_delivery_address");
            int isDelete = data.getIntExtra("is_delete", 0);

            // Without a returned address there is nothing to merge, so the list is left as it is.
            if (addrObj == null) return;
            else {
                BuyerDeliveryAddress addr = (BuyerDeliveryAddress) addrObj;

                if (addr != null) {

                    int itemIndex = -1;
                    int addrIndex = 0;
                    int cnt = addresses == null ? 0 : addresses.size();

                    // Finds the returned address in the master list by id. itemIndex stays -1 when
                    // it is new or the list is empty.
                    for (addrIndex = 0; addrIndex < cnt; addrIndex++) {
                        BuyerDeliveryAddress a = addresses.get(addrIndex);
                        if (a.getId() == addr.getId()) {
                            itemIndex = addrIndex;
                            break;
                        }
                    }

                    if (isDelete != 1) {     //未被删除
                        // When the saved address is now the default, every other flag is cleared
                        // first. The returned object then replaces or joins the list with its own
                        // flag 1, keeping a single default.
                        if (addr.getIsDefault() == 1) {
                            for (int i = 0; i < cnt; ++i) {
                                addresses.get(i).setIsDefault(0);
                            }
                        }
                    }

                    // Keeps the picked address in step with its edited copy, so back in pick mode
                    // returns the new data.
                    if (selectedAddress != null && addr.getId() == selectedAddress.getId()) {
                        selectedAddress = addr; //更新所选的地址对象
                    }

                    // Worked cases: an id not found is appended. If found, is_delete 0 replaces it
                    // in place and 1 removes it. Any other is_delete value leaves a found item
                    // unchanged.
                    if (itemIndex == -1) {
                        if (addresses == null) addresses = new ArrayList<>();
                        addresses.add(addr);    //加入到总列表
                    } else {
                        if (isDelete == 0) {
                            addresses.set(itemIndex, addr); //for update
                        } else if (isDelete == 1) {
                            addresses.remove(itemIndex);    //从总列表中删除
                        }
                    }

                    scheduleLoad(0L);

                }
            }
        }
    }

    /**
     * Fetches all addresses in the background and replaces the master list with the reply, even on
     * a failed code. On a failed code the server message is shown instead of refreshing.
     */
    private void loadAddresses() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityAddressManager.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                List<BuyerDeliveryAddress> list = BuyerApi.getInstance().getDeliveryAddresses(result);

                // 未传入地址时取默认地址
                int addrIndex = 0;
                int cnt = list == null ? 0 : list.size();
                // Takes the first address flagged default only when none was passed in. Once
                // selectedAddress is set, later loads keep that choice.
                for (addrIndex = 0; addrIndex < cnt; addrIndex++) {
                    BuyerDeliveryAddress a = list.get(addrIndex);

                    if (a.getIsDefault() == 1 && selectedAddress == null) {
                        selectedAddress = a;
                        break;
                    }
                }
                addresses = list;
                if ("0".equals(result.code)) {
                    scheduleLoad(0L);
                } else {
                    sendToast(result.message);
                }
                sendLoadingMessage(false, "", false);

            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Rebinds the adapter to the full master list, which also drops any search filter still
        // shown.
        adapter.setAddresses(addresses);
    }

    /**
     * Holds its own list reference, separate from the outer one, so a filtered subset can be shown
     * without changing the master list. getItemId always returns 0.
     */
    private class AddressAdapter extends BaseAdapter {

        private List<BuyerDeliveryAddress> addresses;
        private Point offset = new Point(0, 0);

        public void setAddresses(List<BuyerDeliveryAddress> addresses) {
            this.addresses = addresses;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return addresses == null? 0 : addresses.size();
        }

        public Object getItem(int position) {
            // Returns null rather than throwing for a position past the end.
            return addresses != null && addresses.size() > position? addresses.get(position) : null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_address, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.addressText = (TextView) convertView.findViewById(R.id.address);
                holder.phoneText = (TextView) convertView.findViewById(R.id.phone);
                holder.selectBox = (CheckBox) convertView.findViewById(R.id.select);
                holder.clickArea = convertView.findViewById(R.id.click_ly);
                holder.defaultFlag = convertView.findViewById(R.id.flag_default);
                holder.editButton = convertView.findViewById(R.id.edit);

                convertView.setTag(holder);
            } else {
                // Recycled rows reuse their holder. Every view state is reset below so a recycled
                // row carries nothing over from its last address.
                holder = (ViewHolder)convertView.getTag();
            }

            final BuyerDeliveryAddress address = addresses.get(position);
            holder.nameText.setText(address.getContactName());
            holder.addressText.setText(address.getAddressDesc());
            holder.phoneText.setText(address.getContactPhone());

            if (address.getIsDefault() == 1) {
                holder.defaultFlag.setVisibility(View.VISIBLE);
            } else
                holder.defaultFlag.setVisibility(View.GONE);

            // In pick mode the checkbox marks the chosen address. In manage mode it mirrors the
            // default flag, and the box's visibility is left untouched.
            if (mode == 1) {
                holder.selectBox.setVisibility(View.VISIBLE);
                if (selectedAddress != null && selectedAddress.getId() == address.getId()) {
                    holder.selectBox.setChecked(true);
                } else
                    holder.selectBox.setChecked(false);
            } else
                holder.selectBox.setChecked(address.getIsDefault() == 1);

            // A new listener is set on each bind so it captures this row's address and not one
            // from a recycled view.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 1) {
                        selectedAddress = address;
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("selected_address", selectedAddress);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Tapping the current default does nothing, which avoids a needless
                        // request.
                        if (address.getIsDefault() != 1) {
                            setDefault(address);
                        }
                    }
                }
            });

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(ActivityAddressManager.this, ActivityAddressModify.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("buyer_delivery_address", address);
                    intent.putExtras(bundle);
                    // 1 tells ActivityAddressModify to edit the passed address rather than create
                    // one.
                    intent.putExtra("model", 1);
                    startActivityForResult(intent, 1);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public CheckBox selectBox;
            public TextView nameText, addressText, phoneText;
            public View defaultFlag, editButton, clickArea;

        }
    }
}
