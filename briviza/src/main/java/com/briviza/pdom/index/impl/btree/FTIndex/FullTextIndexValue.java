/*
 * Pairs a full-text key with a node identification to form one entry of the full-text index.
 * Entries are ordered by key first and then by node identification, and equality needs both parts
 * to match. The key interval that the index uses is built on first request and cached.
 */
package com.briviza.pdom.index.impl.btree.FTIndex;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

import xxl.core.comparators.ComparableComparator;

public class FullTextIndexValue implements Comparable<FullTextIndexValue> {

    private final FullTextIndexKey mFullTextKey;
    private final OrdpathNodeIdentification mParentNodeIdentification;
    /**
     * Null until the first getDescriptor call, then reused by every later call.
     */
    private QuickInterval1D<FullTextIndexKey> mDesc;

    public FullTextIndexValue(final FullTextIndexKey fullTextKey, final OrdpathNodeIdentification parentNodeId) {
        mFullTextKey = fullTextKey;
        mParentNodeIdentification = parentNodeId;
    }

    public FullTextIndexKey getElementKey() {
        return mFullTextKey;
    }

    public OrdpathNodeIdentification getNodeIdentification() {
        return mParentNodeIdentification;
    }

    public QuickInterval1D<FullTextIndexKey> getDescriptor() {
        if (mDesc == null) {
            // Wraps the single key with a comparator that uses the keys' natural ordering.
            mDesc = new ReadOnlyQuickInterval1D<FullTextIndexKey>(mFullTextKey, new ComparableComparator());
        }
        return mDesc;
    }

    @Override
    public int compareTo(final FullTextIndexValue o) {
        // The key decides the order; equal keys fall back to the node identification, so two
        // entries for the same token under the same parent still get a definite order.
        final int cmp = mFullTextKey.compareTo(o.mFullTextKey);
        if (cmp != 0) {
            return cmp;
        }
        return mParentNodeIdentification.compareTo(o.mParentNodeIdentification);
    }

    @Override
    public String toString() {
        return "FT indexed element(" + mFullTextKey + ", " + mParentNodeIdentification.toString() + ")";
    }

    @Override
    public boolean equals(final Object object) {
        if (object instanceof FullTextIndexValue) {
            FullTextIndexValue b = (FullTextIndexValue) object;
            // Keys are matched with compareTo rather than equals, while node identifications are
            // matched with equals.
            if (mFullTextKey.compareTo(b.mFullTextKey) == 0 && mParentNodeIdentification.equals(b.mParentNodeIdentification)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key is matched by compareTo in equals, so only the node identification is hashed.
     */
    @Override
    public int hashCode() {
        return mParentNodeIdentification.hashCode();
    }
}
