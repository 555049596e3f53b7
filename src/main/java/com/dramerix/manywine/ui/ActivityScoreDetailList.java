/*
 * Lists the buyer's score records in pages of 30, with pull-to-refresh to reload from the start
 * and load-more to fetch the next page. loadRecords runs the request on the app executor and
 * leaves the new list in the records field, then calls scheduleLoad(0). onLoadTimeout is where
 * records reaches the adapter, the empty-state tip is toggled and both spinners stop. Records with
 * a zero score are dropped from the list but still counted toward the next page's offset.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerScoreRecord;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ActivityScoreDetailList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ChildListView listView;
    private ScoreRecordAdapter adapter;
    private List<BuyerScoreRecord> records;
    /**
     * Number of raw records the server has returned so far, zero-score ones included. This is the
     * offset for the next page.
     */
    private int loadedCount;
    private View blankTip;
    public ScrollSwipeRefreshLayout refreshLayout = null;

    private void loadRecords(final boolean refresh) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            finishRefresh();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                // Refresh starts again from offset 0. Load-more continues from loadedCount.
                int offset = refresh ? 0 : loadedCount;
                List<BuyerScoreRecord> recordList = BuyerApi.getInstance().getBuyerScoreRecords("", "", offset, 30, result);
                List<BuyerScoreRecord> more = new ArrayList<>();
                if (recordList != null) {
                    // Counts every returned record, not only those kept, so offsets stay aligned
                    // with the server. For example, a page of 30 with 5 zero scores moves
                    // loadedCount to 30 but adds 25 rows.
                    loadedCount = offset + recordList.size();
                    for (BuyerScoreRecord record : recordList) {
                        if (record.getScore().compareTo(BigDecimal.ZERO) != 0) {
                            more.add(record);
                        }
                    }
                }
                // Any code other than "0" only shows the server message; records is left as it
                // was.
                if (!"0".equals(result.code)) {
                    sendToast(result.message);
                } else if (refresh) {
                    records = more;
                } else if (more.size() > 0) {
                    if (records == null) {
                        records = new ArrayList<>();
                    }
                    // Appends into a new list instead of changing records in place, so the list
                    // the adapter holds does not change before setRecords and notifyDataSetChanged
                    // run.
                    List<BuyerScoreRecord> all = new ArrayList<>(records);
                    all.addAll(more);
                    records = all;
                } else {
                    // A load-more that adds no non-zero records shows the bottom tip.
                    sendToast(getResources().getString(R.string.bottom_tip));
                }
                scheduleLoad(0);

            }
        });

    }


    /**
     * 初始化下拉控件
     */
    private void initRefreshLayout() {
        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // With no scrollView, only the list is handed to the refresh layout. Otherwise both views
        // are handed over together.
        if (scrollView == null) {
            refreshLayout.setListView(listView);
        } else {
            refreshLayout.setListViewAndScrollView(listView, scrollView);
        }
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more calls loadRecords(false). Pull-down goes through onRefresh, which
                // calls loadRecords(true).
                loadRecords(false);
            }
        });
        refreshLayout.setShowFooter(true);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Stops both the pull-down spinner and the footer loading state. It also runs on the
     * no-network path, so a started gesture does not keep spinning.
     */
    private void finishRefresh() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the refresh layout's message queue rather than called directly.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.finishLoading();
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();

        // Applies whatever loadRecords left in records. A null or empty list shows the blank tip.
        adapter.setRecords(records);
        if (records == null || records.size() == 0) {
            blankTip.setVisibility(View.VISIBLE);
        } else {
            blankTip.setVisibility(View.GONE);
        }

        finishRefresh();
    }

    @Override
    public void onRefresh() {
        loadRecords(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_score_detail_list);
        super.onCreate(savedInstanceState);

        listView = (ChildListView) findViewById(R.id.detail_list_view);
        adapter = new ScoreRecordAdapter();
        listView.setAdapter(adapter);
        blankTip = findViewById(R.id.blank_tip);

        initRefreshLayout();
        loadRecords(true);
    }

    private class ScoreRecordAdapter extends BaseAdapter {
        private List<BuyerScoreRecord> items;
        private ScoreRecordAdapter() {

        }
        public void setRecords(List<BuyerScoreRecord> records){
            this.items = records;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // A null items list counts as 0 rows, so the adapter can be attached before any data
            // arrives.
            return items == null ? 0 : items.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns null for positions past the end instead of throwing.
            if(position>=getCount()){
                return null;
            }
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {

            ScoreViewHolder holder = null;
            if (contentView == null) {

                contentView = getLayoutInflater().inflate(
                        R.layout.item_score_detail, parent, false);
                holder = new ScoreViewHolder();

                holder.priceView = (TextView) contentView.findViewById(R.id.price_tv);
                holder.descriptionView = (TextView) contentView.findViewById(R.id.description);
                holder.timeView = (TextView) contentView.findViewById(R.id.time);

                contentView.setTag(holder);
            } else {
                holder = (ScoreViewHolder) contentView.getTag();
            }

            BuyerScoreRecord item = items.get(position);
            // Type 1 is shown as a gain, with "+" and the highlight color. Any other type is shown
            // as a deduction, with "-" and the content color.
            if (item.getType() == 1) {
                holder.priceView.setText("+ "+item.getScore());
                holder.priceView.setTextColor(getResources().getColor(R.color.bottom_txt_selected_color));
            } else {
                holder.priceView.setText("- "+item.getScore());
                holder.priceView.setTextColor(getResources().getColor(R.color.contentTextColor));
            }
            String description = item.getSourceTypeDesc();
            // For source types 1, 2 and 4, a non-blank order code is appended in full-width
            // brackets, for example "（A123）".
            if (item.getSourceType() == 1 ||
                    item.getSourceType() == 2 ||
                    item.getSourceType() == 4
                    ) {
                if (!StringUtil.isBlank(item.getOrderCode())) {
                    description += "（" + item.getOrderCode() + "）";
                }
            }
            holder.descriptionView.setText(description);
            holder.timeView.setText(item.getCreateDt());

            return contentView;
        }

        private class ScoreViewHolder {
            public TextView priceView;
            public TextView descriptionView;
            public TextView timeView;
        }
    }
}
