/*
 * A registration form fragment that checks a locally drawn image captcha, requests an SMS code and
 * confirms it with the server before pushing the next registration step. The register type from
 * the arguments picks the flow: binding an existing phone, which makes the user retype the given
 * number, or creating a new user, which only shows it. The captcha text lives in `captchaCode` and
 * is compared case-insensitively before any SMS request or confirmation. A successful SMS send,
 * made on the app executor, posts message 1 to `handler`, which starts a 60-second countdown that
 * disables the resend label.
 */
package com.dramerix.manywine.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.CaptchaManager;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.SalesmanDialog;

public class FragmentRegisterMain extends Fragment implements View.OnClickListener {

	private ActivityRegisterV2 activity;

	private int registerType = 0; // 1绑定现有手机号，0生成新用户

	private String openId;
	private String phone;
	/**
	 * Starts empty and is replaced when `bindViews` triggers the first captcha refresh, so any
	 * comparison uses the code drawn in the current image.
	 */
	private String captchaCode = "";

	private TextView phoneText;
	private View phoneLayout;
	private EditText phoneInput;
	private View clearButton;
	private EditText imgVerifyCodeInput;
	private ImageView imgVerifyCodeImage;
	private EditText verifyCodeInput;
	private TextView verifyCodeView;

	private VerifyCodeTimer timer;

