// Stand-in for XXL's xxl.core.collections.containers.AbstractContainer, written from PDOM's callers.
package xxl.core.collections.containers;

/** Supplies insert (reserve, then update), a no-op flush and the id size. */
public abstract class AbstractContainer implements Container {

    public Object insert(Object object, boolean unfix) {
        Object id = reserve(null);
        update(id, object, unfix);
        return id;
    }

    public void flush() {
    }

    public int getIdSize() {
        return objectIdConverter().getSerializedSize();
    }
}
