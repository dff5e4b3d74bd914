/*
 * Mixes one sound file into 16-bit chunks by composition time. mixInto turns the time into a byte
 * offset in the PCM that pcmData decodes once and caches, copies the overlapping bytes into
 * scratch (wrapping when looping) and adds them to the chunk at the layer's volume. paused and
 * exporting are volatile, so another thread can silence the layer between mixes.
 */
package com.lansosdk.box;

import java.io.File;
import java.nio.file.Files;

/**
 * One sound of a composition in the preview's mixer: its file from a time of the composition, at
 * its volume, once or looping. Its 44.1 kHz stereo PCM is decoded on first use.
 */
public class LSOAudioLayer {
    private final String filePath;
    private final long originalDurationUs;
    private long startTimeOfComp = 0;
    private boolean looping = false;
    private float volume = 1.0f;
    private byte[] pcm;
    volatile boolean paused;
    volatile boolean exporting = false;

    public LSOAudioLayer(String path, long durationUs, boolean startPaused) {
        filePath = path;
        originalDurationUs = durationUs;
        paused = startPaused;
    }

    public LSOAudioLayer(AudioFileSource source, boolean startPaused) {
        // aDuration is in seconds; multiplying by 1000000 gives us.
        this(source.filePath, (long) (source.aDuration * 1000000L), startPaused);
    }

    public void setStartTimeOfComp(long us) {
        startTimeOfComp = us;
    }

    public void pause() {
        paused = true;
    }

    public void setExporting(boolean export) {
        exporting = export;
    }

    public void enableLooping() {
        looping = true;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getOriginalDurationUs() {
        return originalDurationUs;
    }

    public long getStartTimeOfComp() {
        return startTimeOfComp;
    }

    public float getAudioVolume() {
        return volume;
    }

    public void setAudioVolume(float value) {
        volume = value;
    }

    public boolean isLooping() {
        return looping;
    }

    /** Mixes this layer's sound at composition time us into the 16-bit chunk. */
    void mixInto(byte[] chunk, long us, byte[] scratch) {
        // An empty or under-4-byte PCM holds no whole stereo frame, so the chunk is left
        // untouched.
        if (paused || exporting || us < startTimeOfComp || pcmData().length < 4) {
            return;
        }
        // 176400 bytes per second is 44100 samples times 2 channels times 2 bytes, and masking
        // with ~3 snaps to a whole frame; for example 1000001 us past the start gives 176400.17,
        // so 176400.
        long pos = (us - startTimeOfComp) * 176400 / 1000000 & ~3L;
        if (looping) {
            pos %= pcm.length;
        }
        // Zeroing scratch makes the bytes past a non-looping sound's end add silence; scratch must
        // be at least chunk.length.
        java.util.Arrays.fill(scratch, (byte) 0);
        for (int i = 0; i < chunk.length && pos < pcm.length; i++, pos++) {
            scratch[i] = pcm[(int) pos];
            if (looping && pos == pcm.length - 1) {
                // The loop's pos++ then brings this to 0, the sound's first byte.
                pos = -1;
            }
        }
        LanSongAudio.mixSamples(scratch, chunk, volume, chunk);
    }

    /**
     * Synchronized so the file is decoded once; pcm is set to empty first, so a failed decode is
     * not retried on later chunks.
     */
    private synchronized byte[] pcmData() {
        if (pcm == null) {
            pcm = new byte[0];
            File tmp = new File(FileUtils2.createTempPath());
            try {
                if (filePath != null && AudioPad.decodeToPcm(filePath, tmp.getPath()) > 0) {
                    pcm = Files.readAllBytes(tmp.toPath());
                }
            } catch (Exception e) {
                LSOLog.e("LSOAudioLayer: can't read " + filePath, e);
            }
            tmp.delete();
        }
        return pcm;
    }
}
