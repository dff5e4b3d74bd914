/*
 * Stores each seek timestamp as the runnable's current time, then refreshes its layers and checks
 * progress, in that order.
 */
package com.lansosdk.box;

final class VideoOneDoSeekListener implements TimestampCallback {
    private VideoOneDoRunnable runnable;

    VideoOneDoSeekListener(VideoOneDoRunnable target) {runnable = target;}
    @Override public final void onTimestamp(long timestamp){
        runnable.currentTime = timestamp;
        runnable.updateLayers();
        runnable.checkProgress();
    }
}
