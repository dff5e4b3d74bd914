/*
 * Checks that a mask animation built from a one-layer JSON template draws frames only from its
 * start time to one second later. It also checks that a released asset can no longer back a new
 * mask. A second test draws the frame renderer once with each of two filters under
 * CompositionLayerTest's attribute-read shadow and expects it to record no overrun.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongTransformFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MaskAnimationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void maskAnimationDrawsItsJsonFramesOnlyInsideItsWindow() throws Exception {
        // The PNG goes to images/m.png, the folder and name that the JSON asset's 'u' and 'p'
        // point to.
        File dir = tmp.newFolder("images");
        Bitmap png = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "m.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File json = tmp.newFile("mask.json");
        // Single quotes are turned into double ones so the template stays readable here. It
        // describes 25 fps, frames 0 to 5 on a 4x4 canvas, and one layer that shows the 2x2 image.
        Files.write(json.toPath(), ("{'fr':25,'ip':0,'op':5,'w':4,'h':4,'assets':["
                + "{'id':'image_0','w':2,'h':2,'u':'images/','p':'m.png'}],'layers':["
                + "{'ind':1,'ty':2,'nm':'m','refId':'image_0','ip':0,'op':5,'st':0,'ks':{"
                + "'o':{'a':0,'k':100},'p':{'a':0,'k':[2,2,0]},'s':{'a':0,'k':[100,100,100]},'r':{'a':0,'k':0}}}]}")
                .replace('\'', '"').getBytes());
        final List<Integer> shown = new ArrayList<>();
        // The override records every index requested, including the test's own direct call further
        // down, before it delegates.
        LSOMaskAnimationAsset asset = new LSOMaskAnimationAsset(json.getPath(), 1000000) {
            @Override
            public synchronized Bitmap getIndex(int index) {
                shown.add(index);
                return super.getIndex(index);
            }
        };
        LSOMaskAnimation mask = new LSOMaskAnimation(asset);
        mask.startTimeUs = 2000000;
        mask.setViewport(0, 0, 4, 4);

        int tex = 12345;
        // At 10 ms before the start the input texture comes back unchanged and no frame is
        // fetched.
        assertEquals(tex, mask.draw(tex, null, 1990000));
        assertTrue(shown.isEmpty());
        assertNotEquals(tex, mask.draw(tex, null, 2000000));
        assertEquals(5, asset.getSize());
        // This direct call adds the second 0 to the recorded indices.
        assertEquals(4, asset.getIndex(0).getWidth());
        // The window starts at 2000000 us, so 400000 us into it gives index 2 and 970000 us gives
        // index 4: five frames spread over 1000000 us. 3000000 is already past the window.
        mask.draw(tex, null, 2400000);
        mask.draw(tex, null, 2970000);
        assertEquals(tex, mask.draw(tex, null, 3000000));
        assertEquals(List.of(0, 0, 2, 4), shown);

        asset.release();
        try {
            new LSOMaskAnimation(asset);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    @Config(shadows = CompositionLayerTest.AttribReads.class)
    public void blenderPassesReadOnlyTheirVertexData() {
        // The overrun list is static and shared with CompositionLayerTest, so it is cleared before
        // this test draws.
        CompositionLayerTest.AttribReads.overruns.clear();
        GlFrameRenderer blender = new GlFrameRenderer(4, 4, 4, 4);
        blender.setFilter(new LanSongTransformFilter());
        blender.drawFrame(12345);
        blender.setFilter(new LanSongFilter());
        blender.drawFrame(12345);
        assertEquals("[]", CompositionLayerTest.AttribReads.overruns.toString());
    }
}
