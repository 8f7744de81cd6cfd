// Stand-in for XXL's xxl.core.util.WrappingRuntimeException, written from PDOM's callers.
package xxl.core.util;

/** Carries a checked exception as its cause. */
public class WrappingRuntimeException extends RuntimeException {

    public WrappingRuntimeException(Throwable cause) {
        super(cause);
    }
}
