/*
 * Shows the splash layout, starts background fetches, and after a delay opens either the main
 * screen or the guide screen. onCreate passes loadInitialData to the app executor. onResume posts
 * a delayed message to splashHandler, whose handleMessage calls goToNextPage. onPause removes that
 * message so the splash does not navigate while paused. The static splashShown flag gives the full
 * 1500 ms delay only on the first resume in the process.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;

public class ActivityWelcome extends BaseActivity {
	private static boolean						splashShown		= false;

	private Handler								splashHandler	= new Handler() {
																@Override
																public void handleMessage(Message msg) {
																	goToNextPage();
																	overridePendingTransition(android.R.anim.fade_in,
																			android.R.anim.fade_out);
																}
															};

	private void loadInitialData() {
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				ReqResult reqResult  = new ReqResult();
				// The result goes into BaseActivity's static latestVersion, which message 1004 in
				// BaseActivity's handler later hands to UpdateManager.
				latestVersion = MallApi.getInstance().checkVersion(reqResult);
				
				BuyerApi.getInstance().getCustomService(new ReqResult());
				
				MallApi.getInstance().getConfigList();
			}
		});
	}

	private void goToNextPage() {
		// A blank or missing value becomes "0", so only the exact value "1" skips the guide.
		String guideShowed = NetworkUtil.getValue("AppConfig", "guide_showed");
		if (StringUtil.isBlank(guideShowed)) {
			guideShowed = "0";
		}
		Intent intent;
		if ("1".equals(guideShowed)) {
			LogUtil.logDebug("ActivityWelcome", "has already logined");
			intent = new Intent(ActivityWelcome.this, MainActivity.class);
		}
		else {
			intent = new Intent(ActivityWelcome.this, ActivityGuide.class);
		}

		startActivity(intent);
		// Finishing keeps the splash out of the back stack, so back from the next screen does not
		// return here.
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_welcome);
		// setContentView comes before super.onCreate because BaseActivity.onCreate looks up views
		// in the current layout.
		super.onCreate(savedInstanceState);
		loadInitialData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume the delay is 1500 ms. splashShown then stays true for the life of
		// the process, so a later resume after onPause navigates at once.
		int duration = splashShown ? 0 : 1500;
		splashShown = true;

		splashHandler.sendEmptyMessageDelayed(0, duration);
	}

	@Override
	protected void onPause() {
		super.onPause();
		splashHandler.removeMessages(0);
	}

}
