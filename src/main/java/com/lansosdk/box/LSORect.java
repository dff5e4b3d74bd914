package com.lansosdk.box;

/** A rectangle by its top-left corner and size. */
public class LSORect {
    public float x, y, width, height;

    public LSORect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
