package com.lansosdk.box;

/** Counts a drawable decoded at setup and posts the buffering progress. */
final class DecodeCallback implements Runnable {
    private final LSOAexCompositionRunnable runnable;

    DecodeCallback(LSOAexCompositionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (runnable.lock) {
            runnable.postMessage(20, runnable.preparedCount, runnable.prepareCount);
        }
    }
}
