package com.lansosdk.box;

/**
 * Keeps a layer's timestamps rising: when the source starts again from a lower time, the time
 * reached so far is added, so the layer's clock goes on.
 */
final class PtsAdjuster {
    private long offsetUs = 0;
    private long lastUs = -1;

    long adjust(long ptsUs) {
        if (lastUs >= 0 && ptsUs + offsetUs < lastUs) {
            offsetUs = lastUs - ptsUs;
        }
        lastUs = ptsUs + offsetUs;
        return lastUs;
    }
}
