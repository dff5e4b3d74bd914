package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The microphone: MicRecordThread reads it into chunkQueue as 44.1 kHz stereo 16-bit MicChunks,
 * which the owner takes; with monitoring, MicPlaybackThread takes them instead and plays them.
 */
final class MicLine {
    interface OnMicDataListener {
        /** May change a chunk's data; null drops the chunk. */
        byte[] onMicData(byte[] data);
    }

    AudioRecord audioRecord;
    volatile boolean isRunning;
    volatile boolean isPaused;
    long readCount;
    long lastReadTime;
    OnMicDataListener micDataListener;
    final Queue<MicChunk> chunkQueue = new ConcurrentLinkedQueue<>();
    AudioTrack audioPlayer;
    float volume = 1.0f;
    private Thread recordThread;
    private Thread playbackThread;

    /** Starts reading, and returns once the recorder runs (at most half a second). */
    void start(boolean monitor) {
        isRunning = true;
        if (monitor) {
            int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
            audioPlayer.play();
            playbackThread = new MicPlaybackThread(this);
            playbackThread.start();
        }
        synchronized (MicLine.class) {
            recordThread = new MicRecordThread(this);
            recordThread.start();
            try {
                MicLine.class.wait(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the threads and waits for them, at most a second each. */
    void stop() {
        isRunning = false;
        for (Thread thread : new Thread[]{recordThread, playbackThread}) {
            if (thread != null) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    void writeSample(byte[] data) {
        if (data != null) {
            audioPlayer.write(data, 0, data.length);
        }
    }

    /** Wakes whoever waits on MicLine.class for a recorder's state (started, a chunk, ended). */
    static void notifyRecorderState() {
        synchronized (MicLine.class) {
            MicLine.class.notifyAll();
        }
    }

    /** Mono 16-bit samples of src to stereo in dst, each sample on both channels. */
    static void convertSamples(byte[] dst, byte[] src, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            dst[2 * i] = dst[2 * i + 2] = src[i];
            dst[2 * i + 1] = dst[2 * i + 3] = src[i + 1];
        }
    }
}
