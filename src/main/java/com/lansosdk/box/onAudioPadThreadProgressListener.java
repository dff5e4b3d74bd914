/*
 * Callback receiving an AudioPad and the current time it reports.
 */
package com.lansosdk.box;

public interface onAudioPadThreadProgressListener {
    void onProgress(AudioPad pad, long currentTimeUs);
}
