package com.briviza.query.util;

import java.util.NoSuchElementException;

/**
 * An ordered iterator with no element. It holds no state, so one instance may be shared.
 */
public final class EmptyOrderedIterator<T> implements OrderedIterator<T> {

	public boolean hasNext() {
		return false;
	}

	public T next() {
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new IllegalStateException();
	}
}
