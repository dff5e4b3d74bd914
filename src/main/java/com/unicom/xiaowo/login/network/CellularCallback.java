/*
 * When the system hands over a network for the request, this stops the manager's pending timeout
 * and reports success with that network.
 */
package com.unicom.xiaowo.login.network;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * 数据网络可用时停止超时计时并回调成功
 */
class CellularCallback extends ConnectivityManager.NetworkCallback {
    private final CellularNetworkManager manager;
    private final ResultCallback callback;

    CellularCallback(CellularNetworkManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onAvailable(Network network) {
        // The timer field acts as a claim: if it is already null, for example after RouteTimer.run
        // cleared it, this returns and no second result is sent.
        RouteTimer timer = manager.timeoutTask;
        if (timer != null) {
            timer.cancel();
            manager.timeoutTask = null;
        } else {
            return;
        }
        if (callback != null) callback.onResult(true, network);
    }
}
