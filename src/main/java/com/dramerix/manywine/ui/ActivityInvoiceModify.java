/*
 * Edits one invoice's type, company name and tax number and saves it through BuyerApi, returning
 * the saved invoice to the caller under "result_invoice". Without a "buyer_invoice" extra it
 * starts a blank invoice and adds it; otherwise it modifies the one given. Name and tax number are
 * edited in ActivityInfoEdit and the type in a dialog, and each accepted change calls
 * submitInvoice at once, which saves on the shared executor and closes the screen on success.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerInvoice;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;

public class ActivityInvoiceModify extends BaseActivity implements OnClickListener{

	private BuyerInvoice invoice;
	private TextView invoiceTypeView;
	private TextView companyNameView;
	private TextView invoiceNumberView;
	/**
	 * Set only when no invoice was passed in; it decides whether submitInvoice adds or modifies.
	 */
	private boolean isNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_invoice_modify);
		super.onCreate(savedInstanceState);
		invoiceTypeView = (TextView) findViewById(R.id.invoice_type_tv);
		companyNameView = (TextView) findViewById(R.id.company_name_tv);
		invoiceNumberView = (TextView) findViewById(R.id.invoice_number_tv);
		findViewById(R.id.invoice_type_ly).setOnClickListener(this);
		findViewById(R.id.company_name_ly).setOnClickListener(this);
		findViewById(R.id.invoice_number_ly).setOnClickListener(this);
		invoice = (BuyerInvoice) getIntent().getSerializableExtra("buyer_invoice");
		if (invoice == null) {
			isNew = true;
			invoice = new BuyerInvoice();
		}
		fillFields();
	}
	
	private void fillFields() {
		if (invoice != null) {
			invoiceTypeView.setText(invoice.getInvoiceTypeDesc());
			companyNameView.setText(invoice.getName());
			invoiceNumberView.setText(invoice.getTaxNumber());
		}
	}
	
	private void submitInvoice() {
		if (!NetworkUtil.isNetworkAvailable()) {
			LogUtil.logDebug("PageAccountSetting", "current net is not available");
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			// Closes the editor without setting a result, so the caller gets RESULT_CANCELED and
			// changes nothing.
			finish();
			return;
		}
		// All three fields must be non-blank before saving; since every edit triggers a save,
		// early edits on a new invoice stop here with a toast until all three are filled.
		if (StringUtil.isBlank(invoiceTypeView.getText().toString())) {
			Toast.makeText(this, "发票类型不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtil.isBlank(companyNameView.getText().toString())) {
			Toast.makeText(this, "单位名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtil.isBlank(invoiceNumberView.getText().toString())) {
			Toast.makeText(this, "单位税号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			
			@Override
			public void run() {
				invoice.setBuyerId(UserSession.getUser().id);
				invoice.setName(companyNameView.getText().toString());
				invoice.setTaxNumber(invoiceNumberView.getText().toString());
				// Maps the shown label back to the type code 0 or 1, matching the dialog's item
				// order; any other text leaves the type as it was.
				if ("普通发票".equals(invoiceTypeView.getText().toString())) {
					invoice.setInvoiceType(0);
				} else if ("增值税发票".equals(invoiceTypeView.getText().toString())) {
					invoice.setInvoiceType(1);
				}
				
				ReqResult result = new ReqResult();
				// A new invoice gets its server-side copy back
				if (isNew) {
					invoice = BuyerApi.getInstance().addInvoice(invoice, result);
				} else {
					BuyerApi.getInstance().modifyInvoice(invoice, result);
				}
				// On success the result is set and the screen finished; on failure it stays open
				// so the user can try again.
				if ("0".equals(result.code)) {
					Intent intent = new Intent();
					intent.putExtra("result_invoice", invoice);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					sendToast("编辑失败");
				}
				sendLoadingMessage(false, "", true);
			}
			
		});
	}
	
	private void showInvoiceTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The index of the chosen label is stored directly as the invoice type, so this array's
		// order must match the codes used in submitInvoice.
		final String[] datas = new String[]{"普通发票", "增值税发票"};
		builder.setItems(datas, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				invoiceTypeView.setText(datas[which]);
				invoice.setInvoiceType(which);
				submitInvoice();
			}
			
		});
		builder.show();
	}
	
	@Override
	public void onLoadTimeout() {
		super.onLoadTimeout();
		// Refreshes the views from the invoice object, which the add path may have replaced with
		// the returned copy.
		fillFields();
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		String result;
		switch (reqCode) {
		// 201 and 202 are the request codes set in onClick for the name and tax-number editors.
		case 201:
			result = data.getStringExtra("edited_result");
			if (StringUtil.isBlank(result)) {
				Toast.makeText(this, "单位名称不能为空", Toast.LENGTH_SHORT).show();
			} else {
				companyNameView.setText(result);
				submitInvoice();
			}
			break;
		case 202:
			result = data.getStringExtra("edited_result");
			if (StringUtil.isBlank(result)) {
				Toast.makeText(this, "单位税号不能为空", Toast.LENGTH_SHORT).show();
			} else {
				invoiceNumberView.setText(result);
				submitInvoice();
			}
			break;
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		int reqCode;
		switch(v.getId()) {
		case R.id.invoice_type_ly:
			showInvoiceTypeDialog();
			break;
		case R.id.company_name_ly:
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", companyNameView.getText().toString());
			// Passes the editor a limit of 32, the same value used for the tax number.
			intent.putExtra("input_limit", 32);
			reqCode = 201;
			startActivityForResult(intent, reqCode);
			break;
		case R.id.invoice_number_ly:
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", invoiceNumberView.getText().toString());
			intent.putExtra("input_type", 3);
			intent.putExtra("input_limit", 32);
			reqCode = 202;
			startActivityForResult(intent, reqCode);
			break;
		}
	}

}
