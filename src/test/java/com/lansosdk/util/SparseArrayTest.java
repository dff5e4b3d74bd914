/*
 * Checks that the sparse arrays keep their keys sorted and unique as they grow from a small
 * capacity. It also covers replacement, lookups of missing keys, clones that change on their own,
 * and the brace text form.
 */
package com.lansosdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseArrayTest {
    @Test
    public void longKeysStaySortedAcrossGrowthAndReplace() {
        // A starting capacity of 0 forces growth on the first put.
        LongSparseArray<String> array = new LongSparseArray<>(0);
        // Keys 40, 38, ..., 2 go in descending order, 20 keys in all. Each one lands at the front.
        for (long key = 40; key > 0; key -= 2) {
            array.put(key, "v" + key);
        }
        // 7 is new, making 21 keys, while 8 replaces an existing value, so the size stays at 21.
        array.put(7, "seven");
        array.put(8, "eight");
        assertEquals(21, array.size());
        for (int i = 1; i < array.size(); i++) {
            assertEquals(true, array.keyAt(i - 1) < array.keyAt(i));
        }
        assertEquals(2, array.keyAt(0));
        // Sorted keys begin 2, 4, 6, 7, so the inserted 7 sits at index 3.
        assertEquals(7, array.keyAt(3));
        assertEquals("eight", array.get(8));
        assertEquals("v40", array.get(40));
        assertNull(array.get(9));
        assertEquals("{2=v2, 4=v4, 6=v6, 7=seven, 8=eight", array.toString().substring(0, 35));
    }

    @Test
    public void intKeysGrowPastTheirFirstCapacity() throws Exception {
        IntSparseArray<Integer> array = new IntSparseArray<>();
        for (int key = 0; key < 100; key++) {
            // Key 99 - n gets value n, so key 99 holds 0.
            array.put(99 - key, key);
        }
        // Replacing key 50 leaves the size at 100.
        array.put(50, -1);
        assertEquals(100, array.size());
        assertEquals(Integer.valueOf(0), array.get(99));
        assertEquals(Integer.valueOf(-1), array.get(50));
        assertNull(array.get(100));

        // A put on the clone must not change the original's size.
        IntSparseArray<Integer> copy = (IntSparseArray<Integer>) array.clone();
        copy.put(200, 1);
        assertEquals(100, array.size());
        assertEquals(101, copy.size());
        assertEquals("{}", new IntSparseArray<String>().toString());
    }
}
