package com.lansosdk.box;

/**
 * Gets the SDK's log lines once LSOLog.init() has run; level is one of LSOLog's constants.
 */
public interface OnLanSongLogOutListener {
    void onLogOut(int level, String message);
}
