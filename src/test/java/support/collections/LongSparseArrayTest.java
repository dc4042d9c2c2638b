/*
 * Tests LongSparseArray, which maps long keys to values and keeps the keys sorted in its keys
 * array. It checks ordering and overwriting on put, the default from get, growth under descending
 * inserts, and that a clone is independent.
 */
package support.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LongSparseArrayTest {

    @Test
    public void putAndGetKeepKeysSortedAndMissingKeysGiveTheDefault() {
        LongSparseArray array = new LongSparseArray();
        array.put(30L, "c");
        array.put(10L, "a");
        array.put(20L, "b");
        // A second put on key 20 replaces its value instead of adding an entry.
        array.put(20L, "B");
        assertEquals("a", array.get(10L, null));
        assertEquals("B", array.get(20L, null));
        // A missing key returns the given default: 7L here, and null when null is passed.
        assertEquals(7L, array.get(99L, 7L));
        assertNull(array.get(15L, null));
        assertEquals("{10=a, 20=B, 30=c}", array.toString());
    }

    @Test
    public void growingPastTheFirstSlotsKeepsOrder() {
        LongSparseArray array = new LongSparseArray();
        // Keys 40, 38, ..., 2 arrive in descending order, so each new key goes before all stored
        // ones; afterwards index i holds key 2(i + 1).
        for (long key = 40; key > 0; key -= 2) {
            array.put(key, "v" + key);
        }
        assertEquals(20, array.size);
        for (int i = 0; i < array.size; i++) {
            assertEquals(2L * (i + 1), array.keys[i]);
            assertEquals("v" + 2L * (i + 1), array.valueAt(i));
        }
    }

    @Test
    public void cloneDoesNotShareArrays() {
        LongSparseArray array = new LongSparseArray();
        array.put(1L, "one");
        LongSparseArray copy = array.clone();
        copy.put(2L, "two");
        copy.put(1L, "uno");
        // The copy has its own keys array, so its overwrite and insert leave the original at
        // {1=one}.
        assertNotSame(array.keys, copy.keys);
        assertEquals("{1=one}", array.toString());
        assertEquals("{1=uno, 2=two}", copy.toString());
        assertEquals("{}", new LongSparseArray().toString());
    }
}
