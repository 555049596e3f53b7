/*
 * Covers phone registration, password reset and password change through the backend. It uses both
 * the newer two-step flow reached from login and the older single screen started directly.
 * Registration reads the captcha the screen drew straight from the screen object, asks the backend
 * for an SMS code, waits until server.smsCodes holds it and types it back. Codes are keyed phone:1
 * for registration and phone:2 for reset and change. Results are checked against the users table,
 * comparing the stored password with DigestUtil.digest of the typed one, and against UserSession.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.ui.ActivityLogin;
import com.dramerix.manywine.ui.ActivityLoginV2;
import com.dramerix.manywine.ui.ActivityRegister;
import com.dramerix.manywine.ui.ActivityRegisterV2;
import com.dramerix.manywine.ui.ActivitySimpleWebview;
import com.dramerix.manywine.ui.FragmentRegister;
import com.dramerix.manywine.ui.FragmentRegisterMain;
import com.dramerix.manywine.ui.MainActivity;
import com.dramerix.manywine.util.DigestUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RegisterTest extends AppTest {

    static final String NEW_PHONE = "13812345678";

    /** The captcha the screen generated and drew (the screen's own field). */
    static String captcha(Object screen) {
        try {
            // Reads the captchaCode field by reflection, on a fragment or an activity alike. Any
            // reflection failure fails the test as an AssertionError instead of being thrown as a
            // checked exception.
            Field f = screen.getClass().getDeclaredField("captchaCode");
            f.setAccessible(true);
            return (String) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Scans the users table by phone and returns null when no user has it, which tests use to show
     * nothing was registered.
     */
    private JsonObject user(String phone) {
        for (com.google.gson.JsonElement e : server.table("users")) {
            if (phone.equals(e.getAsJsonObject().get("phone").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Opens login from the main activity, enters the unregistered phone, and follows to the
     * registration screen that login opens for it.
     */
    private ActivityRegisterV2 registerFromLogin(MainActivity main) {
        ActivityLoginV2 login = LoginTest.openLogin(main, this);
        LoginTest.enterPhone(login, NEW_PHONE);
        return AppDriver.follow(login, ActivityRegisterV2.class);
    }

    /** Fills the captcha, asks for the SMS code and types it, on FragmentRegisterMain. */
    private View captchaAndCode(ActivityRegisterV2 register) {
        Fragment main = LoginTest.shown(register);
        View page = main.getView();
        // Lower-cased input still passes, so the captcha check ignores letter case.
        type(page, R.id.et_img_verify, captcha(main).toLowerCase());
        click(page.findViewById(R.id.tv_verify_code));
        // The code exists only once the backend has handled the request, so typing before this
        // wait would enter null.
        AppDriver.await(() -> server.smsCodes.containsKey(NEW_PHONE + ":1"));
        type(page, R.id.et_verify_code, server.smsCodes.get(NEW_PHONE + ":1"));
        return page;
    }

    @Test
    public void aNewPhoneRegistersFromLoginAndLandsInMainActivityLoggedIn() {
        MainActivity main = start();
        ActivityRegisterV2 register = registerFromLogin(main);
        View first = captchaAndCode(register);
        assertEquals(NEW_PHONE, text(first, R.id.tv_phone));
        click(first.findViewById(R.id.btn_register));
        // The first button moves on to a second fragment that holds the password and the agreement
        // box.
        View second = LoginTest.shown(register).getView();
        type(second, R.id.et_psw, "pass123");
        ((CheckBox) second.findViewById(R.id.cb_protocol)).setChecked(true);
        click(second.findViewById(R.id.btn_register));

        MainActivity home = AppDriver.follow(register, MainActivity.class);
        JsonObject u = user(NEW_PHONE);
        // The backend stores the digest of the password, not the typed text.
        assertEquals(DigestUtil.digest("pass123"), u.get("password").getAsString());
        assertEquals(NEW_PHONE, UserSession.getUser().phone);
        assertEquals(u.get("id").getAsInt(), UserSession.getUser().id);
        // The Me tab shows a signed-in name and the level name from the new user record.
        View me = tab(home, 3).getView();
        assertNotEquals("未登录", text(me, R.id.user_name));
        assertEquals(u.get("buyerLevelName").getAsString(), text(me, R.id.user_level));
    }

    @Test
    public void registrationRefusesAWrongCaptchaAndShowsTheBackendsMessageForAWrongSmsCode() {
        ActivityRegisterV2 register = registerFromLogin(start());
        Fragment main = LoginTest.shown(register);
        View page = main.getView();
        click(page.findViewById(R.id.tv_verify_code));
        assertEquals("图形验证码不能为空", toast());
        // Picks a value sure to differ from the drawn captcha: "1111" if it is "0000", otherwise
        // "0000".
        type(page, R.id.et_img_verify, "0000".equals(captcha(main)) ? "1111" : "0000");
        click(page.findViewById(R.id.tv_verify_code));
        assertEquals("图形验证码错误", toast());
        // A wrong captcha sends no SMS request.
        assertTrue(server.smsCodes.isEmpty());
        String drawn = captcha(main);
        // Tapping the image draws a new captcha.
        click(page.findViewById(R.id.iv_verify));
        assertNotEquals(drawn, captcha(main));

        type(page, R.id.et_img_verify, captcha(main));
        click(page.findViewById(R.id.tv_verify_code));
        AppDriver.await(() -> server.smsCodes.containsKey(NEW_PHONE + ":1"));
        // The same choice for the SMS code, so the backend rejects it and its message is shown.
        type(page, R.id.et_verify_code, "000000".equals(server.smsCodes.get(NEW_PHONE + ":1")) ? "111111" : "000000");
        click(page.findViewById(R.id.btn_register));
        AppDriver.await(() -> "验证码错误".equals(toast()));
        // The flow stays on the first fragment and no user is created.
        assertTrue(LoginTest.shown(register) instanceof FragmentRegisterMain);
        assertNull(user(NEW_PHONE));
    }

    @Test
    public void registrationNeedsAValidPasswordAndTheAgreementTicked() {
        ActivityRegisterV2 register = registerFromLogin(start());
        click(captchaAndCode(register).findViewById(R.id.btn_register));
        View page = LoginTest.shown(register).getView();
        // An underscore is refused; only letters and digits pass.
        type(page, R.id.et_psw, "pass_123");
        click(page.findViewById(R.id.btn_register));
        assertEquals("密码只能由字母和数字组成", toast());
        type(page, R.id.et_psw, "pass123");
        click(page.findViewById(R.id.btn_register));
        assertEquals("请查看并勾选相关协议", toast());
        ((CheckBox) page.findViewById(R.id.cb_protocol)).setChecked(true);
        // With the box ticked, a malformed inviter field is the next refusal, still before any
        // user is created.
        type(page, R.id.et_inviter, "abc");
        click(page.findViewById(R.id.btn_register));
        assertEquals("员工号格式错误", toast());
        assertNull(user(NEW_PHONE));
    }

    @Test
    public void theUseAgreementOpensFromTheServerSetting() throws Exception {
        ActivityRegisterV2 register = registerFromLogin(start());
        click(captchaAndCode(register).findViewById(R.id.btn_register));
        click(LoginTest.shown(register).getView().findViewById(R.id.tv_protocol));
        ActivitySimpleWebview web = AppDriver.follow(register, ActivitySimpleWebview.class);
        String url = web.getIntent().getStringExtra("url");
        // The agreement URL is the server base plus agreementuse, and the web view loads exactly
        // that URL.
        assertEquals(ApiConfig.SERVER + "agreementuse", url);
        assertEquals(url, Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());
        // Fetching the URL checks that the server answers with the agreement text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("一支酒用户使用协议"));
        }
    }

    @Test
    public void olderActivityRegisterStartedDirectlyRegistersAndResetsAPassword() {
        start();
        // The older screen is built directly; with no extra, it registers a new phone.
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        type(register, R.id.account_et, NEW_PHONE);
        click(register, R.id.get_verify_code);
        AppDriver.await(() -> server.smsCodes.containsKey(NEW_PHONE + ":1"));
        // Here the captcha is typed after the SMS code is requested, because this screen checks it
        // on register.
        type(register, R.id.img_verify_code_et, captcha(register));
        type(register, R.id.sms_verify_code_et, server.smsCodes.get(NEW_PHONE + ":1"));
        type(register, R.id.pwd_et, "pass123");
        click(register, R.id.register);
        AppDriver.follow(register, MainActivity.class);
        assertEquals(NEW_PHONE, UserSession.getUser().phone);
        assertEquals(DigestUtil.digest("pass123"), user(NEW_PHONE).get("password").getAsString());

        // Signs out so the reset runs without a session, and the reset must not sign in again.
        UserSession.clearUser();
        // Extra model 1 puts the same screen into password reset.
        Intent forgot = new Intent().putExtra("model", 1);
        ActivityRegister reset = Robolectric.buildActivity(ActivityRegister.class, forgot).setup().get();
        type(reset, R.id.account_et, NEW_PHONE);
        resetPassword(reset, NEW_PHONE);
        assertFalse(UserSession.isLoggedIn());
    }

    /** Asks for a reset code, types it and a new password and confirms: the screen goes on to the older login and the backend holds the new password. */
    private void resetPassword(ActivityRegister screen, String phone) {
        // Callers pass the phone whose reset code to wait for; in the change test no phone is
        // typed into the screen.
        click(screen, R.id.get_verify_code);
        AppDriver.await(() -> server.smsCodes.containsKey(phone + ":2"));
        type(screen, R.id.sms_verify_code_et, server.smsCodes.get(phone + ":2"));
        type(screen, R.id.pwd_et, "newpass1");
        click(screen, R.id.register);
        AppDriver.follow(screen, ActivityLogin.class);
        assertEquals(DigestUtil.digest("newpass1"), user(phone).get("password").getAsString());
    }

    @Test
    public void olderActivityRegisterChangesTheSignedInBuyersPassword() {
        startLoggedIn(BUYER);
        // Extra model 3, with the buyer signed in, runs the password change through the same reset
        // steps.
        ActivityRegister change = Robolectric.buildActivity(ActivityRegister.class, new Intent().putExtra("model", 3)).setup().get();
        resetPassword(change, BUYER);
    }

    @Test
    public void olderActivityRegisterRefusesAWrongCaptchaAndAnAlreadyRegisteredPhone() {
        start();
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        type(register, R.id.account_et, BUYER);
        click(register, R.id.get_verify_code);
        // Asking for a code for an already registered phone gets the backend refusal.
        AppDriver.await(() -> "该手机号已注册".equals(toast()));
        // An empty captcha is refused locally first.
        type(register, R.id.img_verify_code_et, "");
        type(register, R.id.sms_verify_code_et, "123456");
        type(register, R.id.pwd_et, "pass123");
        click(register, R.id.register);
        assertEquals("图形验证码错误", toast());
        type(register, R.id.img_verify_code_et, captcha(register));
        // Clears earlier toasts so the wait sees a new refusal instead of the one from the code
        // request.
        ShadowToast.reset();
        click(register, R.id.register);
        AppDriver.await(() -> "该手机号已注册".equals(toast()));
    }
}
