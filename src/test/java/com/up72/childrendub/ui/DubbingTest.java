/*
 * Robolectric tests that drive the dubbing flow end to end: the material preview, the audio and
 * video recorders, the completion screen, merging, upload and the match attempt rules. Each test
 * builds its material through one DubRun fixture. The fixture holds a fake server, a movies folder
 * where takes land, and helpers that open activities, give views a surface, register codecs,
 * cameras and a microphone, and advance time. Tests click views, then wait on a condition through
 * AppRun.waitFor or DubRun.await and assert the boolean result. The helpers confirmChance,
 * started, take and merge wrap the steps that recur: confirming an attempt dialog, catching the
 * next started activity, seeding a take file and saving through a button.
 */
package com.up72.childrendub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.lansosdk.videoeditor.MediaInfo;
import com.up72.childrendub.AppRun;
import com.up72.childrendub.R;
import com.up72.childrendub.model.MatchModel;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.widget.LoadMoreRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DubbingTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own fixture,
     * server and folder.
     */
    private final DubRun run = new DubRun();

    /**
     * JUnit runs this after each test, including failed ones, so a failure still closes that
     * test's fixture.
     */
    @After
    public void close() {
        run.close();
    }

    /**
     * Casts without checking, so the id must name a TextView on the activity's current layout.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the attempt dialog, checks its text and confirms it. */
    static void confirmChance(String tip) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // keeps the dialog found during the wait for the assertions that follow.
        Dialog[] d = new Dialog[1];
        // Only the latest dialog is checked, and it must be showing and hold a tip view, so a
        // progress dialog shown just before does not count.
        assertTrue(AppRun.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing() && d[0].findViewById(R.id.tip) != null));
        assertEquals(tip, ((TextView) d[0].findViewById(R.id.tip)).getText().toString());
        assertEquals("the server's label", "开始录制", ((TextView) d[0].findViewById(R.id.confirm)).getText().toString());
        // Confirming is the step the tests then expect to spend one attempt on the server and
        // start the recorder.
        d[0].findViewById(R.id.confirm).performClick();
    }

    private static Intent started(Activity a, Class<?> type) throws Exception {
        Intent[] i = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees a
        // later start, and the wait repeats until one arrives.
        assertTrue(AppRun.waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(type.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    @Test
    public void matchAttemptSpentAndMaterialDownloadedOnce() throws Exception {
        // Seven is the material id these tests use on the server; the same 7 comes back as a
        // work's materialId and in recordCount(7).
        MatchModel model = run.material(new MatchModel(), false);
        model.setCurrentPhases("p1");
        // Two attempts for phase p1: the first dialog reports 2, the first confirm leaves 1, the
        // second leaves 0.
        run.server.setAttempts(DubRun.PHONE, 7, "p1", 2);
        // Mode 1 is the match mode; the recorder intent later carries it as video_MODE.
        VideoPreviewActivity a = DubRun.open(VideoPreviewActivity.class, model, 1, Map.of());
        assertEquals(View.VISIBLE, a.findViewById(R.id.matchTip).getVisibility());
        // In match mode the tip shows and the list of recorded works is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.recordedList).getVisibility());
        a.findViewById(R.id.audio_record).performClick();
        confirmChance("您还有2次录制机会");
        Intent intent = started(a, RecordVideoActivity.class);
        assertEquals(1, run.server.attemptsLeft(DubRun.PHONE, 7, "p1"));
        // The download's progress dialog must have reached 100 and closed before the recorder
        // intent was seen.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        File file = new File(((RecordModel) intent.getSerializableExtra("record_model")).getLocalPath());
        // The material is fetched from the fake server into the local path carried by the record
        // model, here 4096 bytes.
        assertEquals(4096, file.length());
        assertEquals(1, intent.getIntExtra("video_MODE", -1));

        // Shrinks the downloaded file to one byte; if the second click downloaded again, the
        // length would be back to 4096.
        Files.write(file.toPath(), new byte[1]);
        a.findViewById(R.id.audio_record).performClick();
        confirmChance("您还有1次录制机会");
        started(a, RecordVideoActivity.class);
        assertEquals("reused", 1, file.length());
        assertEquals(0, run.server.attemptsLeft(DubRun.PHONE, 7, "p1"));

        // A url the server has no file for; the error answer must count as a failed download, so a
        // toast shows and no recorder starts.
        RecordModel missing = run.material(new RecordModel(), false);
        missing.setUrl("/res/material/none.mp4");
        VideoPreviewActivity b = DubRun.open(VideoPreviewActivity.class, missing, 0, Map.of());
        b.findViewById(R.id.audio_record).performClick();
        assertTrue("an error answer is no download", AppRun.waitFor(() -> "下载文件失败".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void audioDubMutedCountdownWavInterruptReRecordCountAndSwitch() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so index 0 is the source video's
        // player.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        DubRun.microphone();
        RecordModel model = run.material(new RecordModel(), true);
        RecordAudioActivity a = DubRun.open(RecordAudioActivity.class, model, 0, Map.of("record_type", 0));
        // Gives the TextureView a surface; the player only prepares and plays once one exists.
        DubRun.surface(a.findViewById(R.id.source_video));
        // While dubbing audio the source video plays muted.
        assertEquals(0f, players.get(0).getLeftVolume(), 0f);
        assertEquals("3", text(a, R.id.countdown));
        View stop = a.findViewById(R.id.start_record);
        // Two passes: the first take is interrupted and restarted, and the second runs until its
        // time is up.
        for (int take = 0; take < 2; take++) {
            // A single WAV take longer than 44 bytes, the size of a plain PCM WAV header, means
            // samples are being written.
            assertTrue(DubRun.await(() -> stop.isEnabled() && run.takes(".wav").length == 1 && run.takes(".wav")[0].length() > 44));
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            if (take == 0) {
                // Clicking during recording interrupts it: a toast shows and the partial take is
                // deleted.
                stop.performClick();
                assertEquals("录制中断", ShadowToast.getTextOfLatestToast());
                assertEquals(0, run.takes(".wav").length);
                // A second click starts over from the countdown.
                stop.performClick();
                assertEquals(View.VISIBLE, a.findViewById(R.id.countdown).getVisibility());
            }
        }
        DubRun.idle(1000);
        // The timer reads total time, then elapsed time: after one more second it shows
        // 00:02/00:01, and after the next it shows 00:02/00:02.
        assertTrue(AppRun.waitFor(() -> text(a, R.id.timer).equals("00:02/00:01")));
        DubRun.idle(1000);
        // the count is back on the screen once its loading view closes
        assertTrue(AppRun.waitFor(() -> run.server.recordCount(7) == 1 && !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("00:02/00:02", text(a, R.id.timer));
        a.findViewById(R.id.complete).performClick();
        Intent done = started(a, RecordCompleteActivity.class);
        byte[] wav = Files.readAllBytes(new File(done.getStringExtra("record_audio_path")).toPath());
        // The take handed on is a RIFF WAV file whose last byte is 7, the sample value the mixing
        // test counts as voice.
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(7, wav[wav.length - 1]);
        // The record count from the server travels on in the model's totalNum.
        assertEquals(1, ((RecordModel) done.getSerializableExtra("record_model")).getTotalNum());

        RecordAudioActivity b = DubRun.open(RecordAudioActivity.class, model, 0, Map.of("record_type", 0));
        // Switching to video dubbing opens the video recorder with record_type 1 and closes the
        // audio recorder.
        b.findViewById(R.id.record_video).performClick();
        assertEquals(1, started(b, RecordVideoActivity.class).getIntExtra("record_type", 0));
        assertTrue(b.isFinishing());
    }

    /** A recorded take in the recorders' folder: a WAV, or a 16x16 video with sound. */
    private String take(String name) throws Exception {
        // Writes 4096 zero bytes first; the DubRun helper then gives the file its media or WAV
        // content. Any name not ending in .mp4 is made a WAV.
        File file = new File(run.movies, name);
        Files.write(file.toPath(), new byte[4096]);
        if (name.endsWith(".mp4")) DubRun.media(file.getPath(), 16, 16);
        else DubRun.wav(file.getPath());
        return file.getPath();
    }

    private static int visible(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void completionPreviewsBothButtonsByModeAndClosesOnBadInput() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        RecordModel model = run.material(new RecordModel(), true);
        // A total of 5 shows as 演绎次数：5 on the completion screen.
        model.setTotalNum(5);
        RecordCompleteActivity a = DubRun.open(RecordCompleteActivity.class, model, 0, Map.of("record_type", 1, "record_video_path", take("record_1.mp4")));
        DubRun.surface(a.findViewById(R.id.source_video));
        DubRun.surface(a.findViewById(R.id.self_video));
        // Play starts both the source player and the player for the recorded take, and the source
        // stays muted.
        a.findViewById(R.id.play).performClick();
        assertEquals(List.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.STARTED), List.of(players.get(0).getState(), players.get(1).getState()));
        assertEquals(0f, players.get(0).getLeftVolume(), 0f);
        // Tapping the video pauses both players and brings the play button back.
        a.findViewById(R.id.video).performClick();
        assertEquals(List.of(ShadowMediaPlayer.State.PAUSED, ShadowMediaPlayer.State.PAUSED), List.of(players.get(0).getState(), players.get(1).getState()));
        assertEquals(View.VISIBLE, visible(a, R.id.play));
        assertEquals("演绎次数：5", text(a, R.id.recordNum));
        // Outside a match, the self-record, draft and publish buttons show, and the re-record,
        // save and submit buttons are hidden.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE), List.of(visible(a, R.id.recordself),
                visible(a, R.id.save2draft), visible(a, R.id.publishSave), visible(a, R.id.rerecord), visible(a, R.id.save), visible(a, R.id.submit)));

        MatchModel match = run.material(new MatchModel(), true);
        match.setStage("finals_1");
        RecordCompleteActivity m = DubRun.open(RecordCompleteActivity.class, match, 1, Map.of("record_type", 0, "record_audio_path", take("record_2.wav")));
        // In the finals_1 stage a match shows re-record and save, and hides submit and the record
        // count.
        assertEquals(List.of(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), List.of(visible(m, R.id.recordself),
                visible(m, R.id.save2draft), visible(m, R.id.publishSave), visible(m, R.id.rerecord), visible(m, R.id.save), visible(m, R.id.submit), visible(m, R.id.recordNum)));
        // The finals_2 stage shows the submit button instead.
        match.setStage("finals_2");
        m = DubRun.open(RecordCompleteActivity.class, match, 1, Map.of("record_type", 0, "record_audio_path", take("record_2.wav")));
        assertEquals(View.VISIBLE, visible(m, R.id.submit));

        // An audio path that does not exist closes the screen at once with a toast.
        assertTrue(DubRun.open(RecordCompleteActivity.class, model, 0, Map.of("record_type", 0, "record_audio_path", run.movies + "/none.wav")).isFinishing());
        assertEquals("录制的音频不存在", ShadowToast.getTextOfLatestToast());
        // Without a record_type extra the screen also closes, with its own toast.
        assertTrue(DubRun.open(RecordCompleteActivity.class, model, 0, Map.of()).isFinishing());
        assertEquals("错误的录制类型", ShadowToast.getTextOfLatestToast());
    }

    /** Saves through the button and waits for the upload's save; returns the uploaded work. */
    private byte[] merge(Activity a, int button, int works) throws Exception {
        a.findViewById(button).performClick();
        // The works argument is the total number of saved works expected on the server so far,
        // counted across all earlier merges in the test.
        assertTrue(DubRun.await(() -> run.server.works().size() == works));
        return run.server.uploads().get(run.server.uploads().size() - 1).bytes;
    }

    @Test
    @Config(shadows = DubRun.ReadableMuxer.class)
    public void audioDubMixedAndVideoDubLaidOutWithProgress() throws Exception {
        RecordModel model = run.material(new RecordModel(), true);
        RecordCompleteActivity a = DubRun.open(RecordCompleteActivity.class, model, 0, Map.of("record_type", 1, "record_video_path", take("record_1.mp4")));
        a.findViewById(R.id.publishSave).performClick();
        // With no codec registered, the merge fails and shows a toast.
        assertTrue("no codec: the merge fails", DubRun.await(() -> "合成返回结果为空异常".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse("and its progress closes", ShadowDialog.getLatestDialog().isShowing());

        // Registers codecs for 160x120, so the next video merge can encode.
        DubRun.codecs(160, 120);
        a = DubRun.open(RecordCompleteActivity.class, model, 0, Map.of("record_type", 1, "record_video_path", take("record_1.mp4")));
        // One frame at 1.5 bytes per pixel: 160*120 = 19200 pixels, times 1.5 is 28800 bytes, plus
        // the 16 bytes of sound gives 28816.
        assertEquals("one 160x120 frame with the recorded sound", 160 * 120 * 3 / 2 + 16, merge(a, R.id.publishSave, 1).length);
        // A video dub is saved with type "1"; the audio dub below is saved as "0".
        assertEquals("1", run.server.works().get(0).get("type"));
        a = DubRun.open(RecordCompleteActivity.class, model, 0, Map.of("record_type", 0, "record_audio_path", take("record_2.wav")));
        byte[] audio = merge(a, R.id.publishSave, 2);
        assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
        int voice = 0;
        for (byte b : audio) voice += b == 7 ? 1 : 0;
        // Two seconds at 44100 Hz with 4 bytes per stereo 16-bit frame is 352800 bytes; at least
        // 90% of that, 317520 bytes, must hold the voice value 7.
        assertTrue("most of 2 s of the voice, in stereo, beside the picture", voice > 2 * 44100 * 4 * 9 / 10);
    }

    @Test
    @Config(shadows = DubRun.ReadableMuxer.class)
    public void dubDraftRedirectsMatchSaveRedirectsSubmitShowsSuccess() throws Exception {
        // Launches the main screen so its web view exists to load the callback page.
        run.launch();
        RecordModel model = run.material(new RecordModel(), true);
        RecordCompleteActivity a = DubRun.open(RecordCompleteActivity.class, model, 0, Map.of("record_type", 0, "record_audio_path", take("record_1.wav")));
        merge(a, R.id.save2draft, 1);
        ProgressDialog upload = null;
        // Searches every shown dialog by its message, since the latest dialog may no longer be the
        // upload's.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && "正在上传作品".equals(shadowOf((ProgressDialog) d).getMessage())) upload = (ProgressDialog) d;
        assertEquals(100, upload.getProgress());
        Map<String, Object> work = run.server.works().get(0);
        assertEquals(List.of("0", 7), List.of(work.get("type"), work.get("materialId")));
        // After the draft is saved, the web view opens the material's callback with _replaceId_
        // set to the new resourceId and &type=0 appended.
        assertTrue(AppRun.waitFor(() -> (model.getCallback().replace("_replaceId_", (String) work.get("resourceId")) + "&type=0").equals(run.web().getLastLoadedUrl())));

        MatchModel match = run.material(new MatchModel(), true);
        match.setStage("preliminaries");
        match.setCurrentPhases("p1");
        match.setSsId(3);
        // Pass 0 saves and pass 1 submits. The works stay at 2 and the second entry's status
        // changes from "1" to "2", so the submit replaces the saved entry.
        for (int save = 0; save < 2; save++) {
            a = DubRun.open(RecordCompleteActivity.class, match, 1, Map.of("record_type", 0, "record_audio_path", take("record_2.wav")));
            a.findViewById(save == 0 ? R.id.save : R.id.submit).performClick();
            String status = save == 0 ? "1" : "2";
            assertTrue("the submit takes the save's place", DubRun.await(() -> run.server.works().size() == 2 && status.equals(run.server.works().get(1).get("status"))));
            Map<String, Object> entry = run.server.works().get(1);
            assertEquals(List.of("p1", "3"), List.of(entry.get("phase"), entry.get("ssId")));
            // Match saves return to the callback using the entry's procedureId.
            String url = model.getCallback().replace("_replaceId_", String.valueOf(entry.get("procedureId")));
            if (save == 1) {
                // Only the submit shows a success dialog; its toHome button leads back to the
                // callback page.
                assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.toHome) != null));
                ShadowDialog.getLatestDialog().findViewById(R.id.toHome).performClick();
            }
            assertTrue(AppRun.waitFor(() -> url.equals(run.web().getLastLoadedUrl())));
        }
    }

    @Test
    public void matchReRecordSpendsAnAttemptDeletesTheTakeAndRestartsTheRecorder() throws Exception {
        DubRun.microphone();
        MatchModel match = run.material(new MatchModel(), true);
        match.setStage("finals_1");
        match.setCurrentPhases("p2");
        run.server.setAttempts(DubRun.PHONE, 7, "p2", 1);
        RecordAudioActivity recorder = DubRun.open(RecordAudioActivity.class, match, 1, Map.of("record_type", 0));
        DubRun.surface(recorder.findViewById(R.id.source_video));
        assertTrue(DubRun.await(() -> recorder.findViewById(R.id.start_record).isEnabled() && run.takes(".wav").length == 1 && run.takes(".wav")[0].length() > 44));
        DubRun.idle(2000);
        recorder.findViewById(R.id.complete).performClick();
        // Rewrites the take as a WAV before the completion screen reads it.
        DubRun.wav(run.takes(".wav")[0].getPath());
        RecordCompleteActivity done = DubRun.keep(Robolectric.buildActivity(RecordCompleteActivity.class, started(recorder, RecordCompleteActivity.class)).setup());
        assertEquals(1, run.takes(".wav").length);

        done.findViewById(R.id.rerecord).performClick();
        // Re-recording in a match asks for an attempt, the last one here.
        confirmChance("您还有1次录制机会");
        assertTrue(AppRun.waitFor(done::isFinishing));
        assertEquals(0, run.server.attemptsLeft(DubRun.PHONE, 7, "p2"));
        // Confirming spends the attempt, closes the completion screen, deletes the take, and the
        // recorder, still open, counts down and records a fresh take.
        assertEquals(0, run.takes(".wav").length);
        assertEquals(View.VISIBLE, visible(recorder, R.id.countdown));
        assertTrue(DubRun.await(() -> run.takes(".wav").length == 1 && run.takes(".wav")[0].length() > 44));
    }

    /** Front and back cameras, pass-through encoders for the camera's window, the microphone. */
    private static void camera() {
        // The AAC encoder copies input to output unchanged. Camera 0 keeps the default CameraInfo,
        // and camera 1 faces the front.
        DubRun.codecs(80, 142);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        DubRun.microphone();
    }

    @Test
    @Config(shadows = DubRun.FrontCamera.class)
    public void videoDubCountdownWaitsForPlayerAndPadRecordsCameraAndMicInterruptReRecord() throws Exception {
        camera();
        RecordModel model = run.material(new RecordModel(), true);
        RecordVideoActivity a = DubRun.open(RecordVideoActivity.class, model, 0, Map.of("record_type", 1));
        DubRun.idle(0);
        // The countdown stays empty until the source player has a surface, even with the camera
        // ready.
        assertEquals("pad ready, player not yet", "", text(a, R.id.countdown));
        DubRun.surface(a.findViewById(R.id.source_video));
        assertEquals("3", text(a, R.id.countdown));
        View stop = a.findViewById(R.id.start_record);
        // Stop must be enabled and the front camera must have delivered a frame before the
        // interrupt test.
        assertTrue(DubRun.await(() -> stop.isEnabled() && DubRun.FrontCamera.frame()));
        stop.performClick();
        assertEquals("录制中断", ShadowToast.getTextOfLatestToast());
        assertEquals(0, run.takes(".mp4").length);
        stop.performClick();
        assertEquals(View.VISIBLE, visible(a, R.id.countdown));
        // After the restart, waits until the countdown has ended and frames are coming again.
        assertTrue(DubRun.await(() -> visible(a, R.id.countdown) == View.GONE && DubRun.FrontCamera.frame()));
        DubRun.FrontCamera.frames();
        DubRun.idle(2000);
        // Two more seconds end the take, and the server counts one recording for material 7.
        assertTrue(AppRun.waitFor(() -> run.server.recordCount(7) == 1));
        a.findViewById(R.id.complete).performClick();
        Intent done = started(a, RecordCompleteActivity.class);
        assertTrue(new File(done.getStringExtra("record_video_path")).length() > 0);
        // The completion intent keeps record_type 1 for the video take.
        assertEquals(1, done.getIntExtra("record_type", 0));
    }

    @Test
    @Config(shadows = {DubRun.FrontCamera.class, DubRun.ReadableMuxer.class}) // 320x470: the pad is 80x117, encoded as 80x118
    public void olderRecorderRecordsAudioOrVideoByType() throws Exception {
        camera();
        RecordModel model = run.material(new RecordModel(), true);
        // Type 0 records audio and type 1 records video; audio needs no camera frame before it
        // starts.
        for (int type = 0; type < 2; type++) {
            VideoRecordActivity a = DubRun.open(VideoRecordActivity.class, model, 0, Map.of("record_type", type));
            DubRun.surface(a.findViewById(R.id.source_video));
            View stop = a.findViewById(R.id.start_record);
            boolean video = type == 1;
            assertTrue(DubRun.await(() -> stop.isEnabled() && (!video || DubRun.FrontCamera.frame())));
            if (video) DubRun.FrontCamera.frames();
            DubRun.idle(2000);
            assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.complete).getVisibility() == View.VISIBLE));
            a.findViewById(R.id.complete).performClick();
            Intent done = started(a, RecordCompleteActivity.class);
            String path = done.getStringExtra(video ? "record_video_path" : "record_audio_path");
            // The path's extension follows the type, and the file must be larger than a 44-byte
            // WAV header.
            assertTrue(path, path.endsWith(video ? ".mp4" : ".wav") && new File(path).length() > 44);
            assertEquals(View.GONE, visible(a, R.id.countdown));
            if (video) {
                MediaInfo take = new MediaInfo(path);
                // The video take must be readable media with an audio track and be 118 pixels
                // high.
                assertTrue(take.prepare() && take.hasAudio());
                assertEquals(118, take.vHeight);
                // The completion screen accepts the video take and does not finish.
                assertFalse(DubRun.keep(Robolectric.buildActivity(RecordCompleteActivity.class, done).setup()).isFinishing());
            }
        }
        // Both runs, audio and video, are counted on the server.
        assertTrue(AppRun.waitFor(() -> run.server.recordCount(7) == 2));
    }

    @Test
    public void previewPlaysPausesHidesTipPagesWorksAndOpensOne() throws Exception {
        run.launch();
        // Twelve works for material 7: a first page of ten and a second page of two.
        for (int i = 0; i < 12; i++) run.server.addWork(DubRun.PHONE, 7, new byte[8]);
        VideoPreviewActivity a = DubRun.open(VideoPreviewActivity.class, run.material(new RecordModel(), false), 0, Map.of());
        assertEquals("小猪佩奇", text(a, R.id.video_title));
        DubRun.surface(a.findViewById(R.id.source_video));
        View play = a.findViewById(R.id.play_bt);
        play.performClick();
        // Playing hides the play button, and tapping the video container shows it again.
        assertEquals(View.GONE, play.getVisibility());
        a.findViewById(R.id.videoContainer).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        TextureView texture = a.findViewById(R.id.source_video);
        // A new texture makes the player prepare again, so an immediate play is refused with a
        // toast and the button stays.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
        play.performClick();
        assertEquals("a new texture prepares the player again", "视频尚未准备好", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, play.getVisibility());
        DubRun.idle(0);

        LoadMoreRecyclerView list = a.findViewById(R.id.recordedList);
        // The list first holds one page of ten works; scrolling to the end loads the remaining
        // two.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
        list.scrollBy(0, 100000);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 12));
        for (int i = 0; i < 9; i++) run.server.addWork(DubRun.PHONE, 7, new byte[8]);
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        // The condition is never true, so this only lets the full wait pass and gives any further
        // load time to arrive.
        AppRun.waitFor(() -> false);
        // The server now holds 21 works, yet the count stays 12; after the short second page the
        // list loads nothing more.
        assertEquals("the last page came", 12, list.getAdapter().getItemCount());
        list.scrollBy(0, -100000);
        // The rows show titles in the server's order, and the first two titles differ, so the
        // check cannot pass by accident.
        for (int i = 0; i < 2; i++)
            assertEquals(run.server.works().get(i).get("title"), ((TextView) list.getChildAt(i)).getText().toString());
        assertNotEquals(run.server.works().get(0).get("title"), run.server.works().get(1).get("title"));
        list.getChildAt(0).performClick();
        // Tapping a work opens its url in the web view.
        assertEquals(run.server.works().get(0).get("url"), run.web().getLastLoadedUrl());

        // After twenty seconds the tip hides.
        DubRun.idle(20000);
        assertEquals(View.GONE, a.findViewById(R.id.tip_container).getVisibility());
    }
}
