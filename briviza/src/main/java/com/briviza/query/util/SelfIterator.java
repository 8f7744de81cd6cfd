package com.briviza.query.util;

/**
 * Ordered intersection: the elements of a that are also in b. Both inputs are ascending; they are
 * read once.
 */
public final class SelfIterator<T extends Comparable<? super T>> extends MergeIterator<T> {

	public SelfIterator(OrderedIterator<T> a, OrderedIterator<T> b) {
		super(a, b, true);
	}
}
