package com.lansosdk.box;

/** Set on a ListenerFeedback job; no job reports through it yet. */
public interface OnLanSongSDKAddVideoProgressListener {
}
