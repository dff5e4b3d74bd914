package com.lansosdk.box;

/** Receives the time of each frame drawn. */
public interface FrameTimeCallback {
    void onFrameTime(long timestamp);
}
