// Stand-in for XXL's xxl.core.collections.containers.io.BufferedContainer, written from PDOM's callers.
package xxl.core.collections.containers.io;

import xxl.core.collections.containers.ConstrainedDecoratorContainer;
import xxl.core.collections.containers.Container;
import xxl.core.io.Buffer;

/**
 * A container decorated by a buffer owned by this container. The buffered get and update are
 * supplied by the subclass (PDOM's PDOMTreeBufferedContainer); the inherited update writes straight
 * through to the decorated container, which is what a subclass calls when not in write-back mode.
 * Here: insert goes through the subclass's update, remove drops the buffered copy without writing
 * it, and flush writes the dirty objects back before flushing the decorated container.
 */
public class BufferedContainer extends ConstrainedDecoratorContainer {

    protected Buffer buffer;
    protected boolean writeBack;
    protected boolean cloneObjects = false;

    public BufferedContainer(Container container, Buffer buffer, boolean writeBack) {
        super(container);
        this.buffer = buffer;
        this.writeBack = writeBack;
    }

    public Object insert(Object object, boolean unfix) {
        Object id = reserve(null);
        update(id, object, unfix);
        return id;
    }

    public void remove(Object id) {
        buffer.remove(this, id);
        container.remove(id);
    }

    public void flush() {
        buffer.flush(this);
        container.flush();
    }
}
