/*
 * Tests AudioPadExecute, which adds audio to a video file and writes the result. Helpers register
 * the video, and optionally its own audio track, with the shadow extractor. run attaches the
 * progress and completion listeners, starts the job and polls the main looper until the completed
 * path arrives, then reads the output. Because the pass-through codecs and the muxer write samples
 * in order, the output is checked directly: stereo 16-bit PCM first, then the video bytes.
 */
package com.lansosdk.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.box.AudioPad;
import com.lansosdk.box.OnAudioPadExecuteCompletedListener;
import com.lansosdk.box.onAudioPadThreadProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shadows' codecs pass bytes through and their muxer writes the samples one after another. */
@RunWith(RobolectricTestRunner.class)
public class AudioPadExecuteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Long> progress = new ArrayList<>();
    /**
     * Set by the completion listener and used as the polling signal. It stays null until the job
     * ends.
     */
    private String completedPath;
    private Thread completedThread;

    @Test
    public void mixesTheWavAtItsVolumeOntoTheUnchangedVideo() throws Exception {
        byte[] video = media("v.mp4", 3000, null);
        // 132300 mono samples at 44100 Hz make three seconds of a sawtooth. It runs from -20000 up
        // to 19980 every 2000 samples.
        short[] wav = new short[132300];
        for (int i = 0; i < wav.length; i++) {
            wav[i] = (short) ((i % 2000) * 20 - 20000);
        }
        byte[] pcm = pcm(wav);
        File wavFile = new File(app.getCacheDir(), "voice.wav");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF....WAVEfmt ".getBytes());
        // The fmt fields are 16-byte chunk, format 1, one channel, 44100 Hz, 88200 bytes a second,
        // block align 2 and 16 bits.
        out.write(le(16, 1, 1, 44100, 88200, 2, 16));
        out.write("data".getBytes());
        out.write(pcm);
        Files.write(wavFile.toPath(), out.toByteArray());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wavFile.getPath()), audio(1, 3000000), pcm);

        AudioPadExecute execute = new AudioPadExecute(app, app.getCacheDir() + "/v.mp4", true);
        // A volume of 2 doubles each sample; the expected values below clamp the result to the
        // 16-bit range.
        execute.addAudioLayer(wavFile.getPath()).setVolume(2f);
        byte[] result = run(execute);

        // 131 blocks of 2048 shorts (1024 stereo frames each) hold 134144 frames. That is more
        // than the wav's 132300, so the tail stays zero.
        short[] expected = new short[131 * 2048];
        // Frames before 1024 are expected silent. From then on each sample is doubled, clamped and
        // copied to both channels. For example, -20000 becomes -32768 and 19980 becomes 32767.
        for (int f = 1024; f < wav.length; f++) {
            expected[2 * f] = expected[2 * f + 1] = (short) Math.max(-32768, Math.min(32767, wav[f] * 2));
        }
        assertArrayEquals(expected, samples(result, expected.length));
        // The video bytes follow the audio unchanged.
        assertArrayEquals(video, Arrays.copyOfRange(result, expected.length * 2, result.length));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(Long.valueOf(execute.getDurationUs()), progress.get(progress.size() - 1));
        // Completion must be delivered on the main looper's thread, not the worker's.
        assertSame(Looper.getMainLooper().getThread(), completedThread);
    }

    @Test
    public void anUnreadableFileIsLeftOutOfTheVideosOwnSound() throws Exception {
        // One second of stereo, 44100 frames; the cast to short wraps values past the 16-bit
        // range.
        short[] own = new short[2 * 44100];
        for (int i = 0; i < own.length; i++) {
            own[i] = (short) (i * 3);
        }
        byte[] video = media("w.mp4", 500, pcm(own));
        AudioPadExecute execute = new AudioPadExecute(app, app.getCacheDir() + "/w.mp4", false);
        // addAudioLayer returns null for a file that can't be read, and the job then keeps only
        // the video's own sound.
        assertNull(execute.addAudioLayer(app.getCacheDir() + "/missing.wav"));
        byte[] result = run(execute);

        short[] expected = new short[131 * 2048];
        // Like the first test, the first 1024 frames (2048 shorts) are expected silent. Then the
        // video's own samples follow unchanged, and the rest is zero.
        System.arraycopy(own, 2048, expected, 2048, own.length - 2048);
        assertArrayEquals(expected, samples(result, expected.length));
        assertEquals(expected.length * 2 + video.length, result.length);
    }

    private byte[] media(String name, int size, byte[] ownAudio) throws Exception {
        byte[] video = new byte[size];
        // A fixed seed makes the video bytes the same on every run, so the output can be compared
        // byte for byte.
        new java.util.Random(7).nextBytes(video);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video);
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 3000000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, video);
        // A second track on the same path serves as the video's own audio when one is given.
        if (ownAudio != null) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), audio(2, 1000000), ownAudio);
        }
        return video;
    }

    private byte[] run(AudioPadExecute execute) throws Exception {
        execute.setOnAudioPadThreadProgressListener(new onAudioPadThreadProgressListener() {
            @Override
            public void onProgress(AudioPad pad, long timeUs) {
                progress.add(timeUs);
            }
        });
        execute.setOnAudioPadCompletedListener(new OnAudioPadExecuteCompletedListener() {
            @Override
            public void onCompleted(String path) {
                completedPath = path;
                completedThread = Thread.currentThread();
            }
        });
        assertTrue(execute.start());
        // Polls up to 1000 rounds of 20 ms, idling the main looper each round, since completion is
        // delivered there.
        for (int i = 0; i < 1000 && completedPath == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Files.readAllBytes(new File(completedPath).toPath());
    }

    private static MediaFormat audio(int channels, long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    private static byte[] pcm(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    private static byte[] le(int fmtSize, int format, int channels, int rate, int byteRate, int align, int bits) {
        // Packs the 20-byte body of a WAV fmt chunk as little-endian fields, in header order.
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(fmtSize).putShort((short) format)
                .putShort((short) channels).putInt(rate).putInt(byteRate).putShort((short) align).putShort((short) bits).array();
    }

    /**
     * Reads only the first count shorts, little-endian, leaving the video bytes that follow.
     */
    private static short[] samples(byte[] bytes, int count) {
        short[] out = new short[count];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }
}
