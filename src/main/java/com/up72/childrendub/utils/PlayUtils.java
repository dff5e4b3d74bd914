/*
 * Wraps one MediaPlayer for a single audio source and reports to a listener. preparePlay releases
 * any previous player, builds a new one and prepares it asynchronously, and onPrepared signals
 * when start may be called. start, pausePlay, stopPlaying and natural completion each report the
 * playing state. After release the other calls do nothing until the next preparePlay.
 */
package com.up72.childrendub.utils;

import android.media.MediaPlayer;

/**
 * 播放一个音频文件
 */
public class PlayUtils {

    public interface PlayStateChangeListener {
        void onPrepared();

        void onPlayStateChange(boolean isPlaying);
    }

    private MediaPlayer player;
    private PlayStateChangeListener listener;

    public void setPlayStateChangeListener(PlayStateChangeListener listener) {
        this.listener = listener;
    }

    public void preparePlay(String path) {
        // Releasing the old player first keeps a single player alive.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) listener.onPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) listener.onPlayStateChange(false);
            }
        });
        // A bad path or source error is only logged; prepareAsync is then not reached, so
        // onPrepared never fires.
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (player != null) {
            player.start();
            if (listener != null) listener.onPlayStateChange(true);
        }
    }

    public void pausePlay() {
        // Acts only while playing, so pausing a paused or released player sends no callback.
        if (isPlaying()) {
            player.pause();
            if (listener != null) listener.onPlayStateChange(false);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void stopPlaying() {
        if (isPlaying()) {
            // Pausing and rewinding to 0 keeps the player prepared, so a later start replays from
            // the beginning without another preparePlay.
            player.pause();
            player.seekTo(0);
            if (listener != null) listener.onPlayStateChange(false);
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
