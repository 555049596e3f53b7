/*
 * Shows the buyer's invoices in a list and lets the user add or edit them, or, when started with
 * an int extra "model" of 1, pick one and return it to the caller. onResume fetches the list on
 * the shared executor into the invoices field, and onLoadTimeout hands that field to the adapter.
 * Edits come back through onActivityResult, which merges the returned invoice into the same field
 * before calling scheduleLoad(0). The selectedInvoice field is read or written by the adapter's
 * check state, the row click handler and onBackPressed.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerInvoice;
import com.dramerix.manywine.model.ReqResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityInvoiceList extends BaseActivity implements OnClickListener{
	/**
	 * 1 means pick mode; any other value makes each row's check box show that invoice's default
	 * flag instead.
	 */
	private int mode = 0;
	private ListView listView;
	private InvoiceListAdapter adapter;
	private List<BuyerInvoice> invoices;
	private View addButton;
	private int reserved = 0;
	/**
	 * Starts from the "buyer_invoice" extra and is matched to rows by id, not by reference.
	 */
	private BuyerInvoice selectedInvoice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the content view already exists when the
		// base class runs.
		setContentView(R.layout.activity_invoice_list);

		super.onCreate(savedInstanceState);
		mode = getIntent().getIntExtra("model", 0);
		selectedInvoice = (BuyerInvoice) getIntent().getSerializableExtra("buyer_invoice");
		listView = (ListView) findViewById(R.id.invoice_list);
		addButton = findViewById(R.id.add_invoice);
		adapter = new InvoiceListAdapter();
		listView.setAdapter(adapter);
		// invoices is still null here, so the list starts empty, with getCount returning 0, until
		// the first load completes.
		adapter.setInvoices(invoices);
		addButton.setOnClickListener(this);
	}
	
	private class InvoiceListAdapter extends BaseAdapter {
		private Point point = new Point(0, 0);
		private List<BuyerInvoice> invoices;

		public void setInvoices(List<BuyerInvoice> invoices) {
			this.invoices = invoices;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return invoices == null ? 0 : invoices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an out-of-range position instead of throwing.
			return invoices != null && invoices.size() > position ? invoices.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;  
			// Rows are recycled: a view is inflated and its child views cached in a ViewHolder tag
			// only when convertView is null.
			if (convertView == null) {  
				convertView = getLayoutInflater().inflate(R.layout.item_invoice, parent, false);  
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.invoice);
				holder.selectBox = (CheckBox) convertView.findViewById(R.id.select);
				holder.clickArea = convertView.findViewById(R.id.click_ly);
				holder.editButton = convertView.findViewById(R.id.edit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final BuyerInvoice invoice = invoices.get(position);
			holder.nameView.setText(invoice.getName());
			// Both branches set the check state on every bind, which matters because a recycled
			// row still carries the previous invoice's state.
			if (mode == 1) {
				holder.selectBox.setVisibility(View.VISIBLE);
				if (selectedInvoice != null && selectedInvoice.getId() == invoice.getId()) {
					holder.selectBox.setChecked(true);
				} else {
					holder.selectBox.setChecked(false);
				}
				
			} else {
				// In the ordinary mode the box mirrors the invoice's isDefault flag, where 1 marks
				// the default.
				holder.selectBox.setChecked(invoice.getIsDefault() == 1);
			}
			
			// Listeners are reattached on every bind so the closures capture this row's invoice
			// and holder, not those of the row the view was recycled from.
			holder.clickArea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Outside pick mode a tap on the row does nothing; editing goes through the
					// edit button.
					if (mode == 1) {
						// Clicking the checked item clears the selection
						selectedInvoice = holder.selectBox.isChecked() ? null : invoice;
						Intent intent = new Intent();
		                Bundle bundle = new Bundle();
		                // The result travels under the key "selected_address" and is null when the
		                // selection was cleared.
		                bundle.putSerializable("selected_address", selectedInvoice);
		                intent.putExtras(bundle);
		                setResult(RESULT_OK, intent);
		                finish();
					}
				}
				
			});
			holder.editButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityInvoiceList.this, ActivityInvoiceModify.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("buyer_invoice", invoice);
					intent.putExtras(bundle);
					// Request code 1 is what onActivityResult checks for returned edits.
					startActivityForResult(intent, 1);
				}
				
			});
			return convertView;
		}
		
		private class ViewHolder {
			public CheckBox selectBox;
			public TextView nameView;
			public View clickArea;
			public View editButton;
		}
		
	}
	
	private void loadInvoices() {
		// With no network a toast is shown and the previous list stays as it is.
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", false);
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = new ReqResult();
				// Runs on the executor thread, so only the field is written here and the adapter
				// is not touched; any code other than "0" is treated as failure and its message
				// shown.
				invoices = BuyerApi.getInstance().getInvoiceList(result);
				if ("0".equals(result.code)) {
					scheduleLoad(0);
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
		// Hands the current invoices field, as last written by loadInvoices or onActivityResult,
		// to the adapter, which redraws the rows.
		adapter.setInvoices(invoices);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
		super.onActivityResult(reqCode, resultCode, intent);
		// Cancelled child screens leave the list unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (reqCode == 1) {
			Serializable result = intent.getSerializableExtra("result_invoice");
			// 1 removes the matching invoice; 0, the default, replaces or adds it.
			int isDelete = intent.getIntExtra("is_delete", 0);
			if (result == null) {
				return;
			}
			BuyerInvoice invoice = (BuyerInvoice) result;
			if (invoice == null) {
				return;
			}
			// Merge the added, edited or deleted invoice into the local list
			int index = -1;
			int c = invoices == null ? 0 : invoices.size();
			for (int i = 0; i < c; i++) {
				if (invoices.get(i).getId() == invoice.getId()) {
					index = i;
					break;
				}
			}
			// Only one default is kept: if the returned invoice is the default, every existing
			// entry is cleared first and the returned one is set or added afterwards, e.g. [A
			// default, B] with B' returned as default gives [A, B' default].
			if (isDelete != 1 && invoice.getIsDefault() == 1) {
				for (int i = 0; i < c; i++) {
					invoices.get(i).setIsDefault(0);
				}
			}
			// Keeps the pick-mode selection pointing at the updated copy, so both its check state
			// and the returned value use the edited data.
			if (selectedInvoice != null && selectedInvoice.getId() == invoice.getId()) {
				selectedInvoice = invoice;
			}
			// An id not in the list is treated as a new invoice and appended, whatever isDelete
			// holds.
			if (index == -1) {
				if (invoices == null) invoices = new ArrayList<>();
				invoices.add(invoice);
			} else {
				if (isDelete == 0) {
					invoices.set(index, invoice);
				} else if (isDelete == 1) {
					invoices.remove(index);
				}
			}
			
			scheduleLoad(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadInvoices();
	}

	@Override
	public void onBackPressed() {
		// In pick mode Back also returns the current selection, possibly null, with RESULT_OK, so
		// the caller gets the same result as from a row tap.
		if (mode == 1) {
			Intent intent = new Intent();
	        Bundle bundle = new Bundle();
	        bundle.putSerializable("selected_address", selectedInvoice);
	        intent.putExtras(bundle);
	        setResult(RESULT_OK, intent);
	        finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add_invoice) {
			Intent intent = new Intent(this, ActivityInvoiceModify.class);
			// Opened with "model" 0 and no "buyer_invoice", so the editor starts a blank invoice.
			intent.putExtra("model", 0);
			startActivityForResult(intent, 1);
		} else if (id == R.id.goto_agent_licence_list_page) {
			startActivity(new Intent(this, ActivityAgentLicenseList.class));
		}
	}
}
