/*
 * Robolectric tests for the main web screen: loading the home page with the app-type and token
 * headers, link routing, the offline page and refresh, back handling, logging in again at start,
 * the version-update dialog, and the ways into the login screen. Each test uses one AppRun fixture
 * with a fake server; its launch starts MainActivity and its web() shadow records the pages
 * loaded. The After method undoes the RxJava hooks one test installs, then closes the fixture.
 */
package com.up72.childrendub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.up72.childrendub.AppRun;
import com.up72.childrendub.Constants;
import com.up72.childrendub.R;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.UserModel;
import com.up72.childrendub.ui.login.LoginActivity;
import com.up72.childrendub.utils.Utils;
import com.up72.childrendub.utils.WebController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppRun run = new AppRun();
    /**
     * Field initializers run in textual order, so run already exists when its server's base URL is
     * read.
     */
    private final String home = run.server.baseUrl();

    @After
    public void close() {
        // One test replaces the RxJava error handler and IO scheduler; resetting stops them
        // leaking into later tests.
        RxJavaPlugins.reset();
        run.close();
    }

    private static void saveUser(String json) {
        // Gson's fromJson reads leniently, so the short single-quoted JSON the tests pass is
        // accepted.
        UserManager.getInstance().save(new Gson().fromJson(json, UserModel.class));
    }

    @Test
    public void startLoadsHomeWithAppTypeAndTokenOnceLoggedIn() throws Exception {
        run.launch();
        assertEquals(home, run.web().getLastLoadedUrl());
        // appType "1" is always sent; the token header is added only once a user with a token is
        // saved.
        assertEquals("1", run.web().getLastAdditionalHttpHeaders().get("appType"));
        assertFalse(run.web().getLastAdditionalHttpHeaders().containsKey("JEECMS-Auth-Token"));

        saveUser("{token:'t1'}");
        run.launch();
        assertEquals(home, run.web().getLastLoadedUrl());
        assertEquals("t1", run.web().getLastAdditionalHttpHeaders().get("JEECMS-Auth-Token"));
    }

    @Test
    public void linksHistoryRefreshBackAndOfflinePage() throws Exception {
        MainActivity activity = run.launch();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = run.web().getWebViewClient();
        client.shouldOverrideUrlLoading(webView, home + "/about");
        assertEquals(home + "/about", run.web().getLastLoadedUrl());
        // A link to another host opens the system browser through ACTION_VIEW, and the web view
        // keeps its last page.
        client.shouldOverrideUrlLoading(webView, "http://other.example/page");
        assertEquals("another site stays away from the bridge", home + "/about", run.web().getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "http://other.example/page"), List.of(browser.getAction(), browser.getDataString()));
        client.shouldOverrideUrlLoading(webView, home + "/h5center/index.html?noHistory=true");
        client.shouldOverrideUrlLoading(webView, home + "/?page=2");
        // A load error shows the bundled offline page; a refresh: link then reloads the last page
        // that failed, ?page=2.
        client.onReceivedError(webView, -2, "offline", home + "/?page=2");
        assertEquals("file:///android_asset/web/index.html", run.web().getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "refresh:{}");
        assertEquals(home + "/?page=2", run.web().getLastLoadedUrl());

        run.web().setCanGoBack(true);
        // When the web view can go back, back goes back inside it and the activity stays.
        activity.onBackPressed();
        assertEquals(1, run.web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        run.web().setCanGoBack(false);
        // With no history, the first back only shows a toast and the second closes the activity.
        activity.onBackPressed();
        assertEquals("再次将退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedPhoneAndPasswordLogInAgainAtStart() throws Exception {
        run.server.addUser("13800000000", "secret");
        // The password is stored 3DES-encrypted; at start the app logs in with it and uses the new
        // token in the header and the saved user.
        saveUser("{telephone:'13800000000',pwd:'" + Utils.des3Encrypt("secret") + "'}");
        run.launch();
        assertTrue(AppRun.waitFor(() -> run.server.tokenOf("13800000000") != null
                && run.server.tokenOf("13800000000").equals(run.web().getLastAdditionalHttpHeaders().get("JEECMS-Auth-Token"))));
        assertEquals(home, run.web().getLastLoadedUrl());
        assertEquals(run.server.tokenOf("13800000000"), UserManager.getInstance().getUserModel().getToken());
    }

    private Dialog updateDialog() throws Exception {
        // Clears the dialogs recorded so far, so a dialog from an earlier launch is not found;
        // returns null if no dialog holding the update view shows before the wait ends.
        ShadowDialog.reset();
        run.launch();
        Dialog[] shown = new Dialog[1];
        AppRun.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.imlUpdate) != null) shown[0] = d;
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void newerVersionShowsUpdateDialogForcedWithoutClose() throws Exception {
        // Version 1 brings no update dialog.
        run.server.setVersion(1, false, "", "");
        assertNull(updateDialog());

        run.server.setVersion(2, false, home + "/app.apk", "<b>新功能</b>");
        Dialog dialog = updateDialog();
        assertTrue(dialog.isShowing());
        // An optional update can be closed.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.close).getVisibility());
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());

        run.server.setVersion(3, true, home + "/app.apk", "");
        dialog = updateDialog();
        assertTrue(dialog.isShowing());
        // A forced update hides the close button.
        assertEquals(View.GONE, dialog.findViewById(R.id.close).getVisibility());

        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        // The trampoline scheduler runs IO work on the calling thread, so the failed check
        // completes within launch and the idle main looper.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        Constants.baseHostUrl = "http://127.0.0.1:1"; // nothing listens there: the check fails
        run.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // Any error reaching the global RxJava handler would be collected here; none may.
        assertEquals("a failed check is no crash", List.of(), unhandled);
    }

    @Test
    public void loginLinkAndPageCallsOpenLoginScreen() throws Exception {
        MainActivity activity = run.launch();
        saveUser("{token:'t1'}");
        // The login link logs the saved user out and opens the login screen.
        run.web().getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.webView), home + "/login");
        assertFalse(UserManager.getInstance().isLogin());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Takes the login screen through its whole lifecycle to check it starts and ends from this
        // intent.
        Robolectric.buildActivity(LoginActivity.class, intent).setup().pause().stop().destroy();

        WebController.AndroidToJs app = (WebController.AndroidToJs) run.web().getJavascriptInterface("app");
        for (String type : new String[]{"logOut", "login"}) {
            // The page's bridge takes Base64 JSON with a type field; both logOut and login open
            // the login screen.
            app.up72(Base64.encodeToString(("{\"type\":\"" + type + "\"}").getBytes(), Base64.NO_WRAP));
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
