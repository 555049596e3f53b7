/*
 * Shows the courier route of one shipment. start passes the courier code, tracking number, courier
 * name and address as extras; onCreate shows the name, number and address, then loadTraces fetches
 * the state on the shared executor. The fetched LogisticState is kept in a field and applied in
 * onLoadTimeout, which fills the adapter, sets the state text and shows the blank tip when there
 * are no traces. TraceAdapter draws each trace as a date, time and message beside a timeline
 * marker and connecting line.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.model.LogisticState;
import com.dramerix.manywine.model.LogisticTrace;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

import java.util.List;

/**
 * 物流路由信息
 */
public class ActivityLogisticTrace extends BaseActivity {

	private TextView sellStateView;
	private TextView messageView;
	private TextView addressView;
	private View blankView;
	private ListView traceListView;
	private String logisticNo;
	private String companyName;
	private String address;
	private TraceAdapter traceAdapter;

	/**
	 * The extra keys here must match the ones onCreate reads back.
	 */
	public static void start(Context context, String companyCode, String logisticCode, String companyName, String address) {
		Intent intent = new Intent(context, ActivityLogisticTrace.class);
		intent.putExtra("logisticCompanyCode", companyCode);
		intent.putExtra("logisticCode", logisticCode);
		intent.putExtra("logisticCompanyName", companyName);
		intent.putExtra("address", address);
		context.startActivity(intent);
	}

	/**
	 * Offline shows a toast and loads nothing. The empty ReqResult is handed to the API to carry
	 * the status; on code "0" the returned state is kept and scheduleLoad(0) is called, otherwise
	 * the server message is toasted.
	 */
	private void loadTraces() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = new ReqResult();
				logisticState = MallApi.getInstance().getLogisticState(companyCode, logisticNo, result);
				if ("0".equals(result.code)) {
					scheduleLoad(0);
				} else {
					sendToast(result.message);
				}
			}
		});
	}

	/**
	 * Written by the background task in loadTraces and read in onLoadTimeout; while it is null the
	 * list stays empty.
	 */
	private LogisticState logisticState;
	private String companyCode;

	/**
	 * A null state clears the list; the blank tip follows the adapter count, so a state with no
	 * traces shows it too.
	 */
	@Override
	public void onLoadTimeout() {
		super.onLoadTimeout();
		if (logisticState != null) {
			traceAdapter.setTraces(logisticState.getTraces());
			sellStateView.setText(logisticState.getStateDesc());
		} else {
			traceAdapter.setTraces(null);
		}
		if (traceAdapter.getCount() == 0) {
			blankView.setVisibility(View.VISIBLE);
		} else {
			blankView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_logistic_trace);
		super.onCreate(savedInstanceState);
		sellStateView = (TextView) findViewById(R.id.sell_state_tv);
		messageView = (TextView) findViewById(R.id.logistic_message);
		addressView = (TextView) findViewById(R.id.address_tv);
		blankView = findViewById(R.id.blank_tip);
		traceListView = (ListView) findViewById(R.id.trace_list_view);
		traceAdapter = new TraceAdapter();
		traceListView.setAdapter(traceAdapter);
		this.companyCode = getIntent().getStringExtra("logisticCompanyCode");
		logisticNo = getIntent().getStringExtra("logisticCode");
		companyName = getIntent().getStringExtra("logisticCompanyName");
		address = getIntent().getStringExtra("address");
		// Blank extras become empty strings before the header text is built from them.
		companyName = StringUtil.isBlank(companyName) ? "" : companyName;
		logisticNo = StringUtil.isBlank(logisticNo) ? "" : logisticNo;
		address = StringUtil.isBlank(address) ? "" : address;
		messageView.setText(companyName + "  " + logisticNo);
		addressView.setText(address);
		loadTraces();
	}

	/**
	 * 路由信息适配器
	 */
	private class TraceAdapter extends BaseAdapter {

		private List<LogisticTrace> traces;

		/**
		 * Replaces the list reference and redraws; a null list counts as empty.
		 */
		public void setTraces(List<LogisticTrace> traces) {
			this.traces = traces;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return traces == null ? 0 : traces.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the list is missing or the position is past its end.
			return traces != null && traces.size() > position ? traces.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder stored in a recycled row's tag avoids looking up the child views again;
			// they are found only when a row is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_logistic_trace, parent, false);
				holder = new ViewHolder();
				holder.recordImage = (ImageView) convertView.findViewById(R.id.trace_record_img);
				holder.dateView = (TextView) convertView.findViewById(R.id.date_tv);
				holder.timeView = (TextView) convertView.findViewById(R.id.time_tv);
				holder.traceMessageView = (TextView) convertView.findViewById(R.id.logistic_trace_message);
				holder.lineView = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads the list directly, relying on getCount having reported at least position + 1
			// rows.
			LogisticTrace trace = traces.get(position);
			holder.dateView.setText(PriceFormatter.formatDate(trace.getAcceptTime(), "MM.dd"));
			holder.timeView.setText(PriceFormatter.formatDate(trace.getAcceptTime(), "HH:mm"));
			holder.traceMessageView.setText(trace.getAcceptStation());
			RelativeLayout.LayoutParams params;
			// Row 0 gets the circle_choiced marker at 24 dp square and every other row gets bg1 at
			// 12 dp, both centred horizontally. New layout params are set each time because a
			// recycled row may carry the other size.
			if (position == 0) {
				holder.recordImage.setImageResource(R.drawable.circle_choiced);
				params = new RelativeLayout.LayoutParams(PriceFormatter.dp2px(24.0F), PriceFormatter.dp2px(24.0F));
			} else {
				holder.recordImage.setImageResource(R.drawable.bg1);
				params = new RelativeLayout.LayoutParams(PriceFormatter.dp2px(12.0F), PriceFormatter.dp2px(12.0F));
			}
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.recordImage.setLayoutParams(params);
			// The connecting line is hidden only on the last row; with 3 traces, rows 0 and 1 show
			// it and row 2 does not. It is set both ways because rows are recycled.
			if (position == getCount() - 1) {
				holder.lineView.setVisibility(View.GONE);
			} else {
				holder.lineView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Caches one row's child views so getView can rebind them without searching the layout.
		 */
		private class ViewHolder {
			public TextView dateView;
			public TextView timeView;
			public View lineView;
			public ImageView recordImage;
			public TextView traceMessageView;
		}
	}
}
