/*
 * Runs the SDK's public jobs one after another, the way a caller would, and prints what each
 * returns. The jobs are an AE template load, preview and export, GIF stickers with an effect, MV
 * and thumbnail assets, pre-encoding, frame decoding into a cache, a one-step job, logging and
 * listener delivery. Media comes from helper tests and temporary files. Most jobs run on their own
 * threads and report through listeners, so the method polls with idle between steps.
 */
package com.lansosdk.box;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.aex.LSOAexJson;
import com.lansosdk.aex.LSOAexLoadJson;
import com.lansosdk.aex.LSOAexOption;
import com.lansosdk.util.IntSparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK example: drives the SDK's public jobs as a caller would, on media it describes to
 * Robolectric's shadows, and prints what each returned. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameSourcesTest.Clip.class, EventDeliveryTest.Gpu.class})
public class SdkExample {
    // Runs all pending main-looper messages, where listener callbacks are delivered, then sleeps
    // so worker threads can move on.
    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    static void print(String job, Object result) {
        System.out.println("[SDK example] " + job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // Called before any job opens FrameSourcesTest.PATH, whose clip that test describes to the
        // shadows.
        new FrameSourcesTest().describeClip();
        LSOLog.init();
        LSOLog.setLogOutListener((level, msg) -> print("log listener", level + " " + msg));

        // A minimal template with no assets or layers: frames 0 to 50 at 25 fps, which is two
        // seconds, on a 360x640 canvas.
        String json = "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":50,\"w\":360,\"h\":640,\"assets\":[],\"layers\":[]}";
        LSOAexJson aex = LSOAexLoadJson.loadJsonStreamSync(new ByteArrayInputStream(json.getBytes()));
        print("AE template", aex.getJsonWidth() + "x" + aex.getJsonHeight() + ", " + aex.getDurationUS() + " us");

        File dir = Files.createTempDirectory("sdk").toFile();
        File png = new File(dir, "p.png"), tpl = new File(dir, "t.json");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Single quotes in AexCompositionTest.JSON are turned into double ones. The first image
        // slot of the loaded template is then pointed at the blank 32x32 PNG.
        Files.write(tpl.toPath(), AexCompositionTest.JSON.replace('\'', '"').getBytes());
        LSOAexJson comp = LSOAexLoadJson.loadJsonPathSync(tpl.getPath());
        print("template slot filled", comp.getAexImageList().get(0).updatePath(png.getPath(), null));

        // The shadow encoder copies each input buffer straight to its output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> out.put(in)));
        LSOAexCompositionRunnable ae = new LSOAexCompositionRunnable(RuntimeEnvironment.getApplication());
        List<Long> times = new ArrayList<>();
        List<String> exported = new ArrayList<>();
        ae.setOnCurrentTimeListener(times::add);
        ae.setOnLanSongSDKCompletedListener(exported::add);
        ae.setSurface(new Surface(new SurfaceTexture(0)), 64, 64);
        ae.updateDrawPadSize(64, 64);
        ae.addAeModule(new LSOAexModule(comp));
        ae.setup();
        ae.startPreview(true);
        // Polls for up to 300 rounds, stopping once a reported time reaches 200000 us. The preview
        // is then paused and the same runnable exports.
        for (int i = 0; i < 300 && (times.isEmpty() || times.get(times.size() - 1) < 200000); i++) idle(10);
        ae.pause();
        print("AE preview", "played to " + ae.getCurrentTimeUs() + " us of " + ae.getDurationUs());
        ae.startExport(16, 16);
        // Export completion arrives through the completed listener, so up to 500 rounds are polled
        // until a path is collected.
        for (int i = 0; i < 500 && exported.isEmpty(); i++) idle(10);
        print("AE export", exported);
        ae.release();

        CompositionLayerTest layers = new CompositionLayerTest();
        // Outside a JUnit run of CompositionLayerTest its TemporaryFolder rule never runs, so the
        // folder must be created by hand before writeGif can write into it.
        layers.tmp.create();
        layers.writeGif();
        // The GIF path is read from that test's field by reflection.
        LSOGifAsset gif = new LSOGifAsset((String) ReflectionHelpers.getField(layers, "gif"));
        print("GIF asset", gif.getWidth() + "x" + gif.getHeight() + ", " + gif.getDurationUs() + " us");
        LayerComposition stickers = new LayerComposition(720, 1280, 3000000);
        LSOGifLayer sticker = stickers.addLayer(new LSOGifLayer(gif));
        sticker.setPosition(100, 200);
        sticker.setRotation(30);
        LSORect rect = sticker.getCurrentRectInComp();
        print("GIF layer placed at", rect.x + "," + rect.y + " " + rect.width + "x" + rect.height + ", rotated " + sticker.getRotation());
        // The effect comes from the same template file and starts at 500000 us on the
        // composition's timeline. step is called until it returns false, counting each frame.
        LSOEffect effect = sticker.addEffectAtCompTimeUs(tpl.getPath(), 500000);
        sticker.playEffect(effect);
        int played = 0;
        while (stickers.step()) played++;
        print("effect on the layer", effect.getDisplayDurationUs() + " us, its range played in " + played + " frames");
        stickers.release();
        File mask = new File(dir, "mask.mp4");
        // An empty file is enough to serve as the MV asset's mask path.
        mask.createNewFile();
        LSOMVAsset mv = new LSOMVAsset(FrameSourcesTest.PATH, mask.getPath());
        print("MV asset", mv.getWidth() + "x" + mv.getHeight());

        FrameCaptureTask capture = new FrameCaptureTask(new ImageFileSource(png.getPath()), 16, 16);
        capture.startDirect();
        print("FrameCaptureTask thumbnail", capture.getCacheKey());
        // A second encoder with 48-byte buffers is registered for the pre-encode job below.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(48, 48, (in, out) -> out.put(in)));
        AudioFileSource clip = new AudioFileSource(FrameSourcesTest.PATH);
        clip.prepare();
        VideoLayer2 segment = new VideoLayer2(clip, new LSOAexOption(), 400000, 8, 4);
        int[] encoded = {0};
        // Keeps the last reported percent in the array so the lambda can write it.
        segment.setProgressListener(p -> (encoded[0] = p) < 0);
        EglCore egl = new EglCore(1);
        segment.encode(egl);
        print("VideoLayer2 pre-encode", encoded[0] + "%, finished " + segment.isFinished());
        segment.release();
        egl.release();
        AeCompositionSource aeFrames = new AeCompositionSource(
                new LSOAeCompositionAsset(java.util.Collections.singletonList(new ConcatLayer(clip)), 5));
        aeFrames.prepare();
        // seekTo is retried every 10 ms, for up to 300 tries, until it reports success. Only then
        // is the frame at 0.3 s read.
        for (int i = 0; i < 300 && !aeFrames.seekTo(300000); i++) Thread.sleep(10);
        print("AeCompositionSource", aeFrames.getWidth() + "x" + aeFrames.getHeight() + ", frame at 0.3 s read "
                + aeFrames.readFrame(new byte[12], 300000));
        aeFrames.release();

        FrameDecoder decoder = new FrameDecoder(FrameSourcesTest.PATH, 4, 2, true);
        FrameBufferWriter cache = new FrameBufferWriter(4, 2, 0);
        // The cache runs on its own thread and takes frames from writeFrame while the decoder
        // keeps filling the shared buffer.
        Thread writer = new Thread(cache);
        writer.start();
        byte[] frame = new byte[FrameSourcesTest.FRAME];
        decoder.setSeekRange(0, Long.MAX_VALUE);
        int frames = 0;
        for (long t = decoder.seekAndDecode(frame); t >= 0; t = decoder.decodeNext(frame), frames++) {
            // Each frame is cloned because the next decode call overwrites the same buffer.
            cache.writeFrame(frame.clone(), t);
        }
        decoder.release();
        while (!cache.hasFrameAt(1100000)) Thread.sleep(10);
        print("FrameDecoder", frames + " frames decoded");
        print("cache frame at 0.35 s", "index " + cache.readFrame(frame, 350000, -1) + ", luma " + frame[0]);
        print("first-frame bitmap", cache.getBitmap().getWidth() + "x" + cache.getBitmap().getHeight());
        cache.finish();

        int[] drawn = new int[1];
        VideoOneDoRunnable oneDo = new VideoOneDoRunnable(200000, () -> drawn[0]++, null);
        oneDo.setOnLanSongSDKProgressListener((pts, percent) -> print("one-step progress", percent + "%"));
        oneDo.setOnLanSongSDKCompletedListener(path -> print("one-step", "completed, " + drawn[0] + " frames drawn"));
        oneDo.start();
        // The first round always idles, even if isRunning is still false right after start. Then
        // up to 100 rounds follow while the job runs.
        for (int i = 0; i < 100 && (i == 0 || oneDo.isRunning()); i++) idle(10);
        // A last drain delivers progress and completion callbacks posted after the job stopped.
        idle(0);

        print("GPU", GpuInfoQuery.getGpuInfo());
        LSOLog.w("a warning from the example");
        shadowOf(Looper.getMainLooper()).idle();

        ListenerFeedback job = new ListenerFeedback() {
        };
        job.setOnLanSongSDKCompletedListener(path -> print("completed on the caller's looper", path));
        // Completion is posted from a separate thread. It is printed only once the main looper is
        // idled after the sleep.
        new Thread(() -> job.postCompleted("/sdcard/out.mp4")).start();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        IntSparseArray<String> sparse = new IntSparseArray<>();
        sparse.put(7, "seven");
        // Keys are put in out of order before the array is printed.
        sparse.put(3, "three");
        print("sparse array", sparse);
    }
}
