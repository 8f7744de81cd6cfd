package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;

import java.util.Arrays;
import java.util.Collection;

/**
 * Replacement for <code>java.util.ArrayList</code> but that is not using
 * Objects but standard primitive <code>int</code> elements and that allow
 * access to the internal data structure.
 * 
 */
public class IntArrayList {

	/**
	 * The capacity of the internal buffer in case it is not defined.
	 */
	public final static int DEFAULT_SIZE = 10;

	/**
	 * The value returned for the index when an object is not found.
	 */
	public final static int INDEX_NOT_FOUND = -1;

	/**
	 * The size of the {@link #elementData}.
	 */
	private int size;

	/**
	 * The internal structure used to store the data.
	 */
	private transient int[] elementData;

	/**
	 * Constructs an empty list with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the list
	 * @throws PDOMRuntimeException
	 *             if the specified initial capacity is negative
	 */
	public IntArrayList(int initialCapacity) {
		super();
		// Zero is allowed; the first add then grows the capacity to 1.
		if (initialCapacity < 0)
			throw new PDOMRuntimeException(new PDOMException(ExceptionSource.CAUSE.USAGE, "Illegal Capacity: " + initialCapacity));
		this.elementData = new int[initialCapacity];
	}

	/**
	 * Constructs a list with a default capacity.
	 */
	public IntArrayList() {
		super();
		this.elementData = new int[DEFAULT_SIZE];
	}

	/**
	 * Constructs a list backed by the given array, all of whose elements are
	 * part of the list.
	 * 
	 * @param arrayList
	 *            the array used as internal storage.
	 */
	public IntArrayList(int[] arrayList) {
		// The array is shared, not copied: writes show through both ways until growth replaces the
		// internal array.
		super();
		this.size = arrayList.length;
		this.elementData = arrayList;
	}

	/**
	 * Trims the capacity of this <tt>ArrayList<tt> instance to be the
	 * list's current size.  An application can use this operation to minimize
	 * the storage of an <tt>ArrayList<tt> instance.
	 */
	public void trimToSize() {
		// Afterwards capacity equals size; an empty list gets a zero-length array.
		int oldCapacity = elementData.length;
		if (size < oldCapacity) {
			int oldData[] = elementData;
			elementData = new int[size];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}

	}

	/**
	 * Increases the capacity of this <tt>ArrayList</tt> instance, if
	 * necessary, to ensure  that it can hold at least the number of elements
	 * specified by the minimum capacity argument.
	 * 
	 * @param   minCapacity   the desired minimum capacity.
	 */
	public void ensureCapacity(int minCapacity) {
		int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity) {
			int oldData[] = elementData;
			// Capacity grows by half plus one, e.g. 10 to 16 to 25, or straight to minCapacity if
			// that is larger.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			elementData = new int[newCapacity];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
	}

	/**
	 * @return the size of this {@link IntArrayList} instance
	 */
	public int size() {
		return this.size;
	}

	/**
	 * Returns <tt>true</tt> if this list is empty.
	 * 
	 * @return <tt>true</tt> if this list is empty
	 */
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns <tt>true</tt> if the list contains the given element.
	 * 
	 * @param elem
	 *            the element to be searched
	 */
	public boolean contains(int elem) {
		return indexOf(elem) != -1;
	}

	/**
	 * Returns the index in the list of the first occurrence of the specified
	 * element, or -1 if the List does not contain this element.
	 * 
	 * @param elem
	 *            the element to search
	 */
	public int indexOf(int elem) {
		for (int i = 0; i < size; i++)
			if (elem == elementData[i])
				return i;
		return -1;
	}

	/**
	 * Returns the index in the list of the last occurrence of the specified
	 * element, or -1 if the list does not contain this element.
	 * 
	 * @param elem
	 *            the given element
	 * @return the index of the last occurrence or -1
	 */
	public int lastIndexOf(int elem) {
		for (int i = size - 1; i >= 0; i--)
			if (elem == elementData[i])
				return i;
		return -1;
	}

	/**
	 * Returns a copy of this IntArrayList instance.
	 * 
	 * @return a clone of this <tt>IntArrayList</tt> instance.
	 */
	@Override
	public Object clone() {
		IntArrayList v = new IntArrayList();
		v.size = size;
		// The copy's capacity equals its size, so its first add grows it; an empty clone starts at
		// capacity 0.
		v.elementData = new int[size];
		System.arraycopy(this.elementData, 0, v.elementData, 0, size);
		return v;
	}

	/**
	 * Returns the elements of this {@link IntArrayList} under the form of an array.
	 */
	public int[] toArray() {
		int a[] = new int[size];
		System.arraycopy(elementData, 0, a, 0, size);
		return a;
	}

	/**
	 * Get the element at the specified index in the Vector.
	 */
	public int get(int index) {
		// Only the upper bound is checked; a negative index fails in the array access with
		// ArrayIndexOutOfBoundsException.
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return elementData[index];
	}
	
