package com.briviza.pdom.index.util.xxl;

/**
 * Told when the byte size of an observed object changes.
 */
public interface SizeObserver {

	/**
	 * @param delta the new size minus the old one, in bytes; may be 0
	 */
	void sizeChanged(int delta);
}
