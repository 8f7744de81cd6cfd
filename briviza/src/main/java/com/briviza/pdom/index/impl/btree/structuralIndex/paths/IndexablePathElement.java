/*
 * Pairs a path key (path id plus ordpath) with a node identification as one entry of the path
 * index. Entries are ordered by key and then by identification, so equal keys still sort in a
 * fixed order. The key interval the index uses is built on first request and cached.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.paths;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

import xxl.core.comparators.ComparableComparator;

public final class IndexablePathElement implements Comparable<IndexablePathElement> {

    private final PathElementKey mPathElementKey;
    private final OrdpathNodeIdentification mIdentifier;
    /**
     * Null until the first getDescriptor call, then reused.
     */
    private QuickInterval1D<PathElementKey> mDesc;

    public IndexablePathElement(final PathElementKey pathElementKey, final OrdpathNodeIdentification identifier) {
        mPathElementKey = pathElementKey;
        mIdentifier = identifier;
    }

    public PathElementKey getElementKey() {
        return mPathElementKey;
    }

    public OrdpathNodeIdentification getIdentifier() {
        return mIdentifier;
    }

    public QuickInterval1D<PathElementKey> getDescriptor() {
        if (mDesc == null) {
            // Wraps the single key with a comparator that uses PathElementKey's natural ordering.
            mDesc = new ReadOnlyQuickInterval1D<PathElementKey>(mPathElementKey, new ComparableComparator());
        }
        return mDesc;
    }

    @Override
    public int compareTo(final IndexablePathElement o) {
        // Path id and ordpath decide first; the node identification only breaks ties between equal
        // keys.
        final int cmp = mPathElementKey.compareTo(o.mPathElementKey);
        if (cmp != 0) {
            return cmp;
        }
        return mIdentifier.compareTo(o.mIdentifier);
    }

    @Override
    public String toString() {
        return "path element(" + mPathElementKey + ", " + mIdentifier + ")";
    }
}
