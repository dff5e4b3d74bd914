/*
 * Tests DrawPadCameraView recording from a shadowed camera and microphone into an MP4. setUp
 * registers pass-through encoders, two cameras and a microphone that counts up, then attaches the
 * view. record previews, starts recording and pushes preview frames until the pad reports enough.
 * Every muxed sample is captured into the shared static samples list. Because video samples are
 * exactly one YUV frame long, tests split that list by size to check frame counts, stereo mic
 * data, chunk timestamps, progress, mic release and setup errors.
 */
package com.lansosdk.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;

import com.lansosdk.box.DrawPad;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DrawPadCameraViewTest.LastCamera.class, DrawPadCameraViewTest.RecordingMuxer.class})
public class DrawPadCameraViewTest {
    // FRAME is the byte size of one 32x16 YUV 4:2:0 frame, 768. CHUNK is the microphone buffer
    // size the shadows report.
    static final int W = 32, H = 16, FRAME = W * H * 3 / 2, CHUNK = 4096;
    /** Muxed samples: {ptsUs, data}. */
    static final List<Object[]> samples = new ArrayList<>();

    @Implements(Camera.class)
    public static class LastCamera extends ShadowCamera {
        /**
         * The camera shadow that last received a preview callback. It is static so record can push
         * frames to whichever camera the view opened.
         */
        static LastCamera last;

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            super.setPreviewCallback(callback);
            last = this;
        }

