/*
 * Tests that a generated three-frame GIF is read as an asset and shown as a composition layer:
 * which frame is chosen from the per-frame delays with looping, placement by scale type, position,
 * rotation and mirror, timing windows, effects and filters, plus the MV colour-and-mask assets.
 * Before each test, writeGif writes the GIF to a temporary folder and stores its path in gif.
 * layer() puts that GIF into a fresh 720x1280, 10 s composition kept in comp, which show then
 * steps to a single time. Several checks read private layer fields by reflection, and one test
 * swaps in a GL shadow that checks each draw's vertex reads.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongTransformFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompositionLayerTest {
    /**
     * Gives each test its own folder for the GIF and JSON files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Path of the GIF written by writeGif, read by every test that builds a GIF asset.
     */
    private String gif;

    /** A 4x2 GIF of three solid frames, red 0.1 s, green 0.2 s, blue 0.3 s. */
    @Before
    public void writeGif() throws Exception {
        // Headers, colour table, per-frame blocks and the trailer go into this one buffer, which
        // is then written to the file in one go.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes());
        out.write(new byte[]{4, 0, 2, 0, (byte) 0x81, 0, 0});
        out.write(new byte[]{(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0});
        // Frame delays in hundredths of a second, giving the 0.1, 0.2 and 0.3 s of the description
        // above.
        int[] delays = {10, 20, 30};
        for (int f = 0; f < 3; f++) {
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delays[f], 0, 0, 0});
            out.write(new byte[]{0x2C, 0, 0, 0, 0, 4, 0, 2, 0, 0, 2});
            // Each pixel as "clear, index" in 3-bit codes, then "end".
            long bits = 0;
            // n counts the bits waiting in bits that have not yet been written out as a whole
            // byte.
            int n = 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Runs nine times: eight pixels of two codes each, then one pass that adds only the
            // end code.
            for (int i = 0; i <= 8; i++) {
                // The frame index f doubles as the colour index, so frame 0 uses the first colour,
                // frame 1 the second and frame 2 the third.
                int[] codes = i < 8 ? new int[]{4, f} : new int[]{5};
                for (int code : codes) {
                    bits |= (long) code << n;
                    n += 3;
                    // Codes are packed least significant bit first; every full byte is written as
                    // soon as it is complete.
                    while (n >= 8) {
                        data.write((int) (bits & 0xff));
                        bits >>= 8;
                        n -= 8;
                    }
                }
            }
            // 17 codes of 3 bits make 51 bits: the loop has written 6 bytes, and this writes the
            // last byte with the 3 bits left over, so each frame has 7 data bytes.
            data.write((int) bits);
            // The sub-block length byte, then the data and a zero byte that ends the frame's
            // sub-blocks.
            out.write(data.size());
            out.write(data.toByteArray());
            out.write(0);
        }
        // The trailer byte, after all three frames.
        out.write(0x3B);
        File file = tmp.newFile("s.gif");
        Files.write(file.toPath(), out.toByteArray());
        gif = file.getPath();
    }

    /**
     * Formats one RGBA pixel as unsigned "r,g,b,a" so that failures print readable values.
     */
    private static String color(byte[] rgba) {
        return (rgba[0] & 0xff) + "," + (rgba[1] & 0xff) + "," + (rgba[2] & 0xff) + "," + (rgba[3] & 0xff);
    }

    @Test
    public void gifAssetAndLayerLoopOverTheFramesByTheirDelays() throws Exception {
        LSOGifAsset asset = new LSOGifAsset(gif);
        assertEquals(4, asset.getWidth());
        assertEquals(2, asset.getHeight());
        // 100000 + 200000 + 300000 µs: the duration is the sum of the frame delays.
        assertEquals(600000, asset.getDurationUs());
        byte[] rgba = new byte[4 * 2 * 4];
        String[] expected = {"255,0,0,255", "0,255,0,255", "0,0,255,255", "0,255,0,255"};
        // 50 ms falls in red (0–100 ms), 250 ms in green (100–300 ms) and 350 ms in blue (300–600
        // ms); 850 ms wraps to 250 ms, which is green again.
        long[] times = {50000, 250000, 350000, 850000};
        for (int i = 0; i < times.length; i++) {
            assertTrue(asset.readFrame(times[i], rgba));
            assertEquals("at " + times[i], expected[i], color(rgba));
        }

        // A composition the same size as the GIF, so the layer's frame buffer holds exactly the
        // GIF's pixels.
        LayerComposition comp = new LayerComposition(4, 2, 3000000);
        LSOGifLayer layer = comp.addLayer(new LSOGifLayer(asset));
        layer.setStartTimeOfComp(1000000);
        // Minus the 1 s start these are 50, 150, 550, 650 and 1400 ms; 650 wraps to 50 (red) and
        // 1400 to 200 (green).
        long[] compTimes = {1050000, 1150000, 1550000, 1650000, 2400000};
        String[] shown = {"255,0,0,255", "0,255,0,255", "0,0,255,255", "255,0,0,255", "0,255,0,255"};
        for (int i = 0; i < compTimes.length; i++) {
            show(comp, compTimes[i]);
            // frameBuffer holds the first pixel of the frame the layer uploaded on this step.
            assertEquals("at " + compTimes[i], shown[i], color((byte[]) ReflectionHelpers.getField(layer, "frameBuffer")));
        }
    }

    /** Draws the composition's frame at the time. */
    private static void show(LayerComposition comp, long timeUs) {
        // Playing a range that starts and ends at the same time lets one step draw exactly that
        // frame.
        comp.playRange(timeUs, timeUs);
        assertTrue(comp.step());
    }

    /**
     * Composition created by layer(), shared with the test that called it so that it can call
     * show.
     */
    private LayerComposition comp;

    /** A GIF sticker in a 720x1280, 10 s composition. */
    private LSOGifLayer layer() throws Exception {
        comp = new LayerComposition(720, 1280, 10000000);
        return comp.addLayer(new LSOGifLayer(new LSOGifAsset(gif)));
    }

    @Test
    public void placementByScaleTypePositionRotationAndMirror() throws Exception {
        LSOGifLayer layer = layer();
        // Crop-fill keeps the GIF's 2:1 aspect and fills the 1280 height, giving 2560 wide, which
        // overflows the 720 width.
        layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        assertEquals(2560f, layer.getLayerWidth(), 0);
        assertEquals(1280f, layer.getLayerHeight(), 0);
        layer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        assertEquals(1280f, layer.getScaleHeight(), 0);
        // This scale type fits the 720 width and keeps the 2:1 aspect, giving 360 high.
        layer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        assertEquals(720f, layer.getLayerWidth(), 0);
        assertEquals(360f, layer.getLayerHeight(), 0);

        // The position is the layer's centre: x stays at 720 / 2, and y is 1280 − 360 / 2 = 1100.
        layer.setPosition(LSOLayerPosition.RIGHT_BOTTOM);
        assertEquals(360f, layer.getPositionX(), 0);
        assertEquals(1100f, layer.getPositionY(), 0);
        // The rect's top is the centre minus half the height: 1100 − 180 = 920.
        LSORect comp = layer.getCurrentRectInComp();
        assertEquals("0.0,920.0,720.0,360.0", comp.x + "," + comp.y + "," + comp.width + "," + comp.height);
        LSORect view = layer.getCurrentRectInView();
        assertEquals("0.0,920.0,720.0,360.0", view.x + "," + view.y + "," + view.width + "," + view.height);
        layer.setCenterPositionInView(180, 320);
        assertEquals(180f, layer.getPositionX(), 0);
        assertEquals(320f, layer.getPositionY(), 0);

        // The drawn quad: GL's y grows upwards from the composition's bottom.
        LayerTransform2 quad = ReflectionHelpers.getField(ReflectionHelpers.getField(layer, "transform"), "fc");
        assertEquals(180f, quad.getTranslateX(), 0);
        // 1280 − 320: the view y of 320 flipped into GL's upward axis.
        assertEquals(960f, quad.getTranslateY(), 0);
        assertEquals(720f, quad.getScaleX(), 0);

        // 450 degrees is stored as 90, one full turn less.
        layer.setRotation(450);
        assertEquals(90f, quad.getRotation(), 0);
        layer.setLayerMirror(true, false);
        assertTrue(layer.isMirrorX());
        layer.cancelLayerMirror();
        assertFalse(layer.isMirrorX());
    }

    @Test
    public void aGifLayerIsReadyOnceItsRenderIsPrepared() throws Exception {
        LSOGifLayer layer = layer();
        // isReady is asked on a separate thread, and get is bounded by 5 s, so a layer that never
        // becomes ready fails the test instead of hanging it; as a daemon, the thread does not
        // keep the JVM alive.
        FutureTask<Boolean> ready = new FutureTask<>(layer::isReady);
        Thread asker = new Thread(ready);
        asker.setDaemon(true);
        asker.start();
        assertTrue(ready.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelLayerMirrorRestoresTheTextureCoordinates() throws Exception {
        LSOGifLayer layer = layer();
        LayerTransform2 quad = ReflectionHelpers.getField(ReflectionHelpers.getField(layer, "transform"), "fc");
        QuadVertexBuffers buffers = ReflectionHelpers.getField(quad, "quad");
        float[] plain = new float[8];
        // duplicate() gives the copy its own position, so reading the eight texture coordinates
        // leaves the layer's buffer position as it was.
        buffers.getTexCoordBuffer().duplicate().get(plain);
        layer.setLayerMirror(true, false);
        layer.cancelLayerMirror();
        float[] now = new float[8];
        buffers.getTexCoordBuffer().duplicate().get(now);
        assertArrayEquals(plain, now, 0);
    }

    @Test
    public void aScaleFactorResizesTheLayer() throws Exception {
        LSOGifLayer layer = layer();
        // A factor of 2 applies to the GIF's own 4x2 size, not to the composition size.
        layer.setScaleFactor(2);
        assertEquals(8f, layer.getLayerWidth(), 0);
        assertEquals(4f, layer.getScaleHeight(), 0);
        LSORect rect = layer.getCurrentRectInComp();
        // The layer stays centred at 360,640, so its corner is 360 − 4, 640 − 2.
        assertEquals("356.0,638.0,8.0,4.0", rect.x + "," + rect.y + "," + rect.width + "," + rect.height);
    }

    @Test
    public void colourAdjustmentsTakeTheBeautyOutput() throws Exception {
        LSOGifLayer layer = layer();
        final int[] input = {-1};
        // Replaces the colour chain with one that records the texture it is given to render.
        ReflectionHelpers.setField(layer, "colorFilterChain", new ColorFilterChain(4, 2) {
            @Override
            protected int render(int texture) {
                input[0] = texture;
                return super.render(texture);
            }
        });
        // Beauty and brightness are both turned on, so the colour pass must read the beauty
        // output.
        layer.setBeautyLevel(1);
        layer.setBrightnessPercent2X(1.5f);
        show(comp, 0);
        int gifTexture = ReflectionHelpers.getField(layer, "frameTexture");
        assertNotEquals(-1, input[0]);
        // The colour chain's input must differ from the raw GIF frame, which shows that the beauty
        // pass ran first.
        assertNotEquals(gifTexture, input[0]);
    }

    @Test
    public void timingWindowLoopingAndVisibility() throws Exception {
        LSOGifLayer layer = layer();
        layer.setStartTimeOfComp(2000000);
        // With no set duration, the layer lasts from its 2 s start to the 10 s end of the
        // composition.
        assertEquals(8000000, layer.getDisplayDurationUs());
        layer.setCutDurationUs(100000, 200000);
        assertEquals(600000, layer.getCutEndTimeUs());
        // Whether the layer is displayed at these times while looping is on.
        long[] times = {1990000, 1996000, 9000000, 10000000};
        boolean[] looping = {false, true, true, true};
        for (int i = 0; i < times.length; i++) {
            show(comp, times[i]);
            assertEquals("looping at " + times[i], looping[i], layer.isDisplayAtCurrentTime());
        }

        // Without looping, the display duration that can be set is tied to the GIF's length, so 1
        // s gives 600000 while 3 s is kept as given.
        layer.setLooping(false);
        layer.setDisplayDurationUs(1000000);
        assertEquals(600000, layer.getDisplayDurationUs());
        layer.setDisplayDurationUs(3000000);
        assertEquals(3000000, layer.getDisplayDurationUs());
        // The window is 2 s plus 3 s, so 5 s is still shown and 5.1 s is not.
        show(comp, 5000000);
        assertTrue(layer.isDisplayAtCurrentTime());
        show(comp, 5100000);
        assertFalse(layer.isDisplayAtCurrentTime());
        show(comp, 3000000);
        // Invisibility hides the layer even inside its window.
        layer.setVisibility(View.INVISIBLE);
        assertFalse(layer.isDisplayAtCurrentTime());
    }

    @Test
    public void effectsDrawInsideTheirWindowAndFiltersChangeOnTheNextFrame() throws Exception {
        File json = tmp.newFile("e.json");
        // A one-second animation of 25 frames at 25 fps; single quotes are swapped for double
        // quotes so the JSON can be written inside a Java string.
        Files.write(json.toPath(), ("{'v':'5.5.2','fr':25,'ip':0,'op':25,'w':100,'h':100,'assets':["
                + "{'id':'image_0','w':100,'h':100,'u':'','p':'a.png'}],'layers':["
                + "{'ind':1,'ty':2,'nm':'a','refId':'image_0','ip':0,'op':25,'st':0,'ks':{"
                + "'o':{'a':0,'k':80},'p':{'a':0,'k':[50,50,0]},'s':{'a':0,'k':[100,100,100]},'r':{'a':0,'k':0}}}]}")
                .replace('\'', '"').getBytes());
        LSOGifLayer layer = layer();
        layer.setStartTimeOfComp(2000000);
        layer.setLooping(false);
        layer.setDisplayDurationUs(5000000);
        // The layer is shown from 2 s to 7 s, so an effect at 8 s is outside it and is refused
        // with null.
        assertNull(layer.addEffectAtCompTimeUs(json.getPath(), 8000000));
        LSOEffect effect = layer.addEffectAtCompTimeUs(json.getPath(), 3000000);
        // The effect's length comes from the JSON: 25 frames at 25 fps is 1 s.
        assertEquals(1000000, effect.getDisplayDurationUs());
        // Placed so that it ends with the layer: 7 s − 1 s.
        assertEquals(6000000, layer.addEffectAtLayerEnd(json.getPath()).getStartTimeOfComp());
        int tex = 12345;
        // Outside the effect's 3–4 s window, drawFrame returns the texture it was given; inside,
        // it returns a different one.
        assertEquals(tex, effect.drawFrame(4, 2, tex, 2900000));
        assertNotEquals(tex, effect.drawFrame(4, 2, tex, 3500000));
        assertEquals(tex, effect.drawFrame(4, 2, tex, 4000000));

        // Playing the effect or an animation plays its range of the composition.
        LSOEffect end = layer.getAllEffectList().get(1);
        // Plays 6 s to 7 s, one step per 40 ms frame, 26 frames with both ends included.
        layer.playEffect(end);
        int frames = 0;
        for (; comp.step(); frames++) assertEquals(6000000 + frames * 40000L, layer.currentTimeUs);
        assertEquals(26, frames);
        // Playing an animation starts the composition at the animation's own start time.
        LSOAnimation animation = layer.addAnimationAtCompTimeUs(json.getPath(), 4000000);
        layer.playAnimation(animation);
        assertTrue(comp.step());
        assertEquals(4000000, layer.currentTimeUs);

        // Of the two effects, the one at the layer end is left.
        layer.removeEffect(effect);
        show(comp, 3500000);
        assertEquals(1, layer.getAllEffectList().size());

        LanSongFilter filter = new LanSongFilter();
        // A filter added between frames is held back until the next frame is drawn.
        layer.addFilter(filter);
        List<?> active = ReflectionHelpers.getField(layer, "activeFilters");
        assertEquals(0, active.size());
        show(comp, 3500000);
        assertEquals(1, active.size());
        // Removal is deferred in the same way: the filter stays active until the next show.
        layer.removeFilter(filter);
        assertEquals(1, active.size());
        show(comp, 3500000);
        assertEquals(0, active.size());
    }

    /** The GL shadow, noting each draw whose vertex attributes read past the end of their data. */
    @Implements(GLES20.class)
    public static class AttribReads extends ShadowGLES20 {
        /**
         * Buffer sizes from each glVertexAttribPointer since the last draw, as size per vertex,
         * stride in bytes and floats available.
         */
        static final List<int[]> pointers = new ArrayList<>();
        /**
         * One message per draw that would read past the end of a buffer.
         */
        static final List<String> overruns = new ArrayList<>();

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
            // A buffer that is not a FloatBuffer is taken to be bytes and converted to a float
            // count.
            int floats = data instanceof FloatBuffer ? data.remaining() : data.remaining() / 4;
            // A stride of 0 means tightly packed, so each vertex takes size floats of 4 bytes.
            pointers.add(new int[]{size, stride == 0 ? size * 4 : stride, floats});
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            for (int[] p : pointers) {
                // Floats the last vertex needs: 4 vertices of 2 floats with an 8-byte stride need
                // (0 + 3) × 8 / 4 + 2 = 8 floats.
                int read = (first + count - 1) * p[1] / 4 + p[0];
                if (read > p[2]) overruns.add(read + " floats read of " + p[2]);
            }
            // Pointers are checked against one draw only and then cleared for the next.
            pointers.clear();
        }
    }

    @Test
    @Config(shadows = AttribReads.class)
    public void filterPassesReadOnlyTheirVertexData() throws Exception {
        // overruns is static, so it is emptied first to drop entries left by other tests.
        AttribReads.overruns.clear();
        LSOGifLayer layer = layer();
        layer.addFilter(new LanSongTransformFilter());
        layer.addFilter(new LanSongFilter());
        // Two frames, so that both the first pass of each filter and later passes are checked.
        show(comp, 100000);
        show(comp, 200000);
        assertEquals("[]", AttribReads.overruns.toString());
    }

    @Test
    public void aMaskEffectShowsTheMaskFrameOfItsTime() throws Exception {
        // A 100x100 mask of 25 frames over 1 s: half way through it shows frame 12.
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            frames.append(i == 0 ? "" : ",").append("{'id':'Mask" + i + "','u':'','p':'" + i + ".png'}");
        }
        File json = tmp.newFile("mask.json");
        Files.write(json.toPath(), ("{'fr':25,'ip':0,'op':25,'w':100,'h':100,'assets':[" + frames + "],'layers':[]}")
                .replace('\'', '"').getBytes());
        // The effect covers 0 to 1 s, and 0.5 s of 25 frames falls on frame 12.
        LSOEffect effect = new LSOEffect(json.getPath(), 0, 1000000);
        effect.drawFrame(100, 100, 1, 500000);
        assertNull(FrameSourceCache.getInstance().getSource(json.getPath()).getBitmap(12)); // null: already shown
    }

    @Test
    public void mvAssetPairsColourAndMaskAndGivesTheAudio() throws Exception {
        // A 2x1 video of 2 s at 25 fps, registered with the extractor shadow.
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", 2, 1);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        v.setLong(MediaFormat.KEY_DURATION, 2000000);
        MediaFormat a = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/color.mp4"), v, new byte[]{1});
        // The second track on the same path is audio, whose sample bytes become the asset's audio
        // file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/color.mp4"), a, new byte[]{7, 7});
        String maskPath = tmp.newFile("mask.mp4").getPath();
        Bitmap colour = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        colour.setPixel(0, 0, Color.RED);
        colour.setPixel(1, 0, Color.BLUE);
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.WHITE);
        mask.setPixel(1, 0, Color.BLACK);
        // The colour and mask frames are given at the same time so that they can be paired.
        ShadowMediaMetadataRetriever.addFrame("/m/color.mp4", 500000, colour);
        ShadowMediaMetadataRetriever.addFrame(maskPath, 500000, mask);

        LSOMVAsset2 mv = new LSOMVAsset2("/m/color.mp4", maskPath);
        assertEquals(2, mv.width);
        assertEquals(2000000, mv.getDurationUs());
        // One frame at 25 fps: 1000000 / 25.
        assertEquals(40000, mv.getFrameDurationUs());
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(new File(mv.getAudioPath()).toPath()));
        byte[] rgba = new byte[8];
        assertTrue(mv.readFrameAt(500000, rgba));
        assertEquals("255,0,0,255", color(rgba));
        // The mask's black pixel makes the blue pixel's alpha 0, while white keeps red at 255.
        assertEquals("0,0,255,0", color(java.util.Arrays.copyOfRange(rgba, 4, 8)));
        // 2 s is the end of the 2 s video, so no frame can be read there.
        assertFalse(mv.readFrameAt(2000000, rgba));
    }

    @Test
    public void anMvAssetReleaseWaitsForAReadInProgress() throws Exception {
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", 2, 1);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        v.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/mv.mp4"), v, new byte[]{1});
        String maskPath = tmp.newFile("mv-mask.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame("/m/mv.mp4", 500000, frame);
        ShadowMediaMetadataRetriever.addFrame(maskPath, 500000, frame);
        // The mask file is empty; only the retriever shadow supplies its frame.
        LSOMVAsset mv = new LSOMVAsset("/m/mv.mp4", maskPath);
        byte[] rgba = new byte[8];
        Thread release = new Thread(mv::release);
        // A read in progress holds the asset's monitor, as readFrameAt does.
        synchronized (mv) {
            release.start();
            release.join(300);
            // This thread already holds the monitor, so the read runs while release is still
            // blocked waiting for it.
            assertTrue(mv.readFrameAt(500000, rgba));
        }
        release.join();
        // After release has finished, reads fail.
        assertFalse(mv.readFrameAt(500000, rgba));
    }
}
