/*
 * Robolectric tests walk the login flows. These are password and SMS-code login through
 * ActivityLoginV2's phone-first pages, password reset through ActivityRegisterV2, WeChat login
 * with a platform result injected into UMShareAPI, and the older ActivityLogin built directly.
 * Helpers open the login screen from the Me tab, read the fragment in R.id.fragment_container, and
 * type a phone and tap next. They return whichever fragment is shown afterwards, so a refused
 * phone is detected by getting the same fragment back. Checks combine toasts, UserSession state,
 * the next started intent, and the server's users table and smsCodes map, whose keys are a phone
 * plus a numeric suffix: 3 in the login flows and 2 in the reset flow.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.ui.ActivityLogin;
import com.dramerix.manywine.ui.ActivityLoginV2;
import com.dramerix.manywine.ui.ActivityRegisterV2;
import com.dramerix.manywine.ui.ActivitySetting;
import com.dramerix.manywine.ui.FragmentLogin;
import com.dramerix.manywine.ui.FragmentRegister;
import com.dramerix.manywine.ui.MainActivity;
import com.dramerix.manywine.util.DigestUtil;

import com.umeng.socialize.UMShareAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class LoginTest extends AppTest {

    /**
     * The reset screen accepts this value after refusing the three-letter password tried before
     * it.
     */
    static final String NEW_PASSWORD = "xyz789";

    /** From the Me tab of a fresh start to ActivityLoginV2. */
    static ActivityLoginV2 openLogin(MainActivity main, AppTest test) {
        // Tab index 3 is the Me tab. Tapping its account row while logged out leads to the login
        // screen.
        View me = test.tab(main, 3).getView();
        click(me.findViewById(R.id.user_account_ly));
        return AppDriver.follow(main, ActivityLoginV2.class);
    }

    static Fragment shown(android.support.v4.app.FragmentActivity activity) {
        // Pending work is settled first, so the fragment read is the one left after the last tap.
        // findFragmentById answers null when the container holds nothing.
        AppDriver.settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Types the phone on the first login screen and taps 下一步; answers the fragment shown next. */
    static Fragment enterPhone(ActivityLoginV2 login, String phone) {
        View page = shown(login).getView();
        type(page, R.id.et_phone, phone);
        click(page.findViewById(R.id.btn_login));
        // The result is the same fragment when the phone is refused, and the next page when it is
        // accepted.
        return shown(login);
    }

    private FragmentLogin passwordPage(MainActivity main, String phone) {
        return (FragmentLogin) enterPhone(openLogin(main, this), phone);
    }

    private String meName(MainActivity main) {
        // Reads the name label on the Me tab, which shows a not-logged-in text after logout.
        return text(tab(main, 3).getView(), R.id.user_name);
    }

    @Test
    public void logoutThenPasswordLoginShowsTheUserOnTheMeTab() {
        MainActivity main = startLoggedIn(BUYER);
        assertEquals("王经理", meName(main));
        click(tab(main, 3).getView().findViewById(R.id.setting_ly));
        ActivitySetting setting = AppDriver.follow(main, ActivitySetting.class);
        click(setting, R.id.logout);
        // Confirms the logout dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertFalse(UserSession.isLoggedIn());
        assertEquals("未登录", meName(main));

        ActivityLoginV2 login = openLogin(main, this);
        FragmentLogin page = (FragmentLogin) enterPhone(login, BUYER);
        // The password page echoes the phone that was entered on the first page.
        assertEquals(BUYER, text(page.getView(), R.id.tv_phone));
        type(page.getView(), R.id.et_psw, PASSWORD);
        click(page.getView().findViewById(R.id.btn_login));
        // A successful login starts a new MainActivity and finishes the login screen. The name is
        // then read from that new activity.
        MainActivity again = AppDriver.follow(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("王经理", meName(again));
        assertEquals(BUYER, UserSession.getUser().phone);
    }

    @Test
    public void passwordLoginRefusesABlankPasswordAndShowsTheBackendsMessageForAWrongOne() {
        MainActivity main = start();
        ActivityLoginV2 login = openLogin(main, this);
        View page = enterPhone(login, BUYER).getView();
        // An empty password is refused locally with a toast at once. A wrong one is sent to the
        // server, so only its message is awaited.
        click(page.findViewById(R.id.btn_login));
        assertEquals("请输入密码!", toast());
        type(page, R.id.et_psw, "wrong1");
        click(page.findViewById(R.id.btn_login));
        AppDriver.await(() -> "用户名或密码错误".equals(toast()));
        assertFalse(UserSession.isLoggedIn());
        // Neither refusal starts any screen.
        assertNull(AppDriver.nextIntent(login));
    }

    @Test
    public void smsCodeLoginWithTheCodeSentLogsIn() {
        MainActivity main = start();
        ActivityLoginV2 login = openLogin(main, this);
        View page = enterPhone(login, BUYER).getView();
        // tv_login_type switches the page from password to code entry by swapping which input
        // layout is visible.
        click(page.findViewById(R.id.tv_login_type));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_verify_code).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_psw).getVisibility());
        click(page.findViewById(R.id.btn_login));
        assertEquals("请输入验证码!", toast());

        click(page.findViewById(R.id.tv_verify_code));
        AppDriver.await(() -> server.smsCodes.containsKey(BUYER + ":3"));
        // The wrong code is whichever of two fixed six-digit values differs from the code that was
        // sent, so it can never match.
        type(page, R.id.et_verify_code, "000000".equals(server.smsCodes.get(BUYER + ":3")) ? "111111" : "000000");
        click(page.findViewById(R.id.btn_login));
        AppDriver.await(() -> "验证码错误".equals(toast()));
        assertFalse(UserSession.isLoggedIn());

        type(page, R.id.et_verify_code, server.smsCodes.get(BUYER + ":3"));
        click(page.findViewById(R.id.btn_login));
        MainActivity again = AppDriver.follow(login, MainActivity.class);
        assertEquals("王经理", meName(again));
        // The used code is removed from the server's map after a successful login.
        assertFalse(server.smsCodes.containsKey(BUYER + ":3"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatThenLogsIn() {
        MainActivity main = start();
        ActivityLoginV2 login = openLogin(main, this);
        View page = enterPhone(login, BUYER).getView();
        click(page.findViewById(R.id.tv_login_forget_psw));
        ActivityRegisterV2 reset = AppDriver.follow(login, ActivityRegisterV2.class);
        // The reset flow reuses the register screen under a different title.
        assertEquals("修改密码", text(reset, R.id.tv_title));

        View first = shown(reset).getView();
        type(first, R.id.et_phone, BUYER);
        // The image captcha is read from the shown fragment through RegisterTest.captcha.
        type(first, R.id.et_img_verify, RegisterTest.captcha(shown(reset)));
        click(first.findViewById(R.id.tv_verify_code));
        AppDriver.await(() -> server.smsCodes.containsKey(BUYER + ":2"));
        type(first, R.id.et_verify_code, server.smsCodes.get(BUYER + ":2"));
        click(first.findViewById(R.id.btn_register));
        FragmentRegister second = (FragmentRegister) shown(reset);
        // In this flow the second page hides the protocol row.
        assertEquals(View.GONE, second.getView().findViewById(R.id.layout_protocol).getVisibility());

        type(second.getView(), R.id.et_psw, "abc");
        click(second.getView().findViewById(R.id.btn_register));
        assertEquals("密码长度应为6-16位", toast());
        type(second.getView(), R.id.et_psw, NEW_PASSWORD);
        click(second.getView().findViewById(R.id.btn_register));
        ActivityLoginV2 loginAgain = AppDriver.follow(reset, ActivityLoginV2.class);
        // After the reset the app returns to login. The stored password equals DigestUtil.digest
        // of the new value, not the plain text.
        assertEquals(DigestUtil.digest(NEW_PASSWORD), server.find("users", 1).get("password").getAsString());

        View passwordPage = enterPhone(loginAgain, BUYER).getView();
        // The old password is now rejected by the server.
        type(passwordPage, R.id.et_psw, PASSWORD);
        click(passwordPage.findViewById(R.id.btn_login));
        AppDriver.await(() -> "用户名或密码错误".equals(toast()));
        type(passwordPage, R.id.et_psw, NEW_PASSWORD);
        click(passwordPage.findViewById(R.id.btn_login));
        AppDriver.follow(loginAgain, MainActivity.class);
        assertEquals(BUYER, UserSession.getUser().phone);
    }

    @Test
    public void aMalformedPhoneIsRefusedBeforeAskingTheBackend() {
        MainActivity main = start();
        ActivityLoginV2 login = openLogin(main, this);
        Fragment first = shown(login);
        // The ten-digit phone is one short of the eleven digits used elsewhere. It is refused
        // locally: the same fragment comes back, a toast appears, the field shows an error, and no
        // intent is started.
        assertEquals(first, enterPhone(login, "1380000000"));
        assertEquals("手机号输入错误!", toast());
        assertEquals("手机号错误", ((EditText) first.getView().findViewById(R.id.et_phone)).getError().toString());
        assertNull(AppDriver.nextIntent(login));
    }

    @Test
    public void aSalesmansPhoneShowsTheSalesmanDialogInsteadOfLoggingIn() {
        MainActivity main = start();
        ActivityLoginV2 login = openLogin(main, this);
        // For this phone a dialog is the outcome instead of a new screen.
        enterPhone(login, "13900000001");
        AppDriver.settle();
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("账号13900000001暂不能在此登录，请联系您的业务员"));
    }

    @Test
    public void wechatLoginShowsTheStandInsError() {
        MainActivity main = start();
        ActivityLoginV2 login = openLogin(main, this);
        // With no platform result set for the test, the WeChat tap ends in the
        // authorization-failure toast and no session.
        click(shown(login).getView().findViewById(R.id.login_with_wechat));
        assertEquals("微信授权失败", toast());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void aWechatResultSetByTheTestLogsInItsBoundAccountOrBindsItToAPhoneLoggedInBySms() {
        MainActivity main = start();
        try {
            // This uid is already bound to an account, so it logs that account in directly.
            UMShareAPI.setPlatformInfoForTest(wechat("wx-openid-0003"));
            ActivityLoginV2 login = openLogin(main, this);
            click(shown(login).getView().findViewById(R.id.login_with_wechat));
            AppDriver.follow(login, MainActivity.class);
            assertEquals("13800000003", UserSession.getUser().phone);

            // The session is cleared directly rather than through the settings screen.
            UserSession.clearUser();
            // An unbound uid leads to binding instead: the title changes, a bind tip shows, and
            // the phone page opens on code entry.
            UMShareAPI.setPlatformInfoForTest(wechat("wx-new"));
            ActivityLoginV2 bind = openLogin(main, this);
            View first = shown(bind).getView();
            click(first.findViewById(R.id.login_with_wechat));
            assertEquals("绑定手机号", text(bind, R.id.tv_title));
            assertEquals(View.VISIBLE, first.findViewById(R.id.layout_bind_tip).getVisibility());
            View page = enterPhone(bind, BUYER).getView();
            assertEquals(View.VISIBLE, page.findViewById(R.id.layout_verify_code).getVisibility());
            click(page.findViewById(R.id.tv_verify_code));
            AppDriver.await(() -> server.smsCodes.containsKey(BUYER + ":3"));
            type(page, R.id.et_verify_code, server.smsCodes.get(BUYER + ":3"));
            click(page.findViewById(R.id.btn_login));
            AppDriver.follow(bind, MainActivity.class);
            // User 1 is the BUYER account, as the reset test's password check also shows, so the
            // new uid is bound to it.
            assertEquals("wx-new", server.find("users", 1).get("wxOpenId").getAsString());
        } finally {
            // The injected result is cleared even when an assertion fails, so it cannot affect
            // later tests.
            UMShareAPI.setPlatformInfoForTest(null);
        }
    }

    private static Map<String, String> wechat(String uid) {
        // Only a uid and a display name are set in the platform data.
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("name", "微信用户");
        return data;
    }

    @Test
    public void olderActivityLoginStartedDirectlyLogsInByPasswordAndBySmsCode() {
        start();
        // setup() takes the activity through create, start and resume, so its fields are ready for
        // typing.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.account_et)).setText(BUYER);
        ((EditText) login.findViewById(R.id.pwd_et)).setText("wrong1");
        click(login, R.id.login);
        AppDriver.await(() -> "用户名或密码错误".equals(toast()));
        ((EditText) login.findViewById(R.id.pwd_et)).setText(PASSWORD);
        click(login, R.id.login);
        AppDriver.follow(login, MainActivity.class);
        assertEquals("王经理", UserSession.getUser().name);

        UserSession.clearUser();
        // A second instance is built for the SMS path after the session is cleared.
        ActivityLogin bySms = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) bySms.findViewById(R.id.account_et)).setText("13800000002");
        // login_way switches this screen to code entry before a code is requested.
        click(bySms, R.id.login_way);
        click(bySms, R.id.get_verify_code);
        AppDriver.await(() -> server.smsCodes.containsKey("13800000002:3"));
        ((EditText) bySms.findViewById(R.id.sms_verify_code_et)).setText(server.smsCodes.get("13800000002:3"));
        click(bySms, R.id.login);
        AppDriver.follow(bySms, MainActivity.class);
        assertEquals("13800000002", UserSession.getUser().phone);
    }

    @Test
    public void olderActivityLoginRefusesAMalformedPhoneAndSendsNoCodeToAnUnknownOne() {
        start();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.account_et)).setText("23800000001");
        ((EditText) login.findViewById(R.id.pwd_et)).setText(PASSWORD);
        // A phone starting with 2 is refused locally before any request.
        click(login, R.id.login);
        assertEquals("手机号输入错误!", toast());
        ((EditText) login.findViewById(R.id.account_et)).setText("13800000099");
        click(login, R.id.login_way);
        click(login, R.id.get_verify_code);
        AppDriver.await(() -> "账号不存在".equals(toast()));
        // A well-formed but unknown phone gets the server's toast and no stored code. The map must
        // be empty because this test sends no other code.
        assertTrue(server.smsCodes.isEmpty());
    }
}
