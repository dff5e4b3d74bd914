/*
 * Holds one lazily created, process-wide list of AE cache entries and drops an entry when its
 * reference count reaches zero.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.cache.AeCacheEntry;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AE缓存条目的单例列表.
 */
public final class AeRenderCache {
	 
	private static AeRenderCache    mInstance;  
	private ArrayList<AeCacheEntry>aeEntries = new ArrayList<AeCacheEntry>();	
	
	public static synchronized  AeRenderCache getInstance() { 
		if(mInstance==null){
			mInstance = new AeRenderCache();
		} 
		return mInstance;
	}

	public final synchronized void releaseByKey(String identify){
		for(AeCacheEntry entry:aeEntries){
			String key=entry.key;
			AtomicInteger refCount=entry.refCount;
			if(key.equals(identify)){
				refCount.set(refCount.get()-1);
				if(refCount.get()==0){
					aeEntries.remove(entry);
				}
				// Returning after the first match keeps the loop from running on after the
				// removal.
				return;
			}
		}
	}
}
