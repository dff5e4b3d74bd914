package com.lansosdk.videoeditor;

import android.content.Context;

import com.lansosdk.box.OnAudioPadExecuteCompletedListener;
import com.lansosdk.box.onAudioPadThreadProgressListener;

// SKELETON: issue 4 writes the mix.
public class AudioPadExecute {
    public AudioPadExecute(Context context, String videoPath, boolean mixVideoAudio) throws Exception {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public void addAudioLayer(String path) {
    }

    public void setOnAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
    }

    public void setOnAudioPadCompletedListener(OnAudioPadExecuteCompletedListener listener) {
    }

    public boolean start() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public long getDurationUs() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }
}
