package com.briviza.pdom.index.impl.xxl.indexStructures;

import java.util.Comparator;

import xxl.core.indexStructures.Descriptor;

/**
 * The interval of a single key, which a stored object builds once and keeps; it cannot be widened.
 *
 * @param <T> the type of the key
 */
public class ReadOnlyQuickInterval1D<T extends Comparable<T>> extends QuickInterval1D<T> {

	public ReadOnlyQuickInterval1D(T point, Comparator comparator) {
		super(point, point, comparator);
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void union(Descriptor descriptor) {
		throw new UnsupportedOperationException("A read-only interval can not be changed");
	}

	/**
	 * The clone is a plain changeable interval, since the tree widens the clones it makes.
	 */
	@Override
	public Object clone() {
		return new QuickInterval1D<T>(border(false), border(true), comparator());
	}
}
