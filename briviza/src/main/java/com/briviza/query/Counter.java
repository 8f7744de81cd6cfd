package com.briviza.query;

/**
 * A sequence that may know how many elements it yields; -1 when unknown.
 */
public interface Counter<T> {

	/**
	 * @return an upper bound of the elements count, or -1
	 */
	int getMaxCount();

	/**
	 * @return the count of distinct elements, or -1 while unknown
	 */
	int getUniqueCount();
}
