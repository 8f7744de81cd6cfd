package com.briviza.query.context;

import java.util.Arrays;

/**
 * Searches the elements carrying attributes of the given names (parallel arrays of namespace URIs
 * and local names).
 */
public class AttributeNamesContext extends SearchContext {

	private final String[] mNamespaceURIs;
	private final String[] mLocalNames;

	/**
	 * @param localNames names in no namespace
	 */
	public AttributeNamesContext(String[] localNames) {
		this(new String[localNames.length], localNames);
	}

	public AttributeNamesContext(String[] nsUris, String[] localNames) {
		mNamespaceURIs = nsUris;
		mLocalNames = localNames;
	}

	public String[] getNamespaceURIs() {
		return mNamespaceURIs;
	}

	public String[] getLocalNames() {
		return mLocalNames;
	}

	@Override
	public String toString() {
		return super.toString() + " uris=" + Arrays.toString(mNamespaceURIs) + " names=" + Arrays.toString(mLocalNames);
	}
}
