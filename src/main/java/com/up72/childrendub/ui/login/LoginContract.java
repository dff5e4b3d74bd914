/*
 * Declares the login screen's contract: the presenter takes credentials through login, and the
 * view receives field errors, success, failure and loading state as callbacks.
 */
package com.up72.childrendub.ui.login;

import android.support.annotation.NonNull;

import com.up72.childrendub.base.BasePresenter;
import com.up72.childrendub.base.BaseView;

/**
 * 登录
 */
public interface LoginContract {

    interface View extends BaseView {

        void onUserError(@NonNull String msg);

        void onPasswordError(@NonNull String msg);

        void onLoginSuccess();

        void onLoginFailure(@NonNull String msg);

        public void loading(boolean isLoading);
    }

    interface Presenter extends BasePresenter {

        void login(String userName, String passWord);
    }
}
