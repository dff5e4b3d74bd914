/*
 * Robolectric tests of the login screen against the in-process backend. They cover the checks made
 * before any request, password and SMS login (including the area-code picker), third-party sign-in
 * through the share stub, the page's thirdLogin bridge message, and the links that open the
 * password and register pages. The main app is launched before each test so its WebView exists;
 * each test opens LoginActivity through screen(), and close() tears down both. A login counts as
 * successful once assertMainReloadedAs sees the same token on the server, in the stored user and
 * in the auth header of the main page's reload of the home URL.
 */
package com.up72.childrendub.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.up72.childrendub.AppRun;
import com.up72.childrendub.R;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.utils.WebController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final AppRun run = new AppRun();
    /**
     * Read when the instance is built, once the run's server exists; it is the URL the main page
     * reloads after a login, and the prefix of the h5 pages.
     */
    private final String home = run.server.baseUrl();
    /**
     * Kept so close() can destroy it; the null check covers a test that never opened the screen.
     */
    private ActivityController<LoginActivity> login;

    @Before
    public void open() throws Exception {
        // The main activity comes first because login results are checked on its WebView.
        run.launch();
    }

    @After
    public void close() {
        // The login activity is taken down before the run closes.
        if (login != null) login.pause().stop().destroy();
        run.close();
    }

    private LoginActivity screen() {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        return login.get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private boolean loggedInAs(String key) {
        // The key is the server's account key: a phone number, or "WECHAT:QQ:kid" for the QQ
        // sign-in below. True when the server's token for that key equals the token stored in the
        // app.
        return run.server.tokenOf(key) != null && run.server.tokenOf(key).equals(UserManager.getInstance().getUserModel().getToken());
    }

    /** The main page reloads with the token of the latest login. */
    private void assertMainReloadedAs(String key) throws Exception {
        assertTrue(AppRun.waitFor(() -> loggedInAs(key)
                && run.server.tokenOf(key).equals(run.web().getLastAdditionalHttpHeaders().get("JEECMS-Auth-Token"))));
        assertEquals(home, run.web().getLastLoadedUrl());
    }

    @Test
    public void presenterRefusesEmptyAccountOrPasswordWithoutRequest() {
        LoginActivity a = screen();
        // Clears dialogs shown during setup, so the final assertion proves the clicks opened no
        // dialog.
        ShadowDialog.reset();
        click(a, R.id.tvLogin);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_login_account, "13800000000");
        click(a, R.id.tvLogin);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // No dialog shown means the empty-field checks stopped before anything was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void passwordLogin() throws Exception {
        run.server.addUser("13800000000", "secret");
        LoginActivity a = screen();
        type(a, R.id.et_login_account, "13800000000");
        type(a, R.id.login_password, "wrong");
        click(a, R.id.tvLogin);
        // A wrong password is refused by the server, and the screen stays open.
        assertTrue(AppRun.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.isFinishing());

        type(a, R.id.login_password, "secret");
        click(a, R.id.tvLogin);
        assertMainReloadedAs("13800000000");
        assertTrue(a.isFinishing());
    }

    @Test
    public void smsLoginWithAreaCode() throws Exception {
        // Served in this order, so "+852" is index 1 in the picker.
        run.server.setAreaCodes("+86", "+852");
        LoginActivity a = screen();
        // Switches the screen to phone-number login.
        click(a, R.id.tv_login_phone);
        type(a, R.id.et_login_phone, "1380000");
        click(a, R.id.ctvCode);
        // A 7-digit number is refused before any code is requested.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_login_phone, "13900000000");
        click(a, R.id.ctvCode);
        TextView button = a.findViewById(R.id.btnLoginPhone), countdown = a.findViewById(R.id.ctvCode);
        // Once the code is sent, the login button reads "一键登录", and the code button shows a
        // countdown in seconds and is disabled.
        assertTrue(AppRun.waitFor(() -> "一键登录".equals(button.getText().toString())));
        assertTrue(countdown.getText().toString().endsWith("s"));
        assertFalse(countdown.isEnabled());

        click(a, R.id.btnLoginPhone);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_Verification_code, "x");
        click(a, R.id.btnLoginPhone);
        // The server refuses code "x".
        assertTrue(AppRun.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));

        ShadowDialog.reset();
        Dialog[] picker = new Dialog[1];
        // waitFor re-runs this lambda, so the area-code button is clicked again until a picker
        // dialog appears; the one-element array lets the lambda hand the dialog out.
        assertTrue(AppRun.waitFor(() -> {
            click(a, R.id.area_code);
            return (picker[0] = ShadowDialog.getLatestDialog()) != null;
        }));
        NumberPicker numbers = picker[0].findViewById(R.id.picker);
        assertEquals("+852", numbers.getDisplayedValues()[1]);
        numbers.setValue(1);
        picker[0].findViewById(R.id.ok).performClick();
        assertEquals("+852", ((TextView) a.findViewById(R.id.area_code)).getText().toString());

        // The code the server last sent to this number.
        type(a, R.id.et_Verification_code, run.server.lastSmsCode("13900000000"));
        click(a, R.id.btnLoginPhone);
        assertMainReloadedAs("13900000000");
        assertTrue(a.isFinishing());
    }

    @Test
    public void thirdPartyButtonsAuthorizeAndPageBridge() throws Exception {
        // With these settings Sina is hidden while QQ and Wechat are shown, as asserted below.
        run.server.setThirdLogin(true, false, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        LoginActivity a = screen();
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.sinalogin).getVisibility() == View.GONE
                && a.findViewById(R.id.qqlogin).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, a.findViewById(R.id.wechatlogin).getVisibility());

        // No "jshare.Wechat" property, so the stub reports the client as missing and the screen
        // shows "应用未安装".
        click(a, R.id.wechatlogin);
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast());

        // QQ counts as installed with account "kid"; the finally block clears it even if the wait
        // fails, so later tests see QQ as missing.
        System.setProperty("jshare.QQ", "kid");
        try {
            click(a, R.id.qqlogin);
            assertTrue(AppRun.waitFor(a::isFinishing));
        } finally {
            System.clearProperty("jshare.QQ");
        }
        assertTrue(UserManager.getInstance().isLogin());
        assertMainReloadedAs("WECHAT:QQ:kid");

        WebController.AndroidToJs app = (WebController.AndroidToJs) run.web().getJavascriptInterface("app");
        // params.data is itself a JSON string holding the token, hence the double escaping; the
        // bridge must store "page-token" and reload the page with it.
        String call = "{\"type\":\"thirdLogin\",\"params\":{\"data\":\"{\\\"token\\\":\\\"page-token\\\"}\"}}";
        app.up72(Base64.encodeToString(call.getBytes(), Base64.NO_WRAP));
        assertTrue(AppRun.waitFor(() -> "page-token".equals(UserManager.getInstance().getUserModel().getToken())
                && "page-token".equals(run.web().getLastAdditionalHttpHeaders().get("JEECMS-Auth-Token"))));
    }

    @Test
    public void forgotPasswordAndRegisterOpenTheirPages() {
        LoginActivity a = screen();
        click(a, R.id.tv_forgetPassword);
        // Both links load their h5 pages into the main WebView under the backend's base URL.
        assertEquals(home + "/h5center/index.html#/pages/login/findpswd", run.web().getLastLoadedUrl());
        click(a, R.id.tvRegister);
        assertEquals(home + "/h5center/index.html#/pages/register/register", run.web().getLastLoadedUrl());
    }
}
