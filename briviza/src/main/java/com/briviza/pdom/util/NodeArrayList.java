/*
 * Stores nodes as two parallel arrays, a byte type and a long oid at the same index, sharing one
 * count. Growth, insertion and removal move both arrays over identical ranges, so position i in
 * one keeps matching position i in the other. EMPTY_NODE_ARRAY_LIST is a shared zero-size instance
 * whose add and set calls throw, so it stays empty.
 */
package com.briviza.pdom.util;

/**
 * A improved light-weight version of ArrayList for nodes: it stores Nodes
 * in such a way so as to use the less storage possible and without 
 * unnecessary verifications. 
 */
public class NodeArrayList {

    /**
     * The length of mTypes is what ensureCapacity reads as the capacity of both arrays.
     */
    private byte[] mTypes;
    private long[] mOids;

    private int nmSize;

    public final static int DEFAULT_SIZE = 16;

    public final static int INDEX_NOT_FOUND = -1;

    /**
     * Zero capacity plus refused add and set let this single instance serve wherever an empty
     * result is needed; remove on it still fails its index check.
     */
    public final static NodeArrayList EMPTY_NODE_ARRAY_LIST = new NodeArrayList(0) {
        @Override
        public void add(int index, long oid, byte type) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("This object is read-only. ");
        }

        @Override
        public boolean add(long oid, byte type) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("This object is read-only. ");
        }

        @Override
        public void set(long[] oids, byte[] types) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("This object is read-only. ");
        }

        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * @param iInitialSize the initial capacity.
     */
    public NodeArrayList(final int iInitialSize) throws IllegalArgumentException {
        mTypes = new byte[iInitialSize];
        mOids = new long[iInitialSize];
    }

    public NodeArrayList(final long[] oids, final byte[] types) {
        set(oids, types);
    }

    public void set(final long[] oids, final byte[] types) {
        // The count is taken from types and both arrays are kept by reference, so later writes
        // through this list land in the caller's arrays until growth copies them.
        this.nmSize = types.length;
        this.mTypes = types;
        this.mOids = oids;
    }

    private final void ensureCapacity(final int minCapacity) {
        int oldCapacity = mTypes.length;
        if (minCapacity > oldCapacity) {
            byte[] oldTypes = mTypes;
            long[] oldOids = mOids;
            // Capacity 16 becomes 25 and 0 becomes 1, so the zero-size constructor can still take
            // an add.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            mTypes = new byte[newCapacity];
            mOids = new long[newCapacity];
            System.arraycopy(oldTypes, 0, mTypes, 0, nmSize);
            System.arraycopy(oldOids, 0, mOids, 0, nmSize);
        }
    }

    public int size() {
        return nmSize;
    }

    public final int indexOf(final long oid) {
        for (int i = 0; i < nmSize; i++) {
            if (oid == mOids[i]) {
                return i;
            }
        }
        return NodeArrayList.INDEX_NOT_FOUND;
    }

    public final byte getType(final int index) throws IndexOutOfBoundsException {
        checkIndex(index);
        return mTypes[index];
    }

    public final long getOid(final int index) throws IndexOutOfBoundsException {
        checkIndex(index);
        return mOids[index];
    }

    public boolean add(final long oid, final byte type) {
        ensureCapacity(nmSize + 1);
        mTypes[nmSize] = type;
        mOids[nmSize] = oid;
        nmSize++;
        return true;
    }

    public void add(final int index, final long oid, final byte type) throws IndexOutOfBoundsException {
        // The index must name an existing node, so this only inserts before one; appending goes
        // through add(oid, type).
        checkIndex(index);

        ensureCapacity(this.nmSize + 1);

        // Both tails shift by one over the same range so each type stays paired with its oid.
        System.arraycopy(mTypes, index, mTypes, index + 1, this.nmSize - index);
        System.arraycopy(mOids, index, mOids, index + 1, this.nmSize - index);

        mTypes[index] = type;
        mOids[index] = oid;
        nmSize++;
    }

    public final void remove(final int index) throws IndexOutOfBoundsException {
        checkIndex(index);

        int numMoved = this.nmSize - index - 1;
        if (numMoved > 0) {
            System.arraycopy(mTypes, index + 1, mTypes, index, numMoved);
            System.arraycopy(mOids, index + 1, mOids, index, numMoved);
        }
        this.nmSize--;
    }

    public final void removeAll() {
        // Only the count resets; both arrays keep their capacity and old values.
        this.nmSize = 0;
    }

    private final void checkIndex(final int index) throws IndexOutOfBoundsException {
        // Rejects negatives as well as indexes at or past the count; every indexed getter and
        // mutator calls this first.
        if (index < 0 || index >= nmSize) {
            throw new IndexOutOfBoundsException("The given index (" + index + ") is either negative or "
                    + "greater that this object's size (" + nmSize + ")");
        }
    }

}
