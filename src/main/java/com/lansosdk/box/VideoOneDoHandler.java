/*
 * Relays messages on the given looper to a VideoOneDoRunnable held by weak reference: code 312
 * reports an error with arg1, 302 reports play start, 304 reports play stop, and other codes are
 * ignored. Once the runnable has been collected, each message is logged and dropped.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class VideoOneDoHandler extends Handler {
    private final WeakReference<VideoOneDoRunnable> runnableRef;

    private VideoOneDoRunnable owner;

    public VideoOneDoHandler(VideoOneDoRunnable sender, VideoOneDoRunnable runnable, Looper tl) {
        super(tl);
        owner = sender;
        runnableRef = new WeakReference<>(runnable);
    }
    @Override
    public final void handleMessage(Message msg) {

        VideoOneDoRunnable target = runnableRef.get();

        if (target == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        obtainMessage();

        switch (msg.what) {
            case 312:
                target.notifyOnError(msg.arg1);
                break;
            case 302:
                target.notifyOnPlayStart();
                break;
            case 304:
                target.notifyOnPlayStop();
                break;
            default:
                break;
        }
    }
}
