package com.lansosdk.box;

/** What an MV layer does after its last frame: start over, hide, or stay on the last frame. */
public enum MVLayerENDMode {
    LOOP,
    INVISIBLE,
    STOP
}