	/**
	 * Created when the fragment is constructed, so it delivers to that thread's looper;
	 * `requestSmsCode` posts here rather than starting the timer from the executor thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				timer.start();
				break;
			}
		}
	};

	/**
	 * The arguments bundle is read back in `onCreate`, so these three values survive fragment
	 * recreation by the framework.
	 */
	public static FragmentRegisterMain newInstance(int type, String phone,
			String openId) {
		FragmentRegisterMain fragment = new FragmentRegisterMain();
		Bundle bundle = new Bundle();
		bundle.putInt("extra_type", type);
		bundle.putString("extra_phone", phone);
		bundle.putString("extra_open_id", openId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Runs the blocking send on the shared executor; only result code "0" counts as success and
	 * starts the countdown, and any other code shows the server message.
	 */
	private void requestSmsCode(final String type, final String phone) {
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = BuyerApi.getInstance().sendVerifyCode(
						phone, type);
				if ("0".equals(result.code)) {
					handler.sendEmptyMessage(1);
				} else {
					activity.sendToast(result.message);
				}
			}
		});
	}

	/**
	 * Validation stops at the first failure in this order: blank captcha, wrong captcha, blank SMS
	 * code; each field's error is cleared only after it passes.
	 */
	private void registerNewUser() {
		String code = imgVerifyCodeInput.getText().toString().trim();
		if (StringUtil.isBlank(code)) {
			imgVerifyCodeInput
					.setError(Html
							.fromHtml("<font color='#F19000'>图形验证码不能为空</font>"));
			Toast.makeText(activity, "图形验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// Both sides are lowercased, so an input of "ab3x" matches a drawn "AB3X".
		if (!StringUtil.isEqual(captchaCode.toLowerCase(), code.toLowerCase())) {
			imgVerifyCodeInput
					.setError(Html
							.fromHtml("<font color='#F19000'>图形验证码错误</font>"));
			Toast.makeText(activity, "图形验证码错误", Toast.LENGTH_SHORT).show();
			return;
		}
		imgVerifyCodeInput.setError(null);

		final String smsCode = verifyCodeInput.getText().toString().trim();
		if (StringUtil.isBlank(smsCode)) {
			verifyCodeInput
					.setError(Html
							.fromHtml("<font color='#F19000'>短信验证码不能为空</font>"));
			Toast.makeText(activity, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		verifyCodeInput.setError(null);

		activity.sendLoadingMessage(true, "加载中...", true);
		// The SMS code is checked against the phone from the arguments; on success the next
		// fragment also gets `openId`.
		BuyerApi.getInstance().checkRegisterVerifyCode(this.phone, smsCode,
				new OnResultHandler<String>(String.class) {

					@Override
					protected void onSuccess(String t) {
						activity.sendLoadingMessage(false, "", true);
						activity.pushFragment(FragmentRegister.newInstance(
								registerType, phone, smsCode, openId));
					}

					@Override
					protected void onFail(String code, String msg) {
						activity.sendLoadingMessage(false, "", true);
						activity.sendToast(msg);
					}
				});
	}

	/**
	 * The typed number must be a valid phone number and must equal the one passed in, for example
	 * typing a different valid number fails with the mismatch error.
	 */
	private void bindExistingPhone() {
		final String phone = phoneInput.getText().toString().trim();
		if (!StringUtil.isPhoneNumber(phone)) {
			phoneInput
					.setError(Html
							.fromHtml("<font color='#F19000'>手机号错误</font>"));
			Toast.makeText(activity, "手机号错误", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!phone.equals(this.phone)) {
			phoneInput
					.setError(Html
							.fromHtml("<font color='#F19000'>输入的号码不一致</font>"));
			Toast.makeText(activity, "输入的号码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		phoneInput.setError(null);

		String code = imgVerifyCodeInput.getText().toString().trim();
		if (StringUtil.isBlank(code)) {
			imgVerifyCodeInput
					.setError(Html
							.fromHtml("<font color='#F19000'>图形验证码不能为空</font>"));
			Toast.makeText(activity, "图形验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!StringUtil.isEqual(captchaCode.toLowerCase(), code.toLowerCase())) {
			imgVerifyCodeInput
					.setError(Html
							.fromHtml("<font color='#F19000'>图形验证码错误</font>"));
			Toast.makeText(activity, "图形验证码错误", Toast.LENGTH_SHORT).show();
			return;
		}
		imgVerifyCodeInput.setError(null);

		final String verifyCode = verifyCodeInput.getText().toString().trim();
		if (StringUtil.isBlank(verifyCode)) {
			verifyCodeInput
					.setError(Html.fromHtml("<font color='#F19000'>短信验证码不能为空</font>"));
			Toast.makeText(activity, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		verifyCodeInput.setError(null);

		activity.sendLoadingMessage(true, "加载中...", true);
		// The binding flow confirms through the reset endpoint and, unlike the new-user flow,
		// passes no `openId` to the next fragment.
		BuyerApi.getInstance().checkResetVerifyCode(this.phone, verifyCode,
				new OnResultHandler<String>(String.class) {

					@Override
					protected void onSuccess(String t) {
						activity.sendLoadingMessage(false, "", true);
						activity.pushFragment(FragmentRegister.newInstance(
								registerType, phone, verifyCode));
					}

					@Override
					protected void onFail(String code, String msg) {
						activity.sendLoadingMessage(false, "", true);
						activity.sendToast(msg);
					}
				});
	}

	private void refreshCaptcha() {
		// generate a random code
		captchaCode = CaptchaManager.getInstance().generateCode();
		// refresh the captcha image
		Bitmap bitmap = CaptchaManager.getInstance().createImage(captchaCode);
		imgVerifyCodeImage.setImageBitmap(bitmap);
	}

	private void bindViews(View contentView) {
		phoneText = (TextView) contentView.findViewById(R.id.tv_phone);
		phoneLayout = contentView.findViewById(R.id.layout_phone);
		phoneInput = (EditText) contentView.findViewById(R.id.et_phone);
		clearButton = contentView.findViewById(R.id.iv_clear);
		// Shows the clear button only while the trimmed text is non-empty, so a field holding only
		// spaces keeps it hidden.
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				clearButton
						.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE
								: View.VISIBLE);
			}
		});
		clearButton.setOnClickListener(this);

		imgVerifyCodeInput = (EditText) contentView
				.findViewById(R.id.et_img_verify);
		imgVerifyCodeImage = (ImageView) contentView.findViewById(R.id.iv_verify);
		verifyCodeInput = (EditText) contentView
				.findViewById(R.id.et_verify_code);
		verifyCodeView = (TextView) contentView.findViewById(R.id.tv_verify_code);

		imgVerifyCodeImage.setOnClickListener(this);
		verifyCodeView.setOnClickListener(this);
		contentView.findViewById(R.id.btn_register).setOnClickListener(this);
		contentView.findViewById(R.id.tv_salesman).setOnClickListener(this);

		// In binding mode the editable phone row replaces the read-only text; otherwise the given
		// number is only displayed.
		if (registerType == 1) {
			phoneLayout.setVisibility(View.VISIBLE);
			phoneText.setVisibility(View.GONE);
		} else {
			phoneText.setText(phone);
		}
		// Routes through `onClick` to `refreshCaptcha`, so a captcha exists before the user can
		// submit.
		imgVerifyCodeImage.performClick();
		// 60 seconds with one-second ticks; it is created here but started only by `handler` after
		// a successful SMS send.
		timer = new VerifyCodeTimer(60000, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_main,
				container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an `ActivityRegisterV2`; the loading, toast and navigation calls all go
		// through it.
		activity = (ActivityRegisterV2) getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// `getInt` yields 0 when the key is absent, which selects the new-user flow.
			registerType = bundle.getInt("extra_type");
			phone = bundle.getString("extra_phone");
			openId = bundle.getString("extra_open_id");
		}
	}

	public boolean isActivityGone() {
		return activity == null || activity.isActivityGone();
	}

	@Override
	public void onClick(View v) {
		String inputCode;
		String expectedCode;
		// Defaults to the number from the arguments; in binding mode it is replaced by the typed
		// number, which must match it anyway.
		String phone = this.phone;
		switch (v.getId()) {
		case R.id.btn_register:
			if (registerType == 1) {
				bindExistingPhone();
			} else {
				registerNewUser();
			}
			break;
		case R.id.iv_verify:
			refreshCaptcha();
			break;
		case R.id.tv_verify_code:
			if (registerType == 1) {
				phone = phoneInput.getText().toString().trim();
				if (!StringUtil.isPhoneNumber(phone)) {
					phoneInput.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
					Toast.makeText(activity, "手机号错误", Toast.LENGTH_SHORT).show();
					return;
				}

				if (!phone.equals(this.phone)) {
					phoneInput.setError(Html.fromHtml("<font color='#F19000'>输入的号码不一致</font>"));
					Toast.makeText(activity, "输入的号码不一致", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				phoneInput.setError(null);
			}

			inputCode = imgVerifyCodeInput.getText().toString().trim();
			if (StringUtil.isBlank(inputCode)) {
				imgVerifyCodeInput.setError(Html.fromHtml("<font color='#F19000'>图形验证码不能为空</font>"));
				Toast.makeText(activity, "图形验证码不能为空", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The captcha check repeats here so an SMS is only requested after the image code has
			// been solved.
			expectedCode = captchaCode.toLowerCase();

			if (!StringUtil.isEqual(expectedCode, inputCode.toLowerCase())) {
				imgVerifyCodeInput.setError(Html.fromHtml("<font color='#F19000'>图形验证码错误</font>"));
				Toast.makeText(activity, "图形验证码错误", Toast.LENGTH_SHORT).show();
				return;
			}
			imgVerifyCodeInput.setError(null);
			// Binding requests SMS type "2" and new registration type "1".
			requestSmsCode(registerType == 1 ? "2" : "1", phone);
			break;
		case R.id.tv_salesman:
			// The dialog always receives the number from the arguments, not the typed one.
			new SalesmanDialog(activity).setType(1).setPhone(this.phone).show();
			break;
		case R.id.iv_clear:
			phoneInput.setText("");
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops further ticks from writing to views that are about to be released.
		timer.cancel();
		super.onDestroyView();
	}

	// Counts down until the SMS code can be requested again
	protected class VerifyCodeTimer extends CountDownTimer {

		public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Skips UI updates if the view or host activity is already gone.
			if (verifyCodeView != null && !isActivityGone()) {
				verifyCodeView.setEnabled(true);
				verifyCodeView.setText(getResources().getString(
						R.string.get_verify_code));
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (verifyCodeView != null && !isActivityGone()) {
				verifyCodeView.setEnabled(false);
				// Integer division floors the remaining time, so 59500 ms shows as 59.
				verifyCodeView.setText("重新发送("
						+ millisUntilFinished / 1000 + ")");
			}
		}
	}
}
