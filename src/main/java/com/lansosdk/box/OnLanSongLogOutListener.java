package com.lansosdk.box;

/**
 * Receives each SDK log line with its level (LSOLog.DEBUG ... LSOLog.ERROR).
 */
public interface OnLanSongLogOutListener {
    void onLogOut(int level, String message);
}
