// Stand-in for XXL's xxl.core.cursors.sources.SingleObjectCursor, written from PDOM's callers.
package xxl.core.cursors.sources;

import xxl.core.cursors.AbstractCursor;

/** Yields one object once. */
public class SingleObjectCursor<E> extends AbstractCursor<E> {

    private final E object;
    private boolean done;

    public SingleObjectCursor(E object) {
        this.object = object;
    }

    protected boolean hasNextObject() {
        return !done;
    }

    protected E nextObject() {
        done = true;
        return object;
    }
}
