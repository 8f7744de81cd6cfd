// Stand-in for XXL's xxl.core.io.Block, written from PDOM's callers.
package xxl.core.io;

/** The bytes array[offset, offset+size) of a stored block. */
public class Block {

    public byte[] array;
    public int offset;
    public int size;

    public Block(byte[] array) {
        this(array, 0, array.length);
    }

    public Block(byte[] array, int offset, int size) {
        this.array = array;
        this.offset = offset;
        this.size = size;
    }
}
