/*
 * Tests that ThumbnailDecoder turns a described clip into bitmaps and reports how it finished,
 * with the media shadowed by Robolectric. A shadow extractor gives each sample a time so the
 * decoder can pick samples by time. The clip's track and a pass-through codec are registered
 * first; then the decoder is started, and the main looper is idled repeatedly so listener
 * callbacks arrive. Three cases are covered: a 3 s clip, a clip under half a second, and a codec
 * that throws.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThumbnailDecoderTest.TimedExtractor.class)
public class ThumbnailDecoderTest {
    /** The extractor shadow with sample times: one sample each 0.1 s. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Counts advance calls; the counter starts at zero for a new shadow.
         */
        private long sample;

        @Implementation
        protected boolean advance() {
            sample++;
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            // Sample n is stamped n * 100000 us, so 30 samples cover three seconds.
            return sample * 100000;
        }
    }

    @Test
    public void oneBitmapEachSecond() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setLong(MediaFormat.KEY_DURATION, 3000000);
        // Thirty 64-byte samples, one for each 0.1 s of the 3 s clip at 10 fps, match the 64-byte
        // buffers of the pass-through decoder.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/three.mp4"), format, new byte[30 * 64]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        final List<Bitmap> bitmaps = new ArrayList<>();
        final boolean[] done = {false};
        ThumbnailDecoder decoder = new ThumbnailDecoder("/m/three.mp4");
        decoder.setListener(new OnLanSongSDKThumbnailBitmapListener() {
            public void onThumbnailBitmap(Bitmap bitmap) {
                bitmaps.add(bitmap);
            }

            public void onCompleted(boolean finished) {
                done[0] = true;
            }
        });
        decoder.start();
        // Polls for up to 200 rounds of 50 ms, idling the main looper each time, until onCompleted
        // has run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One bitmap per second of the three-second clip.
        assertEquals(3, bitmaps.size());
        assertEquals(192, bitmaps.get(2).getWidth());
    }

    /** Describes a clip, decodes its thumbnails into bitmaps and returns how it completed, null if it never did. */
    private static Boolean completion(String path, String mime, long durationUs, List<Bitmap> bitmaps) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1280, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        // The sample count is durationUs / 100000, at 64 bytes each. For example, 300000 us gives
        // 3 samples and 2000000 gives 20.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[(int) (durationUs / 100000) * 64]);
        // A boxed Boolean so that null can mean onCompleted was never called within the polling
        // limit.
        final Boolean[] finished = {null};
        ThumbnailDecoder decoder = new ThumbnailDecoder(path);
        decoder.setListener(new OnLanSongSDKThumbnailBitmapListener() {
            public void onThumbnailBitmap(Bitmap bitmap) {
                bitmaps.add(bitmap);
            }

            public void onCompleted(boolean done) {
                finished[0] = done;
            }
        });
        decoder.start();
        // At most 100 rounds of 50 ms each, about five seconds, before null is returned.
        for (int i = 0; i < 100 && finished[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return finished[0];
    }

    @Test
    public void aClipUnderHalfASecondCompletesWithNoBitmap() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        List<Bitmap> bitmaps = new ArrayList<>();
        // 300000 us is three samples; the decoder must still report completion as TRUE, with no
        // bitmap.
        assertEquals(Boolean.TRUE, completion("/m/short.mp4", "video/avc", 300000, bitmaps));
        assertEquals(0, bitmaps.size());
    }

    @Test
    public void aClipItsDecoderFailsOnCompletesAsFailed() throws Exception {
        // The hevc decoder throws on the first sample, which must end the run with FALSE and no
        // bitmaps.
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            throw new IllegalStateException("corrupt sample");
        }));
        List<Bitmap> bitmaps = new ArrayList<>();
        assertEquals(Boolean.FALSE, completion("/m/corrupt.mp4", "video/hevc", 2000000, bitmaps));
        assertEquals(0, bitmaps.size());
    }
}
