/*
 * Stores each frame time as the runnable's current time, then refreshes its layers and checks
 * progress, in that order.
 */
package com.lansosdk.box;

/**
 * oneDo Layer的回调.
 *
 */
final class VideoOneDoTickListener implements FrameTimeCallback {
    private VideoOneDoRunnable runnable;

    VideoOneDoTickListener(VideoOneDoRunnable target) {runnable = target;}

    @Override
    public final void onFrameTime(long timestamp) {
        runnable.currentTime = timestamp;
        runnable.updateLayers();
        runnable.checkProgress();
    }
}
