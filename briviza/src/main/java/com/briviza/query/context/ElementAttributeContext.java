/*
 * Narrows the attribute names-and-values search to elements of one name. The inherited parallel
 * arrays still list the attributes and their wanted values, and the two added fields give the
 * element's namespace URI and local name.
 */
package com.briviza.query.context;

import com.briviza.query.util.ValueRetriever;

/**
 * Searches the elements of the given name carrying attributes of the given names and values.
 */
public class ElementAttributeContext extends AttributeNamesAndValuesContext {

	private final String mElementNSUri;
	private final String mElementLocalName;

	public ElementAttributeContext(String elementNSUri, String elementLocalName, String[] nsUris,
			String[] localNames, ValueRetriever[] values) {
		super(nsUris, localNames, values);
		mElementNSUri = elementNSUri;
		mElementLocalName = elementLocalName;
	}

	public String getElementNSUri() {
		return mElementNSUri;
	}

	public String getElementLocalName() {
		return mElementLocalName;
	}

	@Override
	public String toString() {
		// Appends the element as {uri}local after the inherited text; a null namespace shows as
		// {null}.
		return super.toString() + " element={" + mElementNSUri + "}" + mElementLocalName;
	}
}
