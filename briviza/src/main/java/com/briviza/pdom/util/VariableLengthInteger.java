package com.briviza.pdom.util;

import java.nio.ByteBuffer;

/**
 * <p>Utility to read/write variable length encoded integers.</p>
 * 
 * <p>
 * From <i>value</i> to <i>encoded</i> representation (bits listed from highest to lowest):
 * </p>
 * 
 * <code>
 
encoding: 
  - first byte: 
    | is-longer-than-1-byte | 6 bits  | negative |
    |          0/1          | 00-3F   |    0/1   |
    
  - second to last bytes (if is-longer-than-1-byte flag == 1) 
    | is-longer  | 7 bits  |
    |    0/1     | 00-7F   |

 * </code>
 * 
 * <p>
 * Negative numbers are stored as their magnitude with the negative flag set.
 * </p>
 * 
 * @see VariableLengthLong
 *
 */
public final class VariableLengthInteger {
	
	/**
	 * Decoded values of one-byte encodings. Only indices 0-127 are filled, since read looks here
	 * only when bit 7 is clear.
	 */
	private static final int[] SINGLE_BYTE_ENCODED_INTEGERS = new int[256];
	private static final boolean DEV_CACHE_READ = true;
	
	static {
		// Assemble cache
		if (DEV_CACHE_READ) {
			byte[] b = new byte[1];
			// Stops at 127 because incrementing a byte past 127 wraps to -128, so the last entry
			// is set after the loop.
			for (b[0] = 0 ; b[0] != 127 ; b[0]++) {
				// Example: byte 11 has the negative flag set and magnitude 5, giving -5.
				SINGLE_BYTE_ENCODED_INTEGERS[b[0]] = (b[0] & 1) != 0 ? -((b[0] >> 1) & 63) : ((b[0] >> 1) & 63);
			}
			SINGLE_BYTE_ENCODED_INTEGERS[b[0]] = (b[0] & 1) != 0 ? -((b[0] >> 1) & 63) : ((b[0] >> 1) & 63);
		}
	}

	/**
	 * Read a single number from the source ByteBuffer.
	 * 
	 * @param source the source buffer
	 * @return the number that was read
	 */
	public static int read(ByteBuffer source) {
		// get() sign-extends the byte, so bit 7 can still be tested, and later masks drop the
		// extra high bits.
		int value = source.get();
		
		boolean needsNextByte = (value & 128) != 0;
		if (DEV_CACHE_READ && !needsNextByte) {
			return SINGLE_BYTE_ENCODED_INTEGERS[value];
		}
		
		boolean negative = (value & 1) != 0;
		// Example: byte 0xC8 reads as -56, and (-56 >> 1) & 63 gives 36. A next byte of 1 adds 1
		// << 6, giving 100.
		value = (value >> 1) & 63;
		
		int offset = 6;
		while (needsNextByte) {
			byte b = source.get();
			needsNextByte = (b & 128) != 0;
			value |= (b & 127) << offset;
			offset += 7;
		}
		
		return negative ? -value : value; 
	}
	
	/**
	 * Write a number to the specified ByteBuffer. 
	 * 
	 * @param target the target buffer
	 * @param value the number to be write
	 * @see #getByteCount(int)
	 */
	public static void write(ByteBuffer target, int value) {
		// Check for negative flag
		boolean negative = value < 0;
		
		int currentValue;
		
		if (negative) {
			value = -value;
			currentValue = ((value & 63) << 1) | 1;			
		} else {
			currentValue = (value & 63) << 1;
		}
		
		// Unsigned shift, so the remaining bits reach zero and the loop ends.
		value >>>= 6;

		if (value != 0) {
			// set "continue" bit
			currentValue |= 128;
		}
		
		// write first part, which requires extra bit for negative flag
		target.put((byte) currentValue);
		
		while (value != 0) {
			currentValue = value & 127;
			value >>>= 7;
			if (value != 0) {
				// set "continue" bit
				currentValue |= 128;
			}
			target.put((byte) currentValue);
		}
		
	}
	
	/**
	 * Returns the given {@code value}'s encoded length.
	 * 
	 * @param value the given value
	 * @return the encoded length of the given value.
	 */
	public static int getByteCount(int value) {
		// The loop would count 0 bytes here, yet write emits one.
		if (value == 0) {
			// special case for 0
			return 1;
		}
		
		int byteCount = 0;
		int offset = 6;

		if (value < 0) {
			value = -value;
		}
		
		// Shifts 6 bits for the first byte's payload, then 7 for each following byte. For 100 this
		// gives 2, matching write.
		while (value != 0) {
			byteCount++;
			value >>>= offset;
			offset = 7;
		}
		return byteCount;
	}

}
