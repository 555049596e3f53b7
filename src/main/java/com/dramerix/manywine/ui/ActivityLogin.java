/*
 * Runs the phone-number login screen, which signs in with a password, with an SMS code, or through
 * WeChat authorization. onClick routes each tapped view: the login button validates input and then
 * calls the buyer API on the shared executor, and the verify-code link first checks that the
 * account exists, then requests a code, then starts a 60-second countdown. Background results come
 * back through verifyCodeHandler (what 0 carries the account check, what 1 starts the timer).
 * loginMode, shared by the toggle, validation and login, decides which field is checked and sent.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.AppManager;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class ActivityLogin extends BaseActivity implements View.OnClickListener {

	private View smsVerifyLayout;
	private View pwdInputLayout;

	private EditText smsCodeEdit;
	private View loginButton, forgetPwdView;
	private TextView verifyCodeView;
	private View registerNowView;
	/**
	 * Filled from the WeChat authorization result and reused by the background WeChat login and by
	 * the registration intent when that account is unknown.
	 */
	private String openId = "";
	private String userName = "";

	private EditText pwdEdit, accountEdit;

	/**
	 * Drives the resend delay on the verify-code link: each tick disables it and shows the whole
	 * seconds left, and finishing re-enables it with its normal label. Example: 59500 ms left
	 * shows 59 because the division is integer division.
	 */
	protected class VerifyCodeTimer extends CountDownTimer {
		public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (verifyCodeView != null) {
				verifyCodeView.setEnabled(true);
				verifyCodeView.setText(getResources().getString(R.string.get_verify_code));
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (verifyCodeView != null) {
				verifyCodeView.setEnabled(false);
				verifyCodeView.setText("重新发送(" + millisUntilFinished / 1000 + ")");
			}
		}
	}

	/**
	 * Created once in onCreate for 60 000 ms with 1 000 ms ticks; started only from
	 * verifyCodeHandler after the server accepts a send request.
	 */
	private VerifyCodeTimer countDownTimer;

	private TextView loginWayView;
	// 0: password login, 1: sms code login
	private int loginMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
		LogUtil.logError("ActivityLogin", "" + System.currentTimeMillis());
		pwdEdit = (EditText) findViewById(R.id.pwd_et);
		accountEdit = (EditText) findViewById(R.id.account_et);
		loginButton = findViewById(R.id.login);
		forgetPwdView = findViewById(R.id.forget_pwd);
		registerNowView = findViewById(R.id.register_now);
		loginButton.setOnClickListener(this);
		forgetPwdView.setOnClickListener(this);
		registerNowView.setOnClickListener(this);
		findViewById(R.id.login_with_wechat).setOnClickListener(this);

		smsVerifyLayout = findViewById(R.id.sms_verify_code_ly);
		pwdInputLayout = findViewById(R.id.pwd_input_ly);

		verifyCodeView = (TextView) findViewById(R.id.get_verify_code);
		verifyCodeView.setOnClickListener(this);

		smsCodeEdit = (EditText) findViewById(R.id.sms_verify_code_et);
		loginWayView = (TextView) findViewById(R.id.login_way);
		loginWayView.setOnClickListener(this);

		// Starts in password mode, so the toggle link is labelled with the SMS option it would
		// switch to.
		loginMode = 0;
		loginWayView.setText(getResources().getString(R.string.login_by_sms));
		countDownTimer = new VerifyCodeTimer(60 * 1000, 1000);
	}

	/**
	 * Flips between the two modes, showing only the matching input layout and relabelling the link
	 * with the other mode; values other than 0 and 1 are left as they are.
	 */
	private void toggleLoginMode() {
		if (loginMode == 0) {
			loginMode = 1;
			smsVerifyLayout.setVisibility(View.VISIBLE);
			pwdInputLayout.setVisibility(View.GONE);
			loginWayView.setText(getResources().getString(R.string.login_by_pwd));
		} else if (loginMode == 1) {
			loginMode = 0;
			smsVerifyLayout.setVisibility(View.GONE);
			pwdInputLayout.setVisibility(View.VISIBLE);
			loginWayView.setText(getResources().getString(R.string.login_by_sms));
		}
	}

	/**
	 * Validates the phone, shows loading, then asks the server in the background whether the
	 * account exists. The answer is posted to verifyCodeHandler as what 0 after 100 ms, and any
	 * pending what 0 message is removed first so repeated taps deliver only the latest answer.
	 */
	private void requestVerifyCode() {
		final String phone = accountEdit.getText().toString();
		// Returns without a toast when offline, unlike login and sendVerifyCode.
		if (!NetworkUtil.isNetworkAvailable())
			return;
		if (!StringUtil.isPhoneNumber(phone)) {
			Toast.makeText(this, "手机号输入错误!", Toast.LENGTH_SHORT).show();
			accountEdit.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
			return;
		} else {
			accountEdit.setError(null);
		}
		sendLoadingMessage(true, "", false);

		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = BuyerApi.getInstance().checkAccountExist(phone);
				verifyCodeHandler.removeMessages(0);
				Message message = verifyCodeHandler.obtainMessage(0);
				message.obj = result;
				verifyCodeHandler.sendMessageDelayed(message, 100);
				sendLoadingMessage(false, "", false);
			}
		});
	}

	/**
	 * Input checks happen before this, in validateLoginInput called from onClick; this method only
	 * checks the network and runs the request.
	 */
	private void login() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "登录中...", true);
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result;
				String code = "";
				int loginMode = 0;
				// The mode is read when the task runs: mode 0 sends the password field, mode 1
				// sends the SMS code field, and the local copy is passed to the API as the login
				// type.
				if (ActivityLogin.this.loginMode == 0) {
					code = pwdEdit.getText().toString();
					loginMode = 0;
				} else if (ActivityLogin.this.loginMode == 1) {
					code = smsCodeEdit.getText().toString();
					loginMode = 1;
				}
				result = BuyerApi.getInstance().login(accountEdit.getText().toString(), code, loginMode);
				sendLoadingMessage(false, "登录中...", true);
				// A result code of "0" means success: the main screen opens, this activity
				// finishes and is removed from the app's activity list; any other code shows the
				// server message.
				if ("0".equals(result.code)) {
					Intent intent = new Intent(ActivityLogin.this, MainActivity.class);
					startActivity(intent);
					finish();
					AppManager.getInstance().removeActivity(ActivityLogin.this);
				} else
					sendToast(result.message);

			}
		});
	}

	/**
	 * Bound to the looper of the thread that constructs the activity. For what 0, only a "0" code
	 * with data "1" goes on to request an SMS with type "3"; a "0" code with other data toasts
	 * that the account does not exist, and a null result or non-zero code is ignored.
	 */
	private Handler verifyCodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {// send verify code
				countDownTimer.start();
			} else if (msg.what == 0) {
				ReqResult result = (ReqResult) msg.obj;
				if (result != null) {
					if ("0".equals(result.code)) {
						if ("1".equals(result.data)) {
							sendVerifyCode("3");
						} else {
							sendToast("账号不存在");
						}

					}
				}
			}
		}
	};

	/**
	 * Receives the WeChat authorization outcome; error and cancel both hide the loading indicator
	 * and show a toast.
	 */
	private UMAuthListener wechatAuthListener = new UMAuthListener() {

		@Override
		public void onStart(SHARE_MEDIA platform) {
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable error) {
			sendLoadingMessage(false, "", true);
			sendToast("微信授权失败");
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			// Takes the "uid" entry as the open id and "name" as the user name; only a non-blank
			// open id leads to a server login.
			openId = data.get("uid").toString();
			userName = data.get("name").toString();
			if (!StringUtil.isBlank(openId)) {
				// Loading is hidden before the background login starts, so the server call runs
				// without an indicator.
				sendLoadingMessage(false, "", true);
				ManyWineApp.getInstance().executor.execute(new Runnable() {

					@Override
					public void run() {
						ReqResult result = BuyerApi.getInstance().loginWithWechat(openId);
						// Code "0" opens the main screen; ReqResult.USER_NOTEXIST opens
						// registration with the open id, model 2 and show_back 1; any other code
						// does nothing.
						if ("0".equals(result.code)) {
							Intent intent = new Intent(ActivityLogin.this, MainActivity.class);
							startActivity(intent);
							finish();
						} else if (ReqResult.USER_NOTEXIST.equals(result.code)) {
							Intent intent = new Intent(ActivityLogin.this, ActivityRegister.class);
							intent.putExtra("open_id", openId);
							intent.putExtra("model", 2);
							intent.putExtra("show_back", 1);
							startActivity(intent);
						}
					}
				});

			} else {
				sendToast("获取微信unionuid失败");
				sendLoadingMessage(false, "", true);
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			sendToast("授权取消");
			sendLoadingMessage(false, "", true);
		}
	};

	/**
	 * Shows loading, then asks the shared UMShareAPI for WeChat user info; wechatAuthListener
	 * receives the outcome and hides the loading again.
	 */
	protected void loginWithWechat() {
		if (!NetworkUtil.isNetworkAvailable()) {
			LogUtil.logDebug("LoginBaseActivity", "current net is not available");
			Toast.makeText(this, "当前网络不可用，请检查网络...", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "授权中， 请稍候...", true);
		UMShareAPI umShare = ManyWineApp.getInstance().shareApi;
		umShare.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, wechatAuthListener);
	}

	@Override
	public void onClick(View v) {
		// The model extra picks the registration screen's mode: 1 from the forgotten-password
		// link, 0 from register now, and 2 from the WeChat path.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.login_with_wechat:
			loginWithWechat();
			break;
		case R.id.forget_pwd:
			intent = new Intent(this, ActivityRegister.class);
			intent.putExtra("model", 1);
			startActivity(intent);
			break;
		case R.id.register_now:
			intent = new Intent(this, ActivityRegister.class);
			intent.putExtra("model", 0);
			startActivity(intent);
			break;
		case R.id.login:
			if (validateLoginInput()) {
				login();
			}
			break;
		case R.id.login_way:
			toggleLoginMode();
			break;
		case R.id.get_verify_code:
			requestVerifyCode();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the phone, then only the field for the current mode. Each failure toasts, marks the
	 * field with an orange error and returns false; each pass clears that field's error so a
	 * corrected field stops showing it.
	 */
	private boolean validateLoginInput() {
		if (!StringUtil.isPhoneNumber(accountEdit.getText().toString())) {
			Toast.makeText(this, "手机号输入错误!", Toast.LENGTH_SHORT).show();
			accountEdit.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
			return false;
		}
		accountEdit.setError(null);
		if (loginMode == 0) {
			if (StringUtil.isBlank(pwdEdit.getText().toString())) {
				Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
				pwdEdit.setError(Html.fromHtml("<font color='#F19000'>密码不能为空</font>"));
				return false;
			}
			pwdEdit.setError(null);
		} else if (loginMode == 1) {
			if (StringUtil.isBlank(smsCodeEdit.getText().toString())) {
				Toast.makeText(this, "请输入验证码!", Toast.LENGTH_SHORT).show();
				smsCodeEdit.setError(Html.fromHtml("<font color='#F19000'>验证码不能为空</font>"));
				return false;
			}
			smsCodeEdit.setError(null);
		}

		return true;
	}

	/**
	 * Requests an SMS code of the given type after the same network and phone checks as
	 * requestVerifyCode. Only a "0" reply starts the countdown, through what 1 on
	 * verifyCodeHandler; any other reply toasts the server message.
	 */
	private void sendVerifyCode(final String type) {
		final String phone = accountEdit.getText().toString();
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!StringUtil.isPhoneNumber(phone)) {
			Toast.makeText(this, "手机号输入错误!", Toast.LENGTH_SHORT).show();
			accountEdit.setError(Html.fromHtml("<font color='#F19000'>手机号错误</font>"));
			return;
		}
		accountEdit.setError(null);
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult result = BuyerApi.getInstance().sendVerifyCode(phone, type);
				if (!"0".equals(result.code)) {
					sendToast(result.message);
				} else {
					verifyCodeHandler.sendEmptyMessage(1);
				}
			}
		});
	}
}
