// Stand-in for XXL's xxl.core.io.converters.FixedSizeConverter, written from PDOM's callers.
package xxl.core.io.converters;

/** A converter whose objects always take the same number of bytes. */
public abstract class FixedSizeConverter<T> extends Converter<T> {

    private final int serializedSize;

    public FixedSizeConverter(int serializedSize) {
        this.serializedSize = serializedSize;
    }

    public int getSerializedSize() {
        return serializedSize;
    }
}
