package com.lansosdk.aex.render.frame;

/** An image layer's placement at one frame: size factors, centre, rotation, opacity, visibility. */
public class FrameInfo {
    public float scaleX;
    public float scaleY;
    public float centerX;
    public float centerY;
    public float rotation;
    public float opacity;
    public boolean visible;
}
