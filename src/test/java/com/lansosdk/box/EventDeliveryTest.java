/*
 * Tests how SDK jobs deliver listener events, and how the logging and GPU-query helpers behave.
 * Events posted from a worker thread through fromWorker are held until the main looper is idled,
 * and then reach their listeners on it in posting order. oneStep starts a real one-step job, and
 * idleFor drains the looper while that job runs. Two shadows give GpuInfoQuery either a fixed GPU
 * description or a display that fails to initialise.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {
    /**
     * The thread that loads the test class, which the listeners compare against to tell whether
     * they were called on the main looper.
     */
    static final Thread MAIN = Thread.currentThread();

    /** Runs r on a worker thread, as the SDK's jobs send from theirs. */
    static void fromWorker(Runnable r) throws InterruptedException {
        // join makes every post finish before the caller goes on to check what was delivered.
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    /**
     * An empty subclass, so the tests can create a job and set its totalDuration.
     */
    static class Job extends ListenerFeedback {
    }

    @Test
    public void feedbackCodesReachTheirListenersOnTheCallersLooper() throws Exception {
        Job job = new Job();
        // 4 s total, so a position of 2 s is 50%.
        job.totalDuration = 4_000_000;
        List<String> got = new ArrayList<>();
        job.setOnLanSongSDKProgressListener((pts, p) -> got.add("progress " + pts + " " + p + (Thread.currentThread() == MAIN)));
        job.setOnLanSongSDKExportProgressListener((pts, p) -> got.add("export " + p));
        job.setOnLanSongSDKRenderProgressListener((pts, p) -> got.add("render " + p));
        job.setOnLanSongSDKCompletedListener(path -> got.add("completed " + path));
        job.setOnLanSongSDKPreviewBufferingListener(b -> got.add("preview " + b));
        job.setOnLanSongSDKBufferingListener(p -> got.add("buffering " + p));
        job.getThumbnailBitmapsAsynchronously(1, bmp -> got.add("thumb " + bmp.getWidth() + "x" + bmp.getHeight()));
        fromWorker(() -> {
            job.postProgress(1_000_000);
            job.postExportProgress(2_000_000);
            // 8 s of a 4 s job is 200%, but the test expects the render progress to be reported as
            // 100.
            job.postRenderProgress(8_000_000);
            job.postPreviewBuffering(true);
            job.postBufferingPercent(40);
            // 2 × 3 pixels of 4 bytes each, delivered to the thumbnail listener as a 2x3 bitmap.
            job.postResult(new EventPayload(new byte[2 * 3 * 4], 2, 3));
            job.postCompleted("/out.mp4");
        });
        // Nothing is delivered until the main looper runs.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // progress reads the position when delivered: the export post moved it to 2 s
        assertEquals("[progress 2000000 50true, export 50, render 100, preview true, buffering 40, "
                + "thumb 2x3, completed /out.mp4]", got.toString());
    }

    /** A one-step job whose renderers count what they draw, and what its listeners heard. */
    static VideoOneDoRunnable oneStep(long durationUs, int[] drawn, List<String> got) {
        // The two counters record the draws of the first and the second renderer.
        VideoOneDoRunnable job = new VideoOneDoRunnable(durationUs, () -> drawn[0]++, () -> drawn[1]++);
        job.setOnLanSongSDKProgressListener((pts, p) -> got.add(p + (Thread.currentThread() == MAIN ? "%" : "% elsewhere")));
        job.setOnLanSongSDKCompletedListener(path -> got.add("done"));
        job.setOnLanSongSDKErrorListener(code -> got.add("error " + code));
        job.start();
        return job;
    }

    static void idleFor(long ms) throws InterruptedException {
        // Idles the main looper every 10 ms while the job runs on its own thread, then once more
        // so that posts made near the end are delivered too.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStartedOneStepJobDrawsEachFrameReportsRisingProgressAndCompletes() throws Exception {
        int[] drawn = new int[2];
        List<String> got = new CopyOnWriteArrayList<>();
        VideoOneDoRunnable job = oneStep(400_000, drawn, got);
        // Waits for at most 50 × 100 ms, stopping once "done" arrives.
        for (int i = 0; i < 50 && !got.contains("done"); i++) idleFor(100);
        assertFalse(job.isRunning());
        // a frame each 40 ms from 0 to 400 ms, through the layer renderer, which goes first
        assertEquals(11, drawn[0]);
        assertEquals(0, drawn[1]);
        assertEquals("done", got.get(got.size() - 1));
        assertEquals("100%", got.get(got.size() - 2));
        int last = -1;
        // Every entry except the last must be a percentage delivered on the main thread, and never
        // lower than the one before.
        for (String p : got.subList(0, got.size() - 1)) {
            assertTrue(p, p.endsWith("%"));
            int percent = Integer.parseInt(p.substring(0, p.length() - 1));
            assertTrue(percent >= last);
            last = percent;
        }
    }

    @Test
    public void anErrorBeforeTheEndStopsTheDrawingAndReportsNoCompletion() throws Exception {
        int[] drawn = new int[2];
        List<String> got = new CopyOnWriteArrayList<>();
        VideoOneDoRunnable job = oneStep(1_000_000, drawn, got);
        idleFor(200);
        // Sent after about 200 ms of a 1 s job, while frames are still being drawn.
        job.sendError(-3);
        idleFor(100);
        int atError = drawn[0];
        // A full run of 1 s at 40 ms would draw 26 frames, so the count must have stopped partway.
        assertTrue(atError > 0 && atError < 26);
        idleFor(1200);
        // No frame is drawn after the error, even though 1.2 s would be enough to finish.
        assertEquals(atError, drawn[0]);
        assertTrue(got.contains("error -3"));
        assertFalse(got.contains("done"));
        assertFalse(job.isRunning());
    }

    @Test
    public void logWritesAtItsLevelsAndToItsOutListener() throws Exception {
        List<String> got = new ArrayList<>();
        LSOLog.init();
        // The out listener receives the numeric level and the message, on the main looper.
        LSOLog.setLogOutListener((level, msg) -> got.add(level + ":" + msg));
        fromWorker(() -> {
            LSOLog.d("d");
            LSOLog.i("i");
            LSOLog.w("w");
            LSOLog.e("e");
            // Turned off from the worker, so the debug message after it is dropped; the main
            // thread turns it back on afterwards, because this setting can outlast the test.
            LSOLog.setSDKLogOutDebugEnable(false);
            LSOLog.d("hidden");
        });
        LSOLog.setSDKLogOutDebugEnable(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The numbers are Android's log priorities: DEBUG, INFO, WARN and ERROR.
        assertEquals("[3:d, 4:i, 5:w, 6:e]", got.toString());
        // The system log also gets each message under its tag; entry 1 is the info message.
        assertEquals("i", org.robolectric.shadows.ShadowLog.getLogsForTag("LanSongSDK").get(1).msg);
    }

    /** A GPU described to the GL shadow. */
    @Implements(GLES20.class)
    public static class Gpu extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            // Answers GL_RENDERER with a renderer name and every other query with a vendor name.
            return name == GLES20.GL_RENDERER ? "Mali-G78" : "ARM";
        }
    }

    @Test
    @Config(shadows = Gpu.class)
    public void gpuQueryReportsTheRenderer() {
        // The GPU string is the vendor, a space, then the renderer.
        assertEquals("ARM Mali-G78", GpuInfoQuery.getGpuInfo());
    }

    /** A display that does not initialise; as on a device, a null EGL handle throws. */
    @Implements(EGL14.class)
    public static class NoDisplay extends ShadowEGL14 {
        @Implementation
        protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
            // Initialising always fails, so the query never gets a working display.
            return false;
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
            // Matches the device behaviour, where null EGL handles are rejected with an exception.
            if (dpy == null || draw == null || ctx == null) throw new IllegalArgumentException("Object is set to null.");
            return false;
        }
    }

    @Test
    @Config(shadows = NoDisplay.class)
    public void gpuQueryWithoutADisplayReportsNothing() {
        // EGL's "no" values are handle-0 objects on a device.
        String[] names = {"EGL_NO_DISPLAY", "EGL_NO_CONTEXT", "EGL_NO_SURFACE"};
        Class<?>[] types = {EGLDisplay.class, EGLContext.class, EGLSurface.class};
        for (int i = 0; i < 3; i++) {
            // Replaces the static EGL "no" constants with handle-0 objects through their
            // long-argument constructor, so the query's own calls don't get null.
            ReflectionHelpers.setStaticField(EGL14.class, names[i],
                    ReflectionHelpers.callConstructor(types[i], ClassParameter.from(long.class, 0L)));
        }
        try {
            new GpuInfoQuery().run();
            assertNull(GpuInfoQuery.getGpuInfo());
        } finally {
            // The static fields are set back to null so that later tests don't see the replaced
            // constants.
            for (String name : names) ReflectionHelpers.setStaticField(EGL14.class, name, null);
        }
    }
}
