package com.lansosdk.aex.model.keyframe;

/**
 * A layer's transform at one frame: position as fractions of the composition size, rotation in
 * degrees, scale and opacity as fractions (1 = 100 %).
 */
public class TransformFrame {
    public float positionX;
    public float positionY;
    public float rotation;
    public float scale;
    public float opacity;
}
