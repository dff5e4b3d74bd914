/*
 * Stores each presentation time as the runnable's current time and checks progress, without
 * refreshing the layers.
 */
package com.lansosdk.box;

final class VideoTimeListener implements TimeCallback {
    private VideoOneDoRunnable runnable;
    VideoTimeListener(VideoOneDoRunnable target) {runnable = target;}

    @Override
    public final void onTime(long presentTime) {
        runnable.currentTime = presentTime;
        runnable.checkProgress();
    }
}
