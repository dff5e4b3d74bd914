/*
 * Callback receiving a DrawPad and the current time it reports.
 */
package com.lansosdk.box;

public interface onDrawPadProgressListener {
    void onProgress(DrawPad pad, long currentTimeUs);
}
