/*
 * Delivers engine messages to a ListenerFeedback on the looper given at construction, mapping each
 * known message code to one notification or static dispatch call. The listener is held through a
 * weak reference, so a pending message does not keep it alive. Once the listener has been
 * collected, each message is logged and dropped.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 消息处理类
 */
public final class FeedbackHandler extends Handler {
    private final WeakReference<ListenerFeedback> listenerRef;

    private ListenerFeedback owner;

    public FeedbackHandler(ListenerFeedback sender, ListenerFeedback listener, Looper tl) {
        super(tl);
        owner = sender;
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void handleMessage(Message msg) {

        ListenerFeedback target = listenerRef.get();

        if (target == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        obtainMessage();

        // Codes: 302 progress, 303 export progress, 304 completed, 306 preview buffering (arg1 1/0),
        // 307 buffering percent, 312 error code, 313 render progress, 314 thumbnail pixels.
        switch (msg.what) {
            case 302:
                ListenerFeedback.dispatchProgress(target);
                break;
            case 303:
                target.notifyExportProgress();
                break;
            case 304:
                ListenerFeedback.dispatchCompleted(target);
                break;
            case 306:
                ListenerFeedback.dispatchPreviewBuffering(target, msg.arg1);
                break;
            case 307:
                ListenerFeedback.dispatchBuffering(target, msg.arg1);
                break;
            case 312:
                target.notifyError(msg.arg1);
                break;
            case 313:
                target.notifyRenderProgress();
                break;
            case 314:
                // The payload's bytes are copied into a new ARGB_8888 bitmap, so data must hold at
                // least width*height*4 bytes (320x180 needs 230,400); a missing payload or missing
                // data sends no thumbnail.
                EventPayload payload=(EventPayload)msg.obj;
                if(payload !=null && payload.data!=null){
                    Bitmap bm=Bitmap.createBitmap(payload.width, payload.height, Bitmap.Config.ARGB_8888);
                    bm.copyPixelsFromBuffer(ByteBuffer.wrap(payload.data));
                    target.notifyThumbnail(bm);
                }
                break;

            default:
                break;
        }
    }
}
