// Stand-in for XXL's xxl.core.cursors.AbstractCursor, written from PDOM's callers.
package xxl.core.cursors;

import java.util.NoSuchElementException;

/**
 * A cursor built on hasNextObject and nextObject. hasNext may be called any number of times;
 * hasNextObject runs once per element. remove and update are allowed once next has returned an
 * element, if supportsRemove / supportsUpdate say so; subclasses call super first, then act.
 */
public abstract class AbstractCursor<E> implements Cursor<E> {

    private boolean computedHasNext, cachedHasNext, afterNext;

    protected abstract boolean hasNextObject();

    protected abstract E nextObject();

    public boolean hasNext() {
        if (!computedHasNext) {
            cachedHasNext = hasNextObject();
            computedHasNext = true;
        }
        return cachedHasNext;
    }

    public E next() {
        if (!hasNext())
            throw new NoSuchElementException();
        computedHasNext = false;
        E result = nextObject();
        afterNext = true;
        return result;
    }

    public void remove() throws UnsupportedOperationException, IllegalStateException {
        if (!supportsRemove())
            throw new UnsupportedOperationException();
        if (!afterNext)
            throw new IllegalStateException();
        afterNext = false;
    }

    public void update(E object) throws UnsupportedOperationException, IllegalStateException {
        if (!supportsUpdate())
            throw new UnsupportedOperationException();
        if (!afterNext)
            throw new IllegalStateException();
    }

    public boolean supportsRemove() {
        return false;
    }

    public boolean supportsUpdate() {
        return false;
    }
}
