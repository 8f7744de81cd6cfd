/*
 * Pairs an attribute key with the identification of the node it came from, as one entry of the
 * attribute index. Ordering uses the attribute key alone, so entries with the same key but
 * different nodes compare as 0. The key interval is built on first request and cached.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

import xxl.core.comparators.ComparableComparator;

public final class IndexableAttribute implements Comparable<IndexableAttribute> {

    private final AttributeKey mAttributeKey;
    private final OrdpathNodeIdentification mIdentifier;
    /**
     * Null until the first getDescriptor call, then reused.
     */
    private QuickInterval1D<AttributeKey> mDesc;

    public IndexableAttribute(final AttributeKey attributeKey, final OrdpathNodeIdentification nodeIdentifier) {
        mAttributeKey = attributeKey;
        mIdentifier = nodeIdentifier;
    }

    public AttributeKey getAttributeKey() {
        return mAttributeKey;
    }

    public OrdpathNodeIdentification getNodeIdentification() {
        return mIdentifier;
    }

    public QuickInterval1D<AttributeKey> getDescriptor() {
        if (mDesc == null) {
            mDesc = new ReadOnlyQuickInterval1D<AttributeKey>(mAttributeKey, new ComparableComparator());
        }
        return mDesc;
    }

    @Override
    public int compareTo(final IndexableAttribute o) {
        // The node identification plays no part here, unlike the path and full-text entries, which
        // break ties on it.
        return mAttributeKey.compareTo(o.mAttributeKey);
    }

    @Override
    public String toString() {
        return "attr(" + mAttributeKey + ", " + mIdentifier + ")";
    }
}
