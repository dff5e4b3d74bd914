/*
 * Extends AppRun with a user already logged in, plus helpers that describe media to Robolectric's
 * shadows so dubbing screens can run end to end. media and wav register files with the extractor,
 * player and retriever, and material serves a clip from the backend. open and keep start
 * activities that close destroys before the app and server. ReadableMuxer makes muxed output
 * readable again, FrontCamera delivers preview frames, and codecs and microphone replace the
 * encoder and AudioRecord; await and idle drive the main looper.
 */
package com.up72.childrendub.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;

import com.google.gson.Gson;
import com.up72.childrendub.AppRun;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.ui.login.LoginService;
import com.up72.childrendub.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** A logged-in user against the backend stand-in, and media described to Robolectric's shadows. */
class DubRun extends AppRun {
    static final String PHONE = "13800000000";
    /**
     * Downloads and recorder takes land in this folder; takes() lists it.
     */
    final File movies = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);

    DubRun() {
        // Registers the account on the server, then logs in through the app's LoginService with
        // the password DES3-encrypted. blockingFirst waits for the reply, so the user is saved
        // before the constructor returns.
        server.addUser(PHONE, "pw");
        String body = new Gson().toJson(Map.of("telephone", PHONE, "psw", Utils.des3Encrypt("pw")));
        UserManager.getInstance().save(Task.create(LoginService.class)
                .loginByPwd(RequestBody.create(MediaType.parse("application/json"), body)).blockingFirst());
    }

    /** A 2 s video (w x h, with sound) at the path or URL, known to the extractor, player and retriever. */
    static void media(String path, int w, int h) {
        MediaFormat v = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        v.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), v, new byte[64]);
        MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        a.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), a, new byte[16]);
        // The player reports 2000 ms, matching the 2 s tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    /** A recorded WAV: 2 s of mono 44.1 kHz PCM, all 7s. */
    static void wav(String path) {
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        f.setLong(MediaFormat.KEY_DURATION, 2000000);
        // 44100 samples per second * 2 bytes per sample * 2 s = 176400 bytes.
        byte[] pcm = new byte[176400];
        Arrays.fill(pcm, (byte) 7);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, pcm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A material served by the backend; when local, also downloaded already. */
    <T extends RecordModel> T material(T model, boolean local) throws Exception {
        model.setId(7);
        model.setTitle("小猪佩奇");
        model.setDialogue("<p>你好</p>");
        // putMaterial returns the URL the 4096 zero bytes are served at.
        model.setUrl(server.putMaterial("peppa.mp4", new byte[4096]));
        model.setCallback(server.baseUrl() + "/work?id=_replaceId_");
        // Both the served URL and the local file path are described, so the shadows know the clip
        // whichever one a screen plays; only a local material gets the file written and localPath
        // set.
        media(model.getUrl(), 160, 120);
        File file = new File(movies, "peppa.mp4");
        media(file.getPath(), 160, 120);
        if (local) {
            Files.write(file.toPath(), new byte[4096]);
            model.setLocalPath(file.getPath());
        }
        return model;
    }

    static <A extends Activity> A open(Class<A> type, RecordModel model, int mode, Map<String, Object> extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("record_model", model).putExtra("video_MODE", mode);
        extras.forEach((k, v) -> {
            // Only Integer and String extras are handled; any other value type fails the String
            // cast.
            if (v instanceof Integer) intent.putExtra(k, (Integer) v); else intent.putExtra(k, (String) v);
        });
        return keep(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Static, so it collects the activities of every open or keep call until close clears it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Closed at the end, so no player, recorder or pad outlives the test. */
    static <A extends Activity> A keep(ActivityController<A> c) {
        opened.add(c);
        return c.get();
    }

    @Override
    public void close() {
        // Every kept activity is destroyed before super.close destroys the main activity and stops
        // the server.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        super.close();
    }

    /** The texture view's surface comes up, as when the view is first drawn. */
    static void surface(TextureView view) {
        // Hands the view's listener a new 64x36 SurfaceTexture, then idle(0) runs whatever the
        // listener posted.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
        idle(0);
    }

    /** What a muxer writes, the extractor reads back, as on a device. */
    @Implements(MediaMuxer.class)
    public static class ReadableMuxer extends ShadowMediaMuxer {
        /**
         * The constructor records its path on the calling thread, and nativeAddTrack, which only
         * receives the native handle, picks it up there. Tracks must therefore be added on the
         * thread that created the muxer.
         */
        private static final ThreadLocal<String> opening = new ThreadLocal<>();
        private static final Map<Long, String> paths = new ConcurrentHashMap<>();
        private static final Map<Long, List<MediaFormat>> formats = new ConcurrentHashMap<>();
        private static final Map<String, ByteArrayOutputStream> samples = new ConcurrentHashMap<>();

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            opening.set(path);
            super.__constructor__(path, format);
        }

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // putIfAbsent keeps the first path seen for a handle.
            paths.putIfAbsent(muxer, opening.get());
            // Rebuilds the track format from the parallel key and value arrays; values that are
            // not Integer, Long, Float or String are left out.
            MediaFormat f = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof Integer) f.setInteger(keys[i], (Integer) values[i]);
                else if (values[i] instanceof Long) f.setLong(keys[i], (Long) values[i]);
                else if (values[i] instanceof Float) f.setFloat(keys[i], (Float) values[i]);
                else if (values[i] instanceof String) f.setString(keys[i], (String) values[i]);
            }
            formats.computeIfAbsent(muxer, m -> new ArrayList<>()).add(f);
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long ptsUs, int flags) {
            // A duplicate reads the bytes without moving the caller's buffer position.
            ByteBuffer copy = data.duplicate();
            copy.position(offset);
            byte[] b = new byte[size];
            copy.get(b);
            // Samples accumulate per muxer and track under the key "handle/track".
            samples.computeIfAbsent(muxer + "/" + track, k -> new ByteArrayOutputStream()).write(b, 0, size);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, ptsUs, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            // On stop, each track is registered with the extractor under the muxer's path, in
            // addTrack order; a track that got no samples is added empty.
            List<MediaFormat> tracks = formats.getOrDefault(muxer, List.of());
            for (int t = 0; t < tracks.size(); t++) {
                ByteArrayOutputStream b = samples.getOrDefault(muxer + "/" + t, new ByteArrayOutputStream());
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(paths.get(muxer)), tracks.get(t), b.toByteArray());
            }
            ShadowMediaMuxer.nativeStop(muxer);
        }
    }

    /** The camera that the app previews; frame() hands it one preview frame. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        /**
         * The camera that last registered a preview callback; frame() needs one to have been set.
         */
        private static FrontCamera last;

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            super.setPreviewCallback(callback);
            last = this;
        }

        /** Some camera frames, a bit apart. */
        static void frames() throws InterruptedException {
            // Five frames 40 ms of real time apart, with the main looper run after each.
            for (int i = 0; i < 5; i++) {
                frame();
                Thread.sleep(40);
                idle(0);
            }
        }

        static boolean frame() {
            Camera.Size size = last.getParameters().getPreviewSize();
            // One frame sized for the preview at 1.5 bytes per pixel; for example, 320x240 gives
            // 115200 bytes.
            last.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            return true;
        }
    }

    /** Pass-through AVC codecs for a width x height output, as VideoLayoutTest has them. */
    static void codecs(int width, int height) {
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // The decoder takes 64-byte samples, the size of media()'s whole video track.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, copy));
        // One frame at 1.5 bytes per pixel; for example, 160x120 gives 28800 bytes.
        int frame = width * height * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, copy));
    }

    /** The microphone gives a block of 7s every 10 ms. */
    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10); // real time: SystemClock.sleep would move the players' clock
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes.
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
    }

    /** The WAV takes the recorder left in the folder. */
    File[] takes(String ext) {
        // listFiles returns null if the folder cannot be listed.
        return movies.listFiles((dir, name) -> name.startsWith("record_") && name.endsWith(ext));
    }

    /** Waits longer than AppRun.waitFor, for the recorders' 3 s countdown. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to three waitFor rounds, about 15 s, stopping at the first that succeeds.
        return waitFor(condition) || waitFor(condition) || waitFor(condition);
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due; 0 runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
