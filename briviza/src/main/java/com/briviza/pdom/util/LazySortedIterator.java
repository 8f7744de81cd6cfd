package com.briviza.pdom.util;

import com.briviza.query.Bounded;
import com.briviza.query.Counter;
import com.briviza.query.util.OrderedIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class presents sorted elements from an array of sorted iterators.
 * 
 * REMARK: 
 * - the input iterators MUST APPLY the same comparator,
 * and each must be sorted.
 * - default comparator is used (see the dedicated iterator's javadoc). 
 * - iterators from the input list must be ordered.
 * - eliminates duplicates.
 *
 * @param <T_Comparable> the type of objects granted to be comparables.
 */
public final class LazySortedIterator<T_Comparable extends Comparable<T_Comparable>> 
implements Counter<T_Comparable>, Bounded<T_Comparable>, OrderedIterator<T_Comparable> {

    private static final boolean DEV_CHECK_ORDERING = false;

    /**
     * The min, min+1, ... comparable to be returned.
     */
    private T_Comparable nextComparable = null;

    /**
     * The comparables and their associated iterators 
     */
    private final List<IteratorAndComparable> currentComparablesAndIterators;

    private T_Comparable minComparable;

    private int uniqueElementsCount = 0;

    private T_Comparable maxComparable = null;

    private T_Comparable lastReturnedComparable = null;

    /**
     * This private class's purpose is to have a list of elements, comparable 
     * over their comparables, associated with their iterators.
     */
    private final class IteratorAndComparable implements Comparable<IteratorAndComparable> {

        private T_Comparable comparable;

        private final OrderedIterator<T_Comparable> comparablesIterator;

        public IteratorAndComparable(final T_Comparable comparable,
                final OrderedIterator<T_Comparable> comparablesIterator) {
            this.comparable = comparable;
            this.comparablesIterator = comparablesIterator;
        }

        /**
         * Orders by current head value, while equals and hashCode go by iterator identity, so two
         * entries can compare as 0 yet be unequal. Collections.min relies only on compareTo.
         */
        public int compareTo(final LazySortedIterator<T_Comparable>.IteratorAndComparable icPair) {
            return comparable.compareTo(icPair.comparable);
        }

        @Override
        public boolean equals(final Object other) {
            return this.comparablesIterator == ((IteratorAndComparable) other).comparablesIterator;
        }

        @Override
        public int hashCode() {
            return comparablesIterator.hashCode();
        }

        @Override
        public String toString() {
            return "comparable=" + comparable + " iterator=" + this.comparablesIterator;
        }

    }

    /**
     * Empty input iterators are dropped, and the first value of every other one is pulled right
     * away. minComparable records the first value to be returned, or null when all inputs are
     * empty.
     */
    public LazySortedIterator(final List<OrderedIterator<T_Comparable>> comparablesIterators) {
        this.currentComparablesAndIterators = new ArrayList<IteratorAndComparable>();
        for (final OrderedIterator<T_Comparable> comparablesIterator : comparablesIterators) {
            if (comparablesIterator.hasNext()) {
                currentComparablesAndIterators.add(new IteratorAndComparable(comparablesIterator.next(),
                        comparablesIterator));
            }
        }
        nextMinComparable();
        minComparable = this.nextComparable;
    }

    @SafeVarargs
    public LazySortedIterator(final OrderedIterator<T_Comparable>... comparablesIterators) {
        this(Arrays.asList(comparablesIterators));
    }

    /**
     * Picks the smallest head value as the next one to return, then advances every iterator whose
     * head equals it. This skips duplicates both across iterators and within one iterator, and
     * removes iterators that run out.
     */
    private void nextMinComparable() {
        if (this.currentComparablesAndIterators.isEmpty()) {
            this.nextComparable = null;
        } else {
            final IteratorAndComparable elementMin = 
                Collections.min(this.currentComparablesAndIterators);
            this.nextComparable = elementMin.comparable;
            // look for duplicates and forward them removing ended iterators
            for (int i = this.currentComparablesAndIterators.size() - 1; i >= 0; i--) {
                final IteratorAndComparable elementItr = 
                    this.currentComparablesAndIterators.get(i);
                // Loops because one iterator may repeat the value. Example: heads A=3 and B=3,
                // with A continuing 3, 5; both end on 5 and 3 is returned once.
                while (elementItr.comparable.compareTo(nextComparable) == 0) {
                    if (elementItr.comparablesIterator.hasNext()) {
                        elementItr.comparable = elementItr.comparablesIterator.next();
                    } else {
                        this.currentComparablesAndIterators.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null nextComparable marks the end, so the inputs must never yield null elements.
     */
    public boolean hasNext() {
        return this.nextComparable != null;
    }

    /**
     * Returns the next oid in order (those of element ready to be
     * processed in order to return the next one). The first returned element 
     * is the minimum one (with operator <).
     * Current elements are dropped on-demand (when the caller wants to get 
     * the next oid and the current element is not the minimum).
     */
    public T_Comparable next() {
        // The value after this one is pulled from the inputs before returning, so each call
        // advances the inputs one step ahead.
        if (hasNext()) {
            final T_Comparable comparable = this.nextComparable;
            nextMinComparable();
            uniqueElementsCount++;
            lastReturnedComparable = comparable;
            return comparable;
        }
        throw new NoSuchElementException();
    }

    /**
     * Cannot remove anything from the iterator.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return "min-comparable=" + this.nextComparable + 
        " current-comparables-and-iterators=" +
        Arrays.asList(this.currentComparablesAndIterators);
    }

    public int getMaxCount() {
        return getUniqueCount() != -1 ? getUniqueCount() : -1;
    }

    /**
     * The count is known only once every element has been returned; until then the result is -1.
     */
    public int getUniqueCount() {
        return hasNext() ? -1 : this.uniqueElementsCount;
    }

    public T_Comparable getMin() {
        return this.minComparable;
    }

    /**
     * Computed once while elements remain and then cached. If it is first asked for after
     * exhaustion, the result is null.
     */
    public T_Comparable getMax() {
        if (hasNext()) {
            if (this.maxComparable == null) {
                this.maxComparable = findMaxComparable();
            }
        }
        return this.maxComparable; //TODO if cannotEvaluate then findMaxComparable() each time
    }

    @SuppressWarnings("unchecked")
    private T_Comparable findMaxComparable() {
        T_Comparable maxComparable = this.nextComparable;
        for (final IteratorAndComparable iac : this.currentComparablesAndIterators) {
            if (iac.comparablesIterator instanceof Bounded) {
                final T_Comparable iterMax = ((Bounded<T_Comparable>) iac.comparablesIterator).getMax();
                if (iterMax == null) {
                    return null;
                }
                if (maxComparable == null) {
                    maxComparable = iterMax;
                } else {
                    if (iterMax.compareTo(maxComparable) > 0) {
                        maxComparable = iterMax;
                    }
                }
            } else {
                return null;
            }
        }
        return maxComparable;
    }
}
