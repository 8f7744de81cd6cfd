// Stand-in for XXL's xxl.core.cursors.Cursors, written from PDOM's callers.
package xxl.core.cursors;

import java.io.PrintStream;
import java.util.Iterator;

/** Cursor utilities. */
public final class Cursors {

    private Cursors() {
    }

    /** Prints every remaining element on its own line. */
    public static void println(Iterator iterator, PrintStream printStream) {
        while (iterator.hasNext())
            printStream.println(iterator.next());
    }
}
