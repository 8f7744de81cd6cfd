/*
 * Orders attribute keys by value code, then namespace name code, then ordpath, so keys with equal
 * values sit next to each other.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.util.Ordpath;

public class ValueNameAttributeKey extends AttributeKey {

    public ValueNameAttributeKey(int value, short nameCode, Ordpath ordpath) {
        super(nameCode, value, ordpath);
    }

    @Override
    public int compareTo(AttributeKey att2) {
        int result;
        if( this == att2) {
            result = 0;
        } else {
            // Only the sign matters: value codes 5 and 3 give 2, so this key sorts after the
            // other.
            result = mValueCode - att2.mValueCode;
            if( result == 0 ) {
                result = mNSNameCode - att2.mNSNameCode;
                if( result == 0 ) {
                    result = mOrdpath.compareTo(att2.mOrdpath);
                }
            }
        }
		return result;
    }
}
