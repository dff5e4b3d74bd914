package com.lansosdk.LanSongAe.cache;

import java.util.concurrent.atomic.AtomicInteger;

/** A cached AE render under its key, with how many users hold it. */
public class AeCacheEntry {
    public final String key;
    public final AtomicInteger refCount = new AtomicInteger(1);

    public AeCacheEntry(String key) {
        this.key = key;
    }
}
