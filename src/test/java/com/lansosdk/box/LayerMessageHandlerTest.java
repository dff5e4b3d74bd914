/*
 * Checks that LayerMessageHandler, bound to a layer and the main looper, applies a time message
 * and a stop message to that layer once the looper runs.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LayerMessageHandlerTest {
    @Test
    public void frameTimeAndStopReachTheLayerOnItsLooper() {
        Layer layer = new Layer(4, 4, null, DrawPadUpdateMode.AUTO_FLUSH) {
        };
        LayerMessageHandler handler = new LayerMessageHandler(layer, layer, Looper.getMainLooper());
        // The expected time 0x1FFFFFFFF is arg1 = 1 in the high 32 bits with all 32 bits of arg2 =
        // -1 below it.
        handler.obtainMessage(7804, 1, -1).sendToTarget();
        // idle runs the queued message on the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x1FFFFFFFFL, layer.currentTimeUs);
        handler.obtainMessage(804).sendToTarget();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layer.isStopped());
    }
}
