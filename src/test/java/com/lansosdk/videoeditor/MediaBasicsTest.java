/*
 * Checks the basic media helpers under Robolectric: MediaInfo probing of described, missing and
 * GIF files, thumbnail scaling, splitting a file into its video and audio tracks, and
 * TextureRenderView's aspect-keeping measure. describe registers tracks with ShadowMediaExtractor
 * under a path, and each test reads that path back through the helper under test. A path never
 * described acts as a file that cannot be read.
 */
package com.lansosdk.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.View.MeasureSpec;


import com.lansosdk.box.AudioPathExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MediaBasicsTest {
    static final byte[] VIDEO = {1, 2, 3, 4, 5, 6};
    static final byte[] AUDIO = {9, 8, 7};

    /** Describes a video file to the extractor shadow; audio of the same length when asked. */
    static void describe(String path, int w, int h, int rotation, int fps, long durationUs, byte[] video, boolean audio) {
        // The video format carries rotation, frame rate and duration, the keys the probe tests
        // read back; an audio track reuses the same duration.
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", w, h);
        v.setInteger(MediaFormat.KEY_ROTATION, rotation);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        v.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), v, video);
        if (audio) {
            MediaFormat a = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            a.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), a, AUDIO);
        }
    }

    @Test
    public void probeReportsTwoVideos() {
        describe("/m/wide.mp4", 1280, 720, 0, 30, 5000000, VIDEO, true);
        describe("/m/tall.mp4", 1280, 720, 90, 25, 3000000, VIDEO, false);
        MediaInfo wide = new MediaInfo("/m/wide.mp4");
        assertTrue(wide.prepare());
        assertEquals(1280, wide.getWidth());
        assertEquals(720, wide.getHeight());
        assertEquals(30f, wide.vFrameRate, 0f);
        assertEquals(5000000, wide.getDurationUs());
        assertTrue(wide.hasAudio());
        // The audio duration is read in seconds: 5000000 µs gives 5.
        assertEquals(5f, wide.aDuration, 0f);
        MediaInfo tall = new MediaInfo("/m/tall.mp4");
        assertTrue(tall.prepare());
        // With rotation 90 the reported width and height are swapped, so the stored 1280x720 gives
        // 720x1280; vDuration is in seconds, 3000000 µs giving 3.
        assertEquals(720, tall.getWidth());
        assertEquals(1280, tall.getHeight());
        assertEquals(90f, tall.vRotateAngle, 0f);
        assertEquals(25f, tall.vFrameRate, 0f);
        assertEquals(3f, tall.vDuration, 0f);
        assertFalse(tall.hasAudio());
        String summary = MediaInfo.checkFile("/m/tall.mp4");
        // The text summary keeps the stored 1280x720 and states the rotation separately.
        assertTrue(summary, summary.contains("1280x720") && summary.contains("rotate 90") && summary.contains("no audio"));
    }

    @Test
    public void probeFailsOnMissingFile() {
        // No track was described for this path, so prepare returns false and checkFile reports the
        // file as unreadable rather than throwing.
        assertFalse(new MediaInfo("/m/none.mp4").prepare());
        assertTrue(MediaInfo.checkFile("/m/none.mp4").contains("can't be read"));
    }

    @Test
    public void probeReadsGifHeader() throws Exception {
        java.io.File gif = java.io.File.createTempFile("sticker", ".gif");
        // No extractor track exists for this temp path, so the size and 25 fps expected below can
        // only come from these header bytes.
        Files.write(gif.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 64, 0, 32, 0, 0, 0, 0, 0x21, (byte) 0xF9, 4, 0, 4, 0, 0, 0});
        MediaInfo info = new MediaInfo(gif.getPath());
        assertTrue(info.prepare());
        assertEquals(64, info.getWidth());
        assertEquals(32, info.getHeight());
        assertEquals(25f, info.vFrameRate, 0f);
    }

    @Test
    public void thumbnailAtAskedSizeOrNull() {
        // The only frame is 64x36 at time 0, so a 320x180 result shows the thumbnail is scaled to
        // the asked size.
        ShadowMediaMetadataRetriever.addFrame("/m/clip.mp4", 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        Bitmap thumb = VideoEditor.createVideoThumbnail("/m/clip.mp4", 320, 180);
        assertEquals(320, thumb.getWidth());
        assertEquals(180, thumb.getHeight());
        assertNull(VideoEditor.createVideoThumbnail("/m/song.mp3", 320, 180));
    }

    @Test
    public void splitsVideoAndAudioTracks() throws Exception {
        describe("/m/dub.mp4", 640, 360, 0, 25, 1000000, VIDEO, true);
        // Each output file must hold exactly the samples given to the extractor: VIDEO for the
        // video track, AUDIO for the audio track.
        String video = new VideoLayout().executeGetVideoTrack("/m/dub.mp4");
        assertArrayEquals(VIDEO, Files.readAllBytes(Paths.get(video)));
        String audio = new AudioPathExtractor().extractAudio("/m/dub.mp4");
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(audio)));
    }

    @Test
    public void viewKeepsVideoAspectInSquare() {
        TextureRenderView view = new TextureRenderView(RuntimeEnvironment.getApplication());
        int square = MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY);
        view.setVideoSize(1920, 1080);
        view.measure(square, square);
        assertEquals(900, view.getMeasuredWidth());
        // 1920x1080 fills the width: 900 * 1080 / 1920 = 506.25, truncated to 506; the portrait
        // case below swaps the two sides.
        assertEquals(506, view.getMeasuredHeight());
        view.setVideoSize(1080, 1920);
        view.measure(square, square);
        assertEquals(506, view.getMeasuredWidth());
        assertEquals(900, view.getMeasuredHeight());
    }
}
