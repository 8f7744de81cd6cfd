/*
 * Caches the attribute count from the superclass's getLength in a field and returns the stored
 * value on later calls.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ds.Context;

public class CachingPAttrMapImpl extends PAttrMapImpl {

    private static final int UNKNOWN = -1;
    /**
     * Stays UNKNOWN until the first getLength call fills it in.
     */
    private int cachedLength = UNKNOWN;

    public CachingPAttrMapImpl(Context context, long oid, long elementOid) {
        super(context, oid, elementOid);
    }

    @Override
    public int getLength() {
        if (cachedLength == UNKNOWN) {
            cachedLength = super.getLength();
        }
        return cachedLength;
    }
}
