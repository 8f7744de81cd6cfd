// Stand-in for XXL's xxl.core.collections.containers.Container, written from PDOM's callers.
package xxl.core.collections.containers;

import java.util.Iterator;
import java.util.NoSuchElementException;

import xxl.core.functions.Function;
import xxl.core.io.converters.FixedSizeConverter;

/**
 * Stores objects under ids it hands out. reserve hands out an id without an object (isUsed is then
 * true, contains false); update stores an object under a used id; insert does both.
 */
public interface Container {

    Object get(Object id, boolean unfix) throws NoSuchElementException;

    void update(Object id, Object object, boolean unfix) throws NoSuchElementException;

    Object insert(Object object, boolean unfix);

    Object reserve(Function getObject);

    void remove(Object id) throws NoSuchElementException;

    boolean isUsed(Object id);

    boolean contains(Object id);

    Iterator ids();

    int size();

    FixedSizeConverter objectIdConverter();

    int getIdSize();

    void flush();

    void close();
}
