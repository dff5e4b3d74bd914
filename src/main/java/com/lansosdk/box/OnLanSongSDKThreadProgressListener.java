package com.lansosdk.box;

public interface OnLanSongSDKThreadProgressListener {
    /** Called on the working thread: the position reached (us) and its percent of the total. */
    void onLanSongSDKProgress(long ptsUs, int percent);
}
