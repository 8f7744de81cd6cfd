/*
 * Keeps primitive long values in a growable array plus a separate count, so slots past size are
 * spare capacity that later adds overwrite. Mutators grow storage through ensureCapacity, while
 * clear, removeLast and removeRange only lower the count and leave the array alone. toArray,
 * clone, equals and hashCode each work on a copy of just the first size slots, so spare capacity
 * never affects results.
 */
package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;

import java.util.Arrays;
import java.util.Collection;

/**
 * Light-weight list of primitive long values.
 */
public class LongArrayList {

    /**
     * Only indexes below size hold list values; the array length is the current capacity.
     */
    private transient long[] elementData;

    private int size;

    public static final int DEFAULT_SIZE = 10;

    public static final int INDEX_NOT_FOUND = -1;

    /**
     * @param iInitialSize
     * @throws PDOMRuntimeException if size is negative.
     */
    public LongArrayList(final int iInitialSize) {
        // A negative capacity is refused with the library's own runtime exception instead of
        // reaching the array allocation.
        if (iInitialSize < 0) {
            throw new PDOMRuntimeException(new PDOMException(ExceptionSource.CAUSE.USAGE, "Illegal Capacity: "
                    + iInitialSize));
        }
        this.elementData = new long[iInitialSize];
    }

    /**
     * Default size
     */
    public LongArrayList() {
        this.elementData = new long[DEFAULT_SIZE];
    }

    /**
     * @param iElementData the array that will be completely used BY REFERENCE as
     * internal array (avoids copy).
     */
    public LongArrayList(final long[] iElementData) {
        // The whole passed array counts as content, so size equals its length and the next add has
        // to grow it.
        this.size = iElementData.length;
        this.elementData = iElementData;
    }

    public void trimToSize() {
        int oldCapacity = this.elementData.length;
        // Copies only when spare slots exist: 3 values in a 10-slot array end up in a 3-slot
        // array.
        if (this.size < oldCapacity) {
            long[] oldData = this.elementData;
            this.elementData = new long[this.size];
            System.arraycopy(oldData, 0, this.elementData, 0, this.size);
        }
    }

    public void ensureCapacity(final int minCapacity) {
        int oldCapacity = this.elementData.length;
        if (minCapacity > oldCapacity) {
            long[] oldData = this.elementData;
            // Growth is one and a half times plus one, so capacity 10 becomes 16 and 0 becomes 1,
            // letting an empty array take an element; if that is still short, as with a large
            // addAll, minCapacity is used directly.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            this.elementData = new long[newCapacity];
            System.arraycopy(oldData, 0, this.elementData, 0, this.size);
        }
    }

