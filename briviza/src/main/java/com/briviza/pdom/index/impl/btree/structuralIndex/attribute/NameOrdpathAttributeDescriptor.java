/*
 * Creates NameOrdpathAttributeKey instances, whose compareTo orders by attribute name, then
 * Ordpath, then attribute value.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.util.Ordpath;

public class NameOrdpathAttributeDescriptor extends
		IndexableAttributeDescriptor {

	@Override
	public AttributeKey createAttributeKey(short attrName, Ordpath ordpath, int attrValue) {
		return new NameOrdpathAttributeKey(attrName, ordpath, attrValue);
	}

}
