/*
 * Runs a DrawPad with a video layer and an MVCacheLayer over registered clips, and checks the
 * times, on the pad's clock, at which the MV layer restarts its loop. It also checks that an MV
 * layer whose file can't be opened can still be added. Both codecs copy input to output, and MV
 * frames come from bitmaps registered with the metadata retriever at 0 and 80 ms. Output goes to a
 * JUnit temporary folder.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.lansosdk.videoeditor.VideoLayoutTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoLayoutTest.TimedExtractor.class)
public class MVCacheLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anMvLayerOnAPadPlaysItsFramesByThePadsClockAndLoops() throws Exception {
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // The decoder and encoder share the copying function but use different buffer sizes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(768, 768, copy));
        // The pad's first video: 10 frames of 40 ms. The MV: 2 frames of 80 ms (12.5 fps).
        MediaFormat material = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 16);
        material.setLong(MediaFormat.KEY_DURATION, 400000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/material.mp4"), material, new byte[640]);
        MediaFormat mv = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4, 4);
        mv.setLong(MediaFormat.KEY_DURATION, 160000L);
        mv.setFloat(MediaFormat.KEY_FRAME_RATE, 12.5f);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/mv.mp4"), mv, new byte[128]);
        // Registers one blank 4x4 bitmap per MV frame time, at 0 and 80000 µs.
        for (long t = 0; t < 160000L; t += 80000L) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("/m/mv.mp4"), t,
                    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }

        final List<Long> loops = new ArrayList<>();
        DrawPad pad = new DrawPad(32, 16, 100000, 25, new File(tmp.getRoot(), "out.mp4").getPath());
        assertTrue(pad.setup());
        assertTrue(pad.addLayer(new SurfaceVideoLayer("/m/material.mp4", 32, 16, 32, 16, DrawPadUpdateMode.AUTO_FLUSH)));
        // onLoopRestart is overridden to record the layer's current time at each restart.
        MVCacheLayer layer = new MVCacheLayer("/m/mv.mp4", tmp.newFolder("mv").getPath(), 32, 16, DrawPadUpdateMode.AUTO_FLUSH) {
            @Override
            protected void onLoopRestart() {
                loops.add(currentTimeUs);
            }
        };
        assertTrue(pad.addLayer(layer));
        // The layer must have finished setup before the pad runs.
        assertTrue(layer.waitForSetup());
        assertTrue(pad.run());
        pad.release();

        // Frames at 0 and 80 ms, the end seen at 120 ms; again shown at 160 and 240, the end at 280.
        assertEquals(List.of(120000L, 280000L), loops);
        // The layer's last time is 360000, the time of the tenth 40 ms material frame.
        assertEquals(360000L, layer.currentTimeUs);
    }

    @Test
    public void anMvLayerWhoseVideoFailsToOpenStillSetsUp() throws Exception {
        DrawPad pad = new DrawPad(32, 16, 100000, 25, new File(tmp.getRoot(), "out.mp4").getPath());
        assertTrue(pad.setup());
        // This path is not registered with the extractor, yet adding the layer still succeeds.
        assertTrue(pad.addLayer(new MVCacheLayer("/m/none.mp4", tmp.newFolder("mv").getPath(), 32, 16, DrawPadUpdateMode.AUTO_FLUSH)));
        pad.release();
    }
}
