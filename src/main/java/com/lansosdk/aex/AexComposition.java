/*
 * Holds one parsed animation composition: frame range, frame rate, bounds, ordered and id-indexed
 * layers, precomposition layer lists, images, keyframes and fonts, all handed in together by init.
 * Pixel size is set separately through setSize. The time helpers turn frame counts into
 * milliseconds or microseconds using frameRate. An interpolator cache keyed by int hash holds weak
 * references, is created on first use and is guarded by lock, while every other field is read
 * without locking.
 */
package com.lansosdk.aex;

import android.graphics.Rect;
import android.view.animation.Interpolator;

import com.lansosdk.aex.model.AexFontAsset;
import com.lansosdk.aex.model.AexKeyframes;
import com.lansosdk.aex.model.layer.AexLayer;
import com.lansosdk.util.IntSparseArray;
import com.lansosdk.util.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AexComposition {
	private Rect bounds;
	private float startFrame;
	private float endFrame;
	private float frameRate;
	private int width;
	private int height;
	/**
	 * Built lazily by ensureInterpolators and touched only inside synchronized(lock) blocks.
	 */
	private IntSparseArray<WeakReference<Interpolator>> interpolators;
	private Map<String,AexImage> images;
	
	private List<AexLayer> layers;
	private LongSparseArray<AexLayer> layersById;
	private Map<String, List<AexLayer>> precomps;
	private IntSparseArray<AexKeyframes> keyframes;
	private Map<String,AexFontAsset> fonts;
	private Object lock = new Object();

	/**
	 * originalLayers is the ordered list kept for getLayers. layersById is the id-keyed table used
	 * by getLayerById.
	 */
	public final void init(Rect bounds, float startFrame, float endFrame, float frameRate,
			List<AexLayer> originalLayers, LongSparseArray<AexLayer> layersById, Map<String, List<AexLayer>> precomps,
			Map<String,AexImage> images, IntSparseArray<AexKeyframes> keyframes, Map<String,AexFontAsset> fonts) {
		// Keeps each argument by reference, so init must run before getLayerById or toString,
		// which dereference layersById and layers.
		this.bounds = bounds;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
		this.frameRate = frameRate;
		this.layers = originalLayers;
		this.layersById = layersById;
		this.precomps = precomps;
		this.images = images;
		this.keyframes = keyframes;
		this.fonts = fonts;
	}
	

	public final void setSize(int width, int height) {
		this.height = height;
		this.width = width;
	}

	public final int getWidth() {
return this.width;
}

	public final int getHeight() {
return this.height;
}

	public final Rect getBounds() {
return this.bounds;
}

	public final float getDurationMs() {
// Example: start 0, end 90 and frameRate 30 give 90/30*1000 = 3000. The long cast drops any
// fraction of a millisecond before the value widens back to float.
return (long)(this.getDurationFrames() / this.frameRate * 1000f);
}

	public final float getDurationFrames() {
		return this.endFrame - this.startFrame;
	}

	public final float getStartFrame() {
return this.startFrame;
}

	public final float getEndFrame() {
return this.endFrame;
}

	public final float getFrameRate() {
		return this.frameRate;
	}

	public final List<AexLayer> getLayers() {
		return this.layers;
	}

	public final Map<String, AexFontAsset> getFonts() {
		return this.fonts;
	}

	public final Map<String, AexImage> getImages() {
		return this.images;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder("LXAexComposition:\n");
		Iterator<AexLayer> it=this.layers.iterator();
		while(it.hasNext()){
			AexLayer layer=it.next();
			builder.append(layer.toString("\t"));
		}
		return builder.toString();
}

	private IntSparseArray<WeakReference<Interpolator>> ensureInterpolators() {
		if (this.interpolators == null) {
			this.interpolators = new IntSparseArray<>();
		}
		return this.interpolators;
	}

	public final WeakReference<Interpolator> getInterpolator(int hash) {
		WeakReference<Interpolator> interpolator;

		synchronized(this.lock) {
			// Going through ensureInterpolators means even a lookup creates the empty cache. The
			// WeakReference comes back as stored, so its referent may already be cleared.
			interpolator = this.ensureInterpolators().get(hash);
		}

		return interpolator;
	}

	public final List<AexLayer> getPrecompLayers(String refId) {
		if (this.precomps != null) {
			return this.precomps.get(refId);
		}
		return null;
	}

	public final long frameToMicros(float frameTime) {
		// Example: frame 15 at 30 fps gives 15*1e6/30 = 500000 microseconds. A frameRate of 0
		// makes the float quotient infinite for a positive frame, and the cast turns that into
		// Long.MAX_VALUE.
		return (long)(frameTime * 1000f * 1000f / this.frameRate);
	}

	public final void putInterpolator(int hash, WeakReference<Interpolator> interpolator) {
		synchronized (this.lock) {
			IntSparseArray<WeakReference<Interpolator>> cache = this.ensureInterpolators();
			cache.put(hash, interpolator);
		}
	}
	public final AexLayer getLayerById(long id) {
		// Matches only an exact id key. Any other id gives null.
		return this.layersById.get(id);
	}
}
