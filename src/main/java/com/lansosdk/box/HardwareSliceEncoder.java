package com.lansosdk.box;

/**
 * The slice source that hands out frames already turned upright: its size is the turned size and
 * its rotation 0.
 */
public class HardwareSliceEncoder extends SoftwareSliceEncoder {
    public HardwareSliceEncoder(LSOVideoAsset asset) {
        super(asset.mediaInfo.filePath, asset.mediaInfo, (int) asset.mediaInfo.vRotateAngle);
    }

    /** The frames are turned in Java, so the caller's drawing context is not needed. */
    public void start(EglCore eglCore) throws Exception {
        start();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
