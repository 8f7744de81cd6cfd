package com.briviza.pdom.util;

import java.util.HashMap;

/**
 * A map whose keys are primitive ints.
 * @param <V> the type of the values
 */
public final class IntHashMap<V> {

	private final HashMap<Integer, V> mMap;

	/**
	 * Creates a map with the given initial capacity and the default load factor.
	 * @param initialCapacity the initial capacity
	 */
	public IntHashMap(final int initialCapacity) {
		this(initialCapacity, .75D);
	}

	/**
	 * Creates a map with the given initial capacity and load factor.
	 * @param initialCapacity the initial capacity
	 * @param loadFactor the load factor
	 */
	public IntHashMap(final int initialCapacity, final double loadFactor) {
		mMap = new HashMap<Integer, V>(initialCapacity, (float) loadFactor);
	}

	/**
	 * @param key the key
	 * @return the value mapped to the key, or null
	 */
	public V get(final int key) {
		return mMap.get(key);
	}

	/**
	 * @param key the key
	 * @param value the value
	 * @return the value previously mapped to the key, or null
	 */
	public V put(final int key, final V value) {
		return mMap.put(key, value);
	}

	/**
	 * @param key the key
	 * @return the value that was mapped to the key, or null
	 */
	public V remove(final int key) {
		return mMap.remove(key);
	}

	/**
	 * Removes every mapping.
	 */
	public void clear() {
		mMap.clear();
	}
}
