package com.briviza.pdom.index.impl.xxl.indexStructures;

import java.util.Comparator;

import xxl.core.comparators.ComparableComparator;
import xxl.core.indexStructures.Descriptor;

/**
 * A closed one-dimensional interval [left, right] of keys, ordered by a comparator. It describes a
 * B-tree entry: a single key for a leaf object, the key range of a subtree for an index entry.
 * Both borders belong to the interval.
 *
 * @param <T> the type of the borders
 */
public class QuickInterval1D<T extends Comparable<T>> implements Descriptor, Cloneable {

	private T mLeft;

	private T mRight;

	private final Comparator mComparator;

	/**
	 * An interval ordered by the keys' own compareTo.
	 */
	public QuickInterval1D(T left, T right) {
		this(left, right, new ComparableComparator());
	}

	public QuickInterval1D(T left, T right, Comparator comparator) {
		mLeft = left;
		mRight = right;
		mComparator = comparator;
	}

	/**
	 * @param rightBorder true for the right border, false for the left one
	 */
	public T border(boolean rightBorder) {
		return rightBorder ? mRight : mLeft;
	}

	public Comparator comparator() {
		return mComparator;
	}

	@SuppressWarnings("unchecked")
	private int compare(T a, T b) {
		return mComparator.compare(a, b);
	}

	/**
	 * Widens this interval, in place, so that it also covers the given one.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void union(Descriptor descriptor) {
		final QuickInterval1D<T> other = (QuickInterval1D<T>) descriptor;
		if (compare(other.mLeft, mLeft) < 0) {
			mLeft = other.mLeft;
		}
		if (compare(other.mRight, mRight) > 0) {
			mRight = other.mRight;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean contains(Descriptor descriptor) {
		final QuickInterval1D<T> other = (QuickInterval1D<T>) descriptor;
		return compare(mLeft, other.mLeft) <= 0 && compare(other.mRight, mRight) <= 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean overlaps(Descriptor descriptor) {
		final QuickInterval1D<T> other = (QuickInterval1D<T>) descriptor;
		return compare(mLeft, other.mRight) <= 0 && compare(other.mLeft, mRight) <= 0;
	}

	/**
	 * @return a new, changeable interval with the same borders and comparator
	 */
	@Override
	public Object clone() {
		return new QuickInterval1D<T>(mLeft, mRight, mComparator);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object object) {
		if (!(object instanceof QuickInterval1D)) {
			return false;
		}
		final QuickInterval1D<T> other = (QuickInterval1D<T>) object;
		return compare(mLeft, other.mLeft) == 0 && compare(mRight, other.mRight) == 0;
	}

	/**
	 * Borders are equal by the comparator only, which no hash code of them follows, so all
	 * intervals share one hash code.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "[" + mLeft + ", " + mRight + "]";
	}
}
