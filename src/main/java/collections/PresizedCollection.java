package collections;

import java.util.ArrayList;

/**
 * A list presized to the expected count.
 */
public class PresizedCollection<E> extends ArrayList<E> {
    public PresizedCollection(int capacity) {
        super(capacity);
    }
}
