// Stand-in for XXL's xxl.core.cursors.Cursor, written from PDOM's callers.
package xxl.core.cursors;

import java.util.Iterator;

/** An iterator; PDOM only uses hasNext, next and remove. */
public interface Cursor<E> extends Iterator<E> {
}
