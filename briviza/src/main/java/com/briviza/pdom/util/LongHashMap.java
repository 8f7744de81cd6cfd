package com.briviza.pdom.util;

import java.util.HashMap;

/**
 * A map whose keys are primitive longs.
 */
public final class LongHashMap {

	private final HashMap<Long, Object> mMap = new HashMap<Long, Object>();

	/**
	 * @param key the key
	 * @return the value mapped to the key, or null
	 */
	public Object get(final long key) {
		return mMap.get(key);
	}

	/**
	 * @param key the key
	 * @param value the value
	 * @return the value previously mapped to the key, or null
	 */
	public Object put(final long key, final Object value) {
		return mMap.put(key, value);
	}

	/**
	 * @param key the key
	 * @return the value that was mapped to the key, or null
	 */
	public Object remove(final long key) {
		return mMap.remove(key);
	}

	/**
	 * Removes every mapping.
	 */
	public void clear() {
		mMap.clear();
	}
}
