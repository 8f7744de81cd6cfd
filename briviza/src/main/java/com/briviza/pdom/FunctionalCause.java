package com.briviza.pdom;

/**
 * Functional area of an exception, beside its {@link ExceptionSource.CAUSE CAUSE}. A null value means the area is
 * unspecified.
 */
public interface FunctionalCause {

	/**
	 * Functional areas:
	 * <ul>
	 * <li>FULL_TEXT : full-text index and query errors
	 * </ul>
	 */
	enum FUNCTIONAL_CAUSE {
		FULL_TEXT
	}

	/**
	 * @return the functional area of the exception, or null if unspecified
	 */
	public FUNCTIONAL_CAUSE getFunctionalCause();
}
