/*
 * Holds one callback that is handed an int percent value.
 */
package com.lansosdk.box;

public interface OnLanSongSDKBufferingListener {
    void onLanSongSDKBuffering(int percent);
}
