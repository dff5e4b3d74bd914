/*
 * Callback receiving a DrawPad and an int code for an error.
 */
package com.lansosdk.box;

public interface onDrawPadErrorListener {
    void onError(DrawPad pad, int what);
}
