// Stand-in for XXL's xxl.core.indexStructures.Descriptors, written from PDOM's callers.
package xxl.core.indexStructures;

/** Descriptor utilities. */
public final class Descriptors {

    private Descriptors() {
    }

    /** Returns a new descriptor covering both; the arguments are left unchanged. */
    public static Descriptor union(Descriptor descriptor0, Descriptor descriptor1) {
        Descriptor result = (Descriptor) descriptor0.clone();
        result.union(descriptor1);
        return result;
    }
}
