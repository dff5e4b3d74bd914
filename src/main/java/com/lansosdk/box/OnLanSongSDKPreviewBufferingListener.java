package com.lansosdk.box;

public interface OnLanSongSDKPreviewBufferingListener {
    /** @param buffering true while the preview waits for frames, false when it plays on */
    void onLanSongSDKBuffering(boolean buffering);
}
