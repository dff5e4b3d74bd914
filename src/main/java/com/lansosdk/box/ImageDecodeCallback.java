package com.lansosdk.box;

/** A slot's new source decoded during the preview: posts the buffering progress. */
final class ImageDecodeCallback implements Runnable {
    private final LSOAexCompositionRunnable runnable;

    ImageDecodeCallback(LSOAexCompositionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.postMessage(20, runnable.prepareCount, runnable.prepareCount);
    }
}
