/*
 * Singleton for navigation: login starts LoginActivity directly, while web pages are opened by
 * posting a RedirectEvent.
 */
package com.up72.childrendub.manager;

import android.content.Context;
import android.content.Intent;

import com.up72.childrendub.event.RedirectEvent;
import com.up72.childrendub.ui.login.LoginActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 页面跳转
 */
public class RouteManager {
    private static final RouteManager instance = new RouteManager();

    public static RouteManager getInstance() {
        return instance;
    }

    public void toLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * 在主界面的 WebView 中打开网页
     */
    public void toWebView(Context context, String url) {
        // The page opens only if some registered EventBus subscriber handles RedirectEvent.
        EventBus.getDefault().post(new RedirectEvent(url));
    }
}
