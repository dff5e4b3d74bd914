package com.lansosdk.util;

import java.util.Arrays;

/**
 * Array helpers shared by IntSparseArray and LongSparseArray.
 */
final class ContainerHelpers {
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ContainerHelpers() {
    }

    /** Rounds a byte count up to a power of two less 12, the allocator's bucket size. */
    static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        return need;
    }

    static int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    static int idealLongArraySize(int need) {
        return idealByteArraySize(need * 8) / 8;
    }

    /** The index of key in the first size slots, or ~insertionPoint when it is absent. */
    static int binarySearch(int[] array, int size, int key) {
        return Arrays.binarySearch(array, 0, size, key);
    }

    static int binarySearch(long[] array, int size, long key) {
        return Arrays.binarySearch(array, 0, size, key);
    }
}
