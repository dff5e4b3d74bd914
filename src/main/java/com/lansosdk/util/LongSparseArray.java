/*
 * Maps long keys to objects through sorted parallel key and value arrays searched by binary
 * search, with an explicit initial capacity. Insertion overwrites a duplicate key and reuses a
 * DELETED slot at the insertion point. Otherwise it grows and shifts entries so keys stay
 * ascending.
 */
package com.lansosdk.util;

public final class LongSparseArray<E> implements Cloneable {
	private static final Object DELETED = new Object();
	private boolean garbage = false;
	private long[] keys;
	private int size;
	private Object[] values;

	
	public LongSparseArray() {
		this(10);
	}

	
	public LongSparseArray(int initialCapacity) {
		// Capacity 0 shares the empty arrays from ContainerHelpers. The first put then sees size
		// >= keys.length (0 >= 0) and allocates real arrays before writing.
		if (initialCapacity == 0) {
			this.keys = ContainerHelpers.EMPTY_LONGS;
			this.values = ContainerHelpers.EMPTY_OBJECTS;
		} else {
			int capacity = ContainerHelpers.idealLongArraySize(initialCapacity);
			this.keys = new long[capacity];
			this.values = new Object[capacity];
		}

		this.size = 0;
	}

	private LongSparseArray<E> cloneInternal() {
		try {
			LongSparseArray copy = (LongSparseArray)super.clone();
			copy.keys = this.keys.clone();
			copy.values = this.values.clone();
			return copy;
		} catch(CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone cannot throw here. The catch exists
			// only for the checked exception.
			throw new AssertionError(e);
		}
	}

	
	public final int size() {
		return this.size;
	}

	
	/**
	 * Reads the raw array without checking size, so only indexes below size() return live keys, in
	 * ascending order.
	 */
	public final long keyAt(int index) {
		return this.keys[index];
	}

	
	public final E get(long key) {
		int index = ContainerHelpers.binarySearch(this.keys, this.size, key);
		if(index >= 0 && this.values[index] != DELETED) {
			return (E)this.values[index];
		}

		return null;
	}

	
	public final void put(long key, E value) {
		int index = ContainerHelpers.binarySearch(this.keys, this.size, key);
		if(index >= 0) {
			this.values[index] = value;
			return;
		}

		index = ~index;
		// Example: keys [3,8] with slot 1 marked DELETED, then put(6). The insertion point 1 is a
		// dead slot, so it becomes key 6 in place, giving [3,6], and size stays 2.
		if(index < this.size && this.values[index] == DELETED) {
			this.keys[index] = key;
			this.values[index] = value;
			return;
		}

		if(this.size >= this.keys.length) {
			int newCapacity = ContainerHelpers.idealLongArraySize(this.size + 1);
			long[] newKeys = new long[newCapacity];
			Object[] newValues = new Object[newCapacity];
			System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
			System.arraycopy(this.values, 0, newValues, 0, this.values.length);
			this.keys = newKeys;
			this.values = newValues;
		}

		if(this.size - index != 0) {
			System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
			System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
		}

		this.keys[index] = key;
		this.values[index] = value;
		++this.size;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return this.cloneInternal();
	}

	@Override
	public final String toString() {
		if(this.size <= 0) {
			return "{}";
		}

		StringBuilder builder = new StringBuilder(this.size * 28);
		builder.append('{');
		int i = 0;
		while(i < this.size) {
			if(i > 0) {
				builder.append(", ");
			}

			builder.append(this.keys[i]);
			builder.append('=');
			Object value = this.values[i];
			// A map holding itself prints a placeholder, so toString does not recurse forever.
			if(value != this) {
				builder.append(value);
			}
			else {
				builder.append("(this Map)");
			}

			++i;
		}

		builder.append('}');
		return builder.toString();
	}
}
