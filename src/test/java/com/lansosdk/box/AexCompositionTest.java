/*
 * Robolectric tests that drive LSOAexCompositionRunnable end to end over a small template, a
 * background video and an MV, all faked through Robolectric shadows. describeMedia registers
 * copy-through codecs and the two media files before each test. started builds a runnable on a
 * 64x64 surface with the module and checks that setup succeeds. The Muxer shadow captures what an
 * export writes and registers it with the extractor shadow, so the output file can be read back
 * and its frames and mixed audio counted. Tests poll with waitFor while idling the main looper,
 * since the callbacks and rendering run asynchronously.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.aex.LSOAexJson;
import com.lansosdk.aex.LSOAexLoadJson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A 1 s, 64x64 template with one 32x32 picture at its centre, over a background video and an MV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AexCompositionTest.Muxer.class)
public class AexCompositionTest {
    /**
     * 25 frames at 25 fps is 1 s; the one 32x32 slot is positioned at (32,32) with full opacity
     * and 100 percent scale.
     */
    static final String JSON = "{'v':'5.5.2','fr':25,'ip':0,'op':25,'w':64,'h':64,'assets':["
            + "{'id':'image_0','w':32,'h':32,'u':'images/','p':'img_0.png'}],'layers':["
            + "{'ind':1,'ty':2,'nm':'a','refId':'image_0','ip':0,'op':25,'st':0,'ks':{'o':{'a':0,'k':100},"
            + "'p':{'a':0,'k':[32,32,0]},'s':{'a':0,'k':[100,100,100]}}}]}";

    /** 2 s: its one slot shows from 1 s to 2 s, moving down from (32,20) at 1 s to (32,70) at 2 s. */
    static final String LATE_SLOT = "{'v':'5.5.2','fr':25,'ip':0,'op':50,'w':64,'h':64,'assets':["
            + "{'id':'image_0','w':32,'h':32,'u':'images/','p':'img_0.png'}],'layers':["
            + "{'ind':1,'ty':2,'nm':'a','refId':'image_0','ip':25,'op':50,'st':0,'ks':{"
            + "'p':{'a':1,'k':[{'t':25,'s':[32,20,0],'e':[32,70,0]},{'t':50}]}}}]}";

    /** What the muxer writes can be read back through the extractor, track by track. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Keyed by native muxer handle so that separate muxers keep separate paths, track formats
         * and sample bytes; data keys join the handle and the track index as "handle/track".
         */
        static final Map<Long, String> paths = new ConcurrentHashMap<>();
        static final Map<Long, List<MediaFormat>> formats = new ConcurrentHashMap<>();
        static final Map<String, ByteArrayOutputStream> data = new ConcurrentHashMap<>();
        @RealObject
        MediaMuxer real;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            long handle = ReflectionHelpers.getField(real, "mNativeObject");
            paths.put(handle, path);
            formats.put(handle, new ArrayList<>());
        }

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            MediaFormat f = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                Object v = values[i];
                if (v instanceof Integer) f.setInteger(keys[i], (Integer) v);
                else if (v instanceof Long) f.setLong(keys[i], (Long) v);
                else if (v instanceof String) f.setString(keys[i], (String) v);
            }
            formats.get(muxer).add(f);
            // Delegates so the base shadow still assigns and returns the track index.
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buf, int offset, int size, long pts, int flags) {
            // duplicate shares the bytes but has its own position, so reading from offset leaves
            // the caller's buffer untouched; the cast is needed because position returns Buffer on
            // Java 8.
            byte[] bytes = new byte[size];
            ((ByteBuffer) buf.duplicate().position(offset)).get(bytes);
            // A track's samples are concatenated in write order; timestamps and flags are not
            // kept.
            data.computeIfAbsent(muxer + "/" + track, k -> new ByteArrayOutputStream()).write(bytes, 0, size);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buf, offset, size, pts, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            // On stop, each recorded track becomes an extractor track for the output path in the
            // order it was added, so track indexes read back as the muxer saw them; a track with
            // no samples gets an empty array.
            List<MediaFormat> fs = formats.get(muxer);
            for (int t = 0; t < fs.size(); t++) {
                ByteArrayOutputStream b = data.get(muxer + "/" + t);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(paths.get(muxer)), fs.get(t), b == null ? new byte[0] : b.toByteArray());
            }
            ShadowMediaMuxer.nativeStop(muxer);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LSOAexModule module;

    @Before
    public void describeMedia() throws Exception {
        // The codec copies input straight to output, so encoded samples keep raw frame and PCM
        // bytes and their sizes can be counted.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // 12 bytes is one 4x2 frame in YUV 4:2:0 (8 + 4), matching the 4x2 test videos.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(12, 12, copy));
        // 384 bytes is one 16x16 frame in YUV 4:2:0 (256 + 128), the size of the exports below.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        // The background's sound is 1000 for 1 s, the MV's is 300 for the first 0.5 s.
        video("/m/bg.mp4", 1000, 44100);
        video("/m/mv.mp4", 300, 22050);
        // The module's asset fields are set directly after construction; template has already put
        // a picture into the slot.
        module = new LSOAexModule(template(JSON));
        module.videoAsset = new LSOVideoAsset("/m/bg.mp4");
        // The MV asset pairs mv.mp4, registered above, with a mask path, here an empty file in the
        // temporary folder.
        module.mvAsset = new LSOMVAsset("/m/mv.mp4", tmp.newFile("mask.mp4").getPath());
    }

    /** The template with a 32x32 picture in its first slot. */
    private LSOAexJson template(String text) throws Exception {
        // createTempFile gives each call a fresh name, so a test can build a second template
        // without clashing.
        File png = File.createTempFile("pic", ".png", tmp.getRoot());
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File json = File.createTempFile("aex", ".json", tmp.getRoot());
        Files.write(json.toPath(), text.replace('\'', '"').getBytes());
        LSOAexJson comp = LSOAexLoadJson.loadJsonPathSync(json.getPath());
        // The slot must accept the picture, or the test fails here before any runnable starts.
        assertTrue(comp.getAexImageList().get(0).updatePath(png.getPath(), null));
        return comp;
    }

    /**
     * Registers a 1 s, 25 fps, 4x2 AVC track of 25 zeroed 12-byte samples, plus a 16-bit stereo
     * 44.1 kHz raw audio track whose every sample equals level; stereoFrames sets the audio
     * length, so 44100 is 1 s and 22050 is 0.5 s.
     */
    private static void video(String path, int level, int stereoFrames) {
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", 4, 2);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        v.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), v, new byte[25 * 12]);
        MediaFormat a = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        // Duration in microseconds: 22050 * 1000000 / 44100 = 500000.
        a.setLong(MediaFormat.KEY_DURATION, stereoFrames * 1000000L / 44100);
        short[] pcm = new short[stereoFrames * 2];
        java.util.Arrays.fill(pcm, (short) level);
        // Little-endian at two bytes a sample and two samples a stereo frame, so 44100 frames take
        // 176400 bytes.
        ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(pcm);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), a, b.array());
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, then fails if the
     * condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private LSOAexCompositionRunnable started(List<Long> times) throws Exception {
        LSOAexCompositionRunnable r = new LSOAexCompositionRunnable(app);
        // Each reported current time, in microseconds, is added to times, which the tests check
        // for order, pausing and looping.
        r.setOnCurrentTimeListener(times::add);
        r.setSurface(new Surface(new SurfaceTexture(0)), 64, 64);
        r.updateDrawPadSize(64, 64);
        r.addAeModule(module);
        // Setup must succeed once a surface and a module are present; the surface wraps a
        // SurfaceTexture with texture name 0.
        assertTrue(r.setup());
        return r;
    }

    @Test
    public void previewPlaysPausesSeeksLoopsAndDragsTheTouchedPicture() throws Exception {
        // Copy-on-write lists, because the runnable's callbacks append while the test reads.
        List<Long> times = new CopyOnWriteArrayList<>(), progress = new CopyOnWriteArrayList<>();
        LSOAexCompositionRunnable r = started(times);
        r.setOnLanSongSDKProgressListener((us, percent) -> progress.add(us));
        r.startPreview(true);
        // Runs until playback passes 0.3 s.
        waitFor(() -> !times.isEmpty() && times.get(times.size() - 1) > 300000);
        // Reported times never go backwards during plain playback.
        for (int i = 1; i < times.size(); i++) assertTrue(times.get(i) >= times.get(i - 1));
        assertFalse(progress.isEmpty());

        r.pause();
        // The short sleep lets a frame already in flight report before the paused time is read.
        Thread.sleep(100);
        long paused = r.getCurrentTimeUs();
        Thread.sleep(200);
        // The time stays the same across 200 ms, so pausing stops the clock.
        assertEquals(paused, r.getCurrentTimeUs());
        r.seekToTimeUs(800000);
        // 0.8 s is frame 20 at 40 ms a frame.
        waitFor(() -> r.getCurrentTimeUs() == 800000);

        // aeLayers is a private field read by reflection; index 0 is the template's one slot.
        List<ImageLayer> layers = ReflectionHelpers.getField(r, "aeLayers");
        LSOPoint before = layers.get(0).getPosition();
        // The touch at (40,40) lands on the picture, and moving by (+10,+5) must shift its
        // position by the same amount in drawpad units.
        r.setTouchDown(40, 40);
        r.setTouchActionMove(50, 45);
        Thread.sleep(100);
        LSOPoint after = layers.get(0).getPosition();
        assertEquals(before.x + 10, after.x, 0.01);
        assertEquals(before.y + 5, after.y, 0.01);

        // With looping on, playback past 1 s wraps back to 0, which times below 0.2 s after more
        // than two reports show.
        r.setPreviewLooping(true);
        times.clear();
        r.resume();
        waitFor(() -> times.size() > 2 && times.get(times.size() - 1) < 200000);
        r.release();
    }

    @Test
    public void exportEncodesAFramePerTwentyFifthAndTheSoundsMixedOnce() throws Exception {
        // Export starts from a preview that is already running.
        LSOAexCompositionRunnable r = started(new ArrayList<>());
        List<String> done = new CopyOnWriteArrayList<>();
        r.setOnLanSongSDKCompletedListener(done::add);
        r.startPreview(false);
        waitFor(() -> r.isRunning());
        // Exports at 16x16, a quarter of the 64x64 drawpad on each side.
        r.startExport(16, 16);
        // The completed listener receives the output path, used below as the extractor source.
        waitFor(() -> !done.isEmpty());
        r.release();

        MediaExtractor x = new MediaExtractor();
        x.setDataSource(done.get(0));
        // One video track and one audio track, read in that order.
        assertEquals(2, x.getTrackCount());
        ByteBuffer buf = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        x.selectTrack(0);
        int frames = 0, size;
        while ((size = x.readSampleData(buf, 0)) >= 0) {
            // Each copied sample holds whole 384-byte frames, so dividing by 384 counts frames
            // even when one sample carries several.
            frames += size / 384;
            x.advance();
        }
        // 26 frames for the 1 s composition.
        assertEquals(26, frames);
        x.unselectTrack(0);
        x.selectTrack(1);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int n;
        while ((n = x.readSampleData(buf, 0)) >= 0) {
            pcm.write(buf.array(), 0, n);
            x.advance();
        }
        ByteBuffer s = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // At least 176400 bytes, which is 1 s of 16-bit stereo at 44.1 kHz.
        assertTrue(s.limit() >= 176400);
        // Byte 40000 is stereo frame 10000, about 0.23 s, inside the MV's 0.5 s of sound, so the
        // sample is 1000 + 300; sound mixed twice would read higher.
        assertEquals(1300, s.getShort(40000));
        // Byte 150000 is stereo frame 37500, about 0.85 s, after the MV's sound ends, so only the
        // background's 1000 remains.
        assertEquals(1000, s.getShort(150000));
        assertNotNull(done.get(0));
    }

    @Test
    public void aPictureWhoseFileIsGoneAfterItFilledTheSlotStillPlays() throws Exception {
        // Removes the file the slot was filled from, after the template has already accepted it.
        assertTrue(new File(module.getAexImageList().get(0).getUpdatePath()).delete());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to no bitmap
        List<Long> times = new CopyOnWriteArrayList<>();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        LSOAexCompositionRunnable r = started(times);
        r.setOnLanSongSDKErrorListener(errors::add);
        r.startPreview(true);
        // Stops waiting early on an error, so the assertion below shows which error it was.
        waitFor(() -> !errors.isEmpty() || (!times.isEmpty() && times.get(times.size() - 1) > 300000));
        assertEquals("[]", errors.toString());
        r.release();
    }

    @Test
    public void aSlotThatStartsLateFollowsItsKeyframesOverItsWholeWindow() throws Exception {
        // Replaces the module built in describeMedia; no video or MV asset is set on this one.
        module = new LSOAexModule(template(LATE_SLOT));
        List<Long> times = new CopyOnWriteArrayList<>();
        List<String> done = new CopyOnWriteArrayList<>();
        LSOAexCompositionRunnable r = started(times);
        r.setOnLanSongSDKCompletedListener(done::add);
        r.startPreview(true);
        waitFor(() -> !times.isEmpty());
        // aeLayers may be filled only later, hence the isEmpty check in the wait below.
        List<ImageLayer> layers = ReflectionHelpers.getField(r, "aeLayers");
        r.seekToTimeUs(500000); // before its window: not drawn, so a drag there misses it
        waitFor(() -> r.getCurrentTimeUs() == 500000);
        // Had the drag hit the slot, it would shift by (8,8), and the check at 1.4 s would find y
        // 48 instead of 40.
        r.setTouchDown(32, 32);
        r.setTouchActionMove(40, 40);
        r.seekToTimeUs(1400000); // frame 35: 10 of the 25 frames to the last keyframe
        // y = 20 + 50 * 10 / 25 = 40.
        waitFor(() -> !layers.isEmpty() && Math.abs(layers.get(0).getPosition().y - 40) < 0.01);
        r.seekToTimeUs(1900000); // frame 47
        // y = 20 + 50 * 22 / 25 = 64.
        waitFor(() -> Math.abs(layers.get(0).getPosition().y - 64) < 0.01);

        // The export draws it last at frame 49, the last of its window (y 68, a quarter of it in
        // the 16x16 export), not at frame 50 (y 70).
        r.startExport(16, 16);
        waitFor(() -> !done.isEmpty());
        assertEquals(17, layers.get(0).getPosition().y, 0.01);
        r.release();
    }

    @Test
    public void setupAgainAfterACancelWaitsForItsNewThread() throws Exception {
        LSOAexCompositionRunnable r = started(new ArrayList<>());
        // Both the running flag and the cancelled flag must clear before setup is tried again.
        r.cancel();
        waitFor(() -> !r.isRunning() && !r.cancelled.get());
        assertTrue(r.setup());
        r.release();
    }

    @Test
    public void setupWithoutASurfaceReportsTheErrorAndReturns() throws Exception {
        // No surface is set, so setup has nothing to draw to.
        LSOAexCompositionRunnable r = new LSOAexCompositionRunnable(app);
        List<Integer> errors = new ArrayList<>();
        r.setOnLanSongSDKErrorListener(errors::add);
        r.addAeModule(module);
        // setup returns false at once, but the error comes through the listener, so the test waits
        // for it.
        assertFalse(r.setup());
        waitFor(() -> !errors.isEmpty());
    }
}
