package com.lansosdk.box;

/**
 * A video to lay under an AE composition: its path and probe; the composition turns it by its
 * rotation unless rotateEnabled is cleared, and useCommonDecoder asks for the software slicer.
 */
public class LSOVideoAsset {
    public final String videoPath;
    public final AudioFileSource mediaInfo;
    public boolean rotateEnabled = true;
    public boolean useCommonDecoder = false;

    public LSOVideoAsset(String path) throws Exception {
        videoPath = path;
        mediaInfo = new AudioFileSource(path);
        if (!mediaInfo.prepare() || !mediaInfo.hasVideo()) {
            throw new Exception("LSOVideoAsset: no video in " + path);
        }
    }
}
