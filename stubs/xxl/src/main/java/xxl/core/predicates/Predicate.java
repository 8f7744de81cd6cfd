// Stand-in for XXL's xxl.core.predicates.Predicate, written from PDOM's callers.
package xxl.core.predicates;

/** A boolean test on one argument. */
public abstract class Predicate<T> {

    public abstract boolean invoke(T argument);
}
