/*
 * Flags telling whether the wechat, weibo and qq sign-in options are open. The getters use a get
 * prefix rather than is, and toString lists all three flags.
 */
package com.up72.childrendub.model;

public class ThirdLoginModel {

    boolean wechatOpen;
    boolean weiboOpen;
    boolean qqOpen;

    public boolean getWechatOpen() {
        return wechatOpen;
    }

    public void setWechatOpen(boolean wechatOpen) {
        this.wechatOpen = wechatOpen;
    }

    public boolean getWeiboOpen() {
        return weiboOpen;
    }

    public void setWeiboOpen(boolean weiboOpen) {
        this.weiboOpen = weiboOpen;
    }

    public boolean getQqOpen() {
        return qqOpen;
    }

    public void setQqOpen(boolean qqOpen) {
        this.qqOpen = qqOpen;
    }

    @Override
    public String toString() {
        return "ThirdLoginModel{" +
                "wechatOpen=" + wechatOpen +
                ", weiboOpen=" + weiboOpen +
                ", qqOpen=" + qqOpen +
                '}';
    }
}
