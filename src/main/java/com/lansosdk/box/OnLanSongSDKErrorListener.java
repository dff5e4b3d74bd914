/*
 * Holds one callback, onLanSongSDKError, which is handed a single int code.
 */
package com.lansosdk.box;

public interface OnLanSongSDKErrorListener {
    void onLanSongSDKError(int errorCode);
}
