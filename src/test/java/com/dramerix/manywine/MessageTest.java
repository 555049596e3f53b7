/*
 * Tests the push message inbox and push notifications against the server's pushMessages table. The
 * home badge shows the unread count, opening the inbox marks every message read, a long press
 * deletes one message and clear-all deletes the rest, and taps on order or product rows open
 * detail screens. Payloads handed to ManyWinePushReceiveService post notifications, and the
 * intents their taps start are checked. The inbox helper waits until the list shows one row per
 * stored message.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.service.ManyWinePushReceiveService;
import com.dramerix.manywine.ui.ActivityMessage;
import com.dramerix.manywine.ui.ActivityOrderDetail;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.ui.FragmentHome;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonElement;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageTest extends AppTest {

    private long unread() {
        long n = 0;
        for (JsonElement m : server.table("pushMessages")) {
            // Counts rows whose status is 0, which the home badge reports and which drops to zero
            // once the inbox has been opened.
            n += m.getAsJsonObject().get("status").getAsInt() == 0 ? 1 : 0;
        }
        return n;
    }

    private List<Integer> messageIds() {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement m : server.table("pushMessages")) {
            // Ids come back in table order, so deletions show as gaps.
            ids.add(m.getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }

    private ActivityMessage openMessages(MainActivity main) {
        FragmentHome home = tab(main, 0);
        click(home.getView().findViewById(R.id.message));
        ActivityMessage messages = AppDriver.follow(main, ActivityMessage.class);
        ListView list = messages.findViewById(R.id.message_list_view);
        // The inbox is ready once the list shows one row per stored message.
        AppDriver.await(() -> list.getChildCount() == server.table("pushMessages").size());
        return messages;
    }

    @Test
    public void homeBadgeShowsTheUnreadCountAndOpeningTheMessagesReadsThemAll() {
        MainActivity main = startLoggedIn(BUYER);
        // The first push client row is registered to user 1 after login.
        assertEquals(1, server.table("pushClients").get(0).getAsJsonObject().get("userId").getAsInt());
        FragmentHome home = tab(main, 0);
        // The badge shows 3 while the inbox holds four messages, so one seeded message starts out
        // read.
        AppDriver.await(() -> "3".equals(text(home.getView(), R.id.message_count)));
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.message_count).getVisibility());

        ActivityMessage messages = openMessages(main);
        ListView list = messages.findViewById(R.id.message_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.msg_title_tv));
        }
        assertEquals(List.of("优惠券到账", "新品上市", "订单已发货", "欢迎来到一支酒"), titles);
        // Dates are shown as year-month-day with 24-hour time.
        assertEquals("2017-05-04 10:00:00", text(list.getChildAt(0), R.id.msg_date_tv));
        AppDriver.await(() -> unread() == 0);

        tab(main, 3);
        tab(main, 0);
        // Switching away and back makes the home tab show the count again, and with nothing unread
        // the badge is hidden.
        AppDriver.await(() -> home.getView().findViewById(R.id.message_count).getVisibility() == View.GONE);
    }

    @Test
    public void aLongPressRemovesOneMessageAndClearAllEmptiesTheList() {
        ActivityMessage messages = openMessages(startLoggedIn(BUYER));
        ListView list = messages.findViewById(R.id.message_list_view);
        // The long press opens a popup whose first entry deletes the pressed message.
        assertTrue(list.getChildAt(0).performLongClick());
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        click(((ViewGroup) menu.getContentView()).getChildAt(0));
        AppDriver.await(() -> list.getChildCount() == 3);
        // Ids 1 to 3 remain, so the first row held message 4.
        assertEquals(List.of(1, 2, 3), messageIds());

        click(messages, R.id.clear_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> messages.findViewById(R.id.blank_tip).getVisibility() == View.VISIBLE);
        // Confirming clear-all empties the server table and shows the blank tip.
        assertEquals(0, server.table("pushMessages").size());
    }

    @Test
    public void tappingAnOrderOrProductMessageOpensItsScreen() {
        ActivityMessage messages = openMessages(startLoggedIn(BUYER));
        ListView list = messages.findViewById(R.id.message_list_view);
        // Row 2 is an order message for sell id 1 and row 1 a product message for product 3. Row 0
        // opens no screen.
        click(list.getChildAt(2));
        Intent order = AppDriver.nextIntent(messages);
        assertEquals(ActivityOrderDetail.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra("sell_id", 0));
        click(list.getChildAt(1));
        assertEquals(3, AppDriver.nextIntent(messages).getIntExtra("product_id", 0));
        click(list.getChildAt(0));
        assertEquals(null, AppDriver.nextIntent(messages));
    }

    /** Hands the push service a payload and answers the intent its notification's tap starts, or null when none is posted. */
    private Intent push(String payload) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cancelled, so the checks below see only this payload's
        // notification.
        manager.cancelAll();
        Intent intent = new Intent(app, ManyWinePushReceiveService.class).putExtra(GTIntentService.EXTRA_TRANSMIT_MESSAGE,
                new GTTransmitMessage("appid", "task", "msg", app.getPackageName(), "client", payload.getBytes(StandardCharsets.UTF_8)));
        Robolectric.buildService(ManyWinePushReceiveService.class, intent).create().startCommand(0, 1);
        // The wait is capped at 2000 ms of wall time, so a payload that posts nothing returns null
        // instead of waiting forever.
        long end = System.currentTimeMillis() + 2000;
        AppDriver.await(() -> !shadowOf(manager).getAllNotifications().isEmpty() || System.currentTimeMillis() > end);
        if (shadowOf(manager).getAllNotifications().isEmpty()) {
            return null;
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's tap intent must be immutable.
        assertTrue(notification.contentIntent.isImmutable());
        notification.contentIntent.send();
        // send() starts the activity the PendingIntent holds, and Robolectric records it as the
        // next started activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aPushedNotificationOpensTheOrderTheProductOrTheMessages() throws Exception {
        login(BUYER);
        Intent order = push("{\"title\":\"订单已发货\",\"descript\":\"顺丰\",\"type\":\"order\",\"extra\":\"1\"}");
        assertEquals(ActivityOrderDetail.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra("sell_id", 0));
        // A second order id shows that the id comes from the payload's extra.
        assertEquals(4, push("{\"title\":\"订单已签收\",\"descript\":\"顺丰\",\"type\":\"order\",\"extra\":\"4\"}").getIntExtra("sell_id", 0));
        Intent product = push("{\"title\":\"新品上市\",\"descript\":\"预售\",\"type\":\"product\",\"extra\":\"3\"}");
        assertEquals(ActivityProductDetail.class.getName(), product.getComponent().getClassName());
        assertEquals(3, product.getIntExtra("product_id", 0));
        // A coupon payload opens the inbox, which then lists all four messages.
        Intent other = push("{\"title\":\"优惠券到账\",\"descript\":\"满300减30\",\"type\":\"coupon\",\"extra\":\"\"}");
        ActivityMessage messages = AppDriver.launch(ActivityMessage.class, other);
        ListView list = messages.findViewById(R.id.message_list_view);
        AppDriver.await(() -> list.getChildCount() == 4);
    }

    @Test
    public void aPushWithoutTitleIsDroppedAndAnOrderWithoutIdOpensTheMessages() throws Exception {
        // A payload without a title posts no notification.
        assertEquals(null, push("{\"descript\":\"顺丰\",\"type\":\"order\",\"extra\":\"1\"}"));
        // An order payload whose extra is not a number opens the inbox instead of the order
        // detail.
        Intent order = push("{\"title\":\"订单已发货\",\"descript\":\"顺丰\",\"type\":\"order\",\"extra\":\"x\"}");
        assertEquals(ActivityMessage.class.getName(), order.getComponent().getClassName());
    }
}