    public int size() {
        return this.size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    public boolean contains(final long iElement) {
        return indexOf(iElement) != INDEX_NOT_FOUND;
    }

    /**
     * Linear scan from the front returning the first match, so cost grows with size.
     */
    public int indexOf(final long iElement) {
        for (int i = 0; i < this.size; i++) {
            if (iElement == this.elementData[i]) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    public int lastIndexOf(final long iElement) {
        for (int i = this.size - 1; i >= 0; i--) {
            if (iElement == this.elementData[i]) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    @Override
    public Object clone() {
        // The default constructor's 10-slot array is replaced at once by an exact-size copy, so
        // the clone has no spare capacity and shares no storage with this list.
        LongArrayList v = new LongArrayList();
        v.size = this.size;
        v.elementData = new long[this.size];
        System.arraycopy(this.elementData, 0, v.elementData, 0, this.size);
        return v;
    }

    public long[] toArray() {
        final long[] result = new long[this.size];
        System.arraycopy(this.elementData, 0, result, 0, this.size);
        return result;
    }

    public long get(final int index) {
        if (index >= this.size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
                    + this.size);
        return this.elementData[index];
    }

    /**
     * Provided for convenience, but performs no error-checking.
     */
    public long getLast() {
        return this.elementData[this.size - 1];
    }

    /**
     * Just decrements the one from the size counter. Does no error-checking.
     */
    public void removeLast() {
        this.size--;
    }

    public long set(final int index, final long iElement) {
        checkIndex(index);

        long oldValue = this.elementData[index];
        this.elementData[index] = iElement;
        return oldValue;
    }

    public boolean add(final long iElement) {
        // Grows before writing so the post-incremented slot is always inside the array.
        ensureCapacity(size + 1);
        this.elementData[size++] = iElement;
        return true;
    }

    public void add(final int index, final long iElement) {
        // Unlike set and remove, an index equal to size is accepted here and appends.
        if (index > this.size || index < 0)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
                    + this.size);

        ensureCapacity(this.size + 1);
        // Shifts the tail right by one to open the slot; inserting at 1 into [a, b, c] moves b and
        // c to 2 and 3.
        System.arraycopy(this.elementData, index, this.elementData, index + 1,
                this.size - index);
        this.elementData[index] = iElement;
        this.size++;
    }

    public long remove(final int index) {
        checkIndex(index);

        long oldValue = this.elementData[index];

        // Count of values after the removed one; removing the last value moves nothing.
        int numMoved = this.size - index - 1;
        if (numMoved > 0)
            System.arraycopy(this.elementData, index + 1, this.elementData,
                    index, numMoved);
        this.size--;

        return oldValue;
    }

    public void clear() {
        this.size = 0;
    }

    public boolean addAll(final Collection iCollection) {
        // Each element must be a Number and is converted with longValue, so an Integer 5 becomes
        // 5L; any other type fails with a ClassCastException before the list changes.
        long[] a = toLongArray(iCollection.toArray());
        int numNew = a.length;
        ensureCapacity(this.size + numNew);
        System.arraycopy(a, 0, this.elementData, this.size, numNew);
        this.size += numNew;
        return numNew != 0;
    }

    public boolean addAll(final int index, final Collection iCollection) {
        if (index > this.size || index < 0)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
                    + this.size);

        long[] a = toLongArray(iCollection.toArray());
        int numNew = a.length;
        ensureCapacity(this.size + numNew);

        // Values from index onward move right by numNew before the new values are copied into the
        // gap.
        int numMoved = this.size - index;
        if (numMoved > 0)
            System.arraycopy(this.elementData, index, this.elementData, index
                    + numNew, numMoved);

        System.arraycopy(a, 0, this.elementData, index, numNew);
        this.size += numNew;
        return numNew != 0;
    }

    /**
     * Removes from this List all of the elements whose index is between
     * fromIndex, inclusive and toIndex, exclusive.
     * 
     * @param iFromIndex   index of first element to be removed.
     * @param iToIndex   index after last element to be remove.
     */
    protected void removeRange(final int iFromIndex, final int iToIndex) {
        // Values from iToIndex to the end slide down to iFromIndex; with size 6 and range 1 to 3,
        // three values move and size becomes 4.
        int numMoved = this.size - iToIndex;
        System.arraycopy(elementData, iToIndex, this.elementData, iFromIndex,
                numMoved);

        int newSize = this.size - (iToIndex - iFromIndex);
        this.size = newSize;
    }

    private void checkIndex(final int index) {
        if (index >= this.size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
                    + this.size);
    }

    @Override
    public boolean equals(Object obj) {
        // Both lists are compared as exact-size copies, so equal values with different capacities
        // compare equal.
        final long[] myArray = this.toArray();
        final long[] objArray = ((LongArrayList) obj).toArray();
        return Arrays.equals(myArray, objArray);
    }

    /**
     * Converts the given numeric objects to an array of <code>long</code>.
     * 
     * @param objs
     *            the objects to be converted
     * @return the converted values
     */
    private static long[] toLongArray(final Object[] objs) {
        final long[] a = new long[objs.length];
        for (int i = 0; i < objs.length; i++)
            a[i] = ((Number) objs[i]).longValue();
        return a;
    }

    @Override
    public int hashCode() {
        // Hashes the same trimmed copy that equals compares, keeping equal lists at equal hash
        // codes.
        return Arrays.hashCode(this.toArray());
    }

}
