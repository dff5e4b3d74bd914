package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {
    static final Thread MAIN = Thread.currentThread();

    /** Runs r on a worker thread, as the SDK's jobs send from theirs. */
    static void fromWorker(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    static class Job extends ListenerFeedback {
    }

    @Test
    public void feedbackCodesReachTheirListenersOnTheCallersLooper() throws Exception {
        Job job = new Job();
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
            job.postRenderProgress(8_000_000);
            job.postBuffering(true);
            job.notifyPreviewBuffering(40);
            job.postResult(new EventPayload(new byte[2 * 3 * 4], 2, 3));
            job.postCompleted("/out.mp4");
        });
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // progress reads the position when delivered: the export post moved it to 2 s
        assertEquals("[progress 2000000 50true, export 50, render 100, preview true, buffering 40, "
                + "thumb 2x3, completed /out.mp4]", got.toString());
    }

    @Test
    public void oneStepHandlersDeliverTickSeekAndStepEvents() throws Exception {
        int[] drawn = new int[2];
        VideoOneDoRunnable job = new VideoOneDoRunnable(3_000, () -> drawn[0]++, () -> drawn[1]++);
        List<String> got = new ArrayList<>();
        job.setOnLanSongSDKProgressListener((pts, p) -> got.add(p + "%" + (Thread.currentThread() == MAIN)));
        job.setOnLanSongSDKCompletedListener(path -> got.add("done"));
        job.setOnLanSongSDKErrorListener(code -> got.add("error " + code));
        job.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(job.isRunning());
        fromWorker(() -> {
            new VideoOneDoStepRunnable(job).run();
            new VideoOneDoTickListener(job).onFrameTime(1_000);
        });
        shadowOf(Looper.getMainLooper()).idle();
        fromWorker(() -> new VideoOneDoSeekListener(job).onTimestamp(2_000));
        shadowOf(Looper.getMainLooper()).idle();
        fromWorker(() -> new VideoTimeListener(job).onTime(3_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[33%true, 66%true, 100%true, done]", got.toString());
        assertFalse(job.isRunning());
        // the layer renderer goes first; the frame renderer only draws when there is none
        assertEquals(1, drawn[0]);
        assertEquals(0, drawn[1]);
        job.sendError(-3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error -3", got.get(4));
    }

    @Test
    public void logWritesAtItsLevelsAndToItsOutListener() throws Exception {
        List<String> got = new ArrayList<>();
        LSOLog.init();
        LSOLog.setLogOutListener((level, msg) -> got.add(level + ":" + msg));
        fromWorker(() -> {
            LSOLog.d("d");
            LSOLog.i("i");
            LSOLog.w("w");
            LSOLog.e("e");
            LSOLog.setSDKLogOutDebugEnable(false);
            LSOLog.d("hidden");
        });
        LSOLog.setSDKLogOutDebugEnable(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[3:d, 4:i, 5:w, 6:e]", got.toString());
        assertEquals("i", org.robolectric.shadows.ShadowLog.getLogsForTag("LanSongSDK").get(1).msg);
    }

    /** A GPU described to the GL shadow. */
    @Implements(GLES20.class)
    public static class Gpu extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_RENDERER ? "Mali-G78" : "ARM";
        }
    }

    @Test
    @Config(shadows = Gpu.class)
    public void gpuQueryReportsTheRenderer() {
        assertEquals("ARM Mali-G78", GpuInfoQuery.getGpuInfo());
    }
}
