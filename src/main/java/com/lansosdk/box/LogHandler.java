package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands LSOLog's message 604 (arg1 = level, obj = text) to the log listener on its looper.
 */
final class LogHandler extends Handler {
    LogHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        OnLanSongLogOutListener listener = LSOLog.listener;
        if (msg.what == 604 && listener != null) {
            listener.onLogOut(msg.arg1, (String) msg.obj);
        }
    }
}
