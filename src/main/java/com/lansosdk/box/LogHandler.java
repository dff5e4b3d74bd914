package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each line that LSOLog posts (message 604, level in arg1, text in obj) to its listener.
 */
final class LogHandler extends Handler {

    LogHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 604 && LSOLog.listener != null) {
            LSOLog.listener.onLogOut(msg.arg1, (String) msg.obj);
        }
    }
}
