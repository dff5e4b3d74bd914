/*
 * Runs on the looper passed in. Each MSG_THUMBNAIL becomes notifyThumbnail with its Bitmap, and
 * each MSG_COMPLETED becomes notifyCompleted on target. Other message codes are ignored, and the
 * sender argument is not kept.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Delivers ThumbnailDecoder's messages on the listener's looper: 201 a bitmap, 202 the end. */
class ThumbnailHandler extends Handler {
    private final ThumbnailDecoder target;

    ThumbnailHandler(ThumbnailDecoder sender, ThumbnailDecoder target, Looper looper) {
        super(looper);
        this.target = target;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ThumbnailDecoder.MSG_THUMBNAIL) {
            target.notifyThumbnail((Bitmap) msg.obj);
        } else if (msg.what == ThumbnailDecoder.MSG_COMPLETED) {
            target.notifyCompleted();
        }
    }
}
