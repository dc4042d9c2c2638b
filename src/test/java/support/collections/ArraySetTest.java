/*
 * Tests ArraySet against the Set contract. It covers membership with colliding hashes and null,
 * and growing to 40 elements and shrinking back. It also checks bulk operations, equality and
 * hashCode against HashSet, toArray with small and large targets, and iterator removal.
 */
package support.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ArraySetTest {

    @Test
    public void addContainsAndRemoveTreatEqualHashesAndNullAsDistinctElements() {
        ArraySet set = new ArraySet();
        // "Aa" and "BB" share a hash, and null is stored with hash 0 like the Integer 0.
        assertTrue(set.add("Aa"));
        assertTrue(set.add("BB"));
        assertTrue(set.add(null));
        assertTrue(set.add(0));
        // Re-adding an element already present, null included, returns false and leaves the size
        // at 4.
        assertFalse(set.add("BB"));
        assertFalse(set.add(null));
        assertEquals(4, set.size());
        assertTrue(set.contains("Aa") && set.contains("BB") && set.contains(null) && set.contains(0));
        assertTrue(set.remove("Aa"));
        assertTrue(set.remove(null));
        // Removing an absent element returns false, and BB is still found after its hash partner
        // Aa is gone.
        assertFalse(set.remove("Aa"));
        assertTrue(set.contains("BB") && set.contains(0));
        assertFalse(set.contains(null));
        assertEquals("{0, BB}", set.toString());
    }

    @Test
    public void growingAndShrinkingKeepsEveryElement() {
        ArraySet set = new ArraySet();
        // Adding 0..39 and then removing 0..36 must leave exactly 37, 38 and 39; comparing with a
        // HashSet checks the contents regardless of order.
        for (int i = 0; i < 40; i++) {
            set.add(i);
        }
        assertEquals(40, set.size());
        // Removing down to a few elements shrinks the arrays more than once.
        for (int i = 0; i < 37; i++) {
            assertTrue(set.remove(i));
        }
        assertEquals(new HashSet(Arrays.asList(37, 38, 39)), set);
        set.clear();
        assertTrue(set.isEmpty());
        assertEquals("{}", set.toString());
        // Arrays come back from the pool empty.
        set.add("x");
        assertArrayEquals(new Object[] {"x"}, set.toArray());
    }

    @Test
    public void bulkOperationsEqualsAndHashCodeFollowTheSetContract() {
        ArraySet set = new ArraySet();
        assertTrue(set.addAll(Arrays.asList("a", "b", "c", "d", "a")));
        assertFalse(set.addAll(Arrays.asList("a", "b")));
        // removeAll returns true because a was removed, even though z was absent. retainAll then
        // drops c, and a second identical retainAll changes nothing and returns false.
        assertTrue(set.removeAll(Arrays.asList("a", "z")));
        assertTrue(set.retainAll(Arrays.asList("b", "d")));
        assertFalse(set.retainAll(Arrays.asList("b", "d")));
        HashSet expected = new HashSet(Arrays.asList("b", "d"));
        // Equality is checked in both directions, and hashCode must equal HashSet's, which is the
        // sum of element hashes.
        assertTrue(set.equals(expected) && expected.equals(set));
        assertEquals(expected.hashCode(), set.hashCode());
        assertFalse(set.equals(new HashSet(Arrays.asList("b", "e"))));
        assertTrue(set.containsAll(expected));
        // A zero-length String array is too small, so a new array of the same runtime type and
        // exact size comes back.
        Object[] small = set.toArray(new String[0]);
        assertArrayEquals(new String[] {"b", "d"}, small);
        assertEquals(String[].class, small.getClass());
        // A larger array is filled from the start and the slot after the last element is set to
        // null; later slots keep their old values, as Collection.toArray specifies.
        assertArrayEquals(new String[] {"b", "d", null, "4"}, set.toArray(new String[] {"1", "2", "3", "4"}));
    }

    @Test
    public void iteratorWalksStoredOrderAndRemovesFromTheSet() {
        ArraySet set = new ArraySet();
        // Though added as 3, 1, 2, 4, the elements are walked as 1, 2, 3, 4, and removing 2 and 4
        // mid-walk must not skip 3.
        set.addAll(Arrays.asList(3, 1, 2, 4));
        List seen = new ArrayList();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Object value = it.next();
            seen.add(value);
            if ((Integer) value % 2 == 0) {
                it.remove();
            }
        }
        assertEquals(Arrays.asList(1, 2, 3, 4), seen);
        assertEquals("{1, 3}", set.toString());
        Iterator it = set.iterator();
        try {
            // A fresh iterator has no current element, so remove before next throws
            // IllegalStateException.
            it.remove();
            throw new AssertionError("remove before next");
        } catch (IllegalStateException expected) {
        }
    }
}
