/*
 * Runs layer commands on the given Looper's thread for a Layer that is held only weakly. Codes 805
 * and 7804 pass a frame time to handleFrameTime, and 804 stops the layer. Every message is dropped
 * once the layer has been collected.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class LayerMessageHandler extends Handler {
	private final WeakReference<Layer> weakLayer;

	private Layer strongLayer;

	
	
	public LayerMessageHandler(Layer strong, Layer weak, Looper loop) {
		super(loop);
		this.strongLayer = strong;
		this.weakLayer = new WeakReference<Layer>(weak);
	}

	@Override
	public final void handleMessage(Message msg) {
		Layer layer = this.weakLayer.get();
		if (layer == null) {
			Log.e("LAY", "mWeakLayer=null");
			return;
		}

		switch (msg.what) {
		case 805:
			layer.handleFrameTime(layer, 0);
			break;
		// Masking arg2 stops sign extension: arg1 = 1 with arg2 = -1 gives 0x1FFFFFFFF.
		case 7804:
			// arg1 holds the high 32 bits and arg2 the low 32 bits of the value
			 layer.handleFrameTime(layer, ((long) msg.arg1 << 32) | ((long) msg.arg2 & 0xFFFFFFFFL)); 
			break;
		case 804:
			layer.stopLayer();
			break;
		default:
			break;
		}
	}
}
