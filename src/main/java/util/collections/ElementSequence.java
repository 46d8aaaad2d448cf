package util.collections;

import java.util.Iterator;

/**
 * A sequence of elements that is read once through its iterator.
 */
public interface ElementSequence {
    Iterator iterator();
}
