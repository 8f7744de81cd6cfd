package com.briviza.query.context;

import com.briviza.query.util.ValueRetriever;

import java.util.Arrays;

/**
 * Searches the elements carrying attributes of the given names and values (parallel arrays).
 * Values are PDOM patterns: '*' and '?' are wildcards, '\' escapes. The local name "" stands for
 * the ID attribute.
 */
public class AttributeNamesAndValuesContext extends SearchContext {

	private final String[] mNamespaceURIs;
	private final String[] mLocalNames;
	private final ValueRetriever[] mValueRetrievers;

	/**
	 * @param localNames names in no namespace
	 */
	public AttributeNamesAndValuesContext(String[] localNames, ValueRetriever[] values) {
		this(new String[localNames.length], localNames, values);
	}

	public AttributeNamesAndValuesContext(String[] nsUris, String[] localNames, ValueRetriever[] values) {
		mNamespaceURIs = nsUris;
		mLocalNames = localNames;
		mValueRetrievers = values;
	}

	public String[] getNamespaceURIs() {
		return mNamespaceURIs;
	}

	public String[] getLocalNames() {
		return mLocalNames;
	}

	public ValueRetriever[] getValueRetrievers() {
		return mValueRetrievers;
	}

	@Override
	public String toString() {
		return super.toString() + " uris=" + Arrays.toString(mNamespaceURIs) + " names=" + Arrays.toString(mLocalNames)
				+ " values=" + Arrays.toString(mValueRetrievers);
	}
}
