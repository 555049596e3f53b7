/*
 * Exercises the area-agency flows against the test server: applying to agent a product in an area,
 * the refusals for a missing or out-of-area address or an unlicensed area, extending an agency
 * still running, and adding, editing and viewing licences with uploaded photos. Tests reach each
 * screen by tapping through the app; a child screen started for a result is launched from the
 * intent its parent queued, so the parent later receives the answer through back. Some tests first
 * rewrite server rows to put the buyer's existing application or licence into the state under
 * test. The last test checks the area model's box arithmetic directly.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramerix.manywine.common.PhotoPicker;
import com.dramerix.manywine.model.AgentAreaSetting;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityAddressManager;
import com.dramerix.manywine.ui.ActivityAddressSelector;
import com.dramerix.manywine.ui.ActivityAgentApplyList;
import com.dramerix.manywine.ui.ActivityAgentLicenseList;
import com.dramerix.manywine.ui.ActivityAgentLicenseModify;
import com.dramerix.manywine.ui.ActivityApplyAgent;
import com.dramerix.manywine.ui.ActivityInfoEdit;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;
import com.dramerix.manywine.ui.image.ActivityPhotoGroup;
import com.dramerix.manywine.widget.ItemProductAgentArea;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs on Robolectric's native graphics mode, so views and bitmaps are drawn by real native code
 * rather than stubs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentTest extends AppTest {

    /**
     * The product name the grid is scanned for; the first row of my agents must show it too.
     */
    private static final String PRODUCT = "奔富Bin389赤霞珠西拉红葡萄酒";

    /**
     * Scans every item of the product grid on the second tab (index 1) by name, opens that
     * product's detail, requires its agency entry to be visible and follows the tap into the
     * application form; a product not in the grid fails the test.
     */
    private ActivityApplyAgent applyAgent(MainActivity main) {
        View root = tab(main, 1).getView();
        AbsListView grid = root.findViewById(R.id.product_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (text(item, R.id.product_name).equals(PRODUCT)) {
                click(item);
                ActivityProductDetail detail = AppDriver.follow(main, ActivityProductDetail.class);
                View beAgent = detail.findViewById(R.id.be_agent_ly);
                assertEquals(View.VISIBLE, beAgent.getVisibility());
                click(beAgent);
                return AppDriver.follow(detail, ActivityApplyAgent.class);
            }
        }
        throw new AssertionError(PRODUCT + " not listed");
    }

    /**
     * Taps the given row on the fourth tab and returns the screen that tap launched.
     */
    private <T extends Activity> T fromMe(MainActivity main, int row, Class<T> type) {
        FragmentMe me = tab(main, 3);
        click(me.getView().findViewById(row));
        return AppDriver.follow(main, type);
    }

    /**
     * Peeks at the parent's pending for-result intent without consuming it, checks that it targets
     * the expected class and launches that same intent with its extras.
     */
    private <T extends Activity> T child(Activity from, Class<T> type) {
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return AppDriver.launch(type, request);
    }

    /**
     * Taps a form row, launches the single-field editor it requested, types and confirms, then
     * hands the result back to the form.
     */
    private void edit(Activity from, int row, String value) {
        click(from, row);
        ActivityInfoEdit edit = child(from, ActivityInfoEdit.class);
        ((EditText) edit.findViewById(R.id.info_et)).setText(value);
        click(edit, R.id.btn_confirm);
        back(from, edit);
    }

    /**
     * Opens the address manager from the application in select mode and taps the chosen row's
     * body, which finishes it with that address for the form.
     */
    private void chooseAddress(ActivityApplyAgent apply, int position) {
        click(apply, R.id.address_ly);
        ActivityAddressManager manager = child(apply, ActivityAddressManager.class);
        ListView list = manager.findViewById(R.id.address_list);
        click(list.getAdapter().getView(position, null, list).findViewById(R.id.click_ly));
        back(apply, manager);
    }

    /**
     * Matches rows on their area text; no match fails the test.
     */
    private static View licence(ActivityAgentLicenseList licences, String area) {
        ListView list = licences.findViewById(R.id.license_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.address_tv).equals(area)) {
                return row;
            }
        }
        throw new AssertionError("no licence in " + area);
    }

    /**
     * Fails unless the latest alert is still showing, then reads the platform's standard message
     * view.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Sets status 9 on the buyer's application 1 before a fresh application; the extension test
     * leaves the status alone and moves that row's dates to now instead.
     */
    private void endOwnAgency() {
        server.find("agentApplies", 1).addProperty("applyStatus", 9);
    }

    @Test
    public void anApplicationWithAreaPeriodQuantityAndAddressReachesTheBackendAndShowsInMyAgents() {
        endOwnAgency();
        int before = server.table("agentApplies").size();
        MainActivity main = startLoggedIn(BUYER);
        ActivityApplyAgent apply = applyAgent(main);
        ListView areas = apply.findViewById(R.id.product_agent_area_list_view);
        // The product offers one area, Shanghai; the six-month option fills in 120 bottles and one
        // increase makes 121.
        assertEquals(1, areas.getAdapter().getCount());
        assertEquals("上海市", text(areas.getAdapter().getView(0, null, areas), R.id.area_name));
        click(apply, R.id.six_months_ly);
        assertEquals("120", text(apply, R.id.product_nums));
        click(apply, R.id.increase_num);
        assertEquals("共121瓶", text(apply, R.id.total_num_tv));
        chooseAddress(apply, 0);
        // Resuming the form after the address comes back must keep the count of 121 and show the
        // chosen address.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(apply);
        AppDriver.settle();
        assertEquals("共121瓶", text(apply, R.id.total_num_tv));
        assertEquals("上海市上海市浦东新区世纪大道100号8楼", text(apply, R.id.address));

        click(apply, R.id.confirm_apply_agent);
        // Success is reported in a dialog, and the new row sits at the old table size as its
        // index.
        assertEquals("申请区域包销成功，工作人员将在7个工作日内进行审核，请耐心等候，谢谢", dialogMessage());
        assertEquals(before + 1, server.table("agentApplies").size());
        JsonObject row = server.table("agentApplies").get(before).getAsJsonObject();
        assertEquals(1, row.get("buyerId").getAsInt());
        assertEquals(2, row.get("productId").getAsInt());
        // locationCode is the agency area's code and deliveryCode comes from the chosen address;
        // the period is checked in whole days, end minus start divided by 86,400,000 ms, which
        // must be 180.
        assertEquals("310100", row.get("locationCode").getAsString());
        assertEquals(121, row.get("productCount").getAsInt());
        assertEquals("310115", row.get("deliveryCode").getAsString());
        assertEquals(0, row.get("applyStatus").getAsInt());
        long days = (row.get("endDt").getAsLong() - row.get("startDt").getAsLong()) / 86400000L;
        assertEquals(180, days);

        // My agents then lists two applications with the new one first, its count in bottles and
        // its area as province and city names.
        ActivityAgentApplyList list = fromMe(main, R.id.my_agent_ly, ActivityAgentApplyList.class);
        ListView applies = list.findViewById(R.id.agent_apply_list);
        assertEquals(2, applies.getAdapter().getCount());
        View first = applies.getAdapter().getView(0, null, applies);
        assertEquals(PRODUCT, text(first, R.id.product_name));
        assertEquals("121瓶", text(first, R.id.agent_product_count));
        assertEquals("上海市上海市", text(first, R.id.agent_address));
    }

    @Test
    public void withoutAnAddressOrWithOneOutsideTheAreaTheApplicationIsRefused() {
        endOwnAgency();
        int before = server.table("agentApplies").size();
        ActivityApplyAgent apply = applyAgent(startLoggedIn(BUYER));
        // With no address the submit is refused in a dialog; address row 1, outside the product's
        // area, is refused as soon as it is chosen and the address field is left empty, so no row
        // reaches the server.
        click(apply, R.id.confirm_apply_agent);
        assertEquals("寄送地址不能为空", dialogMessage());
        chooseAddress(apply, 1);
        assertEquals("寄送地址不在商品包销地区范围内，请重新选择", dialogMessage());
        assertEquals("", text(apply, R.id.address));
        assertEquals(before, server.table("agentApplies").size());
    }

    @Test
    public void withoutALicensedAreaTheApplicationIsRefusedAndOffersToAddOne() {
        endOwnAgency();
        // With licence 1's status set to 0 the buyer has no licensed area for the product, so
        // opening the form warns at once and the positive button leads to the licence list.
        server.find("agentLicenses", 1).addProperty("licenseStatus", 0);
        ActivityApplyAgent apply = applyAgent(startLoggedIn(BUYER));
        assertTrue(dialogMessage(), dialogMessage().startsWith("您的包销地区不在商品的包销地区，该商品其它可包销地区有("));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.follow(apply, ActivityAgentLicenseList.class);
    }

    @Test
    public void aProductStillAgentedLeadsToMyAgentsWhereAnExtensionRequestReachesTheBackend() {
        // Dates running from now for 90 days make the product still agented, so opening the form
        // offers an extension instead; accepting opens my agents.
        JsonObject own = server.find("agentApplies", 1);
        long now = System.currentTimeMillis();
        own.addProperty("startDt", now);
        own.addProperty("endDt", now + 90 * 86400000L);
        ActivityApplyAgent apply = applyAgent(startLoggedIn(BUYER));
        assertEquals("该商品仍在您的包销有效期内，是否申请延长包销？", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityAgentApplyList list = AppDriver.follow(apply, ActivityAgentApplyList.class);
        ListView applies = list.findViewById(R.id.agent_apply_list);
        click(applies.getAdapter().getView(0, null, applies).findViewById(R.id.delay));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Typing 5 after choosing six months is below the minimum: the dialog toasts, resets the
        // input to 120 and stays open without sending; the second confirm sends 120, stored
        // multiplied by the product's bottlesPerBox, with the delay flag set.
        click(dialog.findViewById(R.id.six_months_ly));
        EditText input = dialog.findViewById(R.id.input);
        input.setText("5");
        click(dialog.findViewById(R.id.confirm));
        assertEquals("起售数量不少于120瓶", toast());
        assertEquals("120", input.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals(0, own.get("delayApply").getAsInt());
        click(dialog.findViewById(R.id.confirm));
        assertEquals("申请延期成功", toast());
        assertEquals(1, own.get("delayApply").getAsInt());
        assertEquals(2, own.get("delayDays").getAsInt());
        assertEquals(120 * server.find("products", 2).get("bottlesPerBox").getAsInt(), own.get("delayCount").getAsInt());
    }

    @Test
    public void anAgencyAlreadyAYearLongCannotBeExtended() {
        // Left unchanged, application 1 already spans a year, so the delay button only toasts and
        // the flag stays 0.
        MainActivity main = startLoggedIn(BUYER);
        ActivityAgentApplyList list = fromMe(main, R.id.my_agent_ly, ActivityAgentApplyList.class);
        ListView applies = list.findViewById(R.id.agent_apply_list);
        click(applies.getAdapter().getView(0, null, applies).findViewById(R.id.delay));
        assertEquals("包销时间不能超过一年", toast());
        assertEquals(0, server.find("agentApplies", 1).get("delayApply").getAsInt());
    }

    @Test
    public void aLicenceWithPhotosCompanyAreaAndRegisterNumberIsAddedThenEditedOnTheBackend() throws Exception {
        int before = server.table("agentLicenses").size();
        MainActivity main = startLoggedIn(BUYER);
        ActivityAgentLicenseList licences = fromMe(main, R.id.manage_agent_apply_ly, ActivityAgentLicenseList.class);
        assertEquals(2, ((ListView) licences.findViewById(R.id.license_list)).getAdapter().getCount());
        click(licences, R.id.add_license);
        ActivityAgentLicenseModify modify = AppDriver.follow(licences, ActivityAgentLicenseModify.class);

        // For each photo row: tap it, launch the picker it requested, put one image in the shared
        // selection, deliver RESULT_OK for the now-consumed request and wait for one more upload;
        // the first upload becomes the licence picture and the second the ID picture.
        for (int row : new int[] {R.id.avatar_ly, R.id.id_img_ly}) {
            int uploads = server.table("uploads").size();
            click(modify, row);
            child(modify, ActivityPhotoGroup.class);
            // The selection is static, so it is emptied first to hold just this image.
            PhotoPicker.selectedPhotos.clear();
            PhotoPicker.selectedPhotos.add(AccountTest.image(modify.getFilesDir(), "licence" + row + ".png"));
            shadowOf(modify).receiveResult(shadowOf(modify).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            AppDriver.await(() -> server.table("uploads").size() == uploads + 1);
        }
        // Each submit names only the first missing field: register number, then main area.
        edit(modify, R.id.name_ly, "深圳酒行");
        click(modify, R.id.apply_btn);
        assertEquals("注册号不能为空", toast());
        edit(modify, R.id.register_num_ly, "91440300MA5F000002");
        click(modify, R.id.apply_btn);
        assertEquals("主营地区不能为空", toast());
        click(modify, R.id.agent_area_ly);
        ActivityAddressSelector area = child(modify, ActivityAddressSelector.class);
        ListView codes = area.findViewById(R.id.address_list);
        // Row clicks with a null view pick the third province and then the second city, stopping
        // at two levels, which is stored as locationLevel 2.
        codes.performItemClick(null, 2, 2);
        AppDriver.settle();
        codes.performItemClick(null, 1, 1);
        AppDriver.settle();
        back(modify, area);
        assertEquals("广东省深圳市", text(modify, R.id.agent_area_tv));
        edit(modify, R.id.agent_area_address_ly, "深圳市南山区科技园1号");
        // An offline submit keeps the form open; after reconnecting the same tap saves and
        // finishes it.
        AddressTest.online(false);
        click(modify, R.id.apply_btn);
        assertFalse(modify.isFinishing());
        AddressTest.online(true);
        click(modify, R.id.apply_btn);
        AppDriver.await(modify::isFinishing);

        assertEquals(before + 1, server.table("agentLicenses").size());
        JsonObject added = server.table("agentLicenses").get(before).getAsJsonObject();
        assertEquals(1, added.get("buyerId").getAsInt());
        assertEquals("深圳酒行", added.get("companyName").getAsString());
        assertEquals("440300", added.get("locationCode").getAsString());
        assertEquals(2, added.get("locationLevel").getAsInt());
        assertEquals("91440300MA5F000002", added.get("registerNumber").getAsString());
        assertEquals("深圳市南山区科技园1号", added.get("address").getAsString());
        // Stored picture fields are the server base URL followed by each upload's path, in upload
        // order.
        assertEquals(server.baseUrl() + server.table("uploads").get(0).getAsJsonObject().get("path").getAsString(), added.get("licensePic").getAsString());
        assertEquals(server.baseUrl() + server.table("uploads").get(1).getAsJsonObject().get("path").getAsString(), added.get("idPic").getAsString());
        assertEquals(0, added.get("licenseStatus").getAsInt());

        // The Guangzhou licence is server row 2; only its changed company type is checked after
        // saving.
        click(licence(licences, "广东省广州市"));
        modify = AppDriver.follow(licences, ActivityAgentLicenseModify.class);
        assertEquals("编辑主营区域", text(modify, R.id.title_tv));
        edit(modify, R.id.company_type_ly, "零售商");
        click(modify, R.id.apply_btn);
        AppDriver.await(modify::isFinishing);
        assertEquals("零售商", server.find("agentLicenses", 2).get("companyType").getAsString());
    }

    @Test
    public void anApprovedLicenceOpensReadOnly() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityAgentLicenseList licences = fromMe(main, R.id.manage_agent_apply_ly, ActivityAgentLicenseList.class);
        // The Shanghai licence is approved, so its screen has the read-only title and hides the
        // submit button.
        click(licence(licences, "上海市上海市"));
        ActivityAgentLicenseModify modify = AppDriver.follow(licences, ActivityAgentLicenseModify.class);
        assertEquals("主营区域", text(modify, R.id.title_tv));
        assertEquals(View.GONE, modify.findViewById(R.id.apply_btn).getVisibility());
        // Drains every for-result intent started while opening, so the final check sees only what
        // the row tap starts, which must be nothing.
        while (shadowOf(modify).getNextStartedActivityForResult() != null) {
        }
        click(modify, R.id.name_ly);
        assertNull(shadowOf(modify).getNextStartedActivityForResult());
    }

    @Test
    public void anAreaBelowItsMinimumCountsTheMinimumInBoxesAndItsItemChecks() throws Exception {
        // With only minCount 12 given, the real count is that minimum, and at 6 bottles a box it
        // is 12 / 6 = 2 boxes; the checkable item is built with no attribute set.
        AgentAreaSetting area = new AgentAreaSetting(new JSONObject("{\"minCount\": 12}"));
        assertEquals(12, area.getRealCount());
        assertEquals(2, area.getCountOfBox(6));
        ItemProductAgentArea item = new ItemProductAgentArea(ManyWineApp.getInstance(), null);
        item.setChecked(true);
        assertTrue(item.isChecked());
    }
}
