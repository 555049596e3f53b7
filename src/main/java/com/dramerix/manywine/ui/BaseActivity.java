/*
 * Base for the app's activities. It registers each instance with AppManager, wires common views
 * when the layout has them (back button, scroll-to-top bar, customer-service button) and reports
 * pause and resume to Umeng analytics. Any thread can drive the UI through the shared handler,
 * which dispatches four codes: 1001 load timeout, 1002 show or hide the loading dialog, 1003
 * toast, 1004 update check. A subclass must call setContentView before super.onCreate, because the
 * view lookups happen there.
 */
package com.dramerix.manywine.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.AppManager;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.Version;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.util.ToastUtils;
import com.dramerix.manywine.util.UpdateManager;
import com.dramerix.manywine.widget.OptionDialog;
import com.dramerix.manywine.widget.SmartScrollView;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

	/**
	 * Static, so every activity sees the same value. It stays null until the splash screen's
	 * version check stores a result.
	 */
	public static Version		latestVersion	= null;

	private OptionDialog	optionDialog;
	protected Dialog		loadingDialog	= null;
	/**
	 * The no-argument Handler binds to the creating thread's looper, the main thread for an
	 * activity, so messages sent from worker threads run on the UI thread.
	 */
	public Handler			handler			= new Handler() {
												@Override
												public void handleMessage(Message msg) {
													super.handleMessage(msg);
													if (msg.what == 1001) {
														// Posted by scheduleLoad. Subclasses override
														// onLoadTimeout to react.
														onLoadTimeout();
													}
													else if (msg.what == 1002) {
														showLoadingDialog(msg);
													}
													else if (msg.what == 1003) {
														ToastUtils.showToast(BaseActivity.this, msg.obj + "");
													}
													else if (msg.what == 1004) {
														// Uses whatever latestVersion holds when the message
														// runs, 2000 ms after the last scheduleUpdateCheck
														// call.
														new UpdateManager(BaseActivity.this, latestVersion)
																.checkUpdate();
													}
												}
											};
	public SmartScrollView	scrollView;
	public View				topView;
	public TextView			titleTextView;

	/**
	 * Inflates a new view on each call but reuses one Dialog. arg1 equal to 1 shows the dialog and
	 * any other value dismisses it. arg2 equal to 1 makes it cancelable.
	 */
	private void showLoadingDialog(Message msg) {
		View view = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
		LinearLayout loadingDlgView = (LinearLayout) view.findViewById(R.id.dialog_view);
		ImageView loadingImg = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		loadingImg.startAnimation(animation);
		tipTextView.setText((String) msg.obj);

		if (loadingDialog == null) {
			loadingDialog = new Dialog(this, R.style.loading_dialog);
		}
		// Content and cancelability are set only on a show request, so a hide request leaves the
		// previous content attached.
		if (msg.arg1 == 1) {
			loadingDialog.setCancelable(msg.arg2 == 1);
			loadingDialog.setContentView(loadingDlgView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		if (msg.arg1 == 1) {
			try {
				loadingDialog.show();
			}
			catch (Exception e) {
				LogUtil.logError("Progress", "process dlg show failed");
			}
		}
		else {
			try {
				loadingDialog.dismiss();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Removing first keeps a single pending timeout. For example, scheduleLoad(5000) at t=0
	 * followed by scheduleLoad(3000) at t=1000 fires onLoadTimeout once, at t=4000.
	 */
	public void scheduleLoad(long time) {
		handler.removeMessages(1001);
		handler.sendEmptyMessageDelayed(1001, time);
	}

	/**
	 * Safe to call from a worker thread because the dialog work runs when the handler takes
	 * message 1002. For example, (true, "加载中", false) becomes arg1 1 and arg2 0, a dialog that
	 * cannot be cancelled.
	 */
	public void sendLoadingMessage(boolean show, String tip, boolean cancelable) {

		Message msg = handler.obtainMessage(1002);
		msg.arg1 = show ? 1 : 0;
		msg.arg2 = cancelable ? 1 : 0;
		msg.obj = tip;
		msg.sendToTarget();
	}

	/**
	 * optionDialog is created once and then reused. Each call resets its title, options and
	 * listener, so the newest phone number wins. Only btn_option1 acts; any other option id does
	 * nothing here.
	 */
	public void showCallDialog(final String phone) {
		if (optionDialog == null) {
			optionDialog = new OptionDialog(this);
		}
		final String[] options = new String[] { "打电话", "取消" };
		optionDialog.setTitle("联系我们" + phone);
		optionDialog.setOptions(options);
		optionDialog.setOnOptionClickListener(new OptionDialog.OnOptionClickListener() {
			@Override
			public void onOptionClick(int optionId) {
				switch (optionId) {
				case R.id.btn_option1:
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					// 检查权限状态 
					int permissionCheck = ActivityCompat.checkSelfPermission(BaseActivity.this,
							Manifest.permission.CALL_PHONE);
					// No permission request is made. Without CALL_PHONE only a toast appears and
					// the call intent is never started.
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {// 未开启拨打电话权限
						Toast.makeText(BaseActivity.this, "未开启打电话权限", Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
		optionDialog.show();
	}

	// send message to show toast msg
	public void sendToast(String msg) {
		// The handler builds the text as msg.obj + "", so a null msg shows the text "null".
		Message message = handler.obtainMessage(1003);
		message.obj = msg;
		message.sendToTarget();
	}

	/**
	 * Empty hook for subclasses. It runs on the handler's thread when the 1001 message from
	 * scheduleLoad arrives.
	 */
	public void onLoadTimeout() {
	}

	protected void removeFromStack() {
		AppManager.getInstance().removeActivity(this);
	}

	/**
	 * Any earlier pending check is dropped, so repeated calls within 2000 ms lead to a single
	 * check.
	 */
	public void scheduleUpdateCheck() {
		handler.removeMessages(1004);
		handler.sendEmptyMessageDelayed(1004, 2000);
	}

	public void showExitDialog() {

		NetworkUtil.createDialogBuilder(this).setTitle("退出")
				.setMessage("确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clears the stored user and finishes only this activity. Other activities
						// tracked by AppManager are not finished here.
						UserSession.clearUser();
						finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}
	@Override
	public void onBackPressed() {
		// Removed from AppManager's list before the default back handling finishes the activity.
		removeFromStack();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		// Each lookup is optional. A layout without back, top, smart_scrollview or customerService
		// just skips that wiring.
		View view = findViewById(R.id.back);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		scrollView = (SmartScrollView) findViewById(R.id.smart_scrollview);
		topView = findViewById(R.id.top);
		if (scrollView != null) {
			scrollView.setScanScrollChangedListener(scrollListener);
		}

		if (topView != null) {
			// The top view works as a scroll-to-top button. scrollListener hides it on scroll down
			// and shows it again on scroll up.
			topView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (scrollView != null) {
						scrollView.smoothScrollTo(0, 0);
					}

				}
			});
		}
		customerServiceView = findViewById(R.id.customerService);
		if (customerServiceView != null) {
			customerServiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomService s = CustomService.getInstance();
					// Uses a fixed fallback number when CustomService.getInstance returns null or
					// its phone is blank.
					if (s == null || StringUtil.isBlank(s.getCustomServicePhone())) {
						showCallDialog("400-000-0000");
					}
					else {
						showCallDialog(s.getCustomServicePhone());
					}
				}
			});
		}
	}

	/**
	 * Only the down and up callbacks act. Start and end are empty.
	 */
	private SmartScrollView.OnScrollChangedListener	scrollListener		= new SmartScrollView.OnScrollChangedListener() {

																			@Override
																			public void onScrollStart() {
																			}

																			@Override
																			public void onScrollEnd() {
																			}

																			@Override
																			public void onScrollDown() {
																				if (topView != null) {
																					topView.setVisibility(View.GONE);
																				}
																			}

																			@Override
																			public void onScrollUp() {
																				if (topView != null) {
																					topView.setVisibility(View.VISIBLE);
																				}
																			}
																		};

	/**
	 * Set in onCreate. It is null when the layout has no customerService view.
	 */
	public View								customerServiceView;
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng session tracking, paired with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
