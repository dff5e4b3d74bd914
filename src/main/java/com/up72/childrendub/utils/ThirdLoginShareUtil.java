/*
 * Shares a ShareModel through the JShare SDK and shows a toast for success, failure or cancel.
 * After a successful share, it tells the server about the share using the current user's token.
 * login only checks whether one-tap verification is available on the current network.
 */
package com.up72.childrendub.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.up72.childrendub.R;
import com.up72.childrendub.UP72Application;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.ShareModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.ui.UploadService;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * 分享处理
 */
public class ThirdLoginShareUtil {
    private static final String TAG = "ThirdLoginShareUtil";

    /**
     * 分享
     */
    public static void share(final ShareModel shareModel, String platform, int formatType) {
        // The share type decides which of the fields below the platform uses.
        final ShareParams shareParams = new ShareParams();
        shareParams.setShareType(formatType);
        shareParams.setTitle(shareModel.getTitle());
        shareParams.setText(shareModel.getText());
        shareParams.setUrl(shareModel.getUrl());
        shareParams.setImageUrl(shareModel.getIconURL());
        // When there is no icon URL, the launcher icon bitmap is sent as image data instead, while
        // the empty image URL is still set.
        if (TextUtils.isEmpty(shareModel.getIconURL())) {
            shareParams.setImageData(BitmapFactory.decodeResource(UP72Application.application.getResources(), R.mipmap.ic_launcher));
        }
        JShareInterface.share(platform, shareParams, new PlatActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                //分享回调，完成分享
                UP72Application.application.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UP72Application.application, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                });
                // Only a completed share reaches the server; an error or a cancel is never
                // reported.
                share(shareModel.getShareType());
            }

            @Override
            public void onError(Platform platform, int i, int i1, final Throwable throwable) {
                UP72Application.application.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UP72Application.application, "分享失败 ： " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                //取消分享回调
                UP72Application.application.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UP72Application.application, "取消分享", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Reports a share to the server. A null or empty shareType calls the untyped endpoint, and any
     * other value calls the typed one. The response is ignored and errors are only logged.
     */
    public static void share(String shareType) {
        UploadService uploadService = Task.create(UploadService.class);
        // Reads the token from the current user model, so a user must already be held by
        // UserManager.
        String token = UserManager.getInstance().getUserModel().getToken();
        Observable<Object> observable;
        if (TextUtils.isEmpty(shareType)) {
            observable = uploadService.share(token);
        } else {
            observable = uploadService.shareWithType(token, shareType);
        }
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            public void onSubscribe(Disposable d) {

            }

            public void onNext(Object value) {

            }

            public void onError(Throwable e) {
                Log.e(TAG, "onError: " + e.getMessage());
            }

            public void onComplete() {
                Log.e(TAG, "onComplete: ");
            }
        });
    }

    public static void login(Context context) {
        // When verification is not supported, a toast is shown and the method returns.
        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(context);
        if (!verifyEnable) {
            Toast.makeText(context, "当前网络环境不支持认证", Toast.LENGTH_SHORT).show();
            return;
        }
    }


}
