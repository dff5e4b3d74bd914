package com.lansosdk.box;

/**
 * Cancels every AECompositionRunnable before clearing the shared instance.
 */
final class AeCancelRunnable implements Runnable {

    @Override
    public final void run(){
        AECompositionRunnable.cancelAll();
        AECompositionRunnable.clearInstance();
        LSOLog.d("AeCompositionRunnable canceled ...");
    }
}
