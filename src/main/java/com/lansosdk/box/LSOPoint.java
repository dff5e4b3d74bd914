package com.lansosdk.box;

/** A point in a layer's content coordinates. */
public class LSOPoint {
    public float x;
    public float y;

    public LSOPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
