/*
 * A lazily created singleton list of cached items keyed by string, with every method locked on the
 * instance.
 */
package com.lansosdk.box;

import java.util.ArrayList;

public final class ResourceRegistry {

	private static ResourceRegistry mInstance;
	
	private ArrayList<CachedItem> entries = new ArrayList<CachedItem>();
	
	public static synchronized ResourceRegistry getInstance() {
		if(mInstance==null){
			mInstance = new ResourceRegistry();
		}
		return mInstance;
	}
	
	public final synchronized boolean hasEntry(String key) {
		for (CachedItem entry : this.entries) {
			// This check uses matches, while findEntry and addEntry compare keys with equals.
			if (entry.matches(key)) {
				return true;
			}
		}
		//到这里表示没有在队列中找到这个对象. 但什么时候entry被设置为过期状态呢?
		for (int i = this.entries.size() - 1; i >= 0; --i) {
			if (this.entries.get(i).stale) {
				this.entries.remove(i);
			}
		}
		return false;
	}
	
	public final synchronized CachedItem findEntry(String key) {
		for (CachedItem entry : this.entries) {
			if (entry.key.equals(key)) {
				return entry;
			}
		}
		return null;
	}

	
	public final synchronized boolean addEntry(String key,  int capacity,VideoSliceSource source) {
		for (CachedItem entry : this.entries) {
			if (entry.key.equals(key)) {
				// An existing key is never replaced; the caller gets false instead.
				return false;
			}
		}
		entries.add(new CachedItem(key, capacity, source));
		return true;
	}

	protected final synchronized int totalSize() {
		int total = 0;
		for (CachedItem entry : this.entries) {
			total += entry.capacity;
		}
		return total;
	}
}
