/*
 * Event carrying one public flag telling whether login holds.
 */
package com.up72.childrendub.event;

public class LoginEvent {
    public boolean isLogin;

    public LoginEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }
}
