/*
 * Forwards each percentage to the composition runnable as message 20, with arguments percentage
 * and 100. onProgress returns false once the runnable's cancelled flag is set.
 */
package com.lansosdk.box;

/** The background video's slicing progress, posted as buffering. */
final class PreviewListener implements ProgressListener {
    private final LSOAexCompositionRunnable runnable;

    PreviewListener(LSOAexCompositionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onProgress(int percentage) {
        runnable.postMessage(20, percentage, 100);
        return !runnable.cancelled.get();
    }
}
