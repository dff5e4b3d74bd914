/*
 * Exercises the frame pipeline against a synthetic clip of twelve 4x2 frames. It covers decoding
 * by time, a frame cache that keeps later frames in a slice file, slice-file cleanup, trimmed,
 * sped and cropped frame sources, thumbnail capture and segment encoding by VideoLayer2. It also
 * covers concatenated rendering that is released or fails mid-run, and the choice between hardware
 * and software slicing. Before each test, describeClip registers the clip with Robolectric's
 * extractor and a decoder that copies each sample through, while the Clip shadow supplies sample
 * times and whole-second sync seeking. Background work is awaited by polling with short sleeps, by
 * latches or by joins with time limits, so a hang fails the test instead of blocking it.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lansosdk.aex.LSOAexOption;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameSourcesTest.Clip.class)
public class FrameSourcesTest {
    static final String PATH = "/m/clip.mp4";
    /** 12 frames of 4x2 I420 (12 bytes), one each 0.1 s, a sync frame each second. */
    static final int FRAME = 12, COUNT = 12;
    static final long STEP = 100000;

    /** The extractor shadow with sample times and seeking to the sync frame before a time. */
    @Implements(MediaExtractor.class)
    public static class Clip extends ShadowMediaExtractor {
        /**
         * Reads the base shadow's private per-track read offsets; index 0 is the byte offset into
         * the video track's data.
         */
        int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        @Implementation
        protected long getSampleTime() {
            // Time follows from the byte offset: offset 60 is frame 5, at 500000 µs.
            return positions()[0] / FRAME * STEP;
        }

        @Implementation
        protected void seekTo(long us, int mode) {
            // Whole seconds times ten frames, so any time lands on the sync frame at or before it:
            // 500000 seeks to frame 0 and 1100000 to frame 10. The mode is not used.
            positions()[0] = (int) (us / 1000000 * 10) * FRAME;
        }
    }

    /** The luma of frame i; the decoder passes each sample through as the decoded frame. */
    static byte luma(int i) {
        // Frame 11 gives 130, which wraps to a negative byte; tests compare bytes, so it still
        // matches.
        return (byte) (20 + i * 10);
    }

    /**
     * Runs before every test, so each one starts with the clip and its decoder registered.
     */
    @Before
    public void describeClip() {
        byte[] data = new byte[FRAME * COUNT];
        for (int i = 0; i < COUNT; i++) {
            // In each frame the first 8 bytes are the 4x2 luma plane set to luma(i), and the last
            // 4 are the two chroma planes at 128.
            for (int j = 0; j < FRAME; j++) data[i * FRAME + j] = j < 8 ? luma(i) : (byte) 128;
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setLong(MediaFormat.KEY_DURATION, COUNT * STEP);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, data);
        // The codec's buffers hold one frame and each output is a copy of its input, so decoded
        // frames equal the sample data.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
    }

    @Test
    public void framesComeBackByTimeFromTheDecoderAndBothCaches() throws Exception {
        FrameDecoder decoder = new FrameDecoder(PATH, 4, 2, true);
        byte[] frame = new byte[FRAME];
        // A seek to 500000 lands on sync frame 0, so the decoder must decode forward to frame 5.
        // Times it returns count from the range start, hence 0 and then STEP.
        decoder.setSeekRange(5 * STEP, Long.MAX_VALUE);
        assertEquals(0, decoder.seekAndDecode(frame));
        assertEquals(luma(5), frame[0]);
        assertEquals(STEP, decoder.decodeNext(frame));
        assertEquals(luma(6), frame[0]);

        // The writer runs on its own thread; frames reach it through writeFrame, and it stops
        // after finish.
        FrameBufferWriter cache = new FrameBufferWriter(4, 2, 0);
        Thread writer = new Thread(cache);
        writer.start();
        decoder.setSeekRange(0, Long.MAX_VALUE);
        // A negative time marks the end. Each frame is cloned because the decoder refills the same
        // array.
        for (long t = decoder.seekAndDecode(frame); t >= 0; t = decoder.decodeNext(frame)) {
            cache.writeFrame(frame.clone(), t);
        }
        assertTrue(decoder.isReachedEnd());
        decoder.release();
        // Polls for up to 2 s until the writer thread has stored the last frame.
        for (int i = 0; i < 200 && !cache.hasFrameAt(11 * STEP); i++) Thread.sleep(10);
        byte[] out = new byte[FRAME];
        // 350000 falls between frames 3 and 4, and the test expects frame 3.
        assertEquals(3, cache.readFrame(out, 3 * STEP + 50000, -1));
        assertEquals(luma(3), out[0]);
        // frames past the tenth live in a slice file; the index is its place in that file
        assertEquals(1, cache.readFrame(out, 11 * STEP, -1));
        assertEquals(luma(11), out[0]);
        // a frame not written yet: the index comes back unchanged and the buffer keeps its bytes
        assertEquals(7, cache.readFrame(out, 30 * STEP, 7));
        assertEquals(luma(11), out[0]);
        assertFalse(cache.hasFrameAt(30 * STEP));
        Bitmap first = cache.getBitmap();
        assertEquals(4, first.getWidth());
        // Takes the green channel of pixel (0,0); luma 20 should map to (298 * 4 + 128) >> 8 = 5.
        int grey = (first.getPixel(0, 0) >> 8) & 0xff;
        assertEquals((298 * (luma(0) - 16) + 128) >> 8, grey);
        cache.finish();
        // After finish, the writer thread must return within 2 s.
        writer.join(2000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void theCompatiblePathReleasesTheFastDecoderItDrops() {
        FrameDecoder decoder = new FrameDecoder(PATH, 4, 2, false);
        // The private fast decoder is read by reflection so its state can be watched across the
        // first seek.
        FastSeekDecoder fast = ReflectionHelpers.getField(decoder, "fastDecoder");
        assertTrue(fast.isReady());
        byte[] frame = new byte[FRAME];
        decoder.setSeekRange(5 * STEP, Long.MAX_VALUE);
        assertEquals(0, decoder.seekAndDecode(frame));
        assertEquals(luma(5), frame[0]);
        // On this path, after the first seek the fast decoder should report not ready, having been
        // let go.
        assertFalse(fast.isReady());
        decoder.release();
    }

    @Test
    public void sliceFilesAreDeletedOnceCleanupIsScheduled() throws Exception {
        FrameSliceWriter slices = new FrameSliceWriter(4, 2);
        slices.appendFrame(new byte[FRAME], 0);
        slices.appendFrame(new byte[FRAME], STEP);
        // The slice file must still exist after release. Only scheduleCleanup deletes it, and it
        // does so in the background, so the check polls for up to 2 s.
        slices.release();
        File file = new File(slices.slices.get(0).path);
        assertTrue(file.exists());
        slices.scheduleCleanup();
        for (int i = 0; i < 200 && file.exists(); i++) Thread.sleep(10);
        assertFalse(file.exists());
    }

    @Test
    public void croppedSourceServesTrimmedFastAndReversedFrames() throws Exception {
        LSOVideoAsset asset = new LSOVideoAsset(PATH);
        // useCommonDecoder is set here, unlike in the hardware slicing test further down.
        asset.useCommonDecoder = true;
        VideoSliceSource slices = new VideoSliceSource(asset, PATH);
        int[] progress = {0};
        // Keeps the last progress value reported while slicing.
        slices.setFrameListener(p -> {
            progress[0] = p;
            return false;
        });
        slices.startEncoding(null);
        // Polls for up to 3 s until slicing reaches end of stream.
        for (int i = 0; i < 300 && !slices.isEndOfStream(); i++) Thread.sleep(10);
        assertTrue(slices.isEndOfStream());
        assertEquals(91, progress[0]);
        CroppedMediaSource source = new CroppedMediaSource(slices);
        // With trim 2 to 8 steps, a fetch at STEP gives frame 2 + 1 = 3, and at speed 2 it gives
        // frame 2 + 2 = 4.
        source.setTrimRange(2 * STEP, 8 * STEP);
        byte[] out = new byte[FRAME];
        source.fetchFrame(STEP, out, true);
        assertEquals(luma(3), out[0]);
        source.setSpeed(2f);
        source.fetchFrame(STEP, out, true);
        assertEquals(luma(4), out[0]);
        source.setPaused(true);
        source.fetchFrame(STEP, out, true);
        assertEquals(luma(6), out[0]);
        // past the trim end it loops back into the range
        source.setPaused(false);
        source.setSpeed(1f);
        // 7 steps into the 6-step range wraps to step 1, which is frame 3 again.
        source.fetchFrame(7 * STEP, out, true);
        assertEquals(luma(3), out[0]);
        source.release();
        slices.release();
    }

    @Test
    public void captureWritesAThumbnailAndVideoLayer2EncodesItsSegment() throws Exception {
        File png = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameCaptureTask capture = new FrameCaptureTask(new ImageFileSource(png.getPath()), 16, 8);
        capture.startDirect();
        // The cache key is the path of the written thumbnail, and the 40x20 picture should come
        // out 16 wide.
        String thumb = capture.getCacheKey();
        assertTrue(new File(thumb).length() > 0);
        assertEquals(16, BitmapFactory.decodeFile(thumb).getWidth());

        // the segment 0.2 s to 0.6 s, drawn at 8x4: a frame each 40 ms, 0 to 0.4 s
        int[] encoded = {0};
        // Only non-empty inputs are counted, so the count is the number of frames that reached the
        // encoder.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(48, 48, (in, out) -> {
            if (in.hasRemaining()) encoded[0]++;
            out.put(in);
        }));
        AudioFileSource clip = new AudioFileSource(PATH);
        clip.prepare();
        LSOAexOption option = new LSOAexOption();
        option.startTimeUs = 2 * STEP;
        // Width 9 should come back as 8. From 0 to 0.4 s every 40 ms is 11 frames, matched by 11
        // progress reports ending at 100 and by 11 encoder inputs.
        VideoLayer2 layer = new VideoLayer2(clip, option, 4 * STEP, 9, 4);
        List<Integer> progress = new ArrayList<>();
        // add always returns true, so the listener returns false on every report.
        layer.setProgressListener(p -> !progress.add(p));
        EglCore egl = new EglCore(1);
        layer.encode(egl);
        assertTrue(layer.isFinished());
        assertEquals(8, layer.getWidth());
        assertEquals(11, progress.size());
        assertEquals(100, (int) progress.get(10));
        assertEquals(11, encoded[0]);
        // Reads a frame from the finished segment; only the absence of an exception is checked.
        layer.readFrameAt(new byte[8 * 4 * 4], 3 * STEP);
        layer.release();
        egl.release();
    }

    @Test
    public void videoLayer2ReadsTheSoughtFrameAndClosesItsDecoderOnRelease() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(48, 48, (in, out) -> out.put(in)));
        AudioFileSource clip = new AudioFileSource(PATH);
        clip.prepare();
        VideoLayer2 layer = new VideoLayer2(clip, new LSOAexOption(), 4 * STEP, 8, 4);
        EglCore egl = new EglCore(1);
        layer.encode(egl);
        // the segment file reads back as the clip: frame i at i * 0.1 s
        byte[] data = new byte[FRAME * COUNT];
        for (int i = 0; i < data.length; i++) data[i] = i % FRAME < 8 ? luma(i / FRAME) : (byte) 128;
        // The segment's temp file path, read by reflection, is registered with the extractor
        // holding the clip's frames, so readFrameAt decodes known data.
        String file = ReflectionHelpers.getField(layer, "tempFile");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file), MediaFormat.createVideoFormat("video/avc", 4, 2), data);
        byte[] frame = new byte[FRAME];
        layer.readFrameAt(frame, 0);
        assertEquals(luma(0), frame[0]);
        // LayerShader.decoderOf must find a decoder for this handle until release and none
        // afterwards.
        long handle = ReflectionHelpers.getField(layer, "decoderHandle");
        assertNotNull(LayerShader.decoderOf(handle));
        layer.release();
        assertNull(LayerShader.decoderOf(handle));
        egl.release();
    }

    /** A concatenated clip that runs a hook when prepared and at each frame, and counts down once released. */
    static class HookedLayer extends ConcatLayer {
        /**
         * Both hooks do nothing until a test replaces them.
         */
        Runnable onPrepare = () -> { }, onAdvance = () -> { };
        int advanced;
        final CountDownLatch released = new CountDownLatch(1);

        HookedLayer(BoxMediaInfo info) {
            super(info);
        }

        @Override
        public void prepare() {
            super.prepare();
            // The hook runs only after the superclass has prepared.
            onPrepare.run();
        }

        @Override
        public void advanceFrame() {
            // The count rises before the hook runs, so a hook acting on the n-th frame sees
            // advanced == n. If the hook throws, the superclass advance is skipped.
            advanced++;
            onAdvance.run();
            super.advanceFrame();
        }

        @Override
        public void release() {
            super.release();
            // The latch counts down only after the superclass release returns, so awaiting it
            // waits for the whole release.
            released.countDown();
        }
    }

    @Test
    public void concatTaskStopsAndDropsItsFramesWhenReleasedWhilePreparingOrRendering() throws Exception {
        AudioFileSource clip = new AudioFileSource(PATH);
        clip.prepare();
        byte[] frame = new byte[FRAME];
        HookedLayer early = new HookedLayer(clip), late = new HookedLayer(clip);
        ConcatRenderTask preparing = new ConcatRenderTask(Collections.singletonList(early), 100);
        ConcatRenderTask rendering = new ConcatRenderTask(Collections.singletonList(late), 100);
        // One task releases itself from inside prepare; the other does so from inside its first
        // frame advance.
        early.onPrepare = preparing::release;
        late.onAdvance = rendering::release;
        for (ConcatRenderTask task : new ConcatRenderTask[]{preparing, rendering}) {
            HookedLayer layer = task == preparing ? early : late;
            task.start();
            assertTrue(layer.released.await(5, TimeUnit.SECONDS));
            // Released during prepare, no frame is advanced; released during the first advance,
            // the count is 1.
            assertEquals(task == preparing ? 0 : 1, layer.advanced);
            // Polls for up to 2 s until readFrame turns false, meaning the task has dropped its
            // frames.
            for (int i = 0; i < 200 && task.readFrame(frame, 0); i++) Thread.sleep(10);
            assertFalse(task.readFrame(frame, 0));
        }
    }

    @Test
    public void concatTaskLetsGoOfItsLayersAndFramesWhenAFrameFails() throws Exception {
        AudioFileSource clip = new AudioFileSource(PATH);
        clip.prepare();
        HookedLayer layer = new HookedLayer(clip);
        ConcatRenderTask task = new ConcatRenderTask(Collections.singletonList(layer), 100);
        // released by its owner, then the second frame fails
        layer.onAdvance = () -> {
            if (layer.advanced == 2) {
                task.release();
                throw new IllegalStateException("frame failed");
            }
        };
        task.start();
        assertTrue(layer.released.await(5, TimeUnit.SECONDS));
        // Once the layer has been released, no frame can be read from the task.
        assertFalse(task.readFrame(new byte[FRAME], 0));
    }

    @Test
    public void hardwareSliceSourceLetsGoOfItsSlicerOnRelease() throws Exception {
        // useCommonDecoder is left unset here, unlike in the cropped-source tests.
        VideoSliceSource slices = new VideoSliceSource(new LSOVideoAsset(PATH), PATH);
        slices.startEncoding(null);
        for (int i = 0; i < 300 && !slices.isEndOfStream(); i++) Thread.sleep(10);
        byte[] frame = new byte[FRAME];
        assertTrue(slices.readFrame(frame, 0));
        slices.release();
        assertFalse(slices.readFrame(frame, 0));
    }

    @Test
    public void disablingHardwareSlicingGivesTheSoftwareSlicer() throws Exception {
        String turned = "/m/turned.mp4";
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        format.setInteger(MediaFormat.KEY_ROTATION, 90);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(turned), format, new byte[FRAME]);
        // hwDisabled is static, so it is restored in finally to keep it from leaking into other
        // tests.
        VideoSliceSource.hwDisabled = true;
        try {
            // the software slicer leaves the turn to the drawing; the hardware one turns its frames
            assertEquals(90, new VideoSliceSource(new LSOVideoAsset(turned), turned).getRotation());
        } finally {
            VideoSliceSource.hwDisabled = false;
        }
    }

    static final String VOICED = "/m/voiced.mp4";

    /** An 8x4 HEVC clip of one frame whose luma counts 0 to 31 along the rows, with a sound track. */
    static void describeVoicedClip() {
        byte[] frame = new byte[48];
        // 8x4 I420 is 48 bytes: 32 luma bytes holding 0 to 31 in row order, then 16 chroma bytes
        // of 128.
        for (int i = 0; i < 48; i++) frame[i] = i < 32 ? (byte) i : (byte) 128;
        MediaFormat video = MediaFormat.createVideoFormat("video/hevc", 8, 4);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        video.setLong(MediaFormat.KEY_DURATION, STEP);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(VOICED), video, frame);
        MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        sound.setLong(MediaFormat.KEY_DURATION, STEP);
        // The sound track is registered under the same path, so the clip has both a video and an
        // audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(VOICED), sound, new byte[64]);
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(48, 48, (in, out) -> out.put(in)));
    }

    @Test
    public void croppedSourceGetsItsVolumeBackAfterTwoOtherSpeeds() throws Exception {
        describeVoicedClip();
        CroppedMediaSource source = new CroppedMediaSource(new VideoSliceSource(new LSOVideoAsset(VOICED), VOICED));
        // The audio player is read by reflection so its volume can be checked.
        AudioPlayer sound = ReflectionHelpers.getField(source, "audioTrack");
        source.setAudioVolume(0.5f);
        source.setSpeed(2f);
        source.setSpeed(0.5f);
        // At speeds other than 1 the player should be muted; back at speed 1 it gets the 0.5 set
        // before the speed changes.
        assertEquals(0f, sound.getVolume(), 0f);
        source.setSpeed(1f);
        assertEquals(0.5f, sound.getVolume(), 0f);
        source.release();
    }

    @Test
    public void croppedSourceTakesALargerCropAfterReading() throws Exception {
        describeVoicedClip();
        LSOVideoAsset asset = new LSOVideoAsset(VOICED);
        asset.useCommonDecoder = true;
        VideoSliceSource slices = new VideoSliceSource(asset, VOICED);
        slices.startEncoding(null);
        for (int i = 0; i < 300 && !slices.isEndOfStream(); i++) Thread.sleep(10);
        CroppedMediaSource source = new CroppedMediaSource(slices);
        byte[] out = new byte[48];
        source.setCropRect(0, 0, 4, 4);
        // A 4x4 crop packs rows of 4, so out[7] is row 1, column 3, which is source byte 1 * 8 + 3
        // = 11.
        source.fetchFrame(0, out, true);
        assertEquals(11, out[7]);
        source.setCropRect(0, 0, 8, 4);
        // With the full 8x4 crop, out[7] and out[31] match the source bytes at the same index.
        source.fetchFrame(0, out, true);
        assertEquals(7, out[7]);
        assertEquals(31, out[31]);
        // past the end of its one frame, the range is empty: the frame is read again
        Thread reader = new Thread(() -> source.fetchFrame(STEP, out, true));
        // The daemon flag keeps a hung fetch from holding the JVM open, and the join waits at most
        // 2 s.
        reader.setDaemon(true);
        reader.start();
        reader.join(2000);
        assertFalse(reader.isAlive());
        source.release();
        slices.release();
    }

    @Test
    public void failedCapturesOfLargePicturesLeaveTheBusyCount() throws Exception {
        File png = File.createTempFile("big", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2000, 1100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageFileSource picture = new ImageFileSource(png.getPath());
        // a target under 4 pixels wide aligns to none, and the capture fails
        for (int i = 0; i < 6; i++) {
            FrameCaptureTask capture = new FrameCaptureTask(picture, 2, 2);
            capture.startTracked();
            assertEquals(null, capture.getCacheKey());
        }
        assertFalse(FrameCaptureTask.isBusy());
    }
}
