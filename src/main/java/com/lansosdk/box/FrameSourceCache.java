/*
 * Keeps one shared, reference-counted list of EffectConfig entries keyed by path, reached through
 * getInstance and guarded by synchronized methods.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * 按路径缓存共享的资源.
 */
public final class FrameSourceCache {
    private ArrayList<EffectConfig> sources;
    private static FrameSourceCache instance;

    public FrameSourceCache() {
        sources = new ArrayList();
    }

    public synchronized static FrameSourceCache getInstance() {
        if (instance == null) {
            instance = new FrameSourceCache();
        }
        return instance;
    }

    
    /**
     * If a valid entry with the same path already exists, src is neither retained nor added;
     * otherwise src is retained and appended.
     */
    public synchronized void addSource(String folderPath,EffectConfig src) {
        for (EffectConfig existingSource : sources) {
            if (existingSource.path.equals(folderPath) && existingSource.isValid()) {
                return;
            }
        }
        src.retain();
        sources.add(src);
    }

    /**
     * Calls decreaseRef on each entry equal to source. Only when the last such call returns true
     * is source released, removed and true returned.
     */
    public synchronized boolean removeSource(EffectConfig source) {
        boolean canRemove = false;
        for (EffectConfig existingSource : sources) {
            if (existingSource.equals(source)) {
                canRemove = existingSource.decreaseRef();
            }
        }
        if (canRemove) {
            source.release();
            sources.remove(source);
            return true;
        }
        return false;
    }

    /**
     * Unlike getSource, this skips entries that are no longer valid.
     */
    public synchronized boolean hasSource(String folderPath) {
        for (EffectConfig source : sources) {
            if (source.path.equals(folderPath) && source.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按路径获取资源, 没有则返回null.
     */
    public synchronized EffectConfig getSource(String folderPath) {
        for (EffectConfig source : sources) {
            if (source.path.equals(folderPath)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Releases every entry whatever its reference count.
     */
    public synchronized void clear() {
        for (EffectConfig source : sources) {
            source.release();
        }
        sources.clear();
    }
}
