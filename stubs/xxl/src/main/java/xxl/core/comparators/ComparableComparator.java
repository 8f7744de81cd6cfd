// Stand-in for XXL's xxl.core.comparators.ComparableComparator, written from PDOM's callers.
package xxl.core.comparators;

import java.util.Comparator;

/** Orders objects by their natural order (compareTo). */
public class ComparableComparator<T> implements Comparator<T> {

    @SuppressWarnings("unchecked")
    public int compare(T object0, T object1) {
        return ((Comparable<T>) object0).compareTo(object1);
    }
}
