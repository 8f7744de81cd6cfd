// Stand-in for XXL's xxl.core.cursors.sources.EmptyCursor, written from PDOM's callers.
package xxl.core.cursors.sources;

import java.util.NoSuchElementException;

import xxl.core.cursors.Cursor;

/** A cursor without elements. It has no state, so DEFAULT_INSTANCE can be shared. */
public class EmptyCursor<E> implements Cursor<E> {

    public static final EmptyCursor DEFAULT_INSTANCE = new EmptyCursor();

    public boolean hasNext() {
        return false;
    }

    public E next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new IllegalStateException();
    }
}
