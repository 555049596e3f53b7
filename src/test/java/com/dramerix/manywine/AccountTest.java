/*
 * Drives the account screens reached from the Me tab against a scripted backend, `server`. The
 * tests read and edit its tables both to set up cases and to check what the app saved. Helpers
 * open a Me row and follow the started screen, launch a screen started for a result, type into the
 * info editor and pick items from lists. Flows wait on conditions with AppDriver.await instead of
 * fixed delays, and the update-dialog tests run straight from app start.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.dramerix.manywine.common.PhotoPicker;
import com.dramerix.manywine.data.StoragePaths;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.AddressCode;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.ui.ActivityAccountAuth;
import com.dramerix.manywine.ui.ActivityAccountSafe;
import com.dramerix.manywine.ui.ActivityAddressSelector;
import com.dramerix.manywine.ui.ActivityCustomerService;
import com.dramerix.manywine.ui.ActivityScoreDetailList;
import com.dramerix.manywine.ui.ActivitySetting;
import com.dramerix.manywine.ui.ActivityUserLevel;
import com.dramerix.manywine.ui.ActivityUserScore;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityAccountDetail;
import com.dramerix.manywine.ui.ActivityInfoEdit;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;
import com.dramerix.manywine.ui.image.ActivityPhotoGroup;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Native graphics mode lets the test bitmaps hold real pixels and compress to real PNG and JPEG
 * bytes, which the upload size checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

    private JsonObject user(int id) {
        // Returns the backend's live row, so changes made here are seen by the app and the app's
        // saves can be read back.
        return server.find("users", id);
    }

    /** Taps a row of the Me tab and brings up the screen it starts. */
    private <T extends Activity> T fromMe(MainActivity main, int row, Class<T> type) {
        // Index 3 is the Me tab in MainActivity's fragment order.
        FragmentMe me = tab(main, 3);
        click(me.getView().findViewById(row));
        return AppDriver.follow(main, type);
    }

    /** Brings up the screen `from` started for a result. */
    private <T extends Activity> T child(Activity from, Class<T> type) {
        // peek leaves the request queued, so a test can later take it with
        // getNextStartedActivityForResult and deliver a result.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return AppDriver.launch(type, request);
    }

    private String edit(Activity from, String value) {
        // Types the value into the info editor, confirms, and hands the result back to `from`
        // through back. Returns the typed value.
        ActivityInfoEdit edit = child(from, ActivityInfoEdit.class);
        ((EditText) edit.findViewById(R.id.info_et)).setText(value);
        click(edit, R.id.btn_confirm);
        back(from, edit);
        return value;
    }

    static String image(File dir, String name) throws Exception {
        // Sets every 7th column of every 3rd row to a changing color, so the 1600×1200 PNG varies
        // across the image and is not a single color. The avatar test needs the upload to come out
        // smaller than this file.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 1600; x += 7) {
            for (int y = 0; y < 1200; y += 3) {
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256));
            }
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void accountDetailShowsTheUserAndSavesANicknameTypedInInfoEditAndUnbindsWechat() {
        // Giving user 1 an openid makes the WeChat row offer "解绑" (unbind).
        user(1).addProperty("wxOpenId", "wx-openid-0001");
        MainActivity main = startLoggedIn(BUYER);
        ActivityAccountDetail detail = fromMe(main, R.id.user_account_ly, ActivityAccountDetail.class);
        assertEquals("王经理", text(detail, R.id.name_tv));
        assertEquals(BUYER, text(detail, R.id.account_tv));
        assertEquals("已认证", text(detail, R.id.auth_status_tv));

        click(detail, R.id.name_ly);
        edit(detail, "酒窖老王");
        // Waits for the backend to store the new nickname before checking the label.
        AppDriver.await(() -> "酒窖老王".equals(user(1).get("name").getAsString()));
        assertEquals("酒窖老王", text(detail, R.id.name_tv));

        assertEquals("解绑", text(detail, R.id.wechat_tv));
        click(detail, R.id.wechat_tv);
        // Confirming the dialog unbinds. Afterwards the backend openid is empty, the label is
        // "绑定", and the session and nickname are unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> "绑定".equals(text(detail, R.id.wechat_tv)));
        assertEquals("", user(1).get("wxOpenId").getAsString());
        assertTrue(UserSession.isLoggedIn());
        assertEquals("酒窖老王", text(detail, R.id.name_tv));
    }

    @Test
    public void anAvatarPickedFromAnImageFileIsCompressedAndUploaded() throws Exception {
        MainActivity main = startLoggedIn(BUYER);
        ActivityAccountDetail detail = fromMe(main, R.id.user_account_ly, ActivityAccountDetail.class);
        String photo = image(detail.getFilesDir(), "avatar.png");
        click(detail, R.id.avatar_ly);
        // Checks that the photo picker was started. The selection is then put straight into
        // PhotoPicker.selectedPhotos, and the result is delivered with null data, so the screen
        // must read the pick from there.
        child(detail, ActivityPhotoGroup.class);
        PhotoPicker.selectedPhotos.clear();
        PhotoPicker.selectedPhotos.add(photo);
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppDriver.await(() -> !user(1).get("avatar").getAsString().isEmpty());
        JsonObject upload = server.table("uploads").get(0).getAsJsonObject();
        // The upload must be at most 102400 bytes and smaller than the source PNG, and it must be
        // named .jpg. The saved avatar URL must equal the base URL plus the upload path.
        assertTrue(upload.get("size").getAsLong() <= 100 * 1024);
        assertTrue(upload.get("size").getAsLong() < new File(photo).length());
        assertTrue(upload.get("fileName").getAsString().endsWith(".jpg"));
        assertEquals(server.baseUrl() + upload.get("path").getAsString(), user(1).get("avatar").getAsString());
    }

    private static void pick(AdapterView<?> list, String name) {
        // Waits for the list to fill, then clicks the first item whose full name (for an
        // AddressCode) or value (for example a photo path string) equals `name`. With no match it
        // throws AssertionError.
        AppDriver.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AddressCode ? name.equals(((AddressCode) item).getFullName()) : name.equals(item)) {
                list.performItemClick(null, i, i);
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static List<String> screen(Activity activity) {
        // Collects every text shown in the activity's window, so a test can check a value appears
        // without knowing its view id.
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    private ActivityAccountSafe accountSafe() {
        ActivityAccountSafe safe = fromMe(startLoggedIn(BUYER), R.id.safe_ly, ActivityAccountSafe.class);
        ((EditText) safe.findViewById(R.id.img_verify_code_et)).setText(ReflectionHelpers.<String>getField(safe, "captchaText"));
        click(safe, R.id.get_verify_code);
        // Waits until the backend has recorded an SMS code for the buyer under this key, then
        // types the new password "wine2024".
        AppDriver.await(() -> server.smsCodes.containsKey(BUYER + ":2"));
        ((EditText) safe.findViewById(R.id.pwd_et)).setText("wine2024");
        return safe;
    }

    @Test
    public void accountSafeChangesThePasswordWithAnSmsCodeAndTheNewOneLogsIn() {
        ActivityAccountSafe safe = accountSafe();
        ((EditText) safe.findViewById(R.id.sms_verify_code_et)).setText(server.smsCodes.get(BUYER + ":2"));
        click(safe, R.id.register);
        // With the right SMS code the screen finishes. The new password then logs in with code
        // "0", and the old PASSWORD gets error code "10005".
        AppDriver.await(safe::isFinishing);
        assertEquals("0", BuyerApi.getInstance().login(BUYER, "wine2024", 0).code);
        assertEquals("10005", BuyerApi.getInstance().login(BUYER, PASSWORD, 0).code);
    }

    @Test
    public void accountSafeRefusesAWrongCaptchaOrSmsCodeAndKeepsThePassword() {
        ActivityAccountSafe safe = accountSafe();
        ((EditText) safe.findViewById(R.id.sms_verify_code_et)).setText("000000".equals(server.smsCodes.get(BUYER + ":2")) ? "111111" : "000000");
        ((EditText) safe.findViewById(R.id.img_verify_code_et)).setText("????");
        click(safe, R.id.register);
        // A wrong captcha is rejected at once, with no await, before any request is made. Only
        // after the captcha is fixed does the wrong SMS code reach the backend, whose error toast
        // needs await.
        assertEquals("图形验证码错误", toast());
        ((EditText) safe.findViewById(R.id.img_verify_code_et)).setText(ReflectionHelpers.<String>getField(safe, "captchaText"));
        click(safe, R.id.register);
        AppDriver.await(() -> "验证码错误".equals(toast()));
        assertFalse(safe.isFinishing());
        // The screen stays open and the old password still logs in.
        assertEquals("0", BuyerApi.getInstance().login(BUYER, PASSWORD, 0).code);
    }

    @Test
    public void accountAuthSendsPhotosAreaAndCompanyAndTheBackendHoldsItPending() throws Exception {
        String license = image(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "license.png");
        // Uses the second user, who is not yet certified, and the same row is checked as user(2)
        // at the end.
        MainActivity main = startLoggedIn("13800000002");
        ActivityAccountAuth auth = fromMe(main, R.id.buyer_status_tv, ActivityAccountAuth.class);

        click(auth, R.id.apply_btn);
        assertEquals("真实姓名不能为空", toast());

        click(auth, R.id.license_ly);
        ActivityPhotoGroup photos = child(auth, ActivityPhotoGroup.class);
        // The license is picked from the photo grid by its file path, and returning to the form
        // starts the first upload.
        pick((GridView) photos.findViewById(R.id.photo_grid), license);
        back(auth, photos);
        AppDriver.await(() -> server.table("uploads").size() == 1);

        click(auth, R.id.card_ly);
        child(auth, ActivityPhotoGroup.class);
        PhotoPicker.selectedPhotos.clear();
        PhotoPicker.selectedPhotos.add(image(auth.getFilesDir(), "card.png"));
        // The card photo is injected through PhotoPicker.selectedPhotos with a RESULT_OK result,
        // which starts the second upload.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.await(() -> server.table("uploads").size() == 2);

        click(auth, R.id.company_name_ly);
        edit(auth, "深圳酒行");
        click(auth, R.id.real_name_ly);
        edit(auth, "张三");
        click(auth, R.id.register_number_ly);
        edit(auth, "91440300MA5F000002");
        click(auth, R.id.agent_area_ly);
        ActivityAddressSelector area = child(auth, ActivityAddressSelector.class);
        // Picks province then city, and back returns that choice.
        pick((ListView) area.findViewById(R.id.address_list), "北京市");
        pick((ListView) area.findViewById(R.id.address_list), "北京市");
        back(auth, area);
        click(auth, R.id.agent_area_ly);
        area = child(auth, ActivityAddressSelector.class);
        pick((ListView) area.findViewById(R.id.address_list), "上海市");
        // Picking only a province and confirming gives the label "上海市".
        click(area, R.id.btn_confirm);
        back(auth, area);
        assertEquals("上海市", text(auth, R.id.agent_area_tv));
        click(auth, R.id.agent_area_ly);
        area = child(auth, ActivityAddressSelector.class);
        // Reopening the selector passes the previous province, 310000, and no city.
        assertEquals("310000", ((AddressCode) area.getIntent().getSerializableExtra("default_province")).getCode());
        assertEquals(null, area.getIntent().getSerializableExtra("default_city"));
        pick((ListView) area.findViewById(R.id.address_list), "广东省");
        pick((ListView) area.findViewById(R.id.address_list), "深圳市");
        back(auth, area);
        assertEquals("广东省深圳市", text(auth, R.id.agent_area_tv));
        click(auth, R.id.apply_btn);
        assertEquals("公司地址不能为空", toast());
        click(auth, R.id.company_address_ly);
        edit(auth, "深圳市南山区科技园1号");

        // While offline, applying shows "网络异常" and the form stays open.
        AddressTest.online(false);
        click(auth, R.id.apply_btn);
        assertEquals("网络异常", toast());
        assertFalse(auth.isFinishing());
        AddressTest.online(true);
        click(auth, R.id.company_name_ly);
        edit(auth, "深圳酒行");
        click(auth, R.id.apply_btn);
        // The success dialog appears once the application has been accepted.
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        JsonObject u = user(2);
        assertEquals("深圳酒行", u.get("companyName").getAsString());
        // The backend gets the city code 440300 of the final area choice, and the license and card
        // URLs come from upload rows 0 and 1 in the order they were uploaded.
        assertEquals("440300", u.get("locationCode").getAsString());
        assertEquals(server.baseUrl() + server.table("uploads").get(0).getAsJsonObject().get("path").getAsString(), u.get("license").getAsString());
        assertEquals(server.baseUrl() + server.table("uploads").get(1).getAsJsonObject().get("path").getAsString(), u.get("companyCard").getAsString());
        // buyerStatus and the new authApplies row for buyer 2 both stay at status 0 after the
        // application.
        assertEquals(0, u.get("buyerStatus").getAsInt());
        JsonObject apply = server.table("authApplies").get(0).getAsJsonObject();
        assertEquals(2, apply.get("buyerId").getAsInt());
        assertEquals(0, apply.get("status").getAsInt());
    }

    @Test
    public void userLevelShowsTheLadderAroundTheBuyersLevel() {
        ActivityUserLevel level = fromMe(startLoggedIn(BUYER), R.id.user_level_ly, ActivityUserLevel.class);
        // At 6200 experience the buyer sits between 铜牌 and 金牌, and 金牌 starts at 20000.
        AppDriver.await(() -> "银牌会员".equals(text(level, R.id.middle_level_name)));
        assertEquals("银牌会员", text(level, R.id.level_name));
        assertEquals("当前经验值：6200", text(level, R.id.experience));
        assertEquals("铜牌会员", text(level, R.id.left_level_name));
        assertEquals("金牌会员", text(level, R.id.right_level_name));
        assertEquals("20000", text(level, R.id.right_level_experience));
        assertEquals("累计经验达到20000即可升级为金牌会员，可查看珍藏酒款", text(level, R.id.next_level_desc));
    }

    @Test
    public void anUncertifiedBuyerSeesNoLadderButTheWayToCertification() {
        ActivityUserLevel level = fromMe(startLoggedIn("13800000002"), R.id.user_level_ly, ActivityUserLevel.class);
        // An uncertified user sees only the no_auth entry, and tapping it opens certification.
        AppDriver.await(() -> level.findViewById(R.id.no_auth).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, level.findViewById(R.id.level_ly).getVisibility());
        click(level, R.id.no_auth);
        AppDriver.follow(level, ActivityAccountAuth.class);
    }

    @Test
    public void userScoreShowsTheBalanceAndRecentRecordsAndTheDetailListAllRecords() {
        // Copies record 1 with a time one day ago and score 120.
        JsonObject recent = server.table("scoreRecords").get(1).getAsJsonObject().deepCopy();
        recent.addProperty("createDt", System.currentTimeMillis() - 86400000L);
        recent.addProperty("score", 120);
        server.insert("scoreRecords", recent);
        ActivityUserScore score = fromMe(startLoggedIn(BUYER), R.id.bonus_points_ly, ActivityUserScore.class);
        AppDriver.await(() -> score.findViewById(R.id.pay_sell_record_list).getVisibility() == View.VISIBLE);
        assertEquals("¥500", text(score, R.id.score_tv));
        ListView records = score.findViewById(R.id.pay_sell_record_list);
        // The recent list shows only the inserted record, while the detail list shows it and the
        // two seeded records.
        assertEquals(1, records.getAdapter().getCount());
        assertTrue(screen(score).contains("- 120"));

        click(score, R.id.score_detail);
        ActivityScoreDetailList all = AppDriver.follow(score, ActivityScoreDetailList.class);
        ListView list = all.findViewById(R.id.detail_list_view);
        AppDriver.await(() -> list.getAdapter().getCount() == 3);
        assertTrue(screen(all).containsAll(List.of("- 120", "- 50", "+ 550")));
    }

    private ActivityScoreDetailList scoreDetail() {
        // Logs in and opens the detail list directly, without going through the main screen.
        login(BUYER);
        return AppDriver.launch(ActivityScoreDetailList.class, new Intent(RuntimeEnvironment.getApplication(), ActivityScoreDetailList.class));
    }

    @Test
    public void loadingMoreAfterAPageWithAZeroScoreRecordShowsEachRecordOnce() {
        for (int i = 0; i < 30; i++) {
            JsonObject record = server.table("scoreRecords").get(1).getAsJsonObject().deepCopy();
            record.addProperty("createDt", System.currentTimeMillis() - i * 1000L);
            // Inserts 30 records one second apart, and record 5 has score 0.
            record.addProperty("score", i == 5 ? 0 : 10 + i);
            server.insert("scoreRecords", record);
        }
        ActivityScoreDetailList all = scoreDetail();
        ListView list = all.findViewById(R.id.detail_list_view);
        AppDriver.await(() -> list.getAdapter().getCount() == 29);
        // load is private in ScrollSwipeRefreshLayout, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(all.refreshLayout, "load");
        AppDriver.await(() -> list.getAdapter().getCount() >= 31);
        // Settling after the wait and then asserting exactly 31 catches a page that is appended
        // twice.
        AppDriver.settle();
        assertEquals(31, list.getAdapter().getCount());
    }

    @Test
    public void offlineTheScoreDetailListStopsItsSpinnerAndItsFooter() {
        ActivityScoreDetailList all = scoreDetail();
        ListView list = all.findViewById(R.id.detail_list_view);
        AppDriver.await(() -> list.getAdapter().getCount() == 2);
        ConnectivityManager manager = (ConnectivityManager) all.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes both the refresh and the load fail without a
        // connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        all.refreshLayout.setRefreshing(true);
        all.onRefresh();
        ReflectionHelpers.callInstanceMethod(all.refreshLayout, "load");
        AppDriver.settle();
        assertFalse(all.refreshLayout.isRefreshing());
        // Both the spinner and the load-more footer must be cleared after the failure.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aFailedScoreRefreshKeepsTheRecordsAndShowsTheError() {
        JsonObject recent = server.table("scoreRecords").get(1).getAsJsonObject().deepCopy();
        recent.addProperty("createDt", System.currentTimeMillis() - 86400000L);
        server.insert("scoreRecords", recent);
        ActivityUserScore score = fromMe(startLoggedIn(BUYER), R.id.bonus_points_ly, ActivityUserScore.class);
        ListView records = score.findViewById(R.id.pay_sell_record_list);
        AppDriver.await(() -> records.getVisibility() == View.VISIBLE);
        // Deleting user 1 from the backend makes the refresh fail with the identity error.
        server.table("users").remove(user(1));
        score.refreshLayout.setRefreshing(true);
        score.onRefresh();
        AppDriver.settle();
        assertFalse(score.refreshLayout.isRefreshing());
        assertEquals("用户身份验证失败", toast());
        // The one record already shown stays, and the list stays visible.
        assertEquals(1, records.getAdapter().getCount());
        assertEquals(View.VISIBLE, records.getVisibility());
    }

    @Test
    public void settingClearsTheCacheAndLogsOut() throws Exception {
        MainActivity main = startLoggedIn(BUYER);
        // Writes an image into the image cache directory, so the cache size is not "0B".
        image(new File(StoragePaths.getImageDir()), "cached.png");
        ActivitySetting setting = fromMe(main, R.id.setting_ly, ActivitySetting.class);
        assertNotEquals("0B", text(setting, R.id.cache_size_tv));
        click(setting, R.id.clear_cache_ly);
        AppDriver.await(() -> "0B".equals(text(setting, R.id.cache_size_tv)));
        assertEquals(0, new File(StoragePaths.getImageDir()).list().length);

        click(setting, R.id.logout);
        // Confirming logout closes the settings screen, ends the session, and resets the Me tab's
        // user name to "未登录".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertTrue(setting.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        FragmentMe me = tab(main, 3);
        assertEquals("未登录", text(me.getView(), R.id.user_name));
    }

    @Test
    public void customerServiceListsTheContactsAndOffersTheCall() {
        ActivityCustomerService service = fromMe(startLoggedIn(BUYER), R.id.customer_service_ly, ActivityCustomerService.class);
        AppDriver.await(() -> "李销售".equals(text(service, R.id.staff_name)));
        assertEquals("13900000001", text(service, R.id.staff_phone));
        assertEquals("400-820-8820", text(service, R.id.custom_service_phone));
        assertEquals("800020888", text(service, R.id.custom_service_qq));

        click(service, R.id.call_2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first tap, without CALL_PHONE, only shows a toast. After the permission is granted
        // the same button starts ACTION_CALL to the hotline.
        click(dialog.findViewById(R.id.btn_option1));
        assertEquals("未开启打电话权限", toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(dialog.findViewById(R.id.btn_option1));
        Intent call = AppDriver.nextIntent(service);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-820-8820", call.getDataString());
    }

    @Test
    public void anonymousCustomerServiceHidesTheAdviserAndItsCall() {
        ActivityCustomerService service = fromMe(start(), R.id.customer_service_ly, ActivityCustomerService.class);
        AppDriver.await(() -> "400-820-8820".equals(text(service, R.id.custom_service_phone)));
        assertEquals("登录后显示专属顾问", text(service, R.id.staff_name));
        // Clearing earlier dialogs ensures the null check below sees only what call_1 opens.
        ShadowDialog.reset();
        click(service, R.id.call_1);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionOnTheBackendOpensTheUpdateDialogAtStart() {
        JsonObject newer = server.table("versions").get(0).getAsJsonObject().deepCopy();
        // A row with versionCode 2 makes the backend report a newer version.
        newer.addProperty("versionCode", 2);
        newer.addProperty("versionName", "1.1");
        newer.addProperty("description", "新增消息中心");
        server.insert("versions", newer);
        start();
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新增消息中心", shadowOf(dialog).getMessage().toString());
        // The update dialog shows the new description, and its negative button is visible.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theCurrentVersionOpensNoUpdateDialog() {
        start();
        long end = System.currentTimeMillis() + 3000;
        // Waits three seconds of wall time so a late update check would have had time to show a
        // dialog.
        AppDriver.await(() -> System.currentTimeMillis() > end);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
