package com.briviza.pdom.util;

/**
 * This class represents an Ordpath, a local identifier of a node in an XML document.
 */
public final class Ordpath implements Cloneable, Comparable<Ordpath> {

	/**
	 * Ordpaths with at most this number of values are ancestor ordpaths.
	 */
	private static final int ANCESTOR_ORDPATH_LENGTH = 2;


	/**
	 * Smallest encoded width of one value: the value 1 takes exactly these 2 bits.
	 */
	private static final int ENCODED_VALUE_MIN_BITS_COUNT = 2;

	/**
	Separator between the values of an ordpath in its string representation.
	*/
	public static final String NUMBER_SEPARATOR = ".";
	/**
	 * The number of bits per byte
	 */
	public static final int BITS_PER_BYTE = 8;

	/**
The ordpath value of a first child node
*/
	public static final int FIRST_CHILD_NUMBER = 1;

	/**
	 * The offset between an ordpath significant number and the next signicant number
	 */
	public static final int NEXT_SIGNIFICANT_NUMBER_OFFSET = 2;

	/**
Bounds of the ranges of positive values; the values of a range are encoded with the same number of bits.
*/
	public static final long[] POSITIVE_OFFSET_MAX_VALUES = { 1, 2, 4, 8, 24, 280, 4376, 69912, 1118488, 17895704, 286331160, 4581298456L, 73300775192L };

	/**
How many bits are used to represent values in the given range.
*/
	static final int[] POSITIVE_OFFSET_BITS_COUNTS = { 0, 1, 2, 4, 8, 12, 16, 20, 24, 28, 32, 36 };

	/**
This is the max value of ordpath element
*/
	public static final long MAX_VALUE = POSITIVE_OFFSET_MAX_VALUES[POSITIVE_OFFSET_MAX_VALUES.length - 1] - 1;

	/**
Lower bounds of the ranges of negative values.
*/
	public static final long[] NEGATIVE_OFFSET_MIN_VALUES =
	{ -1, -5, -21, -277, -4373, -69909, -1118485, -17895701, -286331157, -4581298453L, -73300775189L,
			-1172812402965L };
	/**
How many bits are used to represent values in the given negative range.
*/
	static final int[] NEGATIVE_OFFSET_BITS_COUNTS = { 1, 2, 4, 8, 12, 16, 20, 24, 28, 32, 36 };

	/**
This is the min value of ordpath element
*/
	public static final long MIN_VALUE = NEGATIVE_OFFSET_MIN_VALUES[NEGATIVE_OFFSET_BITS_COUNTS.length - 1] + 1;

	/**
The max number of children of a node in the current ranges' configuration
*/
	public static final long MAX_CHILDREN_COUNT = (MAX_VALUE / 2) - (MIN_VALUE / 2);

	/**
The max number of bytes for an encoded ordpath
*/
	public static final int MAX_ENCODED_ORDPATH_BYTE_COUNT = 64;

	/**
The prefix tells how many bits of the last byte of the ordpath are used.
*/
	static final int PREFIX_BYTE_COUNT = 1; // the number of byte used in to prefix the ordpath

	/**
Limit of the child depth of a node
*/
	public static final int MAX_CHILD_DEPTH = 252;

	/**
Encoded ordpath, prefix byte included
*/
	byte[] encodedValuesBytes;

	/**
	 * Bit-level length used by isDescendantOf and isChildOf; only constructors set it, so it must
	 * match encodedValuesBytes.
	 */
	final short bitCount;

	public static final byte BITS_SHIFT = 7;

	/**
	 * These shared ordpaths are built on the first getter call.
	 */
	private static Ordpath MIN_ORDPATH = null;

	private static Ordpath MAX_ORDPATH = null;

	private static Ordpath ROOT_ORDPATH = null;