        void sendFrame() {
            Camera.Size size = getParameters().getPreviewSize();
            // The frame size follows the preview size the view set on the camera, not W and H.
            invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
    }

    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                                                    long ptsUs, int flags) {
            byte[] bytes = new byte[size];
            // Copies through a duplicate so the caller's buffer position is left alone. The copy
            // is added under the list's lock, then the base shadow writes the sample as usual.
            data.duplicate().position(offset).get(bytes);
            synchronized (samples) {
                samples.add(new Object[]{ptsUs, bytes});
            }
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, ptsUs, flags);
        }
    }

    /** The first microphone opened (the probe's) gives samples; later ones stay uninitialised. */
    @Implements(AudioRecord.class)
    public static class LaterMicsFail {
        static final List<AudioRecord> made = new ArrayList<>(), released = new ArrayList<>();
        @RealObject AudioRecord real;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return CHUNK;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            return size;
        }

        @Implementation
        protected int getState() {
            // Each AudioRecord is recorded the first time its state is asked for. Only the first
            // one reports initialised.
            if (!made.contains(real)) {
                made.add(real);
            }
            return made.indexOf(real) == 0 ? AudioRecord.STATE_INITIALIZED : AudioRecord.STATE_UNINITIALIZED;
        }

        @Implementation
        protected void release() {
            // Records the release without calling the base implementation, so the test can compare
            // it with the made list.
            released.add(real);
        }
    }

    private final AtomicInteger threadProgress = new AtomicInteger();
    private final List<Long> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private Activity activity;
    private DrawPadCameraView view;
    private String path;
    private boolean available;

    @Before
    public void setUp() {
        samples.clear();
        // The same copy codec serves both encoders: video buffers are FRAME bytes and audio
        // buffers CHUNK bytes.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(CHUNK, CHUNK, copy));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default info and camera 1 is the front one. The first test expects id
        // 1 to be opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // The microphone counts up: sample n holds n.
        short[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each count as a little-endian 16-bit value, low byte first, and
                // increments it once per sample. The 5 ms sleep keeps reads from spinning.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) next[0];
                    data[i + 1] = (byte) (next[0]++ >> 8);
                }
                sleep(5);
                return size;
            }
        });
        activity = Robolectric.setupActivity(Activity.class);
        view = new DrawPadCameraView(activity);
        path = new File(activity.getFilesDir(), "record.mp4").getPath();
        view.setRealEncodeEnable(W, H, 1000000, 25, path);
        view.setCameraParam(true, null);
        view.setRecordMic(true);
        view.setOnDrawPadThreadProgressListener((pad, timeUs) -> threadProgress.incrementAndGet());
        view.setOnDrawPadProgressListener((pad, timeUs) -> progress.add(timeUs));
        view.setOnDrawPadErrorListener((pad, what) -> errors.add(what));
        view.setOnViewAvailable(v -> available = v == view);
        activity.setContentView(view);
        // Idling lets the view's availability callback run, which record then asserts on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets up, previews and records until the pad has encoded that many camera frames. */
    private void record(int frames) {
        assertTrue(available);
        assertTrue(view.setupDrawPad());
        view.getCameraLayer();
        view.startPreview();
        view.startRecord();
        // Sends a preview frame every 30 ms until the thread progress listener has fired the
        // requested number of times. The final 100 ms sleep lets the encoders and muxer catch up.
        while (threadProgress.get() < frames) {
            LastCamera.last.sendFrame();
            sleep(30);
        }
        sleep(100);
    }

    private List<Object[]> samplesOfSize(int size, boolean equal) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] s : samples) {
            // equal chooses samples that are exactly size bytes long, or, when false, samples of
            // any other length.
            if ((((byte[]) s[1]).length == size) == equal) {
                found.add(s);
            }
        }
        return found;
    }

    @Test(timeout = 30000)
    public void recordsTheFrontCameraAndTheMicrophoneIntoTheFile() {
        record(3);
        view.stopDrawPad();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(new File(path).length() > 0);
        List<Object[]> video = samplesOfSize(FRAME, true);
        // Each thread progress call should match one muxed video frame.
        assertEquals(threadProgress.get(), video.size());
        List<Object[]> audio = samplesOfSize(FRAME, false);
        assertFalse(audio.isEmpty());
        // Both channels carry each microphone sample, with none lost between chunks.
        int expected = -1;
        for (Object[] s : audio) {
            ByteBuffer pcm = ByteBuffer.wrap((byte[]) s[1]).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            while (pcm.hasRemaining()) {
                short left = pcm.getShort();
                assertEquals(left, pcm.getShort());
                if (expected >= 0) {
                    assertEquals((short) expected, left);
                }
                // The next left value must be one more than this one, even across chunk
                // boundaries. That shows no mic sample was dropped.
                expected = left + 1;
            }
        }
    }

    @Test(timeout = 30000)
    public void micChunksFollowEachOtherByTheirLength() {
        record(2);
        view.stopDrawPad();
        List<Object[]> audio = samplesOfSize(FRAME, false);
        long first = (Long) audio.get(0)[0];
        assertTrue(first >= 0 && first < 1000000);
        long bytes = 0;
        for (Object[] s : audio) {
            // Each chunk's time is the first chunk's plus the bytes before it at 176400 bytes a
            // second. For example, a chunk after one 4096-byte chunk comes 4096 * 1000000 / 176400
            // = 23219 us later.
            assertEquals(first + bytes * 1000000 / 176400, (long) (Long) s[0]);
            bytes += ((byte[]) s[1]).length;
        }
    }

    @Test(timeout = 30000)
    public void progressIsReportedAndSegmentStopGivesThePath() {
        record(2);
        assertTrue(view.isRunning());
        assertEquals(path, view.segmentStop());
        assertFalse(view.isRunning());
        assertTrue(new File(path).exists());
        // Main-thread progress is posted, so the looper is idled before the counts are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(threadProgress.get(), progress.size());
        assertTrue(progress.get(1) > progress.get(0));
    }

    @Test(timeout = 30000)
    @Config(shadows = LaterMicsFail.class)
    public void aMicrophoneThatFailsToStartIsReleasedWhenTheRecordingStops() {
        record(2);
        view.stopDrawPad();
        // Two microphones are opened: the probe's first, then one that fails to start. Both must
        // be released by stopDrawPad.
        assertEquals(2, LaterMicsFail.made.size());
        assertEquals(LaterMicsFail.made, LaterMicsFail.released);
    }

    @Test(timeout = 30000)
    public void aMicrophoneThatCantBeReadIsReportedAsASetupError() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read returns -3, which is not a byte count.
                return -3;
            }
        });
        assertFalse(view.setupDrawPad());
        assertFalse(view.isRunning());
        view.stopDrawPad();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one setup error is reported, after the posted callbacks are delivered.
        assertEquals(List.of(DrawPad.ERROR_SETUP), errors);
    }
}
