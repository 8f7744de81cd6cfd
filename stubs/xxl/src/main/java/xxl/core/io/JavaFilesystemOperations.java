// Stand-in for XXL's xxl.core.io.JavaFilesystemOperations, written from PDOM's callers.
package xxl.core.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import xxl.core.util.WrappingRuntimeException;

/** Opens files through java.io. */
public class JavaFilesystemOperations {

    public static final JavaFilesystemOperations DEFAULT_INSTANCE = new JavaFilesystemOperations();

    /** Opens name in the RandomAccessFile mode given ("r", "rw", ...); checked exceptions are wrapped. */
    public RandomAccessFile openFile(String name, String mode) {
        try {
            return new RandomAccessFile(name, mode);
        } catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
    }
}
