package com.lansosdk.box;

/** Told when a layer's place or length in its composition changes. */
public interface LayerListener {
    void onLayerChanged();
}
