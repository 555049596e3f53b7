/*
 * Shows the buyer's agent licenses in a list and opens an edit screen for a new or tapped license.
 * Each resume checks the network and shows a loading indicator, then a worker thread fetches the
 * list through BuyerApi into the shared `licenses` field. On code "0" the worker calls
 * scheduleLoad(0L), and onLoadTimeout later hands that field to the adapter. Row taps pass the
 * license as a serializable extra.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.AgentLicense;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.widget.ChildListView;

import java.util.List;

public class ActivityAgentLicenseList extends BaseActivity {

    private ChildListView listView;
    private View addButton;

    private AgentLicenseAdapter adapter;
    private List<AgentLicense> licenses;

    /**
     * Returns early with a toast when offline, so the loading indicator is never shown in that
     * case.
     */
    private void loadLicenses() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        sendLoadingMessage(true, "", false);
        ManyWineApp.getInstance().executor.execute(new Runnable() {

            @Override
            public void run() {
                ReqResult rr = new ReqResult();
                // Runs off the main thread; the field is written before the result code is
                // checked, whatever the outcome.
                licenses = BuyerApi.getInstance().getAgentLicenseList(rr);

                // Constant-first comparison means a null code falls to the toast branch instead of
                // throwing.
                if ("0".equals(rr.code)) {
                    ActivityAgentLicenseList.this.scheduleLoad(0L);
                } else {
                    sendToast(rr.message);
                }
                // Hides the indicator after either branch, so a failed request does not leave it
                // spinning.
                sendLoadingMessage(false, "", false);
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();

        // Copies the activity's latest fetched list into the adapter, which refreshes the rows.
        adapter.setLicenses(licenses);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_agent_license_list);
        super.onCreate(savedInstanceState);

        // Views are looked up only after setContentView, since before it they would not be found.
        listView = findViewById(R.id.license_list);
        addButton = findViewById(R.id.add_license);

        adapter = new AgentLicenseAdapter();
        listView.setAdapter(adapter);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // No extra is attached here, unlike a row tap, so the edit screen gets no license.
                Intent intent = new Intent(ActivityAgentLicenseList.this, ActivityAgentLicenseModify.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume lets the list show changes made in the edit screen once it
        // closes.
        loadLicenses();
    }

    private class AgentLicenseAdapter extends BaseAdapter {

        private List<AgentLicense> licenses;

        public void setLicenses(List<AgentLicense> licenses) {
            this.licenses = licenses;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first successful load the list is null and shows zero rows.
            return licenses == null ? 0 : licenses.size();
        }

        @Override
        public Object getItem(int index) {
            // An index at or past the size yields null instead of throwing.
            return licenses != null && licenses.size() > index ? licenses.get(index) : null;
        }

        @Override
        public long getItemId(int index) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int index, View v, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, avoiding repeated view lookups.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_agent_license, parent, false);
                holder = new ViewHolder();
                holder.companyNameTv = v.findViewById(R.id.company_name_tv);
                holder.addressTv = v.findViewById(R.id.address_tv);
                holder.statusTv = v.findViewById(R.id.status_tv);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)v.getTag();
            }

            // Unlike getItem, there is no bounds check; this relies on index being below getCount.
            final AgentLicense agentLicense = licenses.get(index);
            holder.companyNameTv.setText(agentLicense.getCompanyName());
            // The two location names are joined without a separator.
            holder.addressTv.setText(agentLicense.getParentLocationName() + agentLicense.getLocationName());
            holder.statusTv.setText(agentLicense.getLicenseStatusDesc());

            // The listener is reset on each bind so a recycled row opens its current license, not
            // an earlier one.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityAgentLicenseList.this, ActivityAgentLicenseModify.class);
                    Bundle b = new Bundle();
                    b.putSerializable("agent_license", agentLicense);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            return v;
        }

        private class ViewHolder {
            public TextView companyNameTv;
            public TextView addressTv;
            public TextView statusTv;
        }
    }
}
