// Stand-in for XXL's xxl.core.io.converters.Converter, written from PDOM's callers.
package xxl.core.io.converters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Reads and writes objects of type T from and to data streams. */
public abstract class Converter<T> {

    /** Reads an object; object may be filled in or ignored. */
    public abstract T read(DataInput dataInput, T object) throws IOException;

    public abstract void write(DataOutput dataOutput, T object) throws IOException;

    public T read(DataInput dataInput) throws IOException {
        return read(dataInput, null);
    }
}
