package com.lansosdk.box;

/**
 * Receives a single timestamp. VideoOneDoSeekListener implements it to drive progress.
 */
public interface TimestampCallback {
    /**
     * @param timestamp 时间戳
     */
    public void onTimestamp(long timestamp);
}
