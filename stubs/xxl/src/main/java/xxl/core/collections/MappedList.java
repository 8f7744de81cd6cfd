// Stand-in for XXL's xxl.core.collections.MappedList, written from PDOM's callers.
package xxl.core.collections;

import java.util.AbstractList;
import java.util.List;

import xxl.core.functions.Function;

/** A read-only view whose element i is function.invoke(list.get(i)). */
public class MappedList<E, F> extends AbstractList<F> {

    private final List<? extends E> list;
    private final Function<? super E, ? extends F> function;

    public MappedList(List<? extends E> list, Function<? super E, ? extends F> function) {
        this.list = list;
        this.function = function;
    }

    public F get(int index) {
        return function.invoke(list.get(index));
    }

    public int size() {
        return list.size();
    }
}
