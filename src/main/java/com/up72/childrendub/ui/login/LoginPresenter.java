/*
 * Checks an account and password, encrypts the password, and posts both as a JSON body to the
 * password-login endpoint, reporting each outcome to the view. Empty input stops before any
 * request is made. The request runs on the IO scheduler and its result is handled on the main
 * thread. There a returned user is stored with the telephone and the encrypted password, and
 * success is reported. Loading is switched on before the call and off on error or completion.
 */
package com.up72.childrendub.ui.login;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.UserModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 账号密码登录
 */
public class LoginPresenter implements LoginContract.Presenter {
    private final LoginContract.View view;

    public LoginPresenter(LoginContract.View view) {
        this.view = view;
    }

    @Override
    public void login(final String userName, String passWord) {
        // Only the first missing field is reported: a blank account returns here even if the
        // password is also empty.
        if (TextUtils.isEmpty(userName)) {
            view.onUserError("请输入账号");
            return;
        }
        if (TextUtils.isEmpty(passWord)) {
            view.onPasswordError("请输入密码");
            return;
        }
        view.loading(true);
        // psw is final so the observer can store the same encrypted form that was sent.
        final String psw = Utils.des3Encrypt(passWord);
        Map<String, String> map = new HashMap<>();
        map.put("telephone", userName);
        map.put("psw", psw);
        // The body is the map serialized by Gson, with the keys telephone and psw.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
        Task.create(LoginService.class)
                .loginByPwd(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(UserModel model) {
                        // The model is stamped with the credentials before save, so the stored
                        // user carries the account and the encrypted password.
                        model.setTelephone(userName);
                        model.setPwd(psw);
                        UserManager.getInstance().save(model);
                        view.onLoginSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.loading(false);
                        // String.valueOf turns a null message into the text "null" instead of
                        // passing null to the view.
                        view.onLoginFailure(String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onComplete() {
                        view.loading(false);
                    }
                });
    }
}
