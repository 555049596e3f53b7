/*
 * A dialog that shows a message and a contact number and, from the call button, opens the phone
 * dialer with that number. Callers set the type and the user's phone through chained setters
 * before show(). show() picks the texts for the type and fills in a fallback number at once. When
 * a phone is known, it also asks the server for that user's staff contact and replaces the number
 * when the answer arrives. The number shown is always the one dialled, since both come from
 * salesmanPhone.
 */
package com.dramerix.manywine.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.CustomServiceInfo;
import com.dramerix.manywine.util.StringUtil;

/** 联系业务员：按手机号查出对应业务员的电话，可直接拨打 */
public class SalesmanDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	/**
	 * 1 selects the general help text; any other value selects the text saying the account cannot
	 * log in here.
	 */
	private int type;
	private String phone;
	private String salesmanPhone;
	private TextView titleView;
	private TextView messageView;
	private TextView salesmanView;

	public SalesmanDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_salesman);
		titleView = (TextView) findViewById(R.id.salesman_title);
		messageView = (TextView) findViewById(R.id.salesman_message);
		salesmanView = (TextView) findViewById(R.id.salesman_phone);
		findViewById(R.id.btn_call_salesman).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public SalesmanDialog setType(int type) {
		this.type = type;
		return this;
	}

	public SalesmanDialog setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	@Override
	public void show() {
		if (type == 1) {
			titleView.setText("联系业务员");
			messageView.setText("如需帮助，请联系您的业务员");
		} else {
			titleView.setText("提示");
			// A blank phone leaves the account out of the sentence.
			messageView.setText("账号" + (StringUtil.isBlank(phone) ? "" : phone) + "暂不能在此登录，请联系您的业务员");
		}
		// Resets first, so a reused dialog does not show the previous lookup's number while the
		// new one loads; null selects the fallback.
		setSalesmanPhone(null);
		if (!StringUtil.isBlank(phone)) {
			// The answer updates the visible number in place. A failed lookup keeps the fallback.
			BuyerApi.getInstance().getCustomServiceByUserName(phone, new OnResultHandler<CustomServiceInfo>(CustomServiceInfo.class) {
				@Override
				protected void onSuccess(CustomServiceInfo info) {
					// A null result or a blank staff contact also leads to the fallback.
					setSalesmanPhone(info == null ? null : info.staffContact);
				}

				@Override
				protected void onFail(String status, String reason) {
				}
			});
		}
		super.show();
	}

	/**
	 * Fallback order: the given staff contact, then the customer-service phone held by
	 * CustomService, then a fixed hotline.
	 */
	private void setSalesmanPhone(String staffContact) {
		salesmanPhone = staffContact;
		if (StringUtil.isBlank(salesmanPhone)) {
			CustomService service = CustomService.getInstance();
			if (service == null || StringUtil.isBlank(service.getCustomServicePhone())) {
				salesmanPhone = "400-000-0000";
			} else {
				salesmanPhone = service.getCustomServicePhone();
			}
		}
		salesmanView.setText(salesmanPhone);
	}

	@Override
	public void onClick(View v) {
		// Both buttons close the dialog; only the call button then opens the dialer. ACTION_DIAL
		// only pre-fills the number and does not place the call.
		dismiss();
		if (v.getId() == R.id.btn_call_salesman) {
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + salesmanPhone)));
		}
	}
}
