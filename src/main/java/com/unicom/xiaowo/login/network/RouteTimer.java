/*
 * A main-looper timer that reports failure after TIMEOUT_MS milliseconds unless cancel removes it
 * first.
 */
package com.unicom.xiaowo.login.network;

import android.os.Handler;
import android.os.Looper;

/**
 * 请求数据网络的超时：到时仍未拿到网络则回调失败
 */
class RouteTimer implements Runnable {
    static final long TIMEOUT_MS = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CellularNetworkManager manager;
    private final ResultCallback callback;

    RouteTimer(CellularNetworkManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    void start() {
        handler.postDelayed(this, TIMEOUT_MS);
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // The field is cleared only if it still points at this timer, so a newer request's timer
        // stays; clearing it also makes a late CellularCallback report nothing.
        if (manager.timeoutTask == this) {
            manager.timeoutTask = null;
        }
        if (callback != null) callback.onResult(false, null);
    }
}
