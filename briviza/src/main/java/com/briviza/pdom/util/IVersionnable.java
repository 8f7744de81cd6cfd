package com.briviza.pdom.util;

/**
 * A stored component whose format carries a sub-version, checked against the sub-version the code
 * reads.
 */
public interface IVersionnable {
	/**
	 * Tells whether the stored sub-version can be read by the code.
	 * @return true if the sub-version of the stored format is supported
	 */
	boolean subVersionMatches();
}
