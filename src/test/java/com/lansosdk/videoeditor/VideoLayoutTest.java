/*
 * Runs VideoLayout.executeLayoutScale2Video on two AVC inputs and inspects what reaches the muxer.
 * TimedExtractor gives each track's samples timestamps 40 ms apart, and RecordingMuxer appends
 * every written sample to the static samples list before passing it on. setUp registers
 * pass-through codecs and the inputs, and layout() composes a full-frame material with a small
 * overlay. The tests then check frame timestamps, audio passthrough, progress delivery on the main
 * looper and the failure path.
 */
package com.lansosdk.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoLayoutTest.TimedExtractor.class, VideoLayoutTest.RecordingMuxer.class})
public class VideoLayoutTest {
    // FRAME is one W x H frame at 1.5 bytes per pixel: 32 * 16 * 3 / 2 = 768; muxed samples of
    // that size are counted as video.
    static final int W = 32, H = 16, FRAME = W * H * 3 / 2, SAMPLE = 64, FRAMES = 5;
    /** Muxed samples: {track, ptsUs, size}. */
    static final List<long[]> samples = new ArrayList<>();

    /** Each sample of a track lasts 40 ms. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Per-track count of samples already advanced past, indexed by track index.
         */
        private final int[] read = new int[4];

        @Implementation
        protected boolean advance() {
            // Counts the sample being left before moving on, so the next getSampleTime sees the
            // raised count.
            read[getSampleTrackIndex()]++;
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            // The nth sample of a track reads as n * 40 ms (0, 40000, 80000 µs and so on),
            // independent of the other tracks.
            return read[getSampleTrackIndex()] * 40000L;
        }
    }

    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                                                    long ptsUs, int flags) {
            samples.add(new long[]{track, ptsUs, size});
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, ptsUs, flags);
        }
    }

    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        // samples is static and filled by the shadow, so it must be emptied before each test.
        samples.clear();
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // Decoder buffers hold one 64-byte input sample and encoder buffers one full frame, and
        // both copy input to output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy));
        addVideo("/m/material.mp4", 64, 32, FRAMES);
        // The overlay runs three times as long as the material (600 ms against 200 ms) and carries
        // the only audio track.
        addVideo("/m/record.mp4", 16, 16, 3 * FRAMES);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10);
        // 30 bytes of audio with a 10-byte maximum input size, which the first test expects at the
        // muxer as three 10-byte samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/record.mp4"), audio, new byte[30]);
    }

    private static void addVideo(String path, int w, int h, int frames) {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        f.setLong(MediaFormat.KEY_DURATION, frames * 40000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[frames * SAMPLE]);
    }

    private static VideoLayoutParam param(String video, int x, int y, int w, int h) {
        VideoLayoutParam p = new VideoLayoutParam();
        p.video = video;
        p.x = x;
        p.y = y;
        p.scaleW = w;
        p.scaleH = h;
        return p;
    }

    private String layout(String overlay) {
        VideoLayout layout = new VideoLayout();
        layout.setOnProgressListener((editor, percent) -> {
            // Every progress callback must arrive on the main looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            progress.add(percent);
        });
        // The overlay at (20, 8), scaled to 8x4, ends at (28, 12), inside the 32x16 output.
        return layout.executeLayoutScale2Video(W, H, param("/m/material.mp4", 0, 0, W, H), param(overlay, 20, 8, 8, 4));
    }

    @Test
    public void twoVideosGiveOneFramePerFrameOfTheFirstWithTheAudio() {
        String path = layout("/m/record.mp4");
        assertTrue(new File(path).exists());
        List<Long> videoPts = new ArrayList<>();
        int audio = 0;
        for (long[] s : samples) {
            // Samples are told apart by size: FRAME bytes is video, and anything else must be a
            // 10-byte audio sample.
            if (s[2] == FRAME) {
                videoPts.add(s[1]);
            } else {
                assertEquals(10, s[2]);
                audio++;
            }
        }
        // Five timestamps, one per material frame, though the overlay has fifteen: the output
        // length follows the first input.
        assertEquals(List.of(0L, 40000L, 80000L, 120000L, 160000L), videoPts);
        assertEquals(3, audio);
    }

    @Test
    public void progressReachesHundredOnTheCallersLooper() {
        layout("/m/record.mp4");
        // Progress is posted, so nothing arrives until the main looper is idled.
        assertTrue(progress.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Five frames give steps of 20 percent, from 0 up to 100.
        assertEquals(List.of(0, 20, 40, 60, 80, 100), progress);
    }

    @Test
    public void aMissingInputGivesNoPathAndReportsTheError() {
        // An overlay with no extractor track makes the layout return null and log an error naming
        // that path.
        assertNull(layout("/m/missing.mp4"));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= item.type == Log.ERROR && item.msg.contains("/m/missing.mp4");
        }
        assertTrue(reported);
    }
}
