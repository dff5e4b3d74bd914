package com.lansosdk.box;

public interface OnLanSongSDKCompletedListener {
    /** @param dstVideo the path of the finished file */
    void onLanSongSDKCompleted(String dstVideo);
}
