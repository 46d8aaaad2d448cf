package factories;

import java.util.Collections;
import java.util.List;

public final class ListFactory {
    private ListFactory() {
    }

    /**
     * An immutable list of the one element.
     */
    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }
}
