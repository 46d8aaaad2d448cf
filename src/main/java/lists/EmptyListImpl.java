package lists;

import java.util.Collections;
import java.util.List;

public final class EmptyListImpl {
    /**
     * The one shared, immutable empty list.
     */
    public static final List INSTANCE = Collections.emptyList();

    private EmptyListImpl() {
    }
}
