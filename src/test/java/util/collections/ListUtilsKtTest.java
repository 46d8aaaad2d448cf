/*
 * Checks that toList builds a list from a sequence's iterator, choosing the result by size.
 */
package util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lists.EmptyListImpl;

import org.junit.Test;

public class ListUtilsKtTest {
    private static List toList(Object... elements) {
        // The lambda is the sequence, and each call returns a new iterator over the elements.
        return ListUtilsKt.toList(() -> List.of(elements).iterator());
    }

    @Test
    public void sizesGiveSharedEmptySingletonOrArrayList() {
        // Zero elements yields the shared empty instance itself.
        assertSame(EmptyListImpl.INSTANCE, toList());

        List one = toList("a");
        assertEquals(List.of("a"), one);
        // A single element yields an immutable list.
        assertThrows(UnsupportedOperationException.class, () -> one.add("b"));

        List more = toList("a", "b", "c");
        // Three or more elements yield a plain ArrayList.
        assertTrue(more instanceof ArrayList);
        assertEquals(List.of("a", "b", "c"), more);
    }
}
