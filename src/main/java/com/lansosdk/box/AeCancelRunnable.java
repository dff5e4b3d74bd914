package com.lansosdk.box;

/**
 * Cancels every LSOAexCompositionRunnable before clearing the shared instance.
 */
final class AeCancelRunnable implements Runnable {

    @Override
    public final void run(){
        LSOAexCompositionRunnable.cancelAll();
        LSOAexCompositionRunnable.clearInstance();
        LSOLog.d("AeCompositionRunnable canceled ...");
    }
}
