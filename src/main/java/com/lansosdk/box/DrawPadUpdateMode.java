package com.lansosdk.box;

/**
 * How a pad paces its frames: AUTO_FLUSH draws whenever the pad's clock asks, ALL_LAYERS_UPDATED
 * waits until every visible layer has a new frame.
 */
public enum DrawPadUpdateMode {
    AUTO_FLUSH,
    ALL_LAYERS_UPDATED
}
