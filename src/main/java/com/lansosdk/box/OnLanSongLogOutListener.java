package com.lansosdk.box;

public interface OnLanSongLogOutListener {
    void onLogOut(int level, String msg);
}
