package com.briviza.query.context;

import java.util.ArrayList;
import java.util.List;

/**
 * What to search, and the restrictions applying to it.
 */
public abstract class SearchContext implements Cloneable {

	private List<Restriction> mRestrictions = new ArrayList<Restriction>();

	/**
	 * @return the restrictions, a mutable list (always the same one)
	 */
	public List<Restriction> getRestrictions() {
		return mRestrictions;
	}

	/**
	 * Shallow copy: new lists holding the same restrictions, steps and values.
	 */
	public SearchContext cloneLite() {
		try {
			SearchContext clone = (SearchContext) super.clone();
			clone.mRestrictions = new ArrayList<Restriction>(mRestrictions);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " restrictions=" + mRestrictions;
	}
}
