/*
 * An XMLQueryException that carries the restriction a search could not apply. The message ends
 * with " : " and the restriction's toString, and the restriction object can be read back from the
 * exception.
 */
package com.briviza.query.context;

import com.briviza.query.XMLQueryException;

/**
 * Thrown when a restriction cannot be applied to a search.
 */
public class UnsupportedRestrictionException extends XMLQueryException {

	private static final long serialVersionUID = 1L;

	private final Restriction mRestriction;

	public UnsupportedRestrictionException(String message, Restriction restriction) {
		super(message + " : " + restriction);
		mRestriction = restriction;
	}

	public UnsupportedRestrictionException(Restriction restriction) {
		this("Unsupported restriction", restriction);
	}

	public Restriction getRestriction() {
		return mRestriction;
	}
}
