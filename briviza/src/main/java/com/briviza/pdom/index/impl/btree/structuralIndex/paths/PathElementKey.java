/*
 * Key of the path index: a path id plus an optional ordpath, ordered by id first and then by
 * ordpath.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.paths;

import com.briviza.pdom.util.Ordpath;

public final class PathElementKey implements Comparable<PathElementKey> {
    private final int pathId;
    private Ordpath ordpath = null;

    public PathElementKey(final int id, final Ordpath ord) {
        pathId = id;
        ordpath = ord;
    }

    public int getPathId() {
        return pathId;
    }

    public Ordpath getOrdpath() {
        return ordpath;
    }

    @Override
    public String toString() {
        // Prints the class name without its package, taken after the last dot.
        return PathElementKey.class.getName().substring(PathElementKey.class.getName().lastIndexOf(".") + 1) + "(pathid=" + pathId
                + " ordpath=" + ordpath + ")";
    }

    @Override
    public int compareTo(final PathElementKey key2) {
        if (key2 == this)
            return 0;

        // The sign of the id difference gives the order; for example, ids 3 and 7 give -4, so the
        // key with id 3 sorts first.
        final int result = pathId - key2.getPathId();
        if (result != 0) {
            return result;
        }
        Ordpath ordpath2 = key2.getOrdpath();
        // If either side has a null ordpath, the keys compare equal whenever their path ids match,
        // so a key without an ordpath matches every ordpath of its path id.
        return (ordpath == null || ordpath2 == null) ? 0 : ordpath.compareTo(ordpath2);
    }
}
