package com.briviza.pdom.util;

/**
 * A value of a lock cache, which knows the key it is cached under.
 * @param <K> the type of the key
 */
public interface ILockCacheValue<K> {
	/**
	 * Provides the key of this value in the cache.
	 * @return the key
	 */
	K getKey();
}
