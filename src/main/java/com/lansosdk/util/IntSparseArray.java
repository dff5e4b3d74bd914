/*
 * Maps int keys to objects through two parallel arrays kept sorted by key and searched by binary
 * search over the first size entries. put overwrites an existing key or reuses a DELETED slot at
 * the insertion point. Otherwise it grows the arrays when full and shifts later entries right. get
 * treats both a missing key and a DELETED slot as null.
 */
package com.lansosdk.util;

public final class IntSparseArray<E> implements Cloneable {
    /**
     * Marks a removed value: get hides it, and put may overwrite it in place.
     */
    private static final Object DELETED = new Object();
    private boolean garbage = false;
    private int[] keys;
    private int size;
    private Object[] values;

    public IntSparseArray() {
        this((byte) 0);
    }

    private IntSparseArray(byte b) {
        int capacity = ContainerHelpers.idealIntArraySize(10);
        this.keys = new int[capacity];
        this.values = new Object[capacity];
        this.size = 0;
    }

    private IntSparseArray<E> cloneInternal() {
        IntSparseArray<E> copy = null;
        try {
            // Both arrays are cloned, so inserts into the copy don't shift this instance's keys.
            // The stored values themselves are shared.
            copy = (IntSparseArray<E>) super.clone();
            copy.keys = this.keys.clone();
            copy.values = this.values.clone();
        } catch (CloneNotSupportedException e) {
            // the copy stays null when cloning fails
        }
        return copy;
    }

    public final int size() {
        return this.size;
    }

    public final E get(int key) {
        int index = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (index < 0 || this.values[index] == DELETED) {
            return null;
        }
        return (E) this.values[index];
    }

    public final void put(int key, E value) {
        int index = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (index >= 0) {
            this.values[index] = value;
        } else {
            // A negative search result is complemented into the insertion point that keeps keys
            // ascending.
            index = ~index;
            // Example: keys [2,5,9], size 3, put(7). Insertion point 2 holds a live 9, so 9 shifts
            // to index 3 and 7 goes in at index 2, giving [2,5,7,9] with size 4.
            if (index >= this.size || this.values[index] != DELETED) {
                // Growth runs only when every slot up to keys.length is in use. The new capacity
                // comes from idealIntArraySize(size + 1).
                if (this.size >= this.keys.length) {
                    int newCapacity = ContainerHelpers.idealIntArraySize(this.size + 1);
                    int[] newKeys = new int[newCapacity];
                    Object[] newValues = new Object[newCapacity];
                    System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                    this.keys = newKeys;
                    this.values = newValues;
                }
                if (this.size - index != 0) {
                    System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
                    System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
                }
                this.keys[index] = key;
                this.values[index] = value;
                this.size++;
                return;
            }
            // Reusing a DELETED slot leaves size unchanged, because that slot was already counted.
            this.keys[index] = key;
            this.values[index] = value;
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return cloneInternal();
    }

    @Override
    public final String toString() {
        if (this.size <= 0) {
            return "{}";
        }
        StringBuilder stringBuilder = new StringBuilder(this.size * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(this.keys[i]);
            stringBuilder.append('=');
            Object value = this.values[i];
            if (value != this) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
