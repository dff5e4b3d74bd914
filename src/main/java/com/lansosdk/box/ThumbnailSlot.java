package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/** One wanted thumbnail: its time, and the time of the frame taken for it. */
class ThumbnailSlot {
    final long timeUs;
    long grabbedTimeUs = -1;
    final AtomicBoolean isGrab = new AtomicBoolean(false);

    ThumbnailSlot(long timeUs) {
        this.timeUs = timeUs;
    }
}
