package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The preview's sound: its layers mixed in 4096-byte chunks of 44.1 kHz stereo 16-bit PCM and
 * played on an AudioTrack, kept about 100 ms ahead of the time the picture shows.
 */
final class AudioMixer {
    private static final int CHUNK = 4096;
    final List<LSOAudioLayer> layers = new CopyOnWriteArrayList<>();
    private final byte[] chunk = new byte[CHUNK];
    private final byte[] scratch = new byte[CHUNK];
    private AudioTrack track;
    private volatile boolean paused = true;
    private volatile boolean exporting = false;
    private volatile long timeUs = 0;
    private long writtenUs = 0;

    void addLayer(LSOAudioLayer layer) {
        layers.add(layer);
    }

    void setPaused(boolean pause) {
        paused = pause;
        for (LSOAudioLayer layer : layers) {
            layer.paused = pause;
        }
        if (track != null) {
            if (pause) {
                track.pause();
            } else {
                track.play();
            }
        }
    }

    void setExporting(boolean export) {
        exporting = export;
        for (LSOAudioLayer layer : layers) {
            layer.setExporting(export);
        }
    }

    /** The time the picture shows; the sound jumps there when it is more than 200 ms away. */
    void updateTimeUs(long us) {
        timeUs = us;
    }

    /** Writes the chunks that keep the sound up to 100 ms ahead of the picture. */
    synchronized void process() {
        if (paused || exporting || layers.isEmpty()) {
            return;
        }
        long now = timeUs;
        if (Math.abs(writtenUs - now) > 200000) {
            writtenUs = now;
        }
        if (track == null) {
            int min = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 4), AudioTrack.MODE_STREAM);
            track.play();
        }
        while (writtenUs < now + 100000) {
            java.util.Arrays.fill(chunk, (byte) 0);
            for (LSOAudioLayer layer : layers) {
                layer.mixInto(chunk, writtenUs, scratch);
            }
            track.write(chunk, 0, CHUNK, AudioTrack.WRITE_NON_BLOCKING);
            writtenUs += CHUNK * 1000000L / 176400;
        }
    }

    synchronized void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
