/*
 * Keeps the current user as one Gson JSON string in a private SharedPreferences file and parses it
 * again on every read. Being logged in means the stored token is non-empty.
 */
package com.up72.childrendub.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.up72.childrendub.UP72Application;
import com.up72.childrendub.event.LoginEvent;
import com.up72.childrendub.model.UserModel;

import org.greenrobot.eventbus.EventBus;

/**
 * 当前用户，保存在 SharedPreferences；登录、退出时发出 LoginEvent
 */
public class UserManager {
    private static final String KEY = "user";
    private static UserManager instance;
    private final Gson gson = new Gson();

    /**
     * Lazy singleton; synchronized so concurrent first calls create only one instance.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        // Depends on UP72Application.onCreate having set the static application.
        return UP72Application.application.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    /**
     * 未登录时为空用户
     */
    public UserModel getUserModel() {
        // With nothing stored the string is null and Gson returns null, so an empty model is
        // returned; isLogin then sees a null token.
        UserModel model = gson.fromJson(preferences().getString(KEY, null), UserModel.class);
        return model == null ? new UserModel() : model;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(getUserModel().getToken());
    }

    /**
     * 服务端不返回密码：同一手机号重新登录时保留已保存的密码，供下次自动登录
     */
    public void save(UserModel model) {
        UserModel saved = getUserModel();
        // Example: saved {telephone 138…, pwd "a"}, new {telephone same, pwd empty} keeps "a"; a
        // different phone number keeps the empty password.
        if (TextUtils.isEmpty(model.getPwd()) && TextUtils.equals(model.getTelephone(), saved.getTelephone())) {
            model.setPwd(saved.getPwd());
        }
        // apply writes in the background, but the LoginEvent is posted at once, and later reads on
        // this object already see the new value.
        preferences().edit().putString(KEY, gson.toJson(model)).apply();
        EventBus.getDefault().post(new LoginEvent(true));
    }

    public void logout() {
        preferences().edit().remove(KEY).apply();
        EventBus.getDefault().post(new LoginEvent(false));
    }
}
