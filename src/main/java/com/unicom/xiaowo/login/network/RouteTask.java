/*
 * A Runnable for a worker thread that asks the manager to route to the host and reports the
 * outcome with no Network object.
 */
package com.unicom.xiaowo.login.network;

import android.content.Context;

/**
 * Android 5.0 以下：在子线程打开 HIPRI 并建立到主机的路由
 */
class RouteTask implements Runnable {
    private final CellularNetworkManager manager;
    private final Context context;
    private final String hostUrl;
    private final ResultCallback callback;

    RouteTask(CellularNetworkManager manager, Context context, String hostUrl, ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.hostUrl = hostUrl;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = manager.enableHostRoute(context, hostUrl);
        // An interrupt during route setup suppresses the result, so a cancelled task reports
        // nothing.
        if (callback != null && !Thread.currentThread().isInterrupted()) {
            callback.onResult(success, null);
        }
    }
}
