/*
 * Screen for creating or editing one buyer delivery address, and for deleting an existing one.
 * onCreate picks the mode from the intent: model 1 with a passed address edits it, and anything
 * else starts a blank address in add mode. The region is chosen in ActivityAddressSelector under
 * request 203, and its result writes codes and names directly into the held address. Submitting
 * validates input on the UI thread, then checks the phone with the server and saves on the shared
 * executor. On success the result intent carries the address under
 * "modified_buyer_delivery_address", with "is_delete" added for deletions.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.AddressCode;
import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;

public class ActivityAddressModify extends BaseActivity implements OnClickListener {

	private BuyerDeliveryAddress address;
	private TextView titleView;
	private EditText contactNameEdit;
	private EditText contactPhoneEdit;
	private TextView regionView;
	private EditText addressEdit;
	private CheckBox defaultCheckBox;
	private int model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_address_modify);
		super.onCreate(savedInstanceState);
		titleView = (TextView) findViewById(R.id.title_tv);
		contactNameEdit = (EditText) findViewById(R.id.contact_name_et);
		contactPhoneEdit = (EditText) findViewById(R.id.contact_phone_et);
		regionView = (TextView) findViewById(R.id.region_tv);
		addressEdit = (EditText) findViewById(R.id.address_et);
		defaultCheckBox = (CheckBox) findViewById(R.id.default_cbx);
		findViewById(R.id.region_ly).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		View deleteButton = findViewById(R.id.delete_btn);
		deleteButton.setOnClickListener(this);

		model = getIntent().getIntExtra("model", 0);
		address = (BuyerDeliveryAddress) getIntent().getSerializableExtra("buyer_delivery_address");
		// A nonzero model without an address falls back to add mode. A model such as 2 with an
		// address shows the edit title, hides delete (that needs exactly 1), and submits through
		// modifyDeliveryAddress.
		if (model == 0 || address == null) {
			model = 0;
			address = new BuyerDeliveryAddress();
		}
		titleView.setText(model == 0 ? "新增收货地址" : "编辑收货地址");
		deleteButton.setVisibility(model == 1 ? View.VISIBLE : View.GONE);
		fillFields();
	}

	private void fillFields() {
		contactNameEdit.setText(address.getContactName());
		contactPhoneEdit.setText(address.getContactPhone());
		regionView.setText(address.getPreAddressDesc());
		addressEdit.setText(address.getAddress());
		// Only an isDefault value of 1 checks the box; any other value leaves it unchecked.
		defaultCheckBox.setChecked(address.getIsDefault() == 1);
	}

	private void submitAddress() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		final String contactName = contactNameEdit.getText().toString().trim();
		final String contactPhone = contactPhoneEdit.getText().toString().trim();
		final String detail = addressEdit.getText().toString().trim();
		if (StringUtil.isBlank(contactName)) {
			Toast.makeText(this, "联系人不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtil.isBlank(contactPhone)) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The number must be "1" followed by exactly ten digits, so eleven digits starting with 1
		// pass, while twelve digits or a leading 2 fail.
		if (!contactPhone.matches("^1\\d{10}$")) {
			Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		// The region is considered set when the level-1 code is present; that code comes from the
		// passed address or from the selector result.
		if (StringUtil.isBlank(address.getLevel1LocationCode())) {
			Toast.makeText(this, "所在地区不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtil.isBlank(detail)) {
			Toast.makeText(this, "详细地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = new ReqResult();
				BuyerApi.getInstance().checkDeliveryMobile(contactPhone, result);
				// Any code other than "0" stops the save, shows the server message or a default
				// text, and hides the loading indicator.
				if (!"0".equals(result.code)) {
					sendToast(StringUtil.isBlank(result.message) ? "手机号码格式不正确" : result.message);
					sendLoadingMessage(false, "", true);
					return;
				}

				// The form values are copied into address only after the phone check passes, so a
				// rejected check leaves the held address unchanged.
				address.setBuyerId(UserSession.getUser().id);
				address.setContactName(contactName);
				address.setContactPhone(contactPhone);
				address.setAddress(detail);
				address.setIsDefault(defaultCheckBox.isChecked() ? 1 : 0);

				result = new ReqResult();
				// A new address gets its server-side copy back
				if (model == 0) {
					BuyerDeliveryAddress added = BuyerApi.getInstance().addDeliveryAddress(address, result);
					// If the add call returns null, the locally filled address is what goes back
					// to the caller.
					if (added != null) {
						address = added;
					}
				} else {
					BuyerApi.getInstance().modifyDeliveryAddress(address, result);
				}
				if ("0".equals(result.code)) {
					Intent intent = new Intent();
					intent.putExtra("modified_buyer_delivery_address", address);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					sendToast("编辑失败");
				}
				// The loading indicator is cleared after both success and failure.
				sendLoadingMessage(false, "", true);
			}

		});
	}

	private void deleteAddress() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = new ReqResult();
				BuyerApi.getInstance().deleteDeliveryAddress(address, result);
				// The deleted address is returned together with "is_delete" set to 1, so the
				// caller can remove it rather than update it.
				if ("0".equals(result.code)) {
					Intent intent = new Intent();
					intent.putExtra("modified_buyer_delivery_address", address);
					intent.putExtra("is_delete", 1);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					sendToast("删除失败");
				}
				sendLoadingMessage(false, "", true);
			}

		});
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (reqCode) {
		case 203:
			AddressCode province = (AddressCode) data.getSerializableExtra("province");
			AddressCode city = (AddressCode) data.getSerializableExtra("city");
			AddressCode district = (AddressCode) data.getSerializableExtra("district");
			// If any of the three levels is missing, the user is warned and the held address keeps
			// its previous region.
			if (province == null || city == null || district == null) {
				Toast.makeText(this, "所在地区不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			address.setLevel1LocationCode(province.getCode());
			address.setLevel1LocationName(province.getFullName());
			address.setLevel2LocationCode(city.getCode());
			address.setLevel2LocationName(city.getFullName());
			address.setLevel3LocationCode(district.getCode());
			address.setLevel3LocationName(district.getFullName());
			regionView.setText(address.getPreAddressDesc());
			break;
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.region_ly:
			Intent intent = new Intent(this, ActivityAddressSelector.class);
			Bundle extras = new Bundle();
			// The current province and city are passed as defaults so the selector opens at the
			// existing choice; the district is not passed.
			if (!StringUtil.isBlank(address.getLevel1LocationCode())) {
				extras.putSerializable("default_province",
						new AddressCode(address.getLevel1LocationCode(), address.getLevel1LocationName()));
			}
			if (!StringUtil.isBlank(address.getLevel2LocationCode())) {
				extras.putSerializable("default_city",
						new AddressCode(address.getLevel2LocationCode(), address.getLevel2LocationName()));
			}
			intent.putExtras(extras);
			// Level 3 asks the selector for province, city and district, which matches the three
			// extras read back under request 203.
			intent.putExtra("level", 3);
			intent.putExtra("type", 0);
			startActivityForResult(intent, 203);
			break;
		case R.id.btn_confirm:
			submitAddress();
			break;
		case R.id.delete_btn:
			// Deletion runs only after the user confirms in this dialog; cancel just dismisses it.
			NetworkUtil.createDialogBuilder(this).setTitle("删除地址")
					.setMessage("确定要删除该地址吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteAddress();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
			break;
		}
	}

}