	public Ordpath(byte[] values) {
		this.encodedValuesBytes = values;
		// The array is kept as given, not copied.
		if (this.encodedValuesBytes.length > MAX_ENCODED_ORDPATH_BYTE_COUNT) {
			throw new IllegalArgumentException(values.length + " is longer than " + MAX_ENCODED_ORDPATH_BYTE_COUNT);
		}
		this.bitCount = OrdpathHelper.computeBitsCount(this.encodedValuesBytes);
	}

	/**
Creates a new ordpath from an array of values.
@param values array of integers used to create the ordpath
@throws IllegalArgumentException if values is empty.
@throws IndexOutOfBoundsException if a given value is over the range [MIN_VALUE,MAX_VALUE]
@throws IllegalArgumentException if the ordpath generated from the given inputs is longer than MAX_ENCODED_ORDPATH_BYTE_COUNT bytes.
*/
	public Ordpath(long[] values) throws IllegalArgumentException, IndexOutOfBoundsException {
		if (values.length == 0) {
			throw new IllegalArgumentException("An ordpath can not be built for a length of 0.");
		}
		// The byte length is only known after encoding, so the size limit is checked afterwards.
		encode(values);
		if (this.encodedValuesBytes.length > MAX_ENCODED_ORDPATH_BYTE_COUNT) {
			throw new IllegalArgumentException(this.encodedValuesBytes.length + " can't be longer than " + MAX_ENCODED_ORDPATH_BYTE_COUNT);
		}
		this.bitCount = OrdpathHelper.computeBitsCount(this.encodedValuesBytes);
	}

	/**
Creates a new ordpath from a list of values.
@param values list of integers used to create the ordpath
@throws IllegalArgumentException if values is empty.
@throws IllegalArgumentException if the ordpath generated from the given inputs is longer than MAX_ENCODED_ORDPATH_BYTE_COUNT bytes.
*/
	public Ordpath(LongArrayList values) throws IllegalArgumentException {
		if (values.size() == 0) {
			throw new IllegalArgumentException("An ordpath can not be built for a length of 0.");
		}
		encode(values.toArray());
		if (this.encodedValuesBytes.length > MAX_ENCODED_ORDPATH_BYTE_COUNT) {
			throw new IllegalArgumentException(this.encodedValuesBytes.length + " is longer than " + MAX_ENCODED_ORDPATH_BYTE_COUNT);
		}
		this.bitCount = OrdpathHelper.computeBitsCount(this.encodedValuesBytes);
	}

	private Ordpath(Ordpath ordpath) {
		// Copies the bytes so a clone never shares its array with the source.
		this.encodedValuesBytes = new byte[ordpath.encodedValuesBytes.length];
		this.bitCount = ordpath.bitCount;
		System.arraycopy(ordpath.encodedValuesBytes, 0, this.encodedValuesBytes, 0, this.encodedValuesBytes.length);
	}

	/**
Encodes the given values into an array of bytes. The first byte holds the number of bits used in the last byte.
*/
	private void encode(long[] values) throws IndexOutOfBoundsException {
		// compute the bit size of the array used for encoding given values
		int dataBitSize = OrdpathHelper.computeBitSize(values);

		// Example: 13 data bits give 13 % 8 = 5 used bits in the last byte.
		int remainingBits = dataBitSize % BITS_PER_BYTE; // how many bits are used in the last byte

		// One prefix byte plus ceil(bits / 8) data bytes; 13 bits give (12 / 8) + 1 + 1 = 3 bytes,
		// 16 bits also give 3.
		this.encodedValuesBytes = new byte[((dataBitSize - 1) / BITS_PER_BYTE) + 1 + PREFIX_BYTE_COUNT];

		if (remainingBits == 0) {
			// A fully used last byte is recorded as 8, not 0.
			this.encodedValuesBytes[0] = BITS_PER_BYTE;
		}
		else {
			this.encodedValuesBytes[0] = (byte) remainingBits;
		}

		int bitPosition = 0;
		for (int i = 0; i < values.length; i++) {
			// Encode values
			bitPosition = OrdpathHelper.store(bitPosition, values[i], this.encodedValuesBytes);
		}
	}

