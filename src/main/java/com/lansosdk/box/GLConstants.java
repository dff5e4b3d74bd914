package com.lansosdk.box;

/**
 * Quad types of QuadVertexBuffers: SPRITE is the half-size quad (vertices ±0.5) that a layer
 * scales to its size in pad pixels, FULL_SCREEN the clip-space quad (±1).
 */
final class GLConstants {
    static final int SPRITE = 1;
    static final int FULL_SCREEN = 2;
    static final int DEFAULT_QUAD = SPRITE;

    static int[] values() {
        return new int[]{SPRITE, FULL_SCREEN};
    }
}
