/*
 * Robolectric tests for loading a template JSON in the Lottie format. They check that the sync and
 * async loaders, from a path or a stream, give the same size, timing, image slots and layers, and
 * that broken text fails in the way each loader reports. They also check that layer keyframes
 * become per-frame transforms, and that slots accept a picture or a video and render a thumbnail
 * sized to the slot. Async results are awaited by polling while the main looper runs.
 */
package com.lansosdk.aex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.aex.drawable.AeDrawable;
import com.lansosdk.aex.model.keyframe.TransformFrame;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AexTemplateTest {
    // 360x640, 25 fps, 50 frames; two image assets, three layers (the third a solid).
    static final String JSON = "{'v':'5.5.2','fr':25,'ip':0,'op':50,'w':360,'h':640,'assets':["
            + "{'id':'image_0','w':200,'h':100,'u':'images/','p':'img_0.png'},"
            + "{'id':'image_1','w':100,'h':100,'u':'images/','p':'img_1.png'}],'layers':["
            + "{'ind':1,'ty':2,'nm':'a','refId':'image_0','ip':0,'op':30,'st':0,'ks':{"
            + "'o':{'a':1,'k':[{'t':0,'s':[0],'h':1},{'t':10,'s':[100]}]},"
            + "'p':{'a':1,'k':[{'t':0,'s':[0,0,0],'e':[180,320,0]},{'t':20}]},"
            + "'s':{'a':0,'k':[50,50,100]},'r':{'a':0,'k':90}}},"
            + "{'ind':2,'ty':2,'nm':'b','parent':1,'refId':'image_1','ip':25,'op':60,'st':25,'ks':{}},"
            + "{'ind':3,'ty':1,'nm':'solid','ip':0,'op':50,'st':0,'ks':{}}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The fixture JSON uses single quotes to avoid escaping; swapping them for double quotes here
     * makes it valid JSON.
     */
    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms, about 5 s in all.
     * done only has to be non-null, so a callback that reports failure still counts as arrived.
     */
    private static <T> T await(AtomicReference<T> ref, AtomicReference<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("callback arrived", done.get() != null);
        return ref.get();
    }

    private static LSOAexJson loadAsync(File f, boolean stream) throws Exception {
        AtomicReference<LSOAexJson> got = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The result may legitimately be null, so a separate done flag tells a null result apart
        // from a missing callback.
        OnLSOAexJsonLoadedListener l = json -> { got.set(json); done.set(true); };
        if (stream) {
            // The async loaders return whether loading started; the template itself arrives later
            // on the listener.
            assertTrue(LSOAexLoadJson.loadJsonStreamAsync(RuntimeEnvironment.getApplication(), new FileInputStream(f), l));
        } else {
            assertTrue(LSOAexLoadJson.loadJsonPathAsync(RuntimeEnvironment.getApplication(), f.getPath(), l));
        }
        return await(got, done);
    }

    @Test
    public void templateLoadsSyncAndAsyncFromFileAndStream() throws Exception {
        File f = write("t.json", JSON);
        // Four routes to the same template, each checked the same way below.
        LSOAexJson[] all = {LSOAexLoadJson.loadJsonPathSync(f.getPath()),
                LSOAexLoadJson.loadJsonStreamSync(new ByteArrayInputStream(Files.readAllBytes(f.toPath()))),
                loadAsync(f, false), loadAsync(f, true)};
        for (LSOAexJson json : all) {
            assertEquals(360, json.getJsonWidth());
            assertEquals(640, json.getJsonHeight());
            assertEquals(25f, json.getJsonFrameRate(), 0);
            assertEquals(50, json.getTotalFrame());
            // 50 frames at 25 fps is 2 s, here in microseconds.
            assertEquals(2000000, json.getDurationUS());
            List<LSOAexImage> slots = json.getAexImageList();
            assertEquals(2, slots.size());
            assertEquals("image_0", slots.get(0).getImageId());
            assertEquals(200, slots.get(0).getWidth());
            assertEquals(0f, slots.get(0).getStartTimeS(), 1e-6);
            // Layer a runs from frame 0 to 30, so 30 / 25 = 1.2 s.
            assertEquals(1.2f, slots.get(0).getDurationS(), 1e-6);
            assertEquals("image_1", slots.get(1).getImageId());
            // Layer b starts at frame 25 (1 s) and would end at 60, but the composition ends at
            // 50, so it lasts (50 - 25) / 25 = 1 s.
            assertEquals(1f, slots.get(1).getStartTimeS(), 1e-6);
            assertEquals(1f, slots.get(1).getDurationS(), 1e-6);
            // Only two of the three layers yield drawables.
            assertEquals(2, json.getAeDrawable().getDrawableList().size());
        }
    }

    @Test
    public void brokenJsonGivesNullAsyncAndThrowsSync() throws Exception {
        // Cutting the text after 120 characters leaves unterminated JSON.
        File f = write("bad.json", JSON.substring(0, 120));
        // The async path reports failure as a null template on the listener instead of throwing.
        assertNull(loadAsync(f, false));
        try {
            LSOAexLoadJson.loadJsonPathSync(f.getPath());
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void keyframesGiveTheLayerTransformByFrame() throws Exception {
        List<AeDrawable> layers = LSOAexLoadJson.loadJsonPathSync(write("t.json", JSON).getPath())
                .getAeDrawable().getDrawableList();
        AeDrawable a = layers.get(0);
        assertEquals(30, a.frameCount);
        TransformFrame t5 = a.getTransform(5);
        // Position is a fraction of the composition size: at frame 5 of the keyframe from 0 to 20
        // it is 45 of 360 across and 80 of 640 down.
        assertEquals(0.125f, t5.positionX, 1e-5); // a quarter of the way to 180,320
        assertEquals(0.125f, t5.positionY, 1e-5);
        assertEquals(0f, t5.opacity, 0); // held until frame 10
        // Scale 50 of 100 percent.
        assertEquals(0.5f, t5.scale, 0);
        assertEquals(90f, t5.rotation, 0);
        TransformFrame t25 = a.getTransform(25);
        // 180 of a width of 360.
        assertEquals(0.5f, t25.positionX, 1e-5); // past the last keyframe: its value
        // From frame 10 on, the second opacity keyframe, 100, applies as 1.
        assertEquals(1f, t25.opacity, 0);
        AeDrawable b = layers.get(1); // no keyframes: the defaults
        // Its 25 frames stop at the composition end, like its 1 s duration above.
        assertEquals(25, b.frameCount);
        assertEquals(1f, b.getTransform(3).scale, 0);
        assertEquals(1f, b.getTransform(3).opacity, 0);
    }

    /**
     * Keeps the bitmap from onThumbnailBitmap and ends the wait on onCompleted, whose flag is
     * stored; a failed render returns whatever bitmap arrived, possibly null.
     */
    private static Bitmap thumbnail(LSOAexImage slot) throws Exception {
        AtomicReference<Bitmap> got = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        slot.getVideoThumbnailBitmapAsync(new OnLanSongSDKThumbnailBitmapListener() {
            public void onThumbnailBitmap(Bitmap bitmap) {
                got.set(bitmap);
            }

            public void onCompleted(boolean success) {
                done.set(success);
            }
        });
        return await(got, done);
    }

    @Test
    public void slotsTakeAPictureAndAVideoAndRefuseAMissingFile() throws Exception {
        List<LSOAexImage> slots = LSOAexLoadJson.loadJsonPathSync(write("t.json", JSON).getPath()).getAexImageList();
        LSOAexImage pic = slots.get(0), vid = slots.get(1);
        // A path to a file that does not exist is refused.
        assertFalse(pic.updatePath(tmp.getRoot() + "/none.png", null));

        File png = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 400x100 picture, twice as wide as its 200x100 slot.
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(pic.updatePath(png.getPath(), null));
        assertFalse(pic.isVideo());
        Bitmap fitted = thumbnail(pic);
        // The thumbnail comes back at the slot's size of 200x100, not at the picture's 400x100.
        assertEquals(200, fitted.getWidth());
        assertEquals(100, fitted.getHeight());

        String mp4 = tmp.newFile("v.mp4").getPath();
        // The video is described to the extractor shadow as a 3 s, 640x640 AVC track, and the
        // metadata retriever shadow gets a frame at time 0 to supply the thumbnail.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 640);
        format.setLong(MediaFormat.KEY_DURATION, 3000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4), format, new byte[0]);
        ShadowMediaMetadataRetriever.addFrame(mp4, 0, Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888));
        // The video slot gets an LSOAexOption here, where the picture slot passed null.
        assertTrue(vid.updatePath(mp4, new LSOAexOption()));
        assertTrue(vid.isVideo());
        Bitmap frame = thumbnail(vid);
        // The 640-wide frame comes back at the slot's width of 100.
        assertEquals(100, frame.getWidth());
        assertEquals(mp4, vid.getUpdatePath());
    }
}
