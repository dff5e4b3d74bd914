/*
 * Carries a url; RouteManager.toWebView posts it on the default EventBus.
 */
package com.up72.childrendub.event;

/**
 * 主界面 WebView 跳转到 url
 */
public class RedirectEvent {
    private String url;

    public RedirectEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
