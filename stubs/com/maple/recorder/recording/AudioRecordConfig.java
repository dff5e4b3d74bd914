package com.maple.recorder.recording;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Stand-in: the microphone settings; Default is 44.1 kHz mono 16-bit PCM from the microphone.
 */
public class AudioRecordConfig {
    final int source;
    final int sampleRate;
    final int channelConfig;
    final int audioFormat;

    AudioRecordConfig(int source, int sampleRate, int channelConfig, int audioFormat) {
        this.source = source;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    public static class Default extends AudioRecordConfig {
        public Default() {
            super(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
    }
}