	/**
	 * Get the last element of the {@link IntArrayList}.
	 * 
	 * @return the last element
	 *
	 */
	public int getLast(){
		// Precondition: the list is not empty; no size check is made.
		return elementData[size-1];
	}
	
	/**
	 * Removes the last element of the {@link IntArrayList}.
	 *
	 */
	public void removeLast(){
		// Precondition: the list is not empty. The removed value stays in the array; only size
		// shrinks.
		--size;
	}
	
	/**
	 * Set the element at the specified index in the Vector.
	 */
	public int set(int index, int element) {
		checkIndex(index);

		int oldValue = elementData[index];
		elementData[index] = element;
		return oldValue;
	}

	/**
	 * Appends the specified element to the end of the Vector.
	 */
	public boolean add(int elem) {
		ensureCapacity(size + 1);
		elementData[size++] = elem;
		return true;
	}

	/**
	 * Inserts the specified element at the specified position in this Vector.
	 * Shifts the element currently at that position (if any) and any subsequent
	 * elements to the right (adds one to their indices).
	 */
	public void add(int index, int element) {
		// index may equal size, which appends.
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		ensureCapacity(size + 1);
		// Shifts the tail right by one before the slot is written.
		System.arraycopy(elementData, index, elementData, index + 1, size - index);
		elementData[index] = element;
		size++;
	}

	/**
	 * Removes the element at the specified position in the Vector. Shifts any
	 * subsequent elements to the left (subtracts one from their indices).
	 */
	public int remove(int index) {
		checkIndex(index);

		int oldValue = elementData[index];

		// Number of elements after index; zero when removing the last one.
		int numMoved = size - index - 1;
		if (numMoved > 0)
			System.arraycopy(elementData, index + 1, elementData, index, numMoved);
		size--;

		return oldValue;
	}

	/**
	 * Removes all of the elements from this IntArrayList.
	 */
	public void clear() {
		// Keeps the capacity; old values remain in the array until overwritten.
		size = 0;
	}

	/**
	 * Adds all the elements of collection with a one call.
	 * 
	 * @param coll
	 *            the elements to be added to this {@link IntArrayList}.
	 */
	public boolean addAll(Collection coll) {
		int[] a = toIntArray(coll.toArray());
		int numNew = a.length;
		ensureCapacity(size + numNew);
		System.arraycopy(a, 0, elementData, size, numNew);
		size += numNew;
		return numNew != 0;
	}

	/**
	 * Adds all the elements of the specified index thanks to a instance of
	 *                {@link Collection}.
	 * 
	 * @param index
	 *            where the elements must be added.
	 * @param coll
	 *            the instance of {@link Collection} containing all the elements.
	 */
	public boolean addAll(int index, Collection coll) {
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);

		int[] a = toIntArray(coll.toArray());
		int numNew = a.length;
		ensureCapacity(size + numNew);

		int numMoved = size - index;
		if (numMoved > 0)
			System.arraycopy(elementData, index, elementData, index + numNew, numMoved);

		System.arraycopy(a, 0, elementData, index, numNew);
		size += numNew;
		return numNew != 0;
	}

	/**
	 * Removes from this List all of the elements whose index is between
	 *                {@code fromIndex}, inclusive, and {@code toIndex}, exclusive.
	 *                Shifts any succeeding elements to the left (reduces their index).
	 *                This call shortens the {@link IntArrayList} by (toIndex - fromIndex)
	 *                elements. (If toIndex==fromIndex, this operation has no effect.)
	 * 
	 * @param fromIndex
	 *            index of first element to be removed.
	 * @param toIndex
	 *            index after last element to be removed.
	 */
	protected void removeRange(int fromIndex, int toIndex) {
		// Precondition: 0 <= fromIndex <= toIndex <= size; nothing is checked.
		int numMoved = size - toIndex;
		System.arraycopy(elementData, toIndex, elementData, fromIndex, numMoved);

		size -= toIndex - fromIndex;
	}

	/**
	 * Verifies if the given index is correct.
	 * 
	 * @param index
	 *            the index to be verified
	 * @throws IndexOutOfBoundsException
	 *             if the index is not correct
	 */
	private void checkIndex(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}
	
	/**
	 * Converts the given numeric objects to an array of <code>int</code>.
	 * 
	 * @param objs
	 *            the objects to be converted
	 * @return the converted values
	 */
	private static int[] toIntArray(Object[] objs) {
		int[] a = new int[objs.length];
		for (int i = 0; i < objs.length; i++)
			a[i] = ((Number) objs[i]).intValue();
		return a;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only the first size elements, so capacity and stale values beyond size do not
		// matter.
		return obj instanceof IntArrayList && Arrays.equals(this.toArray(), ((IntArrayList)obj).toArray());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toArray());
	}

}
