/*
 * Walks the user down province, city and district lists, one level per screen, and returns the
 * choices as the extras province, city and district. Each level's list is fetched on the shared
 * executor through MallApi; the worker stores it in codes and calls scheduleLoad(0L), and
 * onLoadTimeout puts codes into the adapter. Tapping a row stores it and either opens the next
 * level or, at maxLevel, finishes; the confirm button lets the user stop early once minLevel
 * levels are chosen, and back climbs one level.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.model.AddressCode;

import java.util.List;

/**
 * 传入：default_province, default_city, level 可确认的最低层级, type 1:省市两级
 * 传出：province, city, district
 */
public class ActivityAddressSelector extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private View confirmButton;
    private ListView listView;
    private CodeAdapter adapter;
    /**
     * minLevel is the fewest chosen levels that may be confirmed (extra level, default 3);
     * maxLevel is the deepest list shown, 2 when the extra type is 1, else 3.
     */
    private int minLevel, maxLevel;
    private int currentLevel = 1;
    /**
     * Latest list loaded for currentLevel, written by the worker and read in onLoadTimeout.
     */
    private List<AddressCode> codes;
    private AddressCode province, city, district;
    /**
     * Rows to pre-check on the province and city lists.
     */
    private AddressCode defaultProvince, defaultCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_selector);
        super.onCreate(savedInstanceState);

        titleView = (TextView) findViewById(R.id.title_tv);
        confirmButton = findViewById(R.id.btn_confirm);
        listView = (ListView) findViewById(R.id.address_list);
        adapter = new CodeAdapter();
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        defaultProvince = (AddressCode) getIntent().getSerializableExtra("default_province");
        defaultCity = (AddressCode) getIntent().getSerializableExtra("default_city");
        minLevel = getIntent().getIntExtra("level", 3);
        maxLevel = getIntent().getIntExtra("type", 0) == 1 ? 2 : 3;

        confirmButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCodeSelected((AddressCode) adapter.getItem(position));
            }
        });

        showLevel(1);
    }

    private void onCodeSelected(AddressCode code) {
        if (currentLevel == 1) {
            province = code;
        } else if (currentLevel == 2) {
            city = code;
        } else {
            district = code;
        }
        // With maxLevel 2, picking a city finishes at once and district stays null.
        if (currentLevel >= maxLevel) {
            finishWithResult();
        } else {
            showLevel(currentLevel + 1);
        }
    }

    private void showLevel(int level) {
        currentLevel = level;
        // Clears the choice at this level and every deeper one, so going back to the city list
        // forgets the city and district but keeps the province.
        if (level <= 1) {
            province = null;
        }
        if (level <= 2) {
            city = null;
        }
        district = null;

        if (level == 1) {
            titleView.setText("选择省份");
        } else if (level == 2) {
            titleView.setText("选择城市");
        } else {
            titleView.setText("选择区县");
        }
        // Confirm appears once the level-1 levels already chosen reach minLevel: with extra level
        // 1 it shows on the city list and returns only a province; with the default 3 it never
        // shows, so only a tap at maxLevel ends the flow.
        confirmButton.setVisibility(level - 1 >= minLevel ? View.VISIBLE : View.GONE);
        codes = null;
        adapter.setCodes(null);
        loadCodes();
    }

    private void loadCodes() {
        // Without network the list stays empty until another showLevel call.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityAddressSelector.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        final int level = currentLevel;
        // The parent code comes from the choice one level up, which showLevel kept; it is captured
        // before the worker starts because province and city can change afterwards.
        final String parentCode = level == 2 ? province.getCode() : level == 3 ? city.getCode() : null;
        sendLoadingMessage(true, "", true);
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                List<AddressCode> list;
                if (level == 1) {
                    list = MallApi.getInstance().getProvinces();
                } else if (level == 2) {
                    list = MallApi.getInstance().getCitiesOfProvince(parentCode);
                } else {
                    list = MallApi.getInstance().getDistrictsOfCity(parentCode);
                }
                // Failure or an empty list only raises a toast; the result is still stored, so the
                // list shows empty.
                if (list == null || list.size() == 0) {
                    sendToast("加载失败");
                }
                // Drops a stale result: if back or a tap moved to another level while this request
                // ran, its list must not replace the current one.
                if (level == currentLevel) {
                    codes = list;
                    scheduleLoad(0L);
                }
                sendLoadingMessage(false, "", true);
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        adapter.setCodes(codes);
        // Only the province and city lists have a default to pre-check, matched by code; the first
        // matching row is checked.
        AddressCode defaultCode = currentLevel == 1 ? defaultProvince : currentLevel == 2 ? defaultCity : null;
        // Clears the previous level's check so it doesn't carry over to the same row index in the
        // new list.
        listView.clearChoices();
        if (defaultCode != null && codes != null) {
            for (int i = 0; i < codes.size(); i++) {
                if (defaultCode.getCode().equals(codes.get(i).getCode())) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Levels not chosen are put as null, e.g. confirming on the city list leaves city and
        // district null.
        bundle.putSerializable("province", province);
        bundle.putSerializable("city", city);
        bundle.putSerializable("district", district);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                finishWithResult();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps up one level and reloads that list instead of leaving, until the province
        // list is reached.
        if (currentLevel > 1) {
            showLevel(currentLevel - 1);
        } else super.onBackPressed();
    }

    /**
     * Holds its own reference to the shown list, set only through setCodes.
     */
    private class CodeAdapter extends BaseAdapter {

        private List<AddressCode> codes;

        public void setCodes(List<AddressCode> codes) {
            this.codes = codes;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return codes == null ? 0 : codes.size();
        }

        public Object getItem(int position) {
            return codes != null && codes.size() > position ? codes.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_address_code, parent, false);
            }
            TextView nameText = (TextView) convertView.findViewById(R.id.name);
            nameText.setText(codes.get(position).getFullName());
            return convertView;
        }
    }
}
