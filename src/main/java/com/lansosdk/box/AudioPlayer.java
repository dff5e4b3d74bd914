/*
 * Wraps one MediaPlayer for an audio file: prepare creates and prepares it, and each later call
 * does nothing while there is no player, before prepare or after release, since every method
 * checks for null first. Positions come in microseconds and are wrapped by the given duration
 * before going to MediaPlayer, which seeks in milliseconds.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

/** Plays an audio file alongside a video source, on MediaPlayer; times are in microseconds. */
public class AudioPlayer {
    private final String path;
    private final long durationUs;
    private MediaPlayer player;
    /**
     * Held apart from the player so getVolume answers before prepare; setVolume applies the value
     * to both channels when a player exists.
     */
    private float volume = 1f;

    public AudioPlayer(String path, long durationUs) {
        this.path = path;
        this.durationUs = durationUs;
    }

    public boolean prepare() {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            return true;
        } catch (Exception e) {
            LSOLog.e("AudioPlayer prepare error " + path, e);
            // Dropping the half-built player makes every other method skip it, as if prepare had
            // never been called.
            player = null;
            return false;
        }
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        volume = value;
        if (player != null) player.setVolume(value, value);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Times past the end wrap around, as the video source loops. */
    public void seekTo(long us) {
        // E.g. duration 10 000 000 and us 12 500 000 seeks to 2 500 000 us, which is 2500 ms; a
        // duration of 0 or less leaves the time unwrapped.
        if (player != null) player.seekTo((int) ((durationUs > 0 ? us % durationUs : us) / 1000));
    }

    public void start() {
        if (player != null) player.start();
    }

    public void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    public void release() {
        if (player != null) {
            player.release();
            // Nulling stops a second release, or any later call, from touching the freed player.
            player = null;
        }
    }
}
