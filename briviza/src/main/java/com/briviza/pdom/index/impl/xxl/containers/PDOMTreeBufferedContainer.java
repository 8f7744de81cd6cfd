package com.briviza.pdom.index.impl.xxl.containers;

import java.util.NoSuchElementException;

import xxl.core.collections.containers.Container;
import xxl.core.collections.containers.io.BufferedContainer;
import xxl.core.functions.Function;
import xxl.core.io.Buffer;
import xxl.core.util.XXLSystem;

/**
 * A buffered container that passes its own functions for fixed and unfixed
 * reads and for write-back updates to the buffer.
 *
 */
public class PDOMTreeBufferedContainer extends BufferedContainer {

	// Attributes

    private Function mUnfixGet;
    private Function mFixGet;
    private Function mUpdate;
    
    // Constructors
    public PDOMTreeBufferedContainer(Container container, Buffer buffer, boolean writeBack)
    {
    	super(container, buffer, writeBack);
    	init();
    }
    
    private final void init()
    {
    	// Built once and reused, so the buffer loads missing entries from the decorated container,
    	// with the requested fix state, without new functions per call.
    	mUnfixGet = new Function() {
		public Object invoke (Object id) {
		    return container.get(id, true);
		}
	    };

	mFixGet = new Function() {
		public Object invoke (Object id) {
		    return container.get(id, false);
		}
	    };

	// Passed to the buffer only in write-back mode (see update); it writes the object to the
	// decorated container and returns nothing.
	mUpdate = new Function() {
		public Object invoke (Object id, Object object) {
		    container.update(id, object, !buffer.isFixed(PDOMTreeBufferedContainer.this, id));
		    return null;
		}
	    };
    }
	/**
	 * Gets the object with the specified <code>id</code> from the given container. If the parameter <code>unfix</code>
	 * has the value <code>true</code> the object will be returned to the underlying buffer.
     * Hence, the <code>unfix</code> operation is done for better performance reasons and
	 * must not be called in the control flow afterwards.
     * Therefore, it will be cloned (copied), if the cloneObjects switch of <tt>this</tt>
     * instance is <tt>true</tt>.
     * 
	 * @param id identifier of the object to be retrieved.
     * @param unfix if true, the object with identifier <tt>id</tt> is returned to
     * the buffer.
	 * @return the object stored in <code>this</code> container.
	 */
    @Override
    public Object get(Object id, boolean unfix) throws NoSuchElementException {
    	Object result;
        if (unfix) {
            result = buffer.get(this, id, mUnfixGet, true);
        }
        else {
        	result = buffer.get(this, id, mFixGet, false);
        }
        // With cloneObjects set, callers get a copy, so changing the result does not change the
        // buffered object.
        if (cloneObjects) {
            return XXLSystem.cloneObject(result);
        }
	return result;
	}
	
    /**
     * Changes the object referenced by <code>id</code> to <code>object</code>.
     * If the <code>unfix</code> flag is set to <code>true</code> the object
     * will be released. The method <code>unfix(Object, Object)</code> must not
     * be called afterwards if <code>unfix</code> is <code>true</code>.
     * The <code>writeBackFlag</code> works similar to the flag of the
     * <t>insert</t> method. 
     * 
     * @param id identifier of the object to be changed.
     * @param object the new object.
     * @param unfix if true, the object with identifier <tt>id</tt> is returned to
     * the buffer.
     * @throws NoSuchElementException if no object with the key <tt>id</tt> exists in
     * the container.
     */
    @Override
    public void update(Object id, Object object, boolean unfix) throws NoSuchElementException {
        // Cloned before buffering, so later changes by the caller do not reach the buffered copy.
        if (cloneObjects)
            object = XXLSystem.cloneObject(object);
        // In write-back mode the buffer gets mUpdate to write later; otherwise it gets null, and
        // the next line writes through to the decorated container at once.
        buffer.update(this, id, object, writeBack?mUpdate:null, unfix);
		if (!writeBack)
			super.update(id, object, unfix);
	}

}
