package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands LSOLog's lines (message 604) to its out-listener on the looper LSOLog.init chose.
 */
class LogHandler extends Handler {
    LogHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        OnLanSongLogOutListener l = LSOLog.listener;
        if (msg.what == 604 && l != null) {
            l.onLogOut(msg.arg1, (String) msg.obj);
        }
    }
}
