/*
 * Callback receiving a DrawPad and current time through onThreadProgress.
 */
package com.lansosdk.box;

public interface onDrawPadThreadProgressListener {
    void onThreadProgress(DrawPad pad, long currentTimeUs);
}
