/*
 * Shows and edits the current user's business verification details, then submits them for review.
 * Each field row launches an editor, an area selector or a photo picker with its own request code.
 * onActivityResult writes each result into both the matching text view and the shared User object,
 * and sets the changed flag when something differs. Photos are compressed, uploaded on the app
 * executor, and the returned path is stored on the user. Submitting validates the required fields
 * and sends the user only if changed is set, showing a confirmation dialog through authHandler
 * before closing; when buyerStatus is 1 the screen is read-only.
 */
package com.dramerix.manywine.ui;

import image.compress.lib.ImageCompressor;
import image.compress.lib.CompressListener;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.common.PhotoPicker;
import com.dramerix.manywine.data.StoragePaths;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.model.AddressCode;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.User;
import com.dramerix.manywine.ui.image.ActivityPhotoGroup;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;

import java.io.File;

public class ActivityAccountAuth extends BaseActivity implements
		android.view.View.OnClickListener {
	private TextView companyNameTv;
	private TextView agentAreaTv;
	private TextView companyTypeTv;
	private TextView companyAddressTv;
	private TextView realNameTv;
	private TextView registerNumberTv;
	private ImageView licenseImg;
	private ImageView cardImg;
	private View rightThreeView;
	private View rightTwoView;
	private View rightFourView;
	private View rightFiveView;
	private View rightTwentyOneView;
	private View rightTwentyTwoView;

	private View licenseLy;
	private View cardLy;
	private View companyNameLy;
	private View agentAreaLy;
	private View applyBtn;
	private View companyTypeLy;
	private View companyAddressLy;
	private View realNameLy;
	private View registerNumberLy;

	/**
	 * User from the session, edited in place by every result handler and sent as is by submitAuth.
	 */
	private User user;
	/**
	 * Set when an edit differs from the shown text, when an area is picked, or when an upload
	 * succeeds. If it stays false, submitting just closes the screen.
	 */
	private boolean changed;

	/**
	 * Created on the main thread, so messages sent from executor tasks are handled here on the UI
	 * thread. What 1 follows a successful submit and shows a dialog whose confirm button finishes
	 * the activity.
	 */
	private Handler authHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				NetworkUtil.createDialogBuilder(ActivityAccountAuth.this)
						.setTitle("账号提示")
						.setMessage(
								"尊敬的会员，后台审核需3-5个工作日，请您耐心等候;\n\n审核后，您所享受折扣优惠会随便您等级的提升变化，等级越高商品价格越低。")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).show();
				break;
			}
		}
	};

	/**
	 * Type 0 stores the uploaded path as the license and type 1 as the company card; a blank path
	 * does nothing. The loading indicator stays on from the start of compression until the upload
	 * finishes or compression fails.
	 */
	private void uploadImage(String imagePath, final int type) {
		if (StringUtil.isBlank(imagePath)) {
			return;
		}
		sendLoadingMessage(true, "", false);
		// compress the picked image before uploading it
		ImageCompressor.with(this)
				.load(imagePath)
				.setSizeLimit(800).setTargetDir(StoragePaths.getImageDir())
				.setListener(new CompressListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(final File file) {
						sendLoadingMessage(false, "", false);
						sendLoadingMessage(true, "", false);
						// The network upload runs on the app executor. The fields it sets are read
						// later by onLoadTimeout and submitAuth.
						ManyWineApp.getInstance().executor.execute(new Runnable() {

							@Override
							public void run() {
								ReqResult res = MallApi.getInstance()
										.uploadImage(file);
								// A code of "0" means success, and data then holds the stored
								// image path, which is shown later by appending it to the image
								// host prefix.
								if ("0".equals(res.code)) {
									String url = res.data;
									if (type == 0) {
										changed = true;
										user.license = url;
									} else if (type == 1) {
										changed = true;
										user.companyCard = url;
									}
									scheduleLoad(0L);
								} else {
									sendToast(res.message);
								}
								sendLoadingMessage(false, "", false);
							}
						});
					}

					@Override
					public void onError(Throwable e) {
						Toast.makeText(ActivityAccountAuth.this,
								"Compress failed...",
								Toast.LENGTH_SHORT).show();
						sendLoadingMessage(false, "", false);
					}
				}).start();
	}

	/**
	 * The picked file is not returned in the Intent: onActivityResult reads the first entry of the
	 * static PhotoPicker.selectedPhotos list.
	 */
	private void openPhotoSelector(int requestCode) {
		Intent intent = new Intent(this, ActivityPhotoGroup.class);
		intent.putExtra("num", 0);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_account_auth);
		super.onCreate(savedInstanceState);

		licenseImg = (ImageView) findViewById(R.id.license_img);
		cardImg = (ImageView) findViewById(R.id.card_img);
		companyNameTv = (TextView) findViewById(R.id.company_name_tv);
		agentAreaTv = (TextView) findViewById(R.id.agent_area_tv);
		companyTypeTv = (TextView) findViewById(R.id.company_type_tv);
		companyAddressTv = (TextView) findViewById(R.id.company_address_tv);
		realNameTv = (TextView) findViewById(R.id.real_name_tv);
		registerNumberTv = (TextView) findViewById(R.id.register_number_tv);
		rightThreeView = findViewById(R.id.right_3);
		rightTwoView = findViewById(R.id.right_2);
		rightFourView = findViewById(R.id.right_4);
		rightFiveView = findViewById(R.id.right_5);
		rightTwentyOneView = findViewById(R.id.right_21);
		rightTwentyTwoView = findViewById(R.id.right_22);

		licenseLy = findViewById(R.id.license_ly);
		cardLy = findViewById(R.id.card_ly);
		companyNameLy = findViewById(R.id.company_name_ly);
		agentAreaLy = findViewById(R.id.agent_area_ly);
		applyBtn = findViewById(R.id.apply_btn);
		companyTypeLy = findViewById(R.id.company_type_ly);
		companyAddressLy = findViewById(R.id.company_address_ly);
		realNameLy = findViewById(R.id.real_name_ly);
		registerNumberLy = findViewById(R.id.register_number_ly);

		initViews();
	}

	/**
	 * Fills views only from non-blank user fields, so empty values keep the layout defaults. The
	 * area shows the parent name followed by the location name, or nothing when the parent is
	 * null. A province-only pick stores an empty parent, so only the province shows.
	 */
	private void initViews() {
		user = UserSession.getUser();
		if (!StringUtil.isBlank(user.license)) {
			ImageLoader.getInstance().displayImage(
					"https://pic.shop.example/"
							+ user.license, licenseImg);
		}
		if (!StringUtil.isBlank(user.companyCard)) {
			ImageLoader.getInstance().displayImage(
					"https://pic.shop.example/"
							+ user.companyCard, cardImg);
		}
		if (!StringUtil.isBlank(user.companyName)) {
			companyNameTv.setText(user.companyName);
		}
		if (!StringUtil.isBlank(user.companyAddress)) {
			companyAddressTv.setText(user.companyAddress);
		}
		if (!StringUtil.isBlank(user.companyType)) {
			companyTypeTv.setText(user.companyType);
		}
		if (!StringUtil.isBlank(user.realname)) {
			realNameTv.setText(user.realname);
		}
		if (!StringUtil.isBlank(user.registerNumber)) {
			registerNumberTv.setText(user.registerNumber);
		}
		agentAreaTv.setText(user.parentLocationName == null ? ""
				: user.parentLocationName + user.locationName);
		// With buyerStatus 1 the arrows and the apply button are hidden and no row gets a click
		// listener, so nothing on the form can be edited or submitted.
		if (user.buyerStatus == 1) {
			rightThreeView.setVisibility(View.INVISIBLE);
			rightTwoView.setVisibility(View.INVISIBLE);
			rightFourView.setVisibility(View.INVISIBLE);
			rightFiveView.setVisibility(View.INVISIBLE);
			rightTwentyOneView.setVisibility(View.INVISIBLE);
			rightTwentyTwoView.setVisibility(View.INVISIBLE);
			applyBtn.setVisibility(View.GONE);
		} else {
			rightThreeView.setVisibility(View.VISIBLE);
			rightTwoView.setVisibility(View.VISIBLE);
			rightFourView.setVisibility(View.VISIBLE);
			rightFiveView.setVisibility(View.VISIBLE);
			rightTwentyOneView.setVisibility(View.VISIBLE);
			rightTwentyTwoView.setVisibility(View.VISIBLE);
			applyBtn.setVisibility(View.VISIBLE);
			licenseLy.setOnClickListener(this);
			cardLy.setOnClickListener(this);
			companyNameLy.setOnClickListener(this);
			agentAreaLy.setOnClickListener(this);
			companyTypeLy.setOnClickListener(this);
			companyAddressLy.setOnClickListener(this);
			realNameLy.setOnClickListener(this);
			registerNumberLy.setOnClickListener(this);
			applyBtn.setOnClickListener(this);
		}
	}

	/**
	 * Checks real name, registration number, area and company address in that order, stopping at
	 * the first missing one; an area code of "-1" counts as missing. Each failing branch sets
	 * target, so it is never null when setError runs. Company name, type and images are not
	 * checked here.
	 */
	private boolean validateInput() {
		TextView target = null;
		String hint = "";
		if (StringUtil.isBlank(user.realname)) {
			Toast.makeText(this,
					"真实姓名不能为空",
					Toast.LENGTH_SHORT).show();
			target = realNameTv;
			hint = "<font color='#F19000'>真实姓名不能为空</font>";
		} else if (StringUtil.isBlank(user.registerNumber)) {
			Toast.makeText(this,
					"注册号不能为空",
					Toast.LENGTH_SHORT).show();
			target = registerNumberTv;
			hint = "<font color='#F19000'>注册号不能为空</font>";
		} else if (StringUtil.isBlank(user.locationCode)
				|| "-1".equals(user.locationCode)) {
			Toast.makeText(this,
					"主营地区不能为空",
					Toast.LENGTH_SHORT).show();
			target = agentAreaTv;
			hint = "<font color='#F19000'>主营地区不能为空</font>";
		} else if (StringUtil.isBlank(user.companyAddress)) {
			Toast.makeText(this,
					"公司地址不能为空",
					Toast.LENGTH_SHORT).show();
			target = companyAddressTv;
			hint = "<font color='#F19000'>公司地址不能为空</font>";
		} else {
			return true;
		}

		target.setError(Html.fromHtml(hint));

		return false;
	}

	private void submitAuth() {
		// Validation runs even when nothing changed, so an unchanged but incomplete form stays
		// open with the error shown.
		if (!validateInput()) {
			return;
		}
		if (changed) {
			if (!NetworkUtil.isNetworkAvailable()) {
				LogUtil.logDebug("PageAccountSetting",
						"current net is not available");
				Toast.makeText(this, "网络异常",
						Toast.LENGTH_SHORT).show();
				return;
			}
			sendLoadingMessage(true, "", true);
			ManyWineApp.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread. Success goes through authHandler so the dialog is
					// built on the UI thread, while a failure shows the server message.
					ReqResult res = BuyerApi.getInstance().applyAuth(user);
					if ("0".equals(res.code)) {
						authHandler.sendEmptyMessage(1);
					} else {
						sendToast(res.message);
					}
					// The loading indicator is cleared on both outcomes.
					sendLoadingMessage(false, "", true);
				}
			});
		} else {
			finish();
		}
	}

	/**
	 * Redraws the license and card images from the current user fields, so a newly uploaded path
	 * appears once this runs.
	 */
	@Override
	public void onLoadTimeout() {
		super.onLoadTimeout();
		if (!StringUtil.isBlank(user.license)) {
			ImageLoader.getInstance().displayImage(
					"https://pic.shop.example/"
							+ user.license, licenseImg);
		}
		if (!StringUtil.isBlank(user.companyCard)) {
			ImageLoader.getInstance().displayImage(
					"https://pic.shop.example/"
							+ user.companyCard, cardImg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. An editor result that is blank is ignored, leaving
		// the previous value and the changed flag as they were.
		if (resultCode == RESULT_OK) {
			String result, location;
			AddressCode addressP, addressC;
			switch (requestCode) {
			case 201:
				result = data.getStringExtra("edited_result");
				if (StringUtil.isBlank(result)) {
					Toast.makeText(this,
							"公司名称不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				// changed only ever turns true here, never back, so re-entering the text already
				// shown leaves it as it was.
				changed = changed || !result.equals(companyNameTv.getText().toString());
				companyNameTv.setText(result);
				user.companyName = result;
				break;
			// A province alone becomes the location, with the parent fields cleared. A city
			// overrides the location and moves the province into the parent fields. Example:
			// province P plus city C gives locationCode C, parentLocationCode P, and area text of
			// P's name followed by C's name. Any area result marks the form changed, even an
			// identical pick.
			case 202:
				addressP = (AddressCode) data.getSerializableExtra("province");
				addressC = (AddressCode) data.getSerializableExtra("city");
				changed = true;
				location = "";
				if (addressP != null) {
					user.locationCode = addressP.getCode();
					user.locationName = addressP.getFullName();
					user.parentLocationName = "";
					user.parentLocationCode = "";
					location += addressP.getFullName();
				}
				if (addressC != null) {
					user.locationCode = addressC.getCode();
					user.locationName = addressC.getFullName();
					if (addressP != null) {
						user.parentLocationName = addressP.getFullName();
						user.parentLocationCode = addressP.getCode();
					}
					location += addressC.getFullName();
				}
				agentAreaTv.setText(location);
				break;
			// 205 and 206 are the license and card picks opened from onClick; the index passed to
			// uploadImage decides which user field receives the path.
			case 205:
				uploadImage(PhotoPicker.selectedPhotos.get(0), 0);
				break;
			case 206:
				uploadImage(PhotoPicker.selectedPhotos.get(0), 1);
				break;
			case 203:
				result = data.getStringExtra("edited_result");
				if (StringUtil.isBlank(result)) {
					Toast.makeText(this,
							"公司类型不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				changed = changed || !result.equals(companyTypeTv.getText().toString());
				companyTypeTv.setText(result);
				user.companyType = result;
				break;
			case 204:
				result = data.getStringExtra("edited_result");
				if (StringUtil.isBlank(result)) {
					Toast.makeText(this,
							"公司详细地址不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				changed = changed || !result.equals(companyAddressTv.getText().toString());
				companyAddressTv.setText(result);
				user.companyAddress = result;
				break;
			case 207:
				result = data.getStringExtra("edited_result");
				if (StringUtil.isBlank(result)) {
					Toast.makeText(this,
							"真实姓名不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				changed = changed || !result.equals(realNameTv.getText().toString());
				realNameTv.setText(result);
				user.realname = result;
				break;
			case 208:
				result = data.getStringExtra("edited_result");
				if (StringUtil.isBlank(result)) {
					Toast.makeText(this,
							"注册号不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				changed = changed || !result.equals(registerNumberTv.getText().toString());
				registerNumberTv.setText(result);
				user.registerNumber = result;
				break;
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Each row opens its picker with a request code that onActivityResult maps back to the field:
	 * 201 name, 202 area, 203 type, 204 address, 205 license, 206 card, 207 real name and 208
	 * registration number. The input_limit extra passed to the editor differs per field.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		int requestCode = 0;
		switch (v.getId()) {
		case R.id.license_ly:
			if (user.buyerStatus == 1) {
				return;
			}
			openPhotoSelector(205);
			break;
		case R.id.card_ly:
			if (user.buyerStatus == 1) {
				return;
			}
			openPhotoSelector(206);
			break;
		case R.id.company_name_ly:
			if (user.buyerStatus == 1) {
				return;
			}
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", companyNameTv.getText()
					.toString());
			intent.putExtra("input_limit", 30);
			requestCode = 201;
			startActivityForResult(intent, requestCode);
			break;
		case R.id.agent_area_ly:
			if (user.buyerStatus == 1) {
				return;
			}
			intent = new Intent(this, ActivityAddressSelector.class);
			// Rebuilds the current choice for the selector. With no parent code the location
			// counts as a province-level pick; otherwise the parent is the province and the
			// location is the city. A blank location code leaves the default as null.
			AddressCode selectedAddressP = null, selectedAddressC = null;
			if (StringUtil.isBlank(user.parentLocationCode)) {
				if (!StringUtil.isBlank(user.locationCode)) {
					selectedAddressP = new AddressCode(user.locationCode,
							user.locationName);
				}
			} else {
				selectedAddressP = new AddressCode(user.parentLocationCode,
						user.parentLocationName);
				if (!StringUtil.isBlank(user.locationCode)) {
					selectedAddressC = new AddressCode(user.locationCode,
							user.locationName);
				}
			}
			Bundle extras = new Bundle();
			extras.putSerializable("default_province", selectedAddressP);
			extras.putSerializable("default_city", selectedAddressC);
			intent.putExtras(extras);
			intent.putExtra("level", 1);
			intent.putExtra("type", 1);
			requestCode = 202;
			startActivityForResult(intent, requestCode);
			break;
		// The type and address rows have no buyerStatus check, but in read-only mode no listener
		// is set, so these cases are not reached.
		case R.id.company_type_ly:
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", companyTypeTv.getText()
					.toString());
			intent.putExtra("input_limit", 20);
			requestCode = 203;
			startActivityForResult(intent, requestCode);
			break;
		case R.id.company_address_ly:
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", companyAddressTv.getText()
					.toString());
			intent.putExtra("input_limit", 50);
			requestCode = 204;
			startActivityForResult(intent, requestCode);
			break;
		case R.id.real_name_ly:
			if (user.buyerStatus == 1) {
				return;
			}
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", realNameTv.getText().toString());
			intent.putExtra("input_limit", 30);
			requestCode = 207;
			startActivityForResult(intent, requestCode);
			break;
		case R.id.register_number_ly:
			if (user.buyerStatus == 1) {
				return;
			}
			intent = new Intent(this, ActivityInfoEdit.class);
			intent.putExtra("before_edit_info", registerNumberTv.getText()
					.toString());
			intent.putExtra("input_limit", 60);
			intent.putExtra("hint", "如果是个人而非企业，则可以填写手机号替代");
			requestCode = 208;
			startActivityForResult(intent, requestCode);
			break;
		case R.id.apply_btn:
			submitAuth();
			break;
		}
	}
}
