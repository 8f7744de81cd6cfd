// Stand-in for XXL's xxl.core.collections.containers.ConstrainedDecoratorContainer, written from PDOM's callers.
package xxl.core.collections.containers;

import java.util.Iterator;
import java.util.NoSuchElementException;

import xxl.core.functions.Function;
import xxl.core.io.converters.FixedSizeConverter;

/** Passes every call on to the decorated container; subclasses override what they change. */
public class ConstrainedDecoratorContainer extends AbstractContainer {

    protected Container container;

    public ConstrainedDecoratorContainer(Container container) {
        this.container = container;
    }

    public Object get(Object id, boolean unfix) throws NoSuchElementException {
        return container.get(id, unfix);
    }

    public void update(Object id, Object object, boolean unfix) throws NoSuchElementException {
        container.update(id, object, unfix);
    }

    public Object insert(Object object, boolean unfix) {
        return container.insert(object, unfix);
    }

    public Object reserve(Function getObject) {
        return container.reserve(getObject);
    }

    public void remove(Object id) throws NoSuchElementException {
        container.remove(id);
    }

    public boolean isUsed(Object id) {
        return container.isUsed(id);
    }

    public boolean contains(Object id) {
        return container.contains(id);
    }

    public Iterator ids() {
        return container.ids();
    }

    public int size() {
        return container.size();
    }

    public FixedSizeConverter objectIdConverter() {
        return container.objectIdConverter();
    }

    public int getIdSize() {
        return container.getIdSize();
    }

    public void flush() {
        container.flush();
    }

    public void close() {
        container.close();
    }
}
