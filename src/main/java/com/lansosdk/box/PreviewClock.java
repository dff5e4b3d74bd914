/*
 * The time is baseUs plus the time elapsed since startNs, where startNs of -1 means the clock is
 * stopped. Pausing folds the elapsed span into baseUs, and resuming or seeking restarts startNs.
 * start() resets to zero but keeps the paused state. ended can be read without the lock; getTimeUs
 * sets it and clamps to durationUs once that is reached.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The preview's wall clock: runs from start(), stops while paused, jumps on seekTo, and sets ended
 * once it reaches the duration.
 */
final class PreviewClock {
    final AtomicBoolean ended = new AtomicBoolean(false);
    private long durationUs = Long.MAX_VALUE;
    private long baseUs = 0;
    private long startNs = -1;
    private boolean paused = false;

    synchronized void setDurationUs(long us) {
        durationUs = us;
    }

    synchronized void start() {
        baseUs = 0;
        ended.set(false);
        startNs = paused ? -1 : System.nanoTime();
    }

    synchronized void setPaused(boolean pause) {
        if (pause && !paused) {
            // getTimeUs is read before startNs is cleared, so the running span is kept in baseUs.
            baseUs = getTimeUs();
            startNs = -1;
        } else if (!pause && paused) {
            startNs = System.nanoTime();
        }
        paused = pause;
    }

    synchronized void seekTo(long us) {
        baseUs = Math.max(0, Math.min(us, durationUs));
        startNs = paused ? -1 : System.nanoTime();
        ended.set(baseUs >= durationUs);
    }

    synchronized long getTimeUs() {
        // For example, baseUs of 2,000,000 plus 1,500,000,000 ns since startNs gives 3,500,000 us.
        long us = baseUs + (startNs < 0 ? 0 : (System.nanoTime() - startNs) / 1000);
        if (us >= durationUs) {
            ended.set(true);
            return durationUs;
        }
        return us;
    }
}
