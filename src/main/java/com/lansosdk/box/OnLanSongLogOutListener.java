package com.lansosdk.box;

/** Receives each SDK log line after LSOLog.init(): the level (LSOLog.DEBUG...) and the text. */
public interface OnLanSongLogOutListener {
    void onLogOut(int level, String msg);
}
