/*
 * Drives the order screens of a running app against the seeded backend in the inherited server
 * field, then checks that screen text and backend records agree. Each test signs in as the buyer,
 * opens the Me tab, taps one order entry and lands on the order list. From the list it goes on
 * into detail, logistics, download or refresh flows. The field me is set by orders and read
 * afterwards for the tab counters, so orders must run first. Helpers rebuild list rows through the
 * adapter, and backendNumbers works out the expected order numbers straight from the sells table.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityLogisticTrace;
import com.dramerix.manywine.ui.ActivityOrderDetail;
import com.dramerix.manywine.ui.ActivityOrderList;
import com.dramerix.manywine.ui.ActivityProductDownloadInfo;
import com.dramerix.manywine.ui.ActivityStorageOutList;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OrderTest extends AppTest {

    /**
     * Root view of the Me tab fragment, kept by orders so a test can still read its
     * pending-payment, pending-shipment and pending-receipt counters after the order list is on
     * top.
     */
    private View me;

    /**
     * Starts the app signed in as the buyer, switches to tab index 3 and taps the view with the
     * given id. It returns the order list activity that tap opens, so entry decides which status
     * tab the list starts on.
     */
    private ActivityOrderList orders(int entry) {
        MainActivity main = startLoggedIn(BUYER);
        FragmentMe fragment = tab(main, 3);
        me = fragment.getView();
        // Waits until the pending-payment counter has text, so the counters a test reads later are
        // already loaded.
        AppDriver.await(() -> !text(me, R.id.wait_for_pay_num_tv).isEmpty());
        click(me.findViewById(entry));
        return AppDriver.follow(main, ActivityOrderList.class);
    }

    /**
     * Builds every row of the list through its adapter with a null convertView, so each row is a
     * fresh view bound to the current adapter data. Clicking a child of such a row still fires the
     * handlers the adapter attached.
     */
    private static List<View> rows(ListView list) {
        // Settles first so the adapter count reflects the latest response.
        AppDriver.settle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> numbers(ListView list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            out.add(text(row, R.id.order_code_tv));
        }
        return out;
    }

    /**
     * Expected order numbers for buyer 1, formatted with the same prefix the list shows. Records
     * with a negative status are skipped, which drops cancelled orders, since a cancel sets status
     * to -1. A negative appSellStatus means no status filter: -1 takes every live order for the
     * all tab, while 2 takes only the orders awaiting receipt.
     */
    private List<String> backendNumbers(int appSellStatus) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : server.table("sells")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("buyerId").getAsInt() == 1 && s.get("status").getAsInt() >= 0
                    && (appSellStatus < 0 || s.get("appSellStatus").getAsInt() == appSellStatus)) {
                out.add("订单号：" + s.get("sellNumber").getAsString());
            }
        }
        return out;
    }

    @Test
    public void meTabCountersMatchTheBackendAndEachStatusTabListsItsOrders() {
        ActivityOrderList list = orders(R.id.no_pay_orders);
        // Each counter must equal the count of matching backend orders, compared as text, so three
        // pending payments must show "3".
        assertEquals(String.valueOf(backendNumbers(0).size()), text(me, R.id.wait_for_pay_num_tv));
        assertEquals(String.valueOf(backendNumbers(1).size()), text(me, R.id.wait_for_send_num_tv));
        assertEquals(String.valueOf(backendNumbers(2).size()), text(me, R.id.wait_for_receive_num_tv));
        ListView view = list.findViewById(R.id.sell_list_view);
        // The first tab is compared in order, unlike the loop below.
        assertEquals(backendNumbers(0), numbers(view));
        int[] tabs = {R.id.all_sell, R.id.wait_for_pay, R.id.wait_for_sender, R.id.wait_for_receive, R.id.finished_sell};
        // Paired by index with tabs: -1 for the all tab, then 0, 1 and 2, and 9 for the finished
        // tab.
        int[] statuses = {-1, 0, 1, 2, 9};
        for (int i = 0; i < tabs.length; i++) {
            click(list, tabs[i]);
            List<String> expected = backendNumbers(statuses[i]);
            List<String> shown = numbers(view);
            // Equal size plus containsAll checks the same orders regardless of the order in which
            // the tab lists them.
            assertEquals(expected.size(), shown.size());
            assertTrue(shown.containsAll(expected));
        }
    }

    private ListView list(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Looks up a sells record by id; tests also change fields on the returned object to alter what
     * the backend holds.
     */
    private JsonObject sell(int id) {
        return server.find("sells", id);
    }

    /**
     * Clicks the positive button of the most recently shown dialog, then settles so the work the
     * click starts has run.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void anOrderOpensItsDetailAndReceiptIsConfirmedThere() {
        ActivityOrderList orders = orders(R.id.no_receive_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.product_ly));
        ActivityOrderDetail detail = AppDriver.follow(orders, ActivityOrderDetail.class);
        assertEquals("商家已发货", text(detail, R.id.status_desc));
        assertEquals("王建国", text(detail, R.id.name_tv));
        assertEquals("工作日送货", text(detail, R.id.order_note_tv));
        assertEquals("¥2226.00", text(detail, R.id.price_tv));
        assertEquals("确认收货", text(detail, R.id.btn_confirm));
        click(detail, R.id.btn_confirm);
        // Confirming receipt moves appSellStatus to 9, the value the finished tab filters on.
        AppDriver.await(() -> sell(1).get("appSellStatus").getAsInt() == 9);
        // The buyer's experience grows by the order total: the seeded 6200 plus the 2226 shown as
        // the price gives 8426.
        assertEquals(6200 + 2226, server.find("users", 1).get("experience").getAsLong());
        AppDriver.await(() -> "订单已完成".equals(text(detail, R.id.status_desc)));
    }

    @Test
    public void cancellingAnUnpaidOrderCancelsItOnTheBackendAndDropsItFromTheList() {
        ActivityOrderList orders = orders(R.id.no_pay_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.cancel_order));
        confirmDialog();
        AppDriver.await(() -> sell(2).get("status").getAsInt() == -1);
        // After cancelling, the unpaid list is empty, so the blank tip must be visible.
        assertEquals(0, rows(list(orders, R.id.sell_list_view)).size());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.blank_tip).getVisibility());
    }

    @Test
    public void confirmingReceiptInTheListFinishesTheOrderOnTheBackend() {
        ActivityOrderList orders = orders(R.id.no_receive_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.btn_confirm_receive));
        AppDriver.await(() -> sell(1).get("appSellStatus").getAsInt() == 9);
        // The list button also sets the buyer's confirmation flag, and the order leaves the
        // pending-receipt list.
        assertTrue(sell(1).get("buyerConfirm").getAsBoolean());
        assertEquals(0, rows(list(orders, R.id.sell_list_view)).size());
    }

    @Test
    public void theBackendRefusesCancellingAnOrderPaidMeanwhileAndConfirmingOneNotShipped() {
        ActivityOrderList orders = orders(R.id.user_orders_ly);
        // Rows are built before the backend changes, so the clicks below act on stale rows, as
        // they would on a screen left open.
        List<View> rows = rows(list(orders, R.id.sell_list_view));
        // Sell 2 becomes paid and sell 1 goes back to awaiting shipment, so neither the cancel nor
        // the receipt confirmation fits the order's state any more.
        sell(2).addProperty("appSellStatus", 1);
        sell(1).addProperty("appSellStatus", 1);
        click(rows.get(0).findViewById(R.id.cancel_order));
        confirmDialog();
        click(rows.get(2).findViewById(R.id.btn_confirm_receive));
        // Refused requests leave everything as it was: sell 2 keeps status 1, sell 1 keeps
        // appSellStatus 1, experience stays 6200 and the all tab still lists 4 orders.
        assertEquals(1, sell(2).get("status").getAsInt());
        assertEquals(1, sell(1).get("appSellStatus").getAsInt());
        assertEquals(6200, server.find("users", 1).get("experience").getAsLong());
        assertEquals(4, rows(list(orders, R.id.sell_list_view)).size());
    }

    @Test
    public void aShippedOrdersLogisticsShowItsShipmentThenTheSeededTrace() {
        ActivityOrderList orders = orders(R.id.no_receive_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.check_logistics));
        ActivityStorageOutList outs = AppDriver.follow(orders, ActivityStorageOutList.class);
        // The first storage-out row of the shipped order leads on to its carrier trace.
        View out = rows(list(outs, R.id.storage_out_list_view)).get(0);
        assertEquals("出库单：CK20170502001", text(out, R.id.storage_out_tv));
        click(out.findViewById(R.id.check_logistic_info));
        ActivityLogisticTrace trace = AppDriver.follow(outs, ActivityLogisticTrace.class);
        assertEquals("顺丰速运  SF1000001", text(trace, R.id.logistic_message));
        assertEquals("在途中", text(trace, R.id.sell_state_tv));
        List<String> stations = new ArrayList<>();
        for (View row : rows(list(trace, R.id.trace_list_view))) {
            stations.add(text(row, R.id.logistic_trace_message));
        }
        // Trace entries are expected newest first.
        assertEquals(List.of("【上海】浦东新区派送中", "【广州】已发往上海转运中心", "【广州】天河营业点已揽件"), stations);
        assertEquals(View.GONE, trace.findViewById(R.id.blank_tip).getVisibility());
    }

    @Test
    public void aShipmentWithoutTracesShowsTheBlankTip() {
        // The finished order reaches its shipments through the detail's logistics line instead of
        // the list button, and that shipment has no trace rows.
        ActivityOrderList orders = orders(R.id.no_finished_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.product_ly));
        ActivityOrderDetail detail = AppDriver.follow(orders, ActivityOrderDetail.class);
        click(detail, R.id.logistic_message);
        ActivityStorageOutList outs = AppDriver.follow(detail, ActivityStorageOutList.class);
        click(rows(list(outs, R.id.storage_out_list_view)).get(0).findViewById(R.id.check_logistic_info));
        ActivityLogisticTrace trace = AppDriver.follow(outs, ActivityLogisticTrace.class);
        assertEquals(0, list(trace, R.id.trace_list_view).getAdapter().getCount());
        assertEquals(View.VISIBLE, trace.findViewById(R.id.blank_tip).getVisibility());
    }

    @Test
    public void aFinishedOrdersMaterialDownloadsToStorageAndTheDownloadIsReported() throws Exception {
        ActivityOrderList orders = orders(R.id.no_finished_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.btn_load_info));
        ActivityProductDownloadInfo info = AppDriver.follow(orders, ActivityProductDownloadInfo.class);
        View row = rows(list(info, R.id.product_list_view)).get(0);
        assertEquals("还可以下载3次", text(row, R.id.download_count_tv));
        click(row.findViewById(R.id.download_info));
        // Walks sell 4's first item to its first product, the record that holds the remaining
        // download count.
        JsonObject product = sell(4).getAsJsonArray("sellItemList").get(0).getAsJsonObject().getAsJsonArray("sellItemProducts").get(0).getAsJsonObject();
        // One download lowers the count from 3 to 2.
        AppDriver.await(() -> product.get("leftDownloadCount").getAsInt() == 2);
        // Files land in a subfolder named 3 under the app's external downloads directory. The test
        // checks one file's content and that a second file exists.
        File dir = new File(info.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "3");
        assertEquals("一支酒商品资料 download/cloudy-bay-tasting.txt\n",
                new String(Files.readAllBytes(new File(dir, "cloudy-bay-tasting.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "cloudy-bay-vineyard.txt").isFile());
        // Settles again so the row rebuilt next carries the new count.
        AppDriver.settle();
        assertEquals("还可以下载2次", text(rows(list(info, R.id.product_list_view)).get(0), R.id.download_count_tv));
    }

    @Test
    public void theLastDownloadLeavesNoneAndDisablesTheButton() {
        JsonObject product = sell(4).getAsJsonArray("sellItemList").get(0).getAsJsonObject().getAsJsonArray("sellItemProducts").get(0).getAsJsonObject();
        // Set to 1 before the app starts, so the single download below uses up the last allowance.
        product.addProperty("leftDownloadCount", 1);
        ActivityOrderList orders = orders(R.id.no_finished_orders);
        click(rows(list(orders, R.id.sell_list_view)).get(0).findViewById(R.id.btn_load_info));
        ActivityProductDownloadInfo info = AppDriver.follow(orders, ActivityProductDownloadInfo.class);
        click(rows(list(info, R.id.product_list_view)).get(0).findViewById(R.id.download_info));
        AppDriver.await(() -> product.get("leftDownloadCount").getAsInt() == 0);
        AppDriver.settle();
        View row = rows(list(info, R.id.product_list_view)).get(0);
        assertEquals("还可以下载0次", text(row, R.id.download_count_tv));
        // At zero, the download button of the rebuilt row is disabled.
        assertFalse(row.findViewById(R.id.download_info).isEnabled());
    }

    @Test
    public void pullingToRefreshOfflineStopsTheSpinner() {
        ActivityOrderList orders = orders(R.id.user_orders_ly);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) orders.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout layout = orders.findViewById(R.id.refresh_layout);
        // The spinner is turned on by hand so the test can see onRefresh turn it off when the app
        // is offline.
        layout.setRefreshing(true);
        orders.onRefresh();
        AppDriver.settle();
        assertFalse(layout.isRefreshing());
    }
}
