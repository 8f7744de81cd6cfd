package com.briviza.pdom.util;

/**
 * Class to store the attribute as codes and not as strings.
 * 
 */
public final class AttributeAsCodes {
	/**
	 * The name code
	 */
	private short mNSNameCode;

	/**
	 * The value code
	 */
	private int mValueCode;

	/**
	 * Constructor.
	 * 
	 * @param pNameCode
	 *            The name code
	 * @param pValueCode
	 *            The value code
	 */
	public AttributeAsCodes(short pNameCode, int pValueCode) {
		// The name code is a short, the same width as Dictionary codes. The value code is kept as
		// an int.
		super();
		mNSNameCode = pNameCode;
		mValueCode = pValueCode;
	}

	/**
	 * Get the name code
	 * 
	 * @return the name code
	 */
	public short getNSNameCode() {
		return mNSNameCode;
	}

	/**
	 * Get the value code.
	 * 
	 * @return the value code
	 */
	public int getValueCode() {
		return mValueCode;
	}
}
