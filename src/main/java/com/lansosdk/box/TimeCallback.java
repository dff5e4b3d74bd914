package com.lansosdk.box;

/** Receives a presentation time. */
public interface TimeCallback {
    void onTime(long presentTime);
}
