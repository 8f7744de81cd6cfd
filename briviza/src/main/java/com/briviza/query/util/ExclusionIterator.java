package com.briviza.query.util;

/**
 * Ordered set difference: the elements of source that are not in excluded. Both inputs are
 * ascending; they are read once.
 */
public final class ExclusionIterator<T extends Comparable<? super T>> extends MergeIterator<T> {

	public ExclusionIterator(OrderedIterator<T> source, OrderedIterator<T> excluded) {
		super(source, excluded, false);
	}
}
