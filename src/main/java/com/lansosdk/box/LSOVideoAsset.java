package com.lansosdk.box;

/** A video file to take frames from: its probed info, and whether it is decoded on the CPU path. */
public class LSOVideoAsset {
    public AudioFileSource mediaInfo;
    public boolean useCommonDecoder;

    public LSOVideoAsset(String path) throws Exception {
        mediaInfo = new AudioFileSource(path);
        if (!mediaInfo.prepare() || !mediaInfo.hasVideo()) {
            throw new Exception("LSOVideoAsset: not a video " + path);
        }
    }
}
