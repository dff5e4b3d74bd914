/*
 * Tracks a finished flag and turns a presentation time into a whole percentage of the set duration
 * for an optional listener.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProgressTrackedSource extends BaseComponent {

    protected AtomicBoolean finished = new AtomicBoolean(false);
    private ProgressListener progressListener = null;
    private long durationUs;

    public final void setDurationUs(long durationUs){
        this.durationUs = durationUs;
    }
    public final void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    protected final boolean reportProgress(long presentationTimeUs){
        if (this.progressListener != null) {
            // Integer math: 2500000 us of 10000000 gives 25; durationUs must be set and nonzero
            // first, since dividing a long by zero throws.
            int progress = (int)(100 * presentationTimeUs / this.durationUs);
            progress = (progress >= 100) ? 100 : progress;
            return this.progressListener.onProgress(progress);
        } else {
            return false;
        }
    }

    public final boolean isFinished() {
        return this.finished.get();
    }
    
}
