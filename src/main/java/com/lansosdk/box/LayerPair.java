/*
 * Pairs a source layer either with an index (mode 0, no target) or with a second, target layer
 * (mode 1, index 0).
 */
package com.lansosdk.box;

public final class LayerPair {
	public final int sourceIndex;

	public final Layer sourceLayer;

	public final Layer targetLayer;

	public final int mode;
	
	public LayerPair(Layer alayer, int audioIndex) {
		this.sourceLayer = alayer;
		this.sourceIndex = audioIndex;
		this.targetLayer = null;
		this.mode = 0;
	}

	public LayerPair(Layer audiovideo, Layer video) {
		this.sourceLayer = audiovideo;
		this.targetLayer = video;
		this.sourceIndex = 0;
		this.mode = 1;
	}
}
