package com.lansosdk.box;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lansosdk.aex.LSOAexJson;
import com.lansosdk.aex.LSOAexLoadJson;
import com.lansosdk.util.IntSparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/**
 * The SDK example: drives the SDK's public jobs as a caller would, on media it describes to
 * Robolectric's shadows, and prints what each returned. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameSourcesTest.Clip.class, EventDeliveryTest.Gpu.class})
public class SdkExample {
    static void print(String job, Object result) {
        System.out.println("[SDK example] " + job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        new FrameSourcesTest().describeClip();
        LSOLog.init();
        LSOLog.setLogOutListener((level, msg) -> print("S20 log listener", level + " " + msg));

        String json = "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":50,\"w\":360,\"h\":640,\"assets\":[],\"layers\":[]}";
        LSOAexJson aex = LSOAexLoadJson.loadJsonStreamSync(new ByteArrayInputStream(json.getBytes()));
        print("S8 AE template", aex.getJsonWidth() + "x" + aex.getJsonHeight() + ", " + aex.getDurationUS() + " us");

        FrameDecoder decoder = new FrameDecoder(FrameSourcesTest.PATH, 4, 2, true);
        FrameBufferWriter cache = new FrameBufferWriter(4, 2, 0);
        Thread writer = new Thread(cache);
        writer.start();
        byte[] frame = new byte[FrameSourcesTest.FRAME];
        decoder.setSeekRange(0, Long.MAX_VALUE);
        int frames = 0;
        for (long t = decoder.seekAndDecode(frame); t >= 0; t = decoder.decodeNext(frame), frames++) {
            cache.writeFrame(frame.clone(), t);
        }
        decoder.release();
        while (!cache.hasFrameAt(1100000)) Thread.sleep(10);
        print("S17 FrameDecoder", frames + " frames decoded");
        print("S17 cache frame at 0.35 s", "index " + cache.readFrame(frame, 350000, -1) + ", luma " + frame[0]);
        print("S17 first-frame bitmap", cache.getBitmap().getWidth() + "x" + cache.getBitmap().getHeight());
        cache.finish();

        VideoOneDoRunnable oneDo = new VideoOneDoRunnable(200000, () -> { }, null);
        oneDo.setOnLanSongSDKProgressListener((pts, percent) -> print("S18 one-step progress", percent + "%"));
        oneDo.setOnLanSongSDKCompletedListener(path -> print("S18 one-step", "completed"));
        oneDo.start();
        shadowOf(Looper.getMainLooper()).idle();
        new VideoOneDoStepRunnable(oneDo).run();
        new VideoOneDoTickListener(oneDo).onFrameTime(100000);
        shadowOf(Looper.getMainLooper()).idle();
        new VideoOneDoSeekListener(oneDo).onTimestamp(200000);
        shadowOf(Looper.getMainLooper()).idle();

        print("S19 GPU", GpuInfoQuery.getGpuInfo());
        LSOLog.w("a warning from the example");
        shadowOf(Looper.getMainLooper()).idle();

        ListenerFeedback job = new ListenerFeedback() {
        };
        job.setOnLanSongSDKCompletedListener(path -> print("S21 completed on the caller's looper", path));
        new Thread(() -> job.postCompleted("/sdcard/out.mp4")).start();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        IntSparseArray<String> sparse = new IntSparseArray<>();
        sparse.put(7, "seven");
        sparse.put(3, "three");
        print("S22 sparse array", sparse);
    }
}
