package com.briviza.query.util;

import java.util.Iterator;

/**
 * An iterator yielding its elements in ascending order (document order for node identifications),
 * never null. Equal neighbours may occur.
 */
public interface OrderedIterator<T> extends Iterator<T> {
}
