/*
 * Drives the buyer's delivery-address and invoice screens end to end against the test server, then
 * checks both what the screens show and the rows the server's tables hold. Each test reaches a
 * screen the way a user would, through the Me tab or through checkout. The private helpers wrap
 * the repeated steps of opening a list, reading a row, picking a region level or filling a
 * single-field editor. Two tests cut the network while a list loads and restore it before adding,
 * to prove a fresh item still shows after a failed load. online is package-visible so other tests
 * can toggle connectivity the same way.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityAddressManager;
import com.dramerix.manywine.ui.ActivityAddressModify;
import com.dramerix.manywine.ui.ActivityAddressSelector;
import com.dramerix.manywine.ui.ActivityInfoEdit;
import com.dramerix.manywine.ui.ActivityInvoiceList;
import com.dramerix.manywine.ui.ActivityInvoiceModify;
import com.dramerix.manywine.ui.ActivityOrderSubmit;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddressTest extends AppTest {

    /**
     * Starts logged in as the buyer, switches to the fourth tab (index 3), taps its address row
     * and returns the address manager that the tap launched.
     */
    private ActivityAddressManager manager() {
        MainActivity main = startLoggedIn(BUYER);
        FragmentMe me = tab(main, 3);
        click(me.getView().findViewById(R.id.manage_address_ly));
        return AppDriver.follow(main, ActivityAddressManager.class);
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Builds a fresh row view from the adapter with no view to recycle, so the result reflects the
     * adapter's current data rather than what happens to be on screen.
     */
    private static View row(Activity activity, int listId, int position) {
        ListView list = list(activity, listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks a selector row as the list itself would, passing the position also as the item id,
     * then lets pending work settle so the next level's list is loaded before the following pick.
     */
    private static void pick(ActivityAddressSelector selector, int position) {
        ListView list = list(selector, R.id.address_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.settle();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Opens the single-field editor from the given row, types the value, confirms and goes back so
     * the caller receives the result; the caller's reaction, such as a validation toast, can then
     * be read.
     */
    private static void edit(Activity from, int id, String value) {
        ActivityInfoEdit edit = open(from, id, ActivityInfoEdit.class);
        type(edit, R.id.info_et, value);
        click(edit, R.id.btn_confirm);
        back(from, edit);
    }

    /** Takes the device's network away, or gives it back. */
    static void online(boolean on) {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network info becomes the active network when on; null leaves the
        // device with no active network, which the screens see as offline.
        shadowOf(network).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /**
     * An empty table makes the index -1, and the get then throws.
     */
    private JsonObject lastRow(String table) {
        return server.table(table).get(server.table(table).size() - 1).getAsJsonObject();
    }

    @Test
    public void meListsTheBackendsAddressesAndSearchFiltersThemByContactName() {
        ActivityAddressManager manager = manager();
        ListView list = list(manager, R.id.address_list);
        // The buyer starts with two addresses; row 0 is the default, whose texts run contact,
        // phone, default label, joined region and street, then the edit link.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[王建国, 13800000001, 默认, 上海市上海市浦东新区世纪大道100号8楼, 编辑]", AppDriver.texts(row(manager, R.id.address_list, 0)).toString());
        assertEquals("王建民", text(row(manager, R.id.address_list, 1), R.id.name));
        // Typing filters at once with no confirm and matches part of the contact name, so "建民"
        // keeps only the second contact.
        type(manager, R.id.input_search_et, "建民");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("王建民", text(row(manager, R.id.address_list, 0), R.id.name));
    }

    @Test
    public void addingAnAddressWithProvinceCityAndDistrictStoresItOnTheBackend() {
        ActivityAddressManager manager = manager();
        ActivityAddressModify modify = open(manager, R.id.add_address, ActivityAddressModify.class);
        assertEquals("新增收货地址", text(modify, R.id.title_tv));
        type(modify, R.id.contact_name_et, "李娜");
        type(modify, R.id.contact_phone_et, "13900000009");
        type(modify, R.id.address_et, "体育西路2号");
        // All three picks happen inside one selector: row 2 of three provinces, then the first
        // city and first district; the title switching to the city prompt shows the same screen
        // reloaded for the next level.
        ActivityAddressSelector selector = open(modify, R.id.region_ly, ActivityAddressSelector.class);
        assertEquals(3, list(selector, R.id.address_list).getAdapter().getCount());
        pick(selector, 2);
        assertEquals("选择城市", text(selector, R.id.title_tv));
        pick(selector, 0);
        pick(selector, 0);
        back(modify, selector);
        // The region line joins the three picked names.
        assertEquals("广东省广州市天河区", text(modify, R.id.region_tv));

        click(modify, R.id.btn_confirm);
        back(manager, modify);
        // The table gains a fourth row while the list grows from two to three, so the table holds
        // one row this buyer's list does not show; the stored codes are those of the three picks,
        // and a new address is not made default.
        assertEquals(4, server.table("addresses").size());
        JsonObject added = lastRow("addresses");
        assertEquals("李娜", added.get("contactName").getAsString());
        assertEquals("体育西路2号", added.get("address").getAsString());
        assertEquals("440000", added.get("level1LocationCode").getAsString());
        assertEquals("440100", added.get("level2LocationCode").getAsString());
        assertEquals("440106", added.get("level3LocationCode").getAsString());
        assertEquals(1, added.get("buyerId").getAsInt());
        assertEquals(0, added.get("isDefault").getAsInt());
        assertEquals(3, list(manager, R.id.address_list).getAdapter().getCount());
        assertEquals("13900000009", text(row(manager, R.id.address_list, 2), R.id.phone));
    }

    @Test
    public void anAddressAddedAfterTheListFailedToLoadIsListed() {
        MainActivity main = startLoggedIn(BUYER);
        // The network is down while the manager loads, so its list fails; it comes back before the
        // add, and the new address must still appear in row 0.
        online(false);
        click(tab(main, 3).getView().findViewById(R.id.manage_address_ly));
        ActivityAddressManager manager = AppDriver.follow(main, ActivityAddressManager.class);
        online(true);
        ActivityAddressModify modify = open(manager, R.id.add_address, ActivityAddressModify.class);
        type(modify, R.id.contact_name_et, "李娜");
        type(modify, R.id.contact_phone_et, "13900000009");
        type(modify, R.id.address_et, "体育西路2号");
        ActivityAddressSelector selector = open(modify, R.id.region_ly, ActivityAddressSelector.class);
        pick(selector, 2);
        pick(selector, 0);
        pick(selector, 0);
        back(modify, selector);
        click(modify, R.id.btn_confirm);
        back(manager, modify);
        assertEquals("李娜", text(row(manager, R.id.address_list, 0), R.id.name));
    }

    @Test
    public void editingMakingDefaultAndDeletingChangeTheBackendsAddresses() {
        ActivityAddressManager manager = manager();
        // List row 1 is server address 2; the editor pre-fills its region, and only the changed
        // street is checked on the server.
        click(row(manager, R.id.address_list, 1).findViewById(R.id.edit));
        ActivityAddressModify modify = AppDriver.follow(manager, ActivityAddressModify.class);
        assertEquals("编辑收货地址", text(modify, R.id.title_tv));
        assertEquals("北京市北京市朝阳区", text(modify, R.id.region_tv));
        type(modify, R.id.address_et, "建国路99号");
        click(modify, R.id.btn_confirm);
        back(manager, modify);
        assertEquals("建国路99号", server.find("addresses", 2).get("address").getAsString());

        // In manage mode, tapping a row's body makes it the default: the flag moves from address 1
        // to address 2 on the server.
        click(row(manager, R.id.address_list, 1).findViewById(R.id.click_ly));
        assertEquals(1, server.find("addresses", 2).get("isDefault").getAsInt());
        assertEquals(0, server.find("addresses", 1).get("isDefault").getAsInt());

        click(row(manager, R.id.address_list, 0).findViewById(R.id.edit));
        modify = AppDriver.follow(manager, ActivityAddressModify.class);
        // Deleting asks for confirmation in an alert; only after its positive button is the row
        // removed, leaving one address.
        click(modify, R.id.delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        back(manager, modify);
        assertNull(server.find("addresses", 1));
        assertEquals(1, list(manager, R.id.address_list).getAdapter().getCount());
        assertEquals("王建民", text(row(manager, R.id.address_list, 0), R.id.name));
    }

    @Test
    public void anEmptyContactOrAMalformedMobileIsRefused() {
        // The contact is checked before the phone: a valid phone with an empty name is refused for
        // the name, and a seven-digit number is refused as malformed; the screen stays open and
        // the server gains no row.
        int before = server.table("addresses").size();
        ActivityAddressModify modify = open(manager(), R.id.add_address, ActivityAddressModify.class);
        type(modify, R.id.contact_phone_et, "13900000009");
        click(modify, R.id.btn_confirm);
        assertEquals("联系人不能为空", toast());
        type(modify, R.id.contact_name_et, "李娜");
        type(modify, R.id.contact_phone_et, "1390000");
        click(modify, R.id.btn_confirm);
        assertEquals("手机号码格式不正确", toast());
        assertFalse(modify.isFinishing());
        assertEquals(before, server.table("addresses").size());
    }

    @Test
    public void checkoutsSelectModeReturnsTheChosenAddress() {
        // Opened from checkout, the manager runs in select mode: row 0 shows checked, and tapping
        // a row body finishes with that address as the selected_address extra instead of changing
        // the default as in manage mode.
        ActivityOrderSubmit submit = checkout(6);
        ActivityAddressManager manager = open(submit, R.id.location_ly, ActivityAddressManager.class);
        assertTrue(((android.widget.CheckBox) row(manager, R.id.address_list, 0).findViewById(R.id.select)).isChecked());
        click(row(manager, R.id.address_list, 1).findViewById(R.id.click_ly));
        BuyerDeliveryAddress chosen = (BuyerDeliveryAddress) shadowOf(manager).getResultIntent().getSerializableExtra("selected_address");
        assertEquals(2, chosen.getId());
        back(submit, manager);
        assertEquals("王建民", text(submit, R.id.contact_name));
        assertEquals("北京市北京市朝阳区建国路88号", text(submit, R.id.address_tv));
    }

    @Test
    public void invoicesAreAddedAndEditedOnTheBackendAndTheChosenOneReturnsToCheckout() {
        ActivityOrderSubmit submit = checkout(6);
        // The invoice list starts with two invoices.
        ActivityInvoiceList invoices = open(submit, R.id.invoice_ly, ActivityInvoiceList.class);
        assertEquals(2, list(invoices, R.id.invoice_list).getAdapter().getCount());

        ActivityInvoiceModify modify = open(invoices, R.id.add_invoice, ActivityInvoiceModify.class);
        // Item 0 of the type dialog is stored as invoiceType 0; the toasts after the type choice
        // and after the name show the form tries to save after each change and names the first
        // missing field, and once the tax number is set the invoice reaches the server as id 3
        // with no confirm tap.
        click(modify, R.id.invoice_type_ly);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.settle();
        assertEquals("单位名称不能为空", toast());
        edit(modify, R.id.company_name_ly, "杭州西湖酒行");
        assertEquals("单位税号不能为空", toast());
        edit(modify, R.id.invoice_number_ly, "91330100MA2B000007");
        back(invoices, modify);
        JsonObject added = lastRow("invoices");
        assertEquals(3, added.get("id").getAsInt());
        assertEquals("杭州西湖酒行", added.get("name").getAsString());
        assertEquals("91330100MA2B000007", added.get("taxNumber").getAsString());
        assertEquals(0, added.get("invoiceType").getAsInt());

        // List row 0 is invoice 1, shown as a VAT invoice and stored with type 1; changing its
        // company name keeps that type.
        click(row(invoices, R.id.invoice_list, 0).findViewById(R.id.edit));
        modify = AppDriver.follow(invoices, ActivityInvoiceModify.class);
        assertEquals("增值税发票", text(modify, R.id.invoice_type_tv));
        edit(modify, R.id.company_name_ly, "上海酩悦酒业集团");
        back(invoices, modify);
        JsonObject vat = server.find("invoices", 1);
        assertEquals("上海酩悦酒业集团", vat.get("name").getAsString());
        assertEquals(1, vat.get("invoiceType").getAsInt());

        assertEquals(3, list(invoices, R.id.invoice_list).getAdapter().getCount());
        assertEquals("杭州西湖酒行", text(row(invoices, R.id.invoice_list, 2), R.id.invoice));
        // Tapping the new third row's body sends it back to checkout, which shows its company
        // name.
        click(row(invoices, R.id.invoice_list, 2).findViewById(R.id.click_ly));
        back(submit, invoices);
        assertEquals("杭州西湖酒行", text(submit, R.id.invoice_tv));
    }

    @Test
    public void anInvoiceAddedAfterTheListFailedToLoadIsListed() {
        ActivityOrderSubmit submit = checkout(6);
        // As with addresses, the invoice list loads offline, and an invoice added after
        // reconnecting must appear in row 0.
        online(false);
        ActivityInvoiceList invoices = open(submit, R.id.invoice_ly, ActivityInvoiceList.class);
        online(true);
        ActivityInvoiceModify modify = open(invoices, R.id.add_invoice, ActivityInvoiceModify.class);
        click(modify, R.id.invoice_type_ly);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        edit(modify, R.id.company_name_ly, "杭州西湖酒行");
        edit(modify, R.id.invoice_number_ly, "91330100MA2B000007");
        back(invoices, modify);
        assertEquals("杭州西湖酒行", text(row(invoices, R.id.invoice_list, 0), R.id.invoice));
    }
}
