package com.lansosdk.box;

/** Asked to play a range of the composition, e.g. to preview a layer's animation. */
public interface PlaybackListener {
    void playRange(long startUs, long endUs);
}
