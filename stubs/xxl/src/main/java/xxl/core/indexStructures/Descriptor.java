// Stand-in for XXL's xxl.core.indexStructures.Descriptor, written from PDOM's callers.
package xxl.core.indexStructures;

/** The region an entry or subtree covers (in PDOM, a one-dimensional interval). */
public interface Descriptor extends Cloneable {

    boolean overlaps(Descriptor descriptor);

    boolean contains(Descriptor descriptor);

    /** Widens this descriptor in place so that it also covers descriptor. */
    void union(Descriptor descriptor);

    Object clone();
}
