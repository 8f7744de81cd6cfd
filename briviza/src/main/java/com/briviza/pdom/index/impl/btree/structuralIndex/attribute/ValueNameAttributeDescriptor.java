/*
 * Builds ValueNameAttributeKey objects, so attribute keys made through this descriptor sort by
 * value code before name code.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.util.Ordpath;

public class ValueNameAttributeDescriptor extends IndexableAttributeDescriptor {

    /** Constructor of class ValueNameAttributeDescriptor
     */
    public ValueNameAttributeDescriptor() { }

	@Override
    public AttributeKey createAttributeKey(short nameCode, Ordpath ordpath, int value) {
		return  new ValueNameAttributeKey(value, nameCode, ordpath);
	}
}
