package com.lansosdk.box;

/** Where a layer sits in the composition: a corner, an edge's middle or the centre. */
public enum LSOLayerPosition {
    NONE, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT, RIGHT, TOP, BOTTOM, CENTER
}
