package com.lansosdk.videoeditor;

import android.content.Context;

import com.lansosdk.box.AudioPad;
import com.lansosdk.box.FileAudioLayer;
import com.lansosdk.box.OnAudioPadExecuteCompletedListener;
import com.lansosdk.box.onAudioPadThreadProgressListener;

import java.io.File;

/**
 * Mixes audio files onto a video into a new mp4 in the cache folder: the video's picture unchanged
 * with the mixed sound. Runs on AudioPad; the listeners are called on the looper of the thread that
 * made this object, or on the main one.
 */
public class AudioPadExecute {

    private final AudioPad pad;

    /**
     * @param muteVideoAudio true leaves the video's own sound out of the mix, false mixes it in.
     * @throws Exception when the file holds no video.
     */
    public AudioPadExecute(Context context, String videoPath, boolean muteVideoAudio) throws Exception {
        MediaInfo info = new MediaInfo(videoPath);
        if (!info.prepare() || !info.hasVideo()) {
            throw new Exception("AudioPadExecute: no video in " + videoPath);
        }
        String dstPath = new File(context.getCacheDir(), "audiopad_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        pad = new AudioPad(videoPath, info.getDurationUs(), dstPath);
        if (!muteVideoAudio && info.hasAudio()) {
            pad.addAudioLayer(videoPath);
        }
    }

    /** @return the layer, to set its volume, range or looping; null when the file can't be read. */
    public FileAudioLayer addAudioLayer(String path) {
        return pad.addAudioLayer(path);
    }

    public void setOnAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
        pad.setOnAudioPadThreadProgressListener(listener);
    }

    public void setOnAudioPadCompletedListener(OnAudioPadExecuteCompletedListener listener) {
        pad.setOnAudioPadCompletedListener(listener);
    }

    public boolean start() {
        return pad.start();
    }

    public long getDurationUs() {
        return pad.getDurationUs();
    }
}
