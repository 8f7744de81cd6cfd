package com.briviza.pdom.index.util.xxl;

/**
 * An object whose byte size may change, and which reports the changes to one observer.
 */
public interface SizeObservable {

	/**
	 * Replaces the current observer, if any.
	 */
	void setSizeObserver(SizeObserver observer);

	/**
	 * Drops the observer, if it is the given one.
	 */
	void removeSizeObserver(SizeObserver observer);
}
