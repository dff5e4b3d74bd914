/*
 * Checks that a file-backed PCM layer mixes its samples into chunks pushed to it, scaled by its
 * volume and clipped to the 16-bit range. It also checks that the layer plays a set range once or
 * in a loop, and that it starts again after a reset. Each test writes raw 16-bit little-endian
 * stereo PCM to a temp file and drives the layer in one of two ways: by calling samplesInput
 * directly, or through a SilentAudioLayer clock that pushes one chunk per writeNextChunk. What
 * reaches a FirstSamples sink added downstream is then compared with the expected samples.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileAudioLayerTest {

    /** Keeps each chunk's time and its first three samples. */
    private static class FirstSamples implements IAudioLayerInput {
        /**
         * Each entry is {time in µs, sample 0, sample 1, sample 2}, taken when the chunk arrives,
         * so later changes to a reused chunk array don't alter what was recorded.
         */
        final List<long[]> got = new ArrayList<>();

        @Override
        public void samplesInput(byte[] chunk, long presentationTimeUs) {
            got.add(new long[] {presentationTimeUs, LanSongAudio.sample(chunk, 0), LanSongAudio.sample(chunk, 2), LanSongAudio.sample(chunk, 4)});
        }
    }

    /**
     * Returns the path of a temp file holding that many stereo frames of 16-bit little-endian
     * samples. With a pattern, sample i is pattern[i % length]; with null it is i / 4, so both
     * samples of frame f hold f / 2 (frame 10 gives 5).
     */
    private static String pcmFile(int frames, int[] pattern) throws Exception {
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames * 2; i++) {
            int v = pattern == null ? i / 4 : pattern[i % pattern.length];
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File file = File.createTempFile("layer", ".pcm", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file.getPath();
    }

    @Test
    public void mixesTheFileAtItsVolumeIntoTheChunkClippedTo16Bits() throws Exception {
        // The pattern puts 10000 in every left sample and -10000 in every right one, so at volume
        // 0.5 the file adds +5000 or -5000.
        FileAudioLayer layer = new FileAudioLayer(pcmFile(2048, new int[] {10000, -10000}), 1000000);
        layer.setVolume(0.5f);
        layer.setStartOffsetUs(10000);
        FirstSamples out = new FirstSamples();
        layer.addLayer(out);
        // 4096 bytes is 1024 stereo frames, about 23219 µs at 44100 Hz, so 33219 below is the time
        // of the chunk that follows the one at 10000.
        byte[] chunk = new byte[4096];
        chunk[0] = 0x30; // 30000
        chunk[1] = 0x75;
        chunk[2] = (byte) 0xd0; // -30000
        chunk[3] = (byte) 0x8a;
        chunk[4] = 100;
        layer.samplesInput(chunk, 10000);
        layer.samplesInput(chunk, 33219);

        // The same array goes in twice, so the third sample reading 100 + 5000 rather than 100 +
        // 10000 shows the first call left it unchanged; in the second call 30000 + 5000 clips to
        // 32767 and -30000 - 5000 to -32768.
        assertEquals(30000, out.got.get(0)[1]);
        assertEquals(32767, out.got.get(1)[1]);
        assertEquals(-32768, out.got.get(1)[2]);
        assertEquals(100 + 5000, out.got.get(1)[3]);
    }

    @Test
    public void playsItsRangeOnceOrLooping() throws Exception {
        // Each sample of the one-second file holds its frame number halved.
        String path = pcmFile(44100, null);
        FileAudioLayer once = new FileAudioLayer(path, 1000000);
        FileAudioLayer looping = new FileAudioLayer(path, 1000000);
        SilentAudioLayer clock = new SilentAudioLayer(2000000);
        FirstSamples onceOut = new FirstSamples();
        FirstSamples loopOut = new FirstSamples();
        for (FileAudioLayer layer : new FileAudioLayer[] {once, looping}) {
            layer.setRangeUs(500000, 1000000);
            clock.addLayer(layer);
        }
        looping.setLooping(true);
        once.addLayer(onceOut);
        looping.addLayer(loopOut);
        while (clock.writeNextChunk()) {
        }

        // The first chunk is skipped. For each later chunk the looping layer should read file time
        // 500000 + t % 500000: t = 600000 gives file time 600000, frame 26460, sample 13230 within
        // 1. The one-shot layer matches this only before 500000 and is silent after.
        for (int n = 1; n < loopOut.got.size(); n++) {
            long t = loopOut.got.get(n)[0];
            long fileUs = 500000 + t % 500000;
            assertEquals("loop at " + t, fileUs * 44100 / 2000000.0, loopOut.got.get(n)[1], 1);
            assertEquals("once at " + t, t < 500000 ? fileUs * 44100 / 2000000.0 : 0, onceOut.got.get(n)[1], 1);
        }
        // Both layers hang off one clock, so each should get exactly one chunk per clock step.
        assertEquals(onceOut.got.size(), loopOut.got.size());
    }

    @Test
    public void aResetLayerPlaysFromItsStartAgain() throws Exception {
        FileAudioLayer layer = new FileAudioLayer(pcmFile(44100, null), 1000000);
        SilentAudioLayer clock = new SilentAudioLayer(1000000);
        FirstSamples out = new FirstSamples();
        clock.addLayer(layer);
        layer.addLayer(out);
        clock.writeNextChunk();
        clock.writeNextChunk();
        // The clock and the layer are both reset, and old records cleared, before the clock is
        // replayed from its start.
        clock.reset();
        layer.reset();
        out.got.clear();
        while (clock.writeNextChunk()) {
        }

        // Within the first second, chunk time t should read file frame t * 44100 / 1e6 halved, so
        // t = 100000 expects 2205.
        for (int n = 1; n < out.got.size() && out.got.get(n)[0] < 1000000; n++) {
            long t = out.got.get(n)[0];
            assertEquals("at " + t, t * 44100 / 2000000.0, out.got.get(n)[1], 1);
        }
    }
}
