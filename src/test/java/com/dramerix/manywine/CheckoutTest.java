/*
 * Drives the order flow end to end under Robolectric. A test opens ActivityOrderSubmit through
 * checkout and fills in delivery, note, invoice or balance through child screens. It then submits
 * and pays on ActivityPay, and its assertions read both the visible text and the rows held in the
 * server's tables. The helpers run in a fixed order: pickLogistics and edit each open a child
 * activity from the submit screen, confirm there and return with back. submit ticks the agreement
 * before pressing submit, and Alipay's canned answer is set per test through PayTask.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityAddressManager;
import com.dramerix.manywine.ui.ActivityInfoEdit;
import com.dramerix.manywine.ui.ActivityInvoiceList;
import com.dramerix.manywine.ui.ActivityLogistics;
import com.dramerix.manywine.ui.ActivityOrderSubmit;
import com.dramerix.manywine.ui.ActivityPay;
import com.dramerix.manywine.ui.FragmentCartGroup;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AppTest {

    /**
     * Clears the canned Alipay result after every test, so a paid answer set in one test cannot
     * leak into the next. With null, the pay screen reports a cancel and leaves the order unpaid.
     */
    @After
    public void resetAlipay() {
        PayTask.setResultForTest(null);
    }

    /**
     * Opens the logistics chooser from the submit screen and clicks the grid item at position,
     * whose view is built through the adapter. It settles pending work so the selection lands,
     * then confirms and hands the choice back to submit with back. Position 1 shows as the ¥6
     * option and is stored as deliveryType 2, as the first test checks.
     */
    private static void pickLogistics(ActivityOrderSubmit submit, int position) {
        ActivityLogistics logistics = open(submit, R.id.logistics_ly, ActivityLogistics.class);
        GridView types = logistics.findViewById(R.id.logistics_type_list);
        types.performItemClick(types.getAdapter().getView(position, null, types), position, 0);
        AppDriver.settle();
        click(logistics, R.id.confirm);
        back(submit, logistics);
    }

    /**
     * Opens the editor behind the row id, types the value, confirms, and returns with back so the
     * value appears on the submit screen.
     */
    private static void edit(ActivityOrderSubmit submit, int id, String value) {
        ActivityInfoEdit edit = open(submit, id, ActivityInfoEdit.class);
        ((EditText) edit.findViewById(R.id.info_et)).setText(value);
        click(edit, R.id.btn_confirm);
        back(submit, edit);
    }

    /**
     * Ticks the agreement checkbox before pressing submit; without the tick the order is refused
     * with a toast, as the refusal test shows. Because click toggles the box, calling this when
     * the box is already ticked would untick it.
     */
    private static ActivityPay submit(ActivityOrderSubmit submit) {
        click(submit, R.id.read_protocol_cbx);
        click(submit, R.id.submit_order);
        return AppDriver.follow(submit, ActivityPay.class);
    }

    /** From the cart, through logistics, to ActivityPay for the new order. */
    private ActivityPay order() {
        ActivityOrderSubmit submit = checkout(6);
        pickLogistics(submit, 1);
        return submit(submit);
    }

    private static List<String> screen(Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    private JsonObject last(String table) {
        // Returns the newest row of a server table, taken as its last element. On an empty table
        // the index is -1, so call it only once a row exists.
        return server.table(table).get(server.table(table).size() - 1).getAsJsonObject();
    }

    private JsonObject lastSell() {
        return last("sells");
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    @Test
    public void cartCheckoutShowsAddressItemsAndFreightThenCreatesTheOrderAndOpensPayment() {
        int sellsBefore = server.table("sells").size();
        ActivityOrderSubmit submit = checkout(6);
        List<String> shown = screen(submit);
        assertTrue(shown.toString(), shown.containsAll(List.of("王建国", "13800000001", "上海市上海市浦东新区世纪大道100号8楼", "拉菲传奇波尔多红葡萄酒", "¥1188", "¥1068.00")));

        pickLogistics(submit, 1);
        assertEquals("物流", text(submit, R.id.logistics_tv));
        assertEquals("¥6", text(submit, R.id.logistics_price_tv));
        // Choosing logistics adds its fee to the total: 1068.00 + 6 = 1074.00.
        assertEquals("¥1074.00", text(submit, R.id.price_tv));
        edit(submit, R.id.note_ly, "工作日送货");
        assertEquals("工作日送货", text(submit, R.id.note_tv));
        ActivityInvoiceList invoices = open(submit, R.id.invoice_ly, ActivityInvoiceList.class);
        ListView list = invoices.findViewById(R.id.invoice_list);
        // Clicks the click_ly inside the first invoice row, built through the adapter, to pick
        // that invoice.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.click_ly));
        back(submit, invoices);
        assertEquals("上海酩悦酒业有限公司", text(submit, R.id.invoice_tv));

        ActivityPay pay = submit(submit);
        // Submitting writes exactly one sells row carrying the chosen delivery, note and invoice,
        // with appSellStatus 0 while unpaid, and it empties cartItems.
        assertEquals(sellsBefore + 1, server.table("sells").size());
        JsonObject sell = lastSell();
        assertEquals(2, num(sell, "deliveryType"));
        assertEquals("工作日送货", sell.get("buyerNote").getAsString());
        assertTrue(sell.get("needInvoice").getAsBoolean());
        assertEquals(1, num(sell, "invoiceType"));
        assertEquals("上海酩悦酒业有限公司", sell.get("invoiceName").getAsString());
        assertEquals("91310000MA1K000001", sell.get("taxNumber").getAsString());
        assertEquals("1074.00", sell.get("totalFee").getAsBigDecimal().toPlainString());
        assertEquals(0, num(sell, "appSellStatus"));
        assertTrue(server.table("cartItems").isEmpty());
        assertEquals(sell.get("sellNumber").getAsString(), text(pay, R.id.sell_number_tv));
        assertEquals("¥1074.00", text(pay, R.id.price_tv));
    }

    @Test
    public void submitIsRefusedWithoutADeliveryTypeOrTheAgreementTicked() {
        int sellsBefore = server.table("sells").size();
        ActivityOrderSubmit submit = checkout(6);
        // The checks fire in order: with no delivery type the first toast asks for one, and only
        // after logistics is picked does the agreement check fire. Neither attempt adds a sell,
        // clears the cart or starts a screen.
        click(submit, R.id.submit_order);
        assertEquals("请选择配送方式", toast());
        pickLogistics(submit, 0);
        click(submit, R.id.submit_order);
        assertEquals("请阅读及同意《销售协议》", toast());
        assertEquals(sellsBefore, server.table("sells").size());
        assertEquals(1, server.table("cartItems").size());
        assertNull(AppDriver.nextIntent(submit));
    }

    @Test
    public void addressInAnotherBuyersAgentAreaIsRefusedByTheBackend() {
        JsonObject address = server.find("addresses", 1);
        // Changes the seeded address 1's level1LocationCode before checkout opens. Submit
        // therefore reaches the backend, whose refusal comes back in an alert dialog rather than a
        // toast, and no sell is written.
        address.addProperty("level1LocationCode", "440000");
        int sellsBefore = server.table("sells").size();
        ActivityOrderSubmit submit = checkout(6);
        pickLogistics(submit, 0);
        click(submit, R.id.read_protocol_cbx);
        click(submit, R.id.submit_order);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提交订单失败，该寄送地址已被其他客户包销，详细请联系客服咨询.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(sellsBefore, server.table("sells").size());
    }

    @Test
    public void balanceTypedInInfoEditIsDeductedAndSpentOnTheOrder() {
        ActivityOrderSubmit submit = checkout(6);
        pickLogistics(submit, 1);
        // Typing 50 in the balance editor shows a 50.00 deduction, so 1074.00 - 50 = 1024.00. The
        // sell records costScore 50, and user 1's score ends at 450.
        edit(submit, R.id.score_ly, "50");
        assertEquals("-¥50.00", text(submit, R.id.score_amount_sub));
        assertEquals("¥1024.00", text(submit, R.id.price_tv));
        submit(submit);
        JsonObject sell = lastSell();
        assertEquals(50, num(sell, "costScore"));
        assertFalse(sell.get("needInvoice").getAsBoolean());
        assertEquals("1024.00", sell.get("totalFee").getAsBigDecimal().toPlainString());
        assertEquals(450, num(server.find("users", 1), "score"));
    }

    @Test
    public void alipayAnswersUnpaidAndTheOrderStaysUnpaid() {
        ActivityPay pay = order();
        // No result is set, so the pay call reports a user cancel; the order keeps appSellStatus 0
        // and the pay screen stays open.
        click(pay, R.id.btn_pay);
        assertEquals("用户取消", toast());
        assertEquals(0, num(lastSell(), "appSellStatus"));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void alipayAnsweringPaidMarksTheOrderPaidOnTheBackend() {
        ActivityPay pay = order();
        // Sets a canned result string that the pay screen treats as success; the backend then
        // marks appSellStatus 1 and the screen finishes.
        PayTask.setResultForTest("resultStatus={9000};memo={};result={success=\"true\"}");
        click(pay, R.id.btn_pay);
        assertEquals("支付成功", toast());
        assertEquals(1, num(lastSell(), "appSellStatus"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void wechatPayReportsWeChatNotInstalled() {
        ActivityPay pay = order();
        click(pay, R.id.wechat_ly);
        // The test expects the WeChat-not-installed toast, yet a payments row with payWay wechat
        // and the sell number as outTradeNumber is still written. The backend call therefore
        // happens either way, and the order stays unpaid.
        click(pay, R.id.btn_pay);
        assertEquals("未安装微信或微信版本过低，请检查", toast());
        JsonObject payment = last("payments");
        assertEquals("wechat", payment.get("payWay").getAsString());
        assertEquals(lastSell().get("sellNumber").getAsString(), payment.get("outTradeNumber").getAsString());
        assertEquals(0, num(lastSell(), "appSellStatus"));
    }

    @Test
    public void offlinePaymentIsRecordedOnTheBackend() {
        ActivityPay pay = order();
        // Offline payment sets sellStatus 1, records a payments row with payWay offline and closes
        // the pay screen.
        click(pay, R.id.offline_ly);
        click(pay, R.id.btn_pay);
        assertEquals("已提交线下支付申请", toast());
        JsonObject sell = lastSell();
        assertEquals(1, num(sell, "sellStatus"));
        JsonObject payment = last("payments");
        assertEquals("offline", payment.get("payWay").getAsString());
        assertEquals(sell.get("sellNumber").getAsString(), payment.get("outTradeNumber").getAsString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payingAClosedOrderShowsTheBackendsRefusal() {
        ActivityPay pay = order();
        // Moves the newest sell's payDeadline one second into the past, so the backend treats the
        // order as closed. The offline pay is refused with the timeout toast, sellStatus stays 0,
        // and the screen stays open.
        lastSell().addProperty("payDeadline", System.currentTimeMillis() - 1000);
        click(pay, R.id.offline_ly);
        click(pay, R.id.btn_pay);
        assertEquals("订单已超时关闭", toast());
        assertEquals(0, num(lastSell(), "sellStatus"));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void withoutAScoreRateInTheConfigCheckoutShowsAndTheBalanceFieldOpens() {
        // Removes config row 2 before checkout. The total still shows ¥1068.00 and the balance row
        // still opens its editor.
        server.table("configs").remove(server.find("configs", 2));
        ActivityOrderSubmit submit = checkout(6);
        assertEquals("¥1068.00", text(submit, R.id.price_tv));
        open(submit, R.id.score_ly, ActivityInfoEdit.class);
    }

    @Test
    public void aCartEmptiedElsewhereLetsTheBalanceBeEditedAndSubmitReportsTheFailure() {
        int sellsBefore = server.table("sells").size();
        ActivityOrderSubmit submit = checkout(6);
        // Removes the only cart row after the submit screen has loaded. The screen keeps working
        // from what it loaded, and only the backend's create call fails, shown as the order-failed
        // toast with no new sell.
        server.table("cartItems").remove(0);
        pickLogistics(submit, 1);
        edit(submit, R.id.score_ly, "50");
        click(submit, R.id.read_protocol_cbx);
        click(submit, R.id.submit_order);
        assertEquals("订单生成失败", toast());
        assertEquals(sellsBefore, server.table("sells").size());
    }

    @Test
    public void anAddressPickedAfterCheckoutOpenedOfflineIsShown() {
        login(BUYER);
        addToCart(0, 1, 0, 6);
        MainActivity main = start();
        FragmentCartGroup cart = tab(main, 2);
        AppDriver.settle();
        ConnectivityManager net = (ConnectivityManager) ManyWineApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // Drops the active network before going to checkout, so the submit screen opens with a
        // network-error toast. The saved info is restored before the address manager opens, so
        // picking the second address there still fills the contact name on submit.
        shadowOf(net).setActiveNetworkInfo(null);
        click(cart.getView().findViewById(R.id.goto_balance));
        ActivityOrderSubmit submit = AppDriver.follow(main, ActivityOrderSubmit.class);
        assertEquals("网络异常", toast());
        shadowOf(net).setActiveNetworkInfo(online);
        ActivityAddressManager manager = open(submit, R.id.location_ly, ActivityAddressManager.class);
        ListView list = manager.findViewById(R.id.address_list);
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.click_ly));
        back(submit, manager);
        assertEquals("王建民", text(submit, R.id.contact_name));
    }

    @Test
    public void anOrdersActivityReduceIsReadAndSentBack() throws Exception {
        // activityReduce 12.5 is read as BigDecimal 12.5 and written back as the string 12.5 in
        // the create JSON, with no padding to two places.
        Sell sell = new Sell(new JSONObject("{\"activityReduce\": 12.5}"));
        assertEquals(new BigDecimal("12.5"), sell.getActivityReduce());
        assertEquals("12.5", sell.toCreateJSONObject().getString("activityReduce"));
    }
}
