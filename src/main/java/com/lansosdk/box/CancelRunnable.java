package com.lansosdk.box;

/** Waits for the render thread of a cancelled composition to end and free its resources. */
final class CancelRunnable implements Runnable {
    private final LSOAexCompositionRunnable runnable;

    CancelRunnable(LSOAexCompositionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.waitRenderDone();
        LSOLog.d("LSOAexCompositionRunnable cancelled");
    }
}
