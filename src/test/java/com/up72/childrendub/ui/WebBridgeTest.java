/*
 * Robolectric tests that drive the main page's JavaScript bridge the way the page does: a JSON
 * message, base64-encoded, is passed to the up72 method of the interface registered as "app" on
 * the shadow WebView. Each test then checks one visible effect: the share dialog and its server
 * records, permission-gated image and video uploads answered through a javascript callback, the
 * version callback, or the preview screen opened for dubbing and match stages. AppRun supplies the
 * launched MainActivity, the WebView and the in-process backend. The helper up72 idles the main
 * looper after each call so UI work the bridge posted has run; waitFor covers results that come
 * from the server.
 */
package com.up72.childrendub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.up72.childrendub.AppRun;
import com.up72.childrendub.R;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.MatchModel;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.model.UserModel;
import com.up72.childrendub.utils.DownloadUtil;
import com.up72.childrendub.utils.Utils;
import com.up72.childrendub.utils.WebController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Each bridge type driven as the page drives it: app.up72(base64 json). */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * The account used for auto-login; the server also keys tokens and share records by it, as in
     * "13800000000:2".
     */
    private static final String PHONE = "13800000000";
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh AppRun and
     * backend.
     */
    private final AppRun run = new AppRun();
    /**
     * Runtime permissions stay denied in Robolectric until granted through this shadow, which is
     * how tests reach both the refused and the allowed paths.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Set only by tests that launch the app; pickAndWaitForCallback needs it.
     */
    private MainActivity main;

    @After
    public void close() {
        run.close();
        // System properties are JVM-wide, and the share stub treats "jshare.Wechat" as an
        // installed Wechat client, so it must not leak into later tests.
        System.clearProperty("jshare.Wechat");
    }

    /** Logs in at start (auto-login) and waits for the token. */
    private void launchLoggedIn() throws Exception {
        run.server.addUser(PHONE, "pw");
        // Saved before launch so MainActivity's start-up auto-login finds an account whose
        // des3-encrypted password matches the one registered on the server; Gson accepts the
        // unquoted names and single-quoted strings.
        UserManager.getInstance().save(new Gson().fromJson("{telephone:'" + PHONE + "',pwd:'" + Utils.des3Encrypt("pw") + "'}", UserModel.class));
        main = run.launch();
        // Login has finished only when the server has issued a token and the app has stored that
        // same token.
        assertTrue(AppRun.waitFor(() -> run.server.tokenOf(PHONE) != null
                && run.server.tokenOf(PHONE).equals(UserManager.getInstance().getUserModel().getToken())));
    }

    private void up72(String json) {
        // Runs on the test's main thread; idling afterwards executes whatever the bridge posted to
        // the main looper.
        bridge(json).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Runnable bridge(String json) {
        // Looked up when bridge is called, so it uses the interface registered on the current
        // launch's WebView.
        WebController.AndroidToJs app = (WebController.AndroidToJs) run.web().getJavascriptInterface("app");
        // Every single quote becomes a double quote, so test JSON needs no escapes, including
        // quotes inside values; NO_WRAP keeps line breaks out of the base64 text. Returning a
        // Runnable lets a test run the call on another thread.
        return () -> app.up72(Base64.encodeToString(json.replace('\'', '"').getBytes(), Base64.NO_WRAP));
    }

    private static Dialog shareDialog() {
        Dialog shown = null;
        // ShadowDialog keeps every dialog ever shown, so isShowing filters out closed ones; the
        // dialog with a topic view is the share dialog, and the last match wins. Gives null when
        // none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.topic) != null) shown = d;
        return shown;
    }

    @Test
    public void shareDialogPlatformsTopicAndCancel() throws Exception {
        launchLoggedIn();
        // Wechat counts as installed with account "kid"; QQ gets no property, so sharing to QQ
        // fails.
        System.setProperty("jshare.Wechat", "kid");
        String share = "{'type':'share','interface':'/topic/join?id=7','params':{'title':'T','url':'u','shareType':'2','htShow':%d}}";
        // An unknown type, here "shar", opens nothing.
        up72("{'type':'shar'}");
        assertNull(shareDialog());

        // htShow 0 hides the topic button. Clicking Wechat closes the dialog, and the server
        // records one share as phone plus shareType.
        up72(String.format(share, 0));
        Dialog dialog = shareDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.topic).getVisibility());
        dialog.findViewById(R.id.wechat).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppRun.waitFor(() -> run.server.shares().equals(List.of(PHONE + ":2"))));
        up72(String.format(share, 0));
        // With no "jshare.QQ" property the stub reports error 40009, which surfaces as a toast
        // beginning with "分享失败".
        shareDialog().findViewById(R.id.qq).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("分享失败")));

        up72(String.format(share, 1));
        dialog = shareDialog();
        // With htShow 1 the topic button is visible; clicking it makes the server count one join
        // of topic 7, taken from the interface path, alongside a second recorded share.
        dialog.findViewById(R.id.topic).performClick();
        assertTrue(AppRun.waitFor(() -> run.server.topicJoins("7") == 1 && run.server.shares().size() == 2));
        assertFalse(dialog.isShowing());
        up72(String.format(share, 1));
        dialog = shareDialog();
        // Cancel only closes the dialog.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());

        // WebView calls JavaScript interfaces off the main thread; the dialog can show after join
        // and a looper idle only if the bridge hands its UI work to the main thread.
        Thread page = new Thread(bridge(String.format(share, 0))); // the page's own thread, as on a device
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shareDialog().isShowing());
    }

    /** Answers the activity's last request with the file and waits for the page's callback. */
    private String pickAndWaitForCallback(File file) throws Exception {
        // Takes and removes the latest activity-for-result request, so a bridge call must have
        // started one. The file is returned as a RESULT_OK answer, and the method waits for the
        // page callback, which is always named "cb".
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(AppRun.waitFor(() -> run.web().getLastLoadedUrl().startsWith("javascript:cb(")));
        return run.web().getLastLoadedUrl();
    }

    @Test
    public void uploadImageAfterPermissionHandsResultToCallback() throws Exception {
        launchLoggedIn();
        up72("{'type':'uploadImage','callback':'cb'}");
        // The first call, with no permissions granted, stops at a refusal toast.
        assertEquals("您拒绝了权限", ShadowToast.getTextOfLatestToast());

        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        up72("{'type':'uploadImage','callback':'cb'}");
        File img = File.createTempFile("pic", ".jpg");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        String js = pickAndWaitForCallback(img);
        // Exactly one upload, tagged "Image", and the callback script carries the URL the server
        // gave it.
        assertEquals(1, run.server.uploads().size());
        assertEquals("Image", run.server.uploads().get(0).fields.get("typeStr"));
        assertTrue(js, js.contains(run.server.uploads().get(0).url));
    }

    @Test
    public void uploadMediaCompressesAndHandsResultToCallback() throws Exception {
        launchLoggedIn();
        up72("{'type':'uploadMedia','callback':'cb'}");
        // Without permissions the first call starts an activity for result with request code 42;
        // reading it here removes it from the queue, so pickAndWaitForCallback later answers the
        // picker request instead.
        assertEquals(42, shadowOf(main).getNextStartedActivityForResult().requestCode);

        app.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        up72("{'type':'uploadMedia','callback':'cb'}");
        File video = File.createTempFile("vid", ".mp4");
        // A 64x32 AVC track lasting 120000 microseconds (0.12 s), backed by 192 bytes of samples
        // (3 * 64).
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        f.setLong(MediaFormat.KEY_DURATION, 120000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), f, new byte[3 * 64]);
        // Passes each input buffer to the output unchanged, so decoding and encoding need no real
        // codec.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, copy));
        // The encoder's buffer is 768 bytes: a YUV 4:2:0 frame of 32x16 is 32 * 16 * 3 / 2. 32x16
        // is the 64x32 source at half width and half height, the size the compressor asks for (64
        // / 4 * 2 = 32, 32 / 4 * 2 = 16).
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(32 * 16 * 3 / 2, 32 * 16 * 3 / 2, copy));
        String js = pickAndWaitForCallback(video);
        assertEquals("Media", run.server.uploads().get(0).fields.get("typeStr"));
        // createTempFile leaves the source empty, so a non-empty upload shows the compressed
        // output was sent rather than the source.
        assertTrue("re-encoded, not the empty source copied", run.server.uploads().get(0).bytes.length > 0);
        assertTrue(js, js.contains(run.server.uploads().get(0).url));
    }

    @Test
    public void getViewVersionCallsBackWithVersionName() throws Exception {
        main = run.launch();
        String before = run.web().getLastLoadedUrl();
        // Neither text that is not JSON nor "%%%", which is not base64, may load anything into the
        // WebView.
        up72("not json");
        ((WebController.AndroidToJs) run.web().getJavascriptInterface("app")).up72("%%%");
        assertEquals(before, run.web().getLastLoadedUrl());
        up72("{'type':'getViewVersion','callback':'cb'}");
        String js = run.web().getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:cb('") && js.endsWith("')"));
        // Skips the 15 characters of "javascript:cb('" and the closing "')", leaving the JSON
        // answer passed to the callback.
        JsonObject answer = JsonParser.parseString(js.substring(15, js.length() - 2)).getAsJsonObject();
        assertEquals(200, answer.get("code").getAsInt());
        assertEquals("v1.0", answer.get("data").getAsString());
    }

    @Test
    public void dubAndMatchOpenPreviewAfterPermissionsReusingDownload() throws Exception {
        main = run.launch();
        // The material is served by the backend; putMaterial gives the path that is appended to
        // the base URL.
        String url = run.server.baseUrl() + run.server.putMaterial("m14.mp4", new byte[]{1});
        String params = "{'id':3,'url':'" + url + "','title':'T'}";
        up72("{'type':'voiceRecording','callback':'cb','params':" + params + "}");
        // Without permissions, voiceRecording starts the permission request.
        assertEquals(MainActivity.CODE_REQUEST_PERMISSION, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Drops one plain started activity, so the next line checks that nothing else, such as the
        // preview, was started.
        shadowOf(main).getNextStartedActivity();
        assertNull(shadowOf(main).getNextStartedActivity());

        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing a file at the download path first lets the bridge reuse it; the model's local
        // path must then be exactly this file.
        File local = DownloadUtil.getDownloadPath(url);
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), new byte[]{1});
        up72("{'type':'voiceRecording','callback':'cb','params':" + params + "}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // voiceRecording opens the preview in mode 0 with a RecordModel carrying the callback
        // name; a "finals_" stage opens mode 1 with a MatchModel.
        assertEquals(0, intent.getIntExtra("video_MODE", -1));
        RecordModel model = (RecordModel) intent.getSerializableExtra("record_model");
        assertEquals(local.getAbsolutePath(), model.getLocalPath());
        assertEquals("cb", model.getCallback());

        up72("{'type':'finals_1','callback':'cb2','params':" + params + "}");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("video_MODE", -1));
        assertEquals("finals_1", ((MatchModel) intent.getSerializableExtra("record_model")).getStage());
        // Runs the preview through its whole lifecycle with the real intent, so it must start and
        // close with these extras.
        Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().pause().stop().destroy();
    }
}
