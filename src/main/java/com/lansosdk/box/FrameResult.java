package com.lansosdk.box;

/** One MV frame read by index: whether it was read, its RGBA bytes and its index. */
class FrameResult {
    boolean success;
    byte[] frameData;
    int frameIndex;
}
