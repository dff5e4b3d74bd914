/*
 * Holds one callback that is handed a long ptsUs and an int percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKRenderProgressListener {
    void onLanSongSDKRenderProgress(long ptsUs, int percent);
}
