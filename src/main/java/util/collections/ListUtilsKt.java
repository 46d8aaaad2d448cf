package util.collections;

import factories.ListFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lists.EmptyListImpl;

public abstract class ListUtilsKt extends ProtoMessageBase {
    /**
     * Copies a sequence into a list. An empty sequence returns the shared
     * `EmptyListImpl.INSTANCE`, one element gives a singleton list, and only two or more elements
     * produce a new `ArrayList`.
     */
    public static List toList(ElementSequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return EmptyListImpl.INSTANCE;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            return ListFactory.singletonListOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }
}
