/*
 * Logging, sleeping and unit helpers for the render threads.
 */
package com.lansosdk.box;

/** Small helpers of the render threads. */
final class BoxUtils {
    static void onThreadStart(String name) {
        LSOLog.d(name + " thread start");
    }

    static void onThreadEnd(String name) {
        LSOLog.d(name + " thread end");
    }

    static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching the interrupt clears its flag, so it is set again for the thread's loop to
            // see.
            Thread.currentThread().interrupt();
        }
    }

    static float usToSeconds(long us) {
        return us / 1000000f;
    }

    /** The video's rotation in whole degrees. */
    static int getRotation(AudioFileSource info) {
        // A null probe counts as unrotated; any fraction of a degree is cut off.
        return info == null ? 0 : (int) info.vRotateAngle;
    }
}
