/*
 * Shows an advertorial series to logged-in users: a header with the series cover and title, and
 * below it a list of detail entries fetched from the server. Guests get the same non-cancelable
 * login prompt, and a missing "advertorialSeries" extra closes the screen. loadDetails fetches the
 * entries on the executor into the details field and calls scheduleLoad(0); the onLoadTimeout
 * override then hands that field to SeriesDetailAdapter, which inflates one row per entry and
 * opens the product detail screen when a row of type 0 is tapped.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.HomepageApi;
import com.dramerix.manywine.model.AdvertorialSeries;
import com.dramerix.manywine.model.AdvertorialSeriesDetail;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;

import java.util.List;

public class ActivityAdvertorialSeriesProduct extends BaseActivity implements View.OnClickListener {
    private ChildListView detailList;

    private ImageView coverImageView;
    private TextView titleView;

    private AdvertorialSeries series;

    private SeriesDetailAdapter detailAdapter;
    /**
     * Written by the worker thread in loadDetails and read in onLoadTimeout; the adapter keeps its
     * own reference, set through setDetails.
     */
    private List<AdvertorialSeriesDetail> details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_advertorial_series_product);
        super.onCreate(savedInstanceState);

        if (!UserSession.isLoggedIn()) {
            NetworkUtil.createDialogBuilder(this)
                    .setMessage("详细信息需要您登录之后才能查看？")
                    .setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivityAdvertorialSeriesProduct.this, ActivityLoginV2.class);
                            startActivity(intent);
                            ActivityAdvertorialSeriesProduct.this.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityAdvertorialSeriesProduct.this.finish();
                        }
                    }).setCancelable(false).show();
            // Returning leaves every view and the adapter unset; both dialog buttons finish the
            // activity.
            return;
        }

        this.series = (AdvertorialSeries) this.getIntent().getSerializableExtra("advertorialSeries");
        if (null == series) {
            finish();
            return;
        }

        coverImageView = findViewById(R.id.product_img_view);
        titleView = findViewById(R.id.advertorial_title);
        detailList = findViewById(R.id.detail_list);

        detailAdapter = new SeriesDetailAdapter();
        detailList.setAdapter(detailAdapter);

        findViewById(R.id.back).setOnClickListener(this);

        showHeader();
        loadDetails();
    }

    private void showHeader() {
        // The cover URL is the fixed image-host prefix plus the series' cover path.
        ImageLoader.getInstance().displayImage("https://images.example/" + series.getCoverImg(), coverImageView);
        titleView.setText(series.getTitle());
    }

    private void loadDetails() {
        // Offline, a toast is shown and no request is made, so the list stays empty because the
        // adapter's list is still null.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                // The ReqResult is not checked: whatever the call returns is stored and later
                // given to the adapter, which shows zero rows if it is null.
                details = HomepageApi.getInstance().getAdvertorialSeriesDetails(series.getId(), reqResult);
                scheduleLoad(0);
            }

        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Pushes the list fetched in loadDetails into the adapter, which redraws its rows.
        detailAdapter.setDetails(details);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
        }
    }

    /**
     * Adapter over its own reference to the detail list; a null list counts as zero rows, and
     * every row reports item id 0.
     */
    private class SeriesDetailAdapter extends BaseAdapter {

        private List<AdvertorialSeriesDetail> details;

        private Point offset = new Point(0, 0);

        public void setDetails(List<AdvertorialSeriesDetail> details) {
            this.details = details;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return details == null ? 0 : details.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions and a null list give null instead of throwing.
            return details != null && details.size() > position ? details.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SeriesDetailViewHolder seriesDetailViewHolder;
            final AdvertorialSeriesDetail detail;
            // A recycled row already carries its view holder as its tag, so the view lookups
            // happen only when a row is first inflated.
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.item_advertorial_detail, parent, false);
                seriesDetailViewHolder = new SeriesDetailViewHolder();
                seriesDetailViewHolder.imageView = convertView.findViewById(R.id.advertorial_series_detail_img_view);
                seriesDetailViewHolder.descView = convertView.findViewById(R.id.advertorial_series_detail_desc);
                convertView.setTag(seriesDetailViewHolder);
            } else {
                seriesDetailViewHolder = (SeriesDetailViewHolder) convertView.getTag();
            }

            detail = details.get(position);

            seriesDetailViewHolder.descView.setText(detail.getDescription());
            // Visibility is set both ways because rows are recycled: a row that hid a blank
            // description must show the next non-blank one again.
            if (StringUtil.isBlank(detail.getDescription())) {
                seriesDetailViewHolder.descView.setVisibility(View.GONE);
            } else {
                seriesDetailViewHolder.descView.setVisibility(View.VISIBLE);
            }
            ImageLoader.getInstance().displayImage("https://images.example/" + detail.getMediaContent(), seriesDetailViewHolder.imageView);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only type 0 entries link to a product, using the entry's extra id as the
                    // product id; taps on other types do nothing.
                    if (detail.getType() == 0) {
                        Intent intent = new Intent(ActivityAdvertorialSeriesProduct.this, ActivityProductDetail.class);
                        intent.putExtra("product_id", detail.getExtraId());
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        private class SeriesDetailViewHolder {
            public ImageView imageView;
            public TextView descView;
        }
    }

}
