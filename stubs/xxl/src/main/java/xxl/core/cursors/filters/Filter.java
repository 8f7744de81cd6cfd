// Stand-in for XXL's xxl.core.cursors.filters.Filter, written from PDOM's callers.
package xxl.core.cursors.filters;

import java.util.Iterator;

import xxl.core.cursors.AbstractCursor;
import xxl.core.functions.Function;

/** Yields the elements for which predicate.invoke(element) returns Boolean.TRUE. */
public class Filter<E> extends AbstractCursor<E> {

    private final Iterator<? extends E> iterator;
    private final Function predicate;
    private E nextElement;

    public Filter(Iterator<? extends E> iterator, Function predicate) {
        this.iterator = iterator;
        this.predicate = predicate;
    }

    protected boolean hasNextObject() {
        while (iterator.hasNext())
            if (Boolean.TRUE.equals(predicate.invoke(nextElement = iterator.next())))
                return true;
        return false;
    }

    protected E nextObject() {
        return nextElement;
    }
}
