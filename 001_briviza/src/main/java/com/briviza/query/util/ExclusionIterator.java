package com.briviza.query.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Ordered set difference: the elements of source that are not in excluded. Both inputs are
 * ascending; they are read once.
 */
public final class ExclusionIterator<T extends Comparable<? super T>> implements OrderedIterator<T> {

	private final Iterator<T> mSource;
	private final Iterator<T> mExcluded;
	private T mExcludedHead;
	private T mNext;

	public ExclusionIterator(OrderedIterator<T> source, OrderedIterator<T> excluded) {
		mSource = source;
		mExcluded = excluded;
		mExcludedHead = excluded.hasNext() ? excluded.next() : null;
		mNext = findNext();
	}

	private T findNext() {
		while (mSource.hasNext()) {
			T candidate = mSource.next();
			while (mExcludedHead != null && mExcludedHead.compareTo(candidate) < 0) {
				mExcludedHead = mExcluded.hasNext() ? mExcluded.next() : null;
			}
			if (mExcludedHead == null || mExcludedHead.compareTo(candidate) != 0) {
				return candidate;
			}
		}
		return null;
	}

	public boolean hasNext() {
		return mNext != null;
	}

	public T next() {
		if (mNext == null) {
			throw new NoSuchElementException();
		}
		T next = mNext;
		mNext = findNext();
		return next;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
