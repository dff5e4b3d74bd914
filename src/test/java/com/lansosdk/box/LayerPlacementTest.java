/*
 * Checks where SurfaceVideoLayer places and sizes its quad on the pad after setupLayer, how a
 * video is fitted to the pad by aspect ratio, and that waitForSetup returns once setup has run.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerPlacementTest {
    @Test
    public void aLayerCoversTheRectangleFromItsTopLeftCornerAndSize() {
        SurfaceVideoLayer layer = new SurfaceVideoLayer("/m/none.mp4", 64, 32, 320, 240, DrawPadUpdateMode.AUTO_FLUSH);
        layer.setupLayer();
        layer.setScaledValue(80, 60);
        // The position is the top-left corner. For 80x60 at (230,170) on a 240-high pad, the
        // translate is (270, 40): 270 ± 40 gives 230 and 310, and 240 - (40 ± 30) gives 170 and
        // 230.
        layer.setPosition(230, 170);
        LayerTransform2 t = layer.layerRenderer;
        // The quad is 1x1 around its centre; GL's y grows upwards from the pad's bottom.
        assertEquals(230f, t.getTranslateX() - t.getScaleX() / 2, 0f);
        assertEquals(310f, t.getTranslateX() + t.getScaleX() / 2, 0f);
        assertEquals(170f, 240 - (t.getTranslateY() + t.getScaleY() / 2), 0f);
        assertEquals(230f, 240 - (t.getTranslateY() - t.getScaleY() / 2), 0f);
    }

    @Test
    public void aVideoIsFittedInsideThePadByItsAspectRatio() {
        // Each row is video width, video height, pad width, pad height, fitted width, fitted
        // height. 1920x1080 on a 720-wide pad fits to 720 by 1080 * 720 / 1920 = 405; in every row
        // the width fills the pad, so 600x600 grows to 720x720.
        int[][] videoPadFitted = {{1920, 1080, 720, 1280, 720, 405}, {720, 960, 720, 1280, 720, 960},
                {1280, 720, 1920, 1440, 1920, 1080}, {600, 600, 720, 1280, 720, 720}};
        for (int[] c : videoPadFitted) {
            SurfaceVideoLayer layer = new SurfaceVideoLayer("/m/none.mp4", c[0], c[1], c[2], c[3], DrawPadUpdateMode.AUTO_FLUSH);
            layer.setupLayer();
            assertEquals(c[4], layer.layerRenderer.getScaleX(), 0f);
            assertEquals(c[5], layer.layerRenderer.getScaleY(), 0f);
        }
    }

    @Test
    public void waitingForASetupThatHasAlreadyRunReturnsAtOnce() throws Exception {
        SurfaceVideoLayer layer = new SurfaceVideoLayer("/m/none.mp4", 64, 32, 320, 240, DrawPadUpdateMode.AUTO_FLUSH);
        layer.setupLayer();
        boolean[] ready = {false};
        // A one-element array carries the result out of the lambda. The daemon thread and the 5 s
        // join keep a hang from blocking the run.
        Thread waiter = new Thread(() -> ready[0] = layer.waitForSetup());
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        assertTrue(ready[0]);
    }
}
