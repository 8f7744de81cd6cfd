/*
 * Drains a source iterator into a vector, sorts it once, then returns each distinct value in
 * ascending order. The constructor records the element count and the smallest and largest values,
 * and primes the first value. Each next call hands out that value, and computeNextObject skips
 * later elements equal to it. The distinct count is set at once for zero or one element, counted
 * from the sorted vector by getUniqueCount, or taken from the number of next calls when iteration
 * runs out, when the vector is dropped.
 */
package com.briviza.pdom.util;

import com.briviza.query.Bounded;
import com.briviza.query.Counter;
import com.briviza.query.util.OrderedIterator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * <code>SortedIterator</code> is an <code>Iterator</code> implementation that sort the objects as they are read.
 */
public final class SortedIterator<T_Comparable extends Comparable<T_Comparable>> implements OrderedIterator<T_Comparable>, Counter<T_Comparable>, Bounded<T_Comparable> {
    
	private static final int DEFAULT_INTERNAL_VECTOR_SIZE = 100;
	/* for development debugging only */
	private static final boolean DEV_CHECK_ITERATED_ELEMENTS_COUNT = false;
	private static final boolean DEV_LOG_LAST_ITERATION_ELEMENT = false;
	
	private final Iterator<T_Comparable> sortedComparablesIterator; 
	/**
	 * Holds every element after construction; set to null once iteration has passed the last
	 * distinct value.
	 */
	private AccessibleSortingVector<T_Comparable> sortedComparables;
	private T_Comparable nextComparable;
	private final int maxComparablesCount;
	private final T_Comparable minComparable;
	private final T_Comparable maxComparable;
	/**
	 * -1 means not yet known; filled in by the constructor, getUniqueCount or computeNextObject.
	 */
	private int uniqueComparablesCount = -1;
	private int iteratedComparablesCount = 0;
	

	
/**
 * Reads all the elements of the given iterator and sorts them.
 */
public SortedIterator(Iterator<? extends T_Comparable> comparablesIterator ) {
	
	// Elements are only appended here; the single sort happens in getSortedElementsCount below.
	this.sortedComparables = new AccessibleSortingVector<T_Comparable>(DEFAULT_INTERNAL_VECTOR_SIZE);
	//Sort the objects as they are read
	while (comparablesIterator.hasNext()) {
		final T_Comparable comparable = comparablesIterator.next();
		sortedComparables.add(comparable);
	}
	
	
	// Sorting must come before the first and last elements are taken as min and max and before the
	// iterator is created.
	this.maxComparablesCount = sortedComparables.getSortedElementsCount();
	if (maxComparablesCount > 0) {
		minComparable = sortedComparables.firstElement();
		maxComparable = sortedComparables.lastElement();
	}
	else {
		minComparable = null;
		maxComparable = null;
	}
	// With zero or one element the distinct count equals the element count, so no scan is needed.
	if (maxComparablesCount <= 1) { 
		uniqueComparablesCount = maxComparablesCount;
	}
	sortedComparablesIterator = sortedComparables.iterator();
	if (maxComparablesCount > 0) {
		// Primes the current value so hasNext can test it for null.
		nextComparable = sortedComparablesIterator.next();
	}
}

public boolean hasNext() {
	return nextComparable != null;
}

/**
 * Returns the primed value and advances, so at the end the counter equals the number of distinct
 * values handed out.
 */
@SuppressWarnings("unchecked")
public T_Comparable next() {
	iteratedComparablesCount++;
	final T_Comparable returnValue = nextComparable;
	computeNextObject();
	return returnValue;
}

public void remove() {
	this.next();
}

/**
 * Moves to the next element that differs from the current one.
 */
private void computeNextObject() {
	// Example with sorted a, a, b and current a: a is read and skipped as equal, then b is read
	// and becomes current; the next call finds the iterator empty and ends.
	if (sortedComparablesIterator.hasNext()) {
		Comparable compValue = sortedComparablesIterator.next();
		while (sortedComparablesIterator.hasNext() && nextComparable.equals(compValue)) {
			compValue = sortedComparablesIterator.next(); 			
		}
		// Needed because the loop also stops when the source runs out, possibly still on a
		// duplicate of the current value.
		if (!nextComparable.equals(compValue)) {				
			nextComparable = (T_Comparable)compValue;
		}
		else {
			nextComparable = null;
		}
	}
	else {
		nextComparable = null;
	}
	// Each next call returned a distinct value, so the call count is the distinct count unless one
	// was already stored.
	if (nextComparable == null) {
		//Don't persist more then necessary
		if (uniqueComparablesCount == -1) {
			uniqueComparablesCount = iteratedComparablesCount; 
		}
		sortedComparables = null;
	}
}

	/**
 * 
 * @return int
 */
public int getMaxCount() {
	return maxComparablesCount;
}

public T_Comparable getMin() {
	return minComparable;
}

public T_Comparable getMax() {
	return maxComparable;
}
	/**
 * 
 * @return int
 */
public int getUniqueCount() {
	// Once the vector is dropped, the count was already recorded at the end of iteration, so the
	// stored value is returned.
	if (uniqueComparablesCount == -1 && sortedComparables != null) {			
		uniqueComparablesCount = sortedComparables.getUniqueElementsCount(); 
	}
	return uniqueComparablesCount;
}
	/**
 * 
 * @return java.lang.String
 */
public String toString() {
	final StringBuilder buffer = new StringBuilder();
	buffer.append(super.toString());
	buffer.append(" max-elements-count=");
	buffer.append(maxComparablesCount);
	buffer.append(" min-element=");
	buffer.append(minComparable);
	buffer.append(" max-element=");
	buffer.append(maxComparable);
	buffer.append(" iterated-elements-count=");
	buffer.append(iteratedComparablesCount);
	return buffer.toString();
}
	
/**
 * Extends Vector to reach its protected backing array and element count directly.
 */
private class AccessibleSortingVector<TComparable extends Comparable<TComparable>> extends Vector<T_Comparable> {

	public AccessibleSortingVector(int initialCapacity) {
		super(initialCapacity);
	}
	public int getSortedElementsCount() {
		if (this.elementData != null) {
			// Sorts only the used slots; slots past elementCount are spare capacity.
			Arrays.sort(this.elementData, 0, this.elementCount);
		}
		return this.elementCount;
	}
	public int getUniqueElementsCount() {
		int uniqueElementsCount = 0;
		// Counts one for the first element plus one for each adjacent pair that differs: a, a, b,
		// c gives 1 + 2 = 3.
		if (this.elementCount > 1) {
			uniqueElementsCount++;
			for (int i=0; i < this.elementCount - 1; i++) {
				if (!this.elementData[i].equals(this.elementData[i+1])) {
					uniqueElementsCount++;
				}
			}				
		}
		else {
			uniqueElementsCount = this.elementCount;
		}
		return uniqueElementsCount;
	}
	
}
	
}
