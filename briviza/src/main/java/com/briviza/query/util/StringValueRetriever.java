/*
 * Returns the string it was built with, both as its value and as its text form.
 */
package com.briviza.query.util;

/**
 * Gives a fixed string value.
 */
public class StringValueRetriever implements ValueRetriever {

	private final String mValue;

	public StringValueRetriever(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
