/*
 * Receives push-SDK callbacks and turns pass-through message payloads into a system notification;
 * the notification-level, command, online-state and process-id callbacks do nothing. A payload is
 * decoded to a string and parsed as JSON for a title, description, type and extra value. It is
 * dropped if the title or description is blank. The type and extra choose which screen the
 * notification opens: an order detail, a product detail, or the message list as the fallback.
 */
package com.dramerix.manywine.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.ui.ActivityMessage;
import com.dramerix.manywine.ui.ActivityOrderDetail;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ManyWinePushReceiveService extends GTIntentService {
	/**
	 * Maps type and extra to the activity to launch. For "order" or "product" the extra must parse
	 * to a positive int, or else the message list opens. Example: type "order" with extra "42"
	 * gives the order detail with sell_id 42, while extra "abc" or null fails to parse, leaves the
	 * id at 0 and falls back.
	 */
	private PendingIntent buildPendingIntent(Context context, String type,
			String extra, int flags) {
		Intent intent;
		if ("order".equals(type)) {
			int orderId = 0;
			try {
				orderId = Integer.valueOf(extra);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (orderId <= 0) {
				intent = new Intent(context, ActivityMessage.class);
			} else {
				intent = new Intent(context, ActivityOrderDetail.class);
				intent.putExtra("sell_id", orderId);
			}
		} else if ("product".equals(type)) {
			int productId = 0;
			try {
				productId = Integer.valueOf(extra);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (productId <= 0) {
				intent = new Intent(context, ActivityMessage.class);
			} else {
				intent = new Intent(context, ActivityProductDetail.class);
				intent.putExtra("product_id", productId);
			}
		} else {
			intent = new Intent(context, ActivityMessage.class);
		}
		// The request code is always 1, so with FLAG_UPDATE_CURRENT a matching pending intent that
		// already exists for the same target gets its extras replaced by the newest ones.
		return PendingIntent.getActivity(context, 1,
				intent, flags);
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			GTNotificationMessage message) {
	}

	@Override
	public void onNotificationMessageClicked(Context context,
			GTNotificationMessage message) {
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.e("GTIntentService", "onReceiveClientId -> clientid = " + clientid);
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage message) {
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage message) {
		message.getAppid();
		message.getTaskId();
		message.getMessageId();
		message.getPkgName();

		Log.e("GTIntentService", "receiver payload = " + null);
		message.getClientId();

		// The payload bytes are decoded with the platform default charset. The application
		// instance, not the callback context, is used to post the notification.
		byte[] payload = message.getPayload();

		if (payload != null) {
			String data = new String(payload);
			showNotification(ManyWineApp.getInstance(), data);
		}

	}

	private void showNotification(Context context, String data) {
		String title = "";
		String text = "";
		String type = "";
		String extra = "";
		// Keys are read in order and getString throws on the first missing one, so earlier fields
		// keep their values and later ones stay empty. Example: with no "type" key the
		// notification still shows its title and text, but tapping it opens the message list.
		try {
			JSONObject json = new JSONObject(data);
			title = json.getString("title");
			text = json.getString("descript");
			type = json.getString("type");
			extra = json.getString("extra");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (StringUtil.isBlank(title) || StringUtil.isBlank(text)) {
			LogUtil.logError("GTIntentService", "invalid notification");
			return;
		}

		// 定义状态栏通知Manager
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 创建NotificationCompat.Builder实例

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title).setContentText(text)
				.setContentIntent(buildPendingIntent(context, type, extra, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setTicker(title).setWhen(System.currentTimeMillis())
				.setDefaults(0).setAutoCancel(true)
				.setOngoing(false).setPriority(NotificationCompat.PRIORITY_MAX)
				.setSmallIcon(R.drawable.push);
		// 最后就可以用notificationManager发出一条通知
		// 参数id是我们指定的一个标识符，我们可以通过它取消这条通知。
		notificationManager.notify(1, builder.build());
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
	}

	@Override
	public void onReceiveServicePid(Context context, int pid) {
	}
}
