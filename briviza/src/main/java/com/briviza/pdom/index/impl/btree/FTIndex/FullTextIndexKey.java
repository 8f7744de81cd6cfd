package com.briviza.pdom.index.impl.btree.FTIndex;

import com.briviza.pdom.util.Ordpath;

/**
 * Full-text index key: a full-text token code and the ordpath of its parent element
 * 
 */
public class FullTextIndexKey implements Comparable<FullTextIndexKey> {

	/**
	 * The element FullText token code
	 */
	protected final int mFullTextTokenCode;
	/**
	 * The parent element ordpath
	 */
	protected final Ordpath mParentOrdpath;

	/**
	 * @param fullTextTokenCode
	 * @param parentOrdpath
	 */
	@SuppressWarnings("hiding")
	public FullTextIndexKey(int fullTextTokenCode, Ordpath parentOrdpath) {
		// The ordpath is kept by reference, so mutating it later would change this key's ordering.
		super();
		mFullTextTokenCode = fullTextTokenCode;
		mParentOrdpath = parentOrdpath;
	}

	/**
	 * Compares this object with the specified object for order.  Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object.
	 *
	 * @param object the Object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object
	 *		   is less than, equal to, or greater than the specified object.
	 */
	public int compareTo(FullTextIndexKey object) {
		if (this == object)
			return 0;
		// Token codes order first; the parent ordpath only breaks ties and must be non-null when
		// it is reached.
		int result = this.mFullTextTokenCode - object.mFullTextTokenCode;
		if (result == 0) {
			result = this.mParentOrdpath.compareTo(object.mParentOrdpath);
		}
		return result; 
	}
	
	/**
	 * @return fullTextTokenCode
	 */
	public int getFullTextTokenCode() {
		return mFullTextTokenCode;
	}

	/**
	 * @return parentOrdpath
	 */
	public Ordpath getParentOrdpath() {
		return mParentOrdpath;
	}
}
