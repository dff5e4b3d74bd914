package com.lansosdk.box;

public interface OnLanSongSDKProgressListener {
    /** @param ptsUs the position reached, in microseconds; @param percent of the total, 0-100 */
    void onLanSongSDKProgress(long ptsUs, int percent);
}