	/**
Return the ordpath as an array of bytes
*/
	public byte[] getEncodedBytes() {
		// Returns the internal array; writing to it changes this ordpath without updating
		// bitCount.
		return this.encodedValuesBytes;
	}

	/**
Return the ordpath as an array of long values.
@return the ordpath as an array of long values.
*/
	public long[] toLongArray() {
		int encodedLongValuesCount = OrdpathHelper.decodeValuesCount(this.encodedValuesBytes, this.bitCount);
		long[] longValues = new long[encodedLongValuesCount];
		OrdpathHelper.toLongArray(longValues, encodedLongValuesCount, this.encodedValuesBytes);
		return longValues;
	}

	@Override
	public boolean equals(Object ordpath) {
		if (ordpath == null) {
			return false;
		}
		if (!(ordpath instanceof Ordpath)) {
			return false;
		}
		Ordpath otherOrdpath = (Ordpath) ordpath;
		// The prefix byte is compared too, so equal values imply an equal prefix.
		if (this.encodedValuesBytes.length != otherOrdpath.encodedValuesBytes.length) {
			return false;
		}
		for (int i = 0; i < this.encodedValuesBytes.length; i++) {
			if (this.encodedValuesBytes[i] != otherOrdpath.encodedValuesBytes[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		for (int i = 0; i < this.encodedValuesBytes.length; i++) {
			// Summing bytes keeps hashCode consistent with equals: equal arrays give equal sums.
			result += this.encodedValuesBytes[i];
		}
		return result;
	}

	/**
Get a String representation of this Ordpath like a[0].a[1].a[2]... where a[i] represents the i th value
*/
	@Override
	public String toString() {
		return toString(this.toLongArray());
	}

	/**
Return true if ordpath corresponds to an ancestor of our ordpath(this)
*/
	public boolean isDescendantOf(Ordpath ordpath) {
		// An ancestor always has fewer bits than its descendants.
		if (ordpath.bitCount >= this.bitCount) {
			return false;
		}

		// for better presentation, consider this as thisOrdpath
		Ordpath thisOrdpath = this;

		// Determine how many bytes we have to compare in the loop.
		int comparedBytesCount;
		// When the ancestor's last byte is only partly used, it is left out of the loop and
		// compared bit-wise below.
		if ((ordpath.bitCount % BITS_PER_BYTE) == 0) {
			// the last byte of ordpath is fully used
			comparedBytesCount = ordpath.encodedValuesBytes.length - 1;
		}
		else {
			// the last byte of ordpath is partly used, it is checked separately
			comparedBytesCount = ordpath.encodedValuesBytes.length - 1 - 1;
		}

		// compare relevant bytes in each ordpath, skipping the prefix
		int i;
		for (i = PREFIX_BYTE_COUNT; i <= comparedBytesCount; i++) {
			if (thisOrdpath.encodedValuesBytes[i] != ordpath.encodedValuesBytes[i]) {
				return false;
			}
		}

		// check the used bits of the last byte of ordpath
		int lastByteRowNumber = ordpath.bitCount % BITS_PER_BYTE;
		int lastByteIndex = comparedBytesCount + 1;
		// Keeps only the used high bits of the ancestor's last byte; with 5 used bits both bytes
		// are shifted right by 3.
		if ((lastByteRowNumber != 0)
				&& (thisOrdpath.encodedValuesBytes[lastByteIndex] >>> (BITS_PER_BYTE - (lastByteRowNumber))) != (ordpath.encodedValuesBytes[lastByteIndex] >>> (BITS_PER_BYTE - lastByteRowNumber))) {
			return false;
		}

		// at this step, we know that each relevant byte is same (it means that this is a descendant of ordpath)
		return true;
	}

	/**
	 * Decodes the values of this ordpath following the given ordpath; this is a child when the first odd
	 * value found is the last one.
	 * @return true if this ordpath is child of given ordpath.
	 */
	public boolean isChildOf(Ordpath ordpath) {
		if (!isDescendantOf(ordpath)) {
			return false;
		}

		if (ordpath.bitCount == this.bitCount) {
			return false;
		}

		// Decoding starts right after the ancestor's bits, so only the extra values of this
		// ordpath are read.
		int bitPosition = ordpath.bitCount;
		boolean childFound = false;
		while (bitPosition < this.bitCount && !childFound) {
			long ordpathValue = 0L;
			// Decode virtual offset value
			int liIndex = OrdpathHelper.decodeLiIndex(bitPosition, this.encodedValuesBytes);
			// The sign of liIndex picks the range. For liIndex 2, 3 prefix bits are read, then 2
			// value bits added to base 4, giving 4..7. Zero is the value 1. Negatives use the
			// negative tables, e.g. index 1 gives -5..-2.
			if (liIndex > 0) {
				// positive
				bitPosition += liIndex + 1;
				ordpathValue = OrdpathHelper.decodeRawValue(bitPosition, POSITIVE_OFFSET_BITS_COUNTS[liIndex], this.encodedValuesBytes) + POSITIVE_OFFSET_MAX_VALUES[liIndex];
				bitPosition += POSITIVE_OFFSET_BITS_COUNTS[liIndex];
			}
			else if (liIndex == 0) {
				// value 1
				bitPosition += 2;
				ordpathValue = (long) 1;
			}
			else {
				// negative
				bitPosition += (ENCODED_VALUE_MIN_BITS_COUNT - liIndex);
				ordpathValue = OrdpathHelper.decodeRawValue(bitPosition, NEGATIVE_OFFSET_BITS_COUNTS[-liIndex - 1], this.encodedValuesBytes) + (NEGATIVE_OFFSET_MIN_VALUES[-liIndex - 1]);
				bitPosition += NEGATIVE_OFFSET_BITS_COUNTS[-liIndex - 1];
			}

			// an odd value ends a level, even values are intermediate ones
			if ((ordpathValue & 1) == 1) {
				childFound = true;
			}
		}

		// A child only when the first odd value is also the last value; parent 1 has child 1.4.3
		// but not 1.3.5.
		if (childFound && (bitPosition >= this.bitCount)) {
			return true;
		}

		return false;
	}

	/**
Compare two Ordpaths based on the lexicographic ordering of their encoded bytes, the prefix excluded
*/
	public int compareTo(Ordpath otherOrdpath) {
		int comparedBytesCount = Math.min(this.encodedValuesBytes.length, otherOrdpath.encodedValuesBytes.length);

		// Starts after the prefix, which only records how many bits of the last byte are used.
		for (int i = PREFIX_BYTE_COUNT; i < comparedBytesCount; i++) {
			if (this.encodedValuesBytes[i] != otherOrdpath.encodedValuesBytes[i]) {
				// '(this.encodedValues[i] & 0xff)' is an integer representing an unsigned byte.
				// It is required that a byte value (as suggested above) is saved as an unsigned int to perform a comparaison properly.
				return ((this.encodedValuesBytes[i] & 0xff) - (otherOrdpath.encodedValuesBytes[i] & 0xff));
			}
		}
		// common bytes are equal: the shorter ordpath comes first
		return this.encodedValuesBytes.length - otherOrdpath.encodedValuesBytes.length;
	}

	/**
Return a copy of this ordpath.
@see java.lang.Object#clone()
*/
	@Override
	protected Object clone() {
		return new Ordpath(this);
	}

	public Ordpath createNextSibling() throws IllegalArgumentException, IndexOutOfBoundsException {
		long[] values = this.toLongArray();
		// Adding 2 keeps parity, so 1.3 gives 1.5; leaving [MIN_VALUE, MAX_VALUE] makes the
		// constructor throw.
		values[values.length - 1] = (values[values.length - 1]) + NEXT_SIGNIFICANT_NUMBER_OFFSET;
		return new Ordpath(values);
	}

	public Ordpath createFirstSibling() throws IllegalArgumentException, IndexOutOfBoundsException {
		long[] values = this.toLongArray();
		// Subtracting 2 keeps parity, so 1.3 gives 1.1.
		values[values.length - 1] = (values[values.length - 1]) - NEXT_SIGNIFICANT_NUMBER_OFFSET;
		return new Ordpath(values);
	}

	public Ordpath createFirstChild() throws IllegalArgumentException, IndexOutOfBoundsException {
		return createChild(FIRST_CHILD_NUMBER);
	}

	public Ordpath createMinChild() throws IllegalArgumentException, IndexOutOfBoundsException {
		return createChild(MIN_VALUE);
	}

	public Ordpath createMaxChild() throws IllegalArgumentException, IndexOutOfBoundsException {
		return createChild(MAX_VALUE);
	}

	/**
Create a child ordpath from the current one.
@param value long value for new child
@return the child ordpath
@throws IllegalArgumentException
*/
	private Ordpath createChild(long value) throws IllegalArgumentException, IndexOutOfBoundsException {
		final int valuesLength = OrdpathHelper.decodeValuesCount(this.encodedValuesBytes, this.bitCount);
		// Decodes straight into an array one slot longer, so the new value can be appended without
		// a second copy.
		long[] childLongArray = new long[valuesLength + 1];
		OrdpathHelper.toLongArray(childLongArray, valuesLength, this.encodedValuesBytes);
		childLongArray[valuesLength] = value;
		return new Ordpath(childLongArray);
	}

	/**
Convert an array of long values into its string representation.
@param values an array of long values
@return the String representation of values
*/
	public static String toString(long[] values) {
		StringBuilder text = new StringBuilder();

		int i = 0;
		while (i < values.length) {

			text.append(values[i]);

			if (i < (values.length - 1)) {
				text.append(NUMBER_SEPARATOR);
			}

			i++;
		}
		return text.toString();

	}

	/**
Return the smallest ordpath regarding the current ordpath implementation.
@return MIN_ORDPATH
*/
	public static Ordpath getMIN_ORDPATH() throws IllegalArgumentException, IndexOutOfBoundsException {
		if (null == MIN_ORDPATH) {
			MIN_ORDPATH = new Ordpath(new long[] { Ordpath.MIN_VALUE });
		}
		return MIN_ORDPATH;
	}

	/**
Return the biggest ordpath regarding the current ordpath implementation.
@return MAX_ORDPATH
*/
	public static Ordpath getMAX_ORDPATH() throws IllegalArgumentException, IndexOutOfBoundsException {
		if (null == MAX_ORDPATH) {
			MAX_ORDPATH = new Ordpath(new long[] { Ordpath.MAX_VALUE });
		}
		return MAX_ORDPATH;
	}

	public static Ordpath getROOT_ORDPATH() throws IllegalArgumentException, IndexOutOfBoundsException {
		if (null == ROOT_ORDPATH) {
			ROOT_ORDPATH = new Ordpath(new long[] { FIRST_CHILD_NUMBER });
		}
		return ROOT_ORDPATH;
	}
	
	public boolean isAncestor() {
		// At most two values count as an ancestor: 1.3 is one, 1.3.5 is not.
		return (this.toLongArray().length <= ANCESTOR_ORDPATH_LENGTH);
	}
	
	public Ordpath getAncestorOrdpath() {
		long[] longs = toLongArray();
		
		if (longs.length <= ANCESTOR_ORDPATH_LENGTH) {
			// Returns this instance itself, not a copy.
			return this;
		}
		
		long[] ret = new long[ANCESTOR_ORDPATH_LENGTH];
		for (int i=0; i<ret.length; i++) {
			ret[i] = longs[i];
		}
		
		return new Ordpath(ret);
	}

}
