// Stand-in for XXL's xxl.core.io.Buffer, written from PDOM's callers.
package xxl.core.io;

import xxl.core.functions.Function;

/**
 * A cache of objects keyed by (owner, id). A miss in get loads the object through load.invoke(id).
 * update replaces the cached object; a non-null flush function makes it dirty, and writing it back
 * (on eviction or flush(owner)) calls flush.invoke(id, object). remove drops an entry without
 * writing it.
 */
public abstract class Buffer {

    public abstract Object get(Object owner, Object id, Function load, boolean unfix);

    public abstract void update(Object owner, Object id, Object object, Function flush, boolean unfix);

    public abstract boolean isFixed(Object owner, Object id);

    /** Writes back every dirty entry of owner; the entries stay cached. */
    public abstract void flush(Object owner);

    public abstract void remove(Object owner, Object id);
}
