package com.briviza.query.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Single-pass merge of two ascending iterators: keeps the elements of the first that are (or, when
 * keepCommon is false, are not) in the second. Base of SelfIterator and ExclusionIterator.
 */
abstract class MergeIterator<T extends Comparable<? super T>> implements OrderedIterator<T> {

	private final Iterator<T> mA;
	private final Iterator<T> mB;
	private final boolean mKeepCommon;
	private T mBHead;
	private T mNext;

	MergeIterator(OrderedIterator<T> a, OrderedIterator<T> b, boolean keepCommon) {
		mA = a;
		mB = b;
		mKeepCommon = keepCommon;
		mBHead = b.hasNext() ? b.next() : null;
		mNext = findNext();
	}

	private T findNext() {
		while (mA.hasNext() && (mBHead != null || !mKeepCommon)) {
			T candidate = mA.next();
			while (mBHead != null && mBHead.compareTo(candidate) < 0) {
				mBHead = mB.hasNext() ? mB.next() : null;
			}
			if ((mBHead != null && mBHead.compareTo(candidate) == 0) == mKeepCommon) {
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
