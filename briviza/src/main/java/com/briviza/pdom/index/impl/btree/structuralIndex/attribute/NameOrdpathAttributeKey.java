package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.util.Ordpath;

/**
 * A key composed of an attribute name, an Ordpath and an attribute value. 
 * Keys are ordered on their attribute names first, then by their Ordpaths, then by their attribute values.
 *
 */
public class NameOrdpathAttributeKey extends AttributeKey {

	public NameOrdpathAttributeKey(short aName, Ordpath ordpath , int aValue) {
		// The superclass takes the value before the Ordpath, the reverse of this constructor.
		super(aName, aValue, ordpath);
	}
	
	@Override
	public int compareTo(AttributeKey aOther) {
		if(this == aOther) return 0;
		int nmComp = this.mNSNameCode - aOther.mNSNameCode;
		if(nmComp != 0) return nmComp;
		// Ordpaths are compared directly, without the null handling that PathElementKey applies.
		nmComp = this.mOrdpath.compareTo(aOther.mOrdpath);
		if(nmComp != 0) return nmComp;
		return this.mValueCode - aOther.mValueCode;
	}
	
}
