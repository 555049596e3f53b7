/*
 * Shows the user's score balance, the score-to-money rate read from server config, and a paged
 * list of score records with zero-score entries dropped. Pull-to-refresh calls loadRecords(true)
 * to restart from offset 0, and the list's load-more footer calls loadRecords(false) to append
 * from loadedCount. The background task only updates the records, loadedCount and consumeRate
 * fields and then calls scheduleLoad; onLoadTimeout copies those fields into the views and stops
 * both refresh indicators. The refresh layout must be set up before any load or render, because
 * stopRefresh uses it on both the failure and success paths.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.model.BuyerScoreRecord;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.DecimalUtils;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ActivityUserScore extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView scoreTv;
    private TextView consumeRateTv;

    private ListView recordListView;
    private View blankTip;

    private ScoreRecordAdapter recordAdapter = new ScoreRecordAdapter();
    /**
     * Current list shown by the adapter; it is replaced as a whole on each successful load, never
     * mutated in place.
     */
    private List<BuyerScoreRecord> records;
    /**
     * Number of rows the server has returned so far, zero-score rows included; it is the offset
     * for the next page.
     */
    private int loadedCount;
    private BigDecimal consumeRate = new BigDecimal(0);

    private void loadRecords(final boolean refresh) {
        // Offline: toast and stop the spinners at once, because no later render will do it.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            stopRefresh();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                // Config is fetched on every load, refresh or page; the first entry with the rate
                // key wins and is passed through DecimalUtils.roundTo with scale 0.
                List<Config> configs = MallApi.getInstance().getConfigList();
                try {
                    for (Config eachConfig : (configs == null ? new ArrayList<Config>() : configs)) {
                        if ("SCORE_COMSUME_RATE".equals(eachConfig.getConfigkey())) {
                            consumeRate = DecimalUtils.roundTo(new BigDecimal(eachConfig.getConfigvalue()), 0);
                            break;
                        }
                    }
                }catch (Exception e){
                    // keep the previous rate if the config value cannot be parsed
                }
                // Refresh restarts at offset 0; load-more continues after the rows already
                // counted, 30 per page.
                int offset = 0;
                if (!refresh) {
                    offset = loadedCount;
                }
                List<BuyerScoreRecord> recordList = BuyerApi.getInstance().getBuyerScoreRecords(PriceFormatter.getStartDate(),
                        PriceFormatter.getEndDate(), offset, 30, reqResult);
                List<BuyerScoreRecord> nonZeroRecords = new ArrayList<BuyerScoreRecord>();
                if (recordList != null) {
                    // Counts raw server rows so paging stays aligned. Example: a first page of 30
                    // rows with 4 zero scores leaves loadedCount at 30 and shows 26 records; the
                    // next page asks from offset 30.
                    loadedCount = offset + recordList.size();
                    for (BuyerScoreRecord record : recordList) {
                        // Uses compareTo rather than equals, so 0.00 and 0 both count as zero.
                        if(record.getScore().compareTo(BigDecimal.ZERO) != 0){
                            nonZeroRecords.add(record);
                        }
                    }
                }
                // On a failed code the records stay as they were and the message is toasted.
                if (!"0".equals(reqResult.code)) {
                    sendToast(reqResult.message);
                } else if (refresh) {
                    records = nonZeroRecords;
                } else {
                    if (nonZeroRecords.size() > 0) {
                        if (records == null) {
                            records = new ArrayList<BuyerScoreRecord>();
                        }
                        // Appends by copying into a new list, so the list already handed to the
                        // adapter is not changed from this background thread.
                        List<BuyerScoreRecord> all = new ArrayList<BuyerScoreRecord>(records);
                        all.addAll(nonZeroRecords);
                        records = all;
                    } else {
                        // An empty extra page shows the bottom-of-list tip instead of changing the
                        // list.
                        sendToast(ActivityUserScore.this.getResources().getString(R.string.bottom_tip));
                    }
                }

                // Called on every path, including failures, after the fields are written.
                scheduleLoad(0L);

            }
        });
    }

    public ScrollSwipeRefreshLayout refreshLayout = null;
    private void initRefreshLayout() {
        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // scrollView is inherited from the base class; when it is present the refresh layout is
        // wired to both it and the list.
        if(scrollView == null) {
            refreshLayout.setListView(recordListView);
        }else{
            refreshLayout.setListViewAndScrollView(recordListView, scrollView);
        }

        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(this);
        // Reaching the list footer loads the next page without clearing the list.
        refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadRecords(false);
            }
        });
        refreshLayout.setShowFooter(true);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    private void stopRefresh() {
        // setRefreshing is posted to the layout's queue so it runs on the UI thread; finishLoading
        // is called directly.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.finishLoading();
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();

        // A null list is allowed: the adapter then reports 0 rows and the blank tip is shown.
        recordAdapter.setRecords(records);

        if (recordAdapter.getCount() <= 0) {
            blankTip.setVisibility(View.VISIBLE);
            recordListView.setVisibility(View.GONE);
        } else {
            blankTip.setVisibility(View.GONE);
            recordListView.setVisibility(View.VISIBLE);
        }
        scoreTv.setText("¥"+ DecimalUtils.format(UserSession.getUser().score));
        if (consumeRate != null) {
            consumeRateTv.setText("1余额=" + consumeRate + "元");
        }

        stopRefresh();

    }

    @Override
    public void onRefresh() {
        loadRecords(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_score);
        super.onCreate(savedInstanceState);

        scoreTv = (TextView)findViewById(R.id.score_tv);
        consumeRateTv = (TextView) findViewById(R.id.score_consume_rate);
        scoreTv.setText("¥"+ DecimalUtils.format(UserSession.getUser().score));

        recordListView = (ListView)findViewById(R.id.pay_sell_record_list);
        blankTip = findViewById(R.id.blank_tip);

        recordListView.setAdapter(recordAdapter);

        initRefreshLayout();

        // Renders once before any data so the blank tip, balance and default rate show
        // immediately; it needs refreshLayout, so it comes after initRefreshLayout.
        onLoadTimeout();

        loadRecords(true);

        findViewById(R.id.score_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityUserScore.this,ActivityScoreDetailList.class);
                startActivity(intent);
            }
        });
    }

    private class ScoreRecordAdapter extends BaseAdapter {
        private List<BuyerScoreRecord> records;

        public void setRecords(List<BuyerScoreRecord> records) {
            this.records = records;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            if (position >= getCount()) return null;
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScoreViewHolder holder;
            // Inflates a row once and caches its three text views in the tag for reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_score_detail, parent, false);
                holder = new ScoreViewHolder();
                holder.amountTv = (TextView) convertView.findViewById(R.id.price_tv);
                holder.descriptionTv = (TextView) convertView.findViewById(R.id.description);
                holder.timeTv = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ScoreViewHolder) convertView.getTag();
            }

            BuyerScoreRecord record = records.get(position);
            // Type 1 is shown as a gain with a plus sign; every other type is shown as a
            // deduction.
            if(record.getType() == 1){
                holder.amountTv.setText("+ "+record.getScore());
                holder.amountTv.setTextColor(getResources().getColor(R.color.bottom_txt_selected_color));
            }else{
                holder.amountTv.setText("- "+record.getScore());
                holder.amountTv.setTextColor(getResources().getColor(R.color.contentTextColor));
            }
            String orderDesc = record.getSourceTypeDesc();
            // Source types 1, 2 and 4 with a non-blank order code get the code appended in
            // full-width brackets, so description "X" with code "123" becomes "X（123）".
            if((record.getSourceType() == 1 || record.getSourceType() == 2 || record.getSourceType() == 4) && !StringUtil.isBlank(record.getOrderCode())){
                orderDesc = orderDesc + "（" + record.getOrderCode() + "）";
            }
            holder.descriptionTv.setText(orderDesc);
            holder.timeTv.setText(record.getCreateDt());

            return convertView;
        }

        private class ScoreViewHolder {
            public TextView amountTv;
            public TextView descriptionTv;
            public TextView timeTv;
        }
    }
}
