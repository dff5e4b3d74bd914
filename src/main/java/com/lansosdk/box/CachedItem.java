/*
 * A cache entry that pairs a key and a capacity with a VideoSliceSource and a reference count
 * starting at 1.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicInteger;

public final class CachedItem {
    String key;
    
    int capacity;
    
    private AtomicInteger refCount = new AtomicInteger(0);
    
    public VideoSliceSource resource;
    
    protected boolean stale = false;

    public CachedItem(String key, int capacity, VideoSliceSource resource) {
        this.key = key;
        this.capacity = capacity;
        this.resource = resource;
        this.refCount.set(1);
    }

    /**
     * Returns true only for an equal key whose resource has reached end of stream. An equal key
     * whose resource has not ended marks the entry stale and returns false.
     */
    public final boolean matches(String key) {
        if ((this.key == null) || !this.key.equals(key) || (resource == null)) {
            return false;
        }
        if (resource.isEndOfStream()) {
            return true;
        }
        stale = true;
        return false;
    }
}
