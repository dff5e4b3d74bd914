/*
 * Holds one callback that is handed a long ptsUs and an int percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKExportProgressListener {
    void onLanSongSDKExportProgress(long ptsUs, int percent);
}
