/*
 * Payment screen for one Sell passed in the intent, offering three methods that exclude each other
 * and are picked through check boxes. Alipay and WeChat go through PayUtil callbacks, while
 * offline payment posts an application on the shared executor. Results that must act on the
 * activity come back through payHandler: HANDLER_WHAT_PAID sets RESULT_OK and finishes, and
 * HANDLER_WHAT_WECHAT_ORDER starts the WeChat payment with the prepay entity.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.AliPayResult;
import com.dramerix.manywine.model.PrePayWeChatEntity;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.PayUtil;
import com.dramerix.manywine.util.StringUtil;

public class ActivityPay extends BaseActivity implements View.OnClickListener {

	private static final int PAY_TYPE_ALIPAY = 0;
	private static final int PAY_TYPE_WECHAT = 1;
	private static final int PAY_TYPE_OFFLINE = 2;

	private Sell sell;
	private int payType = PAY_TYPE_ALIPAY;

	private TextView sellNumberTv;
	private TextView priceTv;
	private CheckBox alipayCheckBox;
	private CheckBox wechatCheckBox;
	private CheckBox offlineCheckBox;

	private static final int HANDLER_WHAT_PAID = 1001;
	private static final int HANDLER_WHAT_WECHAT_ORDER = 1002;

	/**
	 * A Handler created without a looper binds to the thread that creates it; here that is the
	 * activity's main thread, so messages sent from callback threads run on the UI thread.
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_WHAT_PAID) {
				setResult(RESULT_OK);
				finish();
			} else if (msg.what == HANDLER_WHAT_WECHAT_ORDER) {
				PayUtil.payWeChat(ActivityPay.this, (PrePayWeChatEntity) msg.obj);
			}
		}
	};

	/**
	 * All three boxes are set on every switch, so exactly one is checked for any of the three
	 * known types.
	 */
	private void switchPayType(int type) {
		payType = type;
		alipayCheckBox.setChecked(payType == PAY_TYPE_ALIPAY);
		wechatCheckBox.setChecked(payType == PAY_TYPE_WECHAT);
		offlineCheckBox.setChecked(payType == PAY_TYPE_OFFLINE);
	}

	private void pay() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(ActivityPay.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		// Any payType other than Alipay or WeChat takes the offline path.
		if (payType == PAY_TYPE_ALIPAY) {
			payByAlipay();
		} else if (payType == PAY_TYPE_WECHAT) {
			payByWeChat();
		} else {
			payOffline();
		}
	}

	private void payByAlipay() {
		sendLoadingMessage(true, "", false);
		PayUtil.payAlipay(this, sell.getSellNumber(), sell, new PayUtil.PayCallback() {
			@Override
			public void onRequestResult(ReqResult result) {
			}

			@Override
			public void onPayResult(AliPayResult result) {
				// Only a result status of "9000" leads to the server confirmation through
				// SellHttp.pay. The screen closes only if that call also returns code "0";
				// otherwise the server message, the memo or a default text is shown.
				if ("9000".equals(result.getResultStatus())) {
					ReqResult res = SellHttp.getInstance().pay(sell.getId());
					if ("0".equals(res.code)) {
						sendToast("支付成功");
						payHandler.sendEmptyMessage(HANDLER_WHAT_PAID);
					} else {
						sendToast(res.message);
					}
				} else if (StringUtil.isBlank(result.getMemo())) {
					sendToast("支付未完成");
				} else {
					sendToast(result.getMemo());
				}
				// onRequestResult is empty for Alipay, so the loading indicator stays up until
				// this pay result arrives and is cleared here in every branch.
				sendLoadingMessage(false, "", false);
			}
		});
	}

	private void payByWeChat() {
		sendLoadingMessage(true, "", false);
		PayUtil.requestOrder(sell.getTotalFee(), sell.getSellNumber(), new PayUtil.PayCallback() {
			@Override
			public void onRequestResult(ReqResult result) {
				// Loading is cleared before branching, because the WeChat payment itself starts
				// later from payHandler.
				sendLoadingMessage(false, "", false);
				if ("0".equals(result.code)) {
					// The prepay entity is parsed from the reply's data string and handed to the
					// handler as the message object.
					PrePayWeChatEntity entity = JsonUtil.fromJson(result.data, PrePayWeChatEntity.class);
					payHandler.obtainMessage(HANDLER_WHAT_WECHAT_ORDER, entity).sendToTarget();
				} else {
					sendToast(result.message);
				}
			}

			@Override
			public void onPayResult(AliPayResult result) {
			}
		});
	}

	private void payOffline() {
		sendLoadingMessage(true, "", false);
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				ReqResult res = SellHttp.getInstance().applyPayOffline(sell.getId());
				if ("0".equals(res.code)) {
					sendToast("已提交线下支付申请");
					payHandler.sendEmptyMessage(HANDLER_WHAT_PAID);
				} else {
					sendToast(res.message);
				}
				sendLoadingMessage(false, "", false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alipay_ly:
			switchPayType(PAY_TYPE_ALIPAY);
			break;
		case R.id.wechat_ly:
			switchPayType(PAY_TYPE_WECHAT);
			break;
		case R.id.offline_ly:
			switchPayType(PAY_TYPE_OFFLINE);
			break;
		case R.id.btn_pay:
			pay();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pay);
		super.onCreate(savedInstanceState);

		sellNumberTv = (TextView) findViewById(R.id.sell_number_tv);
		priceTv = (TextView) findViewById(R.id.price_tv);
		alipayCheckBox = (CheckBox) findViewById(R.id.alipay_cbx);
		wechatCheckBox = (CheckBox) findViewById(R.id.wechat_cbx);
		offlineCheckBox = (CheckBox) findViewById(R.id.offline_cbx);

		sell = (Sell) getIntent().getSerializableExtra("sell");
		// Without a sell the screen closes before any view is filled or any listener is attached.
		if (sell == null) {
			finish();
			return;
		}

		sellNumberTv.setText(sell.getSellNumber());
		priceTv.setText("¥" + sell.getTotalFee());

		findViewById(R.id.alipay_ly).setOnClickListener(this);
		findViewById(R.id.wechat_ly).setOnClickListener(this);
		findViewById(R.id.offline_ly).setOnClickListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(this);

		// Alipay is selected at start, matching the initial value of payType.
		switchPayType(PAY_TYPE_ALIPAY);
	}
}
