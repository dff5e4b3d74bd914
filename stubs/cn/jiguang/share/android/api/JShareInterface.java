package cn.jiguang.share.android.api;

import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.UserInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the third-party sign-in and share service. A platform's client counts as installed
 * with an account when the system property "jshare.&lt;platform name&gt;" names that account;
 * without it, every call on that platform fails with 40009 (client not installed).
 */
public class JShareInterface {
    private static final int ERROR_NOT_INSTALLED = 40009;
    private static final Set<String> authorized = new HashSet<>();

    private static String account(String platform) {
        return System.getProperty("jshare." + platform);
    }

    private static Throwable notInstalled(String platform) {
        return new IllegalStateException(platform + " client is not installed");
    }

    public static boolean isAuthorize(String platform) {
        return account(platform) != null && authorized.contains(platform);
    }

    /**
     * In this stub authorize, getUserInfo and share call the listener at once on the caller's
     * thread, before returning, with no screen shown; the real service reports later, after the
     * platform's own app has handled the request.
     */
    public static void authorize(String name, AuthListener listener) {
        Platform platform = new Platform(name);
        String account = account(name);
        if (account == null) {
            listener.onError(platform, Platform.ACTION_AUTHORIZING, ERROR_NOT_INSTALLED, notInstalled(name));
            return;
        }
        authorized.add(name);
        listener.onComplete(platform, Platform.ACTION_AUTHORIZING, new AccessTokenInfo(name + ":" + account, 7200));
    }

    public static void getUserInfo(String name, AuthListener listener) {
        Platform platform = new Platform(name);
        String account = account(name);
        if (account == null) {
            listener.onError(platform, Platform.ACTION_USER_INFO, ERROR_NOT_INSTALLED, notInstalled(name));
        } else if (!authorized.contains(name)) {
            listener.onError(platform, Platform.ACTION_USER_INFO, 40001, new IllegalStateException("not authorized"));
        } else {
            listener.onComplete(platform, Platform.ACTION_USER_INFO, new UserInfo(name + ":" + account, account));
        }
    }

    public static void share(String name, ShareParams params, PlatActionListener listener) {
        Platform platform = new Platform(name);
        if (account(name) == null) {
            listener.onError(platform, Platform.ACTION_SHARE, ERROR_NOT_INSTALLED, notInstalled(name));
            return;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("title", params.getTitle());
        result.put("url", params.getUrl());
        listener.onComplete(platform, Platform.ACTION_SHARE, result);
    }
}
