// Stand-in for XXL's xxl.core.util.XXLSystem, written from PDOM's callers.
package xxl.core.util;

/** Only cloneObject is provided; PDOM never turns object cloning on, so it is not supported. */
public final class XXLSystem {

    private XXLSystem() {
    }

    public static Object cloneObject(Object object) {
        throw new UnsupportedOperationException("object cloning");
    }
}
