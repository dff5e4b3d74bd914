package com.unicom.xiaowo.login.network;

import android.net.Network;

/**
 * 数据网络请求结果；network 在 Android 5.0 以下或失败时为 null
 */
public interface ResultCallback {
    void onResult(boolean success, Network network);
}
