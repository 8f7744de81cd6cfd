package com.briviza.pdom.util;

import java.nio.ByteBuffer;

/**
 * <p>Utility to read/write variable length encoded longs.</p>
 * 
 * <p>
 * From <i>value</i> to <i>encoded</i> representation (bits listed from highest to lowest):
 * </p>
 * <code>
 
 - encoding : 

  - first byte: 
    | is-longer | bits 0-5 | negative |
    |    0/1    |  00-3F   |    0/1   |

  - following bytes (while is-longer flag == 1), each holding the next 7 bits
    | is-longer | 7 bits |
    |    0/1    | 00-7F  |

 * </code>
 * 
 * <p>
 * Negative numbers are stored as their magnitude with the negative flag set.
 * </p>
 * 
 * @see VariableLengthInteger
 */
public final class VariableLengthLong {

	private static final long[] SINGLE_BYTE_ENCODED_LONGS = new long[256];
	private static final boolean DEV_CACHE_READ = true;
	
	static {
		// Assemble cache
		if (DEV_CACHE_READ) {
			byte[] b = new byte[1];
			// Stops at 127 because a byte past 127 wraps to -128, so the last entry is set after
			// the loop.
			for (b[0] = 0 ; b[0] != 127 ; b[0]++) {
				SINGLE_BYTE_ENCODED_LONGS[b[0]] = (b[0] & 1) != 0 ? -((b[0] >> 1) & 63) : ((b[0] >> 1) & 63);
			}
			SINGLE_BYTE_ENCODED_LONGS[b[0]] = (b[0] & 1) != 0 ? -((b[0] >> 1) & 63) : ((b[0] >> 1) & 63);
		}
	}
		
	/**
	 * Returns the given {@code value}'s encoded length.
	 * 
	 * @param value the given value
	 * @return the encoded length of the given value.
	 */
	public static int getByteCount(long value) {
		// The loop would count 0 bytes here, but write emits one.
		if (value == 0) {
			// special case for 0
			return 1;
		}
		int byteCount = 0;
		int offset = 6;
		
		if (value < 0) {
			value = -value;
		}
		
		while (value != 0) {
			byteCount++;
			// Shifts 6 bits for the first byte, then 7 for each later one. For example, 64 needs 2
			// bytes.
			value >>>= offset;
			offset = 7;
		}
		return byteCount;
	}

	/**
	 * Write a single number to the specified ByteBuffer. 
	 * 
	 * @param target the target buffer
	 * @param value the number to be write
	 */
	public static void write(ByteBuffer target, long value) {
		
		// Check for negative flag
		boolean negative = value < 0;
		
		if (negative) {
			value = -value;		
		}
		
		// The cast keeps every bit, since the result is at most 127.
		int currentValue = (int) (((value & 63) << 1) | (negative ? 1 : 0));
		
		// Unsigned shift, so the remaining bits reach zero and the loop ends.
		value >>>= 6;

		if (value != 0) {
			// set "continue" bit
			currentValue |= 128;
		}
		
		// write first part, which requires extra bit for negative flag
		target.put((byte) currentValue);
		
		while (value != 0) {
			currentValue = ((int) value) & 127;
			value >>>= 7;
			if (value != 0) {
				// set "continue" bit
				currentValue |= 128;
			}
			target.put((byte) currentValue);
		}
		
	}
	
	/**
	 * Read a single number from the source ByteBuffer.
	 * 
	 * @param source the source buffer
	 * @return the number that was read
	 */
	public static long read(ByteBuffer source) {
		int value = source.get();
		
		boolean needsNextByte = (value & 128) != 0;
		if (DEV_CACHE_READ && !needsNextByte) {
			// Reached only with bit 7 clear, so the index is 0-127.
			return SINGLE_BYTE_ENCODED_LONGS[value];
		}
		
		boolean negative = (value & 1) != 0;
		// The mask drops the bits sign-extended from the byte that was read.
		long bigValue = (value >> 1) & 63;
		
		int offset = 6;
		while (needsNextByte) {
			value = source.get();
			needsNextByte = (value & 128) != 0;
			// Widened to long before shifting, because an int shift uses only the low five bits of
			// offset and would misplace bits once offset passes 31.
			bigValue |= (long) (value & 127) << offset;
			offset += 7;
		}
		
		return negative ? -bigValue : bigValue; 
	}
}
