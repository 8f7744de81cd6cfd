// Stand-in for XXL's xxl.core.cursors.unions.Sequentializer, written from PDOM's callers.
package xxl.core.cursors.unions;

import java.util.Iterator;

import xxl.core.cursors.AbstractCursor;

/**
 * Yields the elements of its iterators one iterator after the other. remove acts on the iterator
 * that gave the last element, even when hasNext has moved on to a later one.
 */
public class Sequentializer<E> extends AbstractCursor<E> {

    private final Iterator<? extends E>[] iterators;
    private int current;
    private Iterator<? extends E> last;

    @SafeVarargs
    public Sequentializer(Iterator<? extends E>... iterators) {
        this.iterators = iterators;
    }

    protected boolean hasNextObject() {
        for (; current < iterators.length; current++)
            if (iterators[current].hasNext())
                return true;
        return false;
    }

    protected E nextObject() {
        return (last = iterators[current]).next();
    }

    public void remove() {
        super.remove();
        last.remove();
    }

    public boolean supportsRemove() {
        return true;
    }
}
