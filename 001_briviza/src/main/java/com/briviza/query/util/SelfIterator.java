package com.briviza.query.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Ordered intersection: the elements of a that are also in b. Both inputs are ascending; they are
 * read once.
 */
public final class SelfIterator<T extends Comparable<? super T>> implements OrderedIterator<T> {

	private final Iterator<T> mA;
	private final Iterator<T> mB;
	private T mBHead;
	private T mNext;

	public SelfIterator(OrderedIterator<T> a, OrderedIterator<T> b) {
		mA = a;
		mB = b;
		mBHead = b.hasNext() ? b.next() : null;
		mNext = findNext();
	}

	private T findNext() {
		while (mBHead != null && mA.hasNext()) {
			T candidate = mA.next();
			while (mBHead != null && mBHead.compareTo(candidate) < 0) {
				mBHead = mB.hasNext() ? mB.next() : null;
			}
			if (mBHead != null && mBHead.compareTo(candidate) == 0) {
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
