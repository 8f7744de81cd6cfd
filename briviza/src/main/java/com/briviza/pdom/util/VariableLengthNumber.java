package com.briviza.pdom.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * Reads and writes long values in a variable length form, so that small values (near to 0) take few bytes.<br>
 * The first byte holds the sign in bit 0 and the six least significant bits of the absolute value in bits 1 to 6.
 * Each following byte holds the next seven bits of the absolute value in bits 0 to 6.
 * Bit 7 of every byte tells whether another byte follows.
 * </p>
 */
public final class VariableLengthNumber {
	
	/**
	 * Decoded values for every single byte with bit 7 clear, indexed by the byte value 0 to 127.
	 */
	private static final long[] SINGLE_BYTE_ENCODED_LONGS = new long[0x1<<7];

	static {
		
		byte b = (byte)0;
		
		// The loop stops at 0x7F because incrementing past 127 would wrap the byte to -128. Entry
		// 127 is filled after the loop. For example, entry 5 has the sign bit set and magnitude 2,
		// so it decodes to -2.
		do {
			
			SINGLE_BYTE_ENCODED_LONGS[b] = (b & 1) != 0 ? -((b >> 1) & 0x3F) : (b >> 1) & 0x3F;

			b++;
			
		} while (b != 0x7F);
		
		SINGLE_BYTE_ENCODED_LONGS[b] = (b & 1) != 0 ? -((b >> 1) & 0x3F) : (b >> 1) & 0x3F;
		
	}
	
	private static final boolean DEV_CACHE_READ = true;
		
	/**
	 * An IOException becomes an AssertionError, so read declares no checked exception. Running out
	 * of input surfaces as that error, or as a BufferUnderflowException for a ByteBuffer.
	 */
	private final static byte readByte(Object destinationBuffer) {
		
		if (destinationBuffer instanceof ByteBuffer) {
			
			return ByteBuffer.class.cast(destinationBuffer).get();
			
		}
		else if (destinationBuffer instanceof DataInput) {
		
			try {
				return DataInput.class.cast(destinationBuffer).readByte();
				
			} catch (IOException e) {
			
				AssertionError error = new AssertionError("Could not read bytes to get a variable length integer");
				
				error.initCause(e);
				
				throw error;
				
			}
			
		}
		else {
			
			throw new AssertionError("Cannot read a " + VariableLengthNumber.class.getName() + " in a " + destinationBuffer.getClass().getName());
			
		}
		
	}
	
	private static void writeByte(Object destinationBuffer, byte b)
		throws IOException {
		
		if (destinationBuffer instanceof ByteBuffer) {
			
			ByteBuffer.class.cast(destinationBuffer).put(b);
			return;
			
		} 
		else if (destinationBuffer instanceof DataOutput) {
			
			DataOutput.class.cast(destinationBuffer).writeByte(b);
			return;
			
		} 
		else {
			
			throw new IllegalArgumentException("Cannot write a " + VariableLengthNumber.class.getName() + " in a " + destinationBuffer.getClass().getName());
			
		}
	}	
	
	/**
	 * Compute the number of bytes to store the given argument value.
	 * 
	 * @param l
	 *            The long value to compute result.
	 * @return The number of bytes to write a long in minimal form .
	 * 
	 */
	public static int getByteCount(long l) {
		
		if (l == 0) {
			
			return 1;
			
		}
	
		// least significant bit is isNegative flag
		int bitsPerByte = 6;

		if (l < 0) {
			
			l = -l;
			
		}
		
		int byteCount = 0;
		
		while (l != 0) {
			
			byteCount++;
			// The unsigned shift guarantees the loop ends. For example, 100 needs 2 bytes: 100 >>>
			// 6 = 1, then 1 >>> 7 = 0.
			l >>>= bitsPerByte;
			bitsPerByte = 7;
			
		}
		
		return byteCount;
		
	}

	/**
	 * Write the specified long to the destination.
	 * 
	 * @param destinationBuffer
	 *            The target ByteBuffer or DataOutput.
	 * @param l
	 *            The long value to store.
	 * @throws IOException 
	 * 
	 */
	public static void write(Object destinationBuffer, long l) throws IOException {
		
		int i;
		
		if (l < 0L) {
			
			i = 1;
			l = -l;
			
		}
		else {
			
			i = 0;
			
		}
		
		// For example, -3 gives 1 | (3 << 1) = 7, written as the single byte 0x07.
		int b = (int) (i | ((l & 0x3F) << 1));
		
		l = l >>> 6;
		
		if (l != 0) {
			
			b |= 1 << 7;
			
		}
		
		writeByte(destinationBuffer, (byte) b);
		
		while (l != 0) {
			
			b = (int) l & 0x7F;

			l >>>= 7;

			if (l != 0) {
				
				b |= 1 << 7;
				
			}

			writeByte(destinationBuffer, (byte) b);
			
		}
		
	}

	/**
	 * Read a long from the specified source.
	 * 
	 * @param sourceBuffer
	 *            The source ByteBuffer or DataInput.
	 * @return The decoded long value.
	 * 
	 */
	public static long read(Object sourceBuffer) {
		
		int b = readByte(sourceBuffer);

		boolean hasNext = (b & 0x80) != 0;

		if (!hasNext) {
			
			// Bit 7 is clear here, so b is in the range 0 to 127 and is a valid table index.
			return SINGLE_BYTE_ENCODED_LONGS[b];
			
		}
		
		boolean isNegative = (b & 1) != 0;
		
		// b comes from a signed byte, so its high bits may be set. The 0x3F mask keeps only the
		// six value bits.
		long l = (b >> 1) & 0x3F;
		
		int bitsPerByte = 6;
		
		while (hasNext) {
			
			b = readByte(sourceBuffer);
			
			hasNext = (b & 0x80) != 0;
			
			// Each following byte adds 7 bits at positions 6, 13, 20 and so on. For example, the
			// bytes 0xC8, 0x01 decode to 36 | (1 << 6) = 100.
			l |= ((long) (b & 0x7F)) << bitsPerByte;
			
			bitsPerByte += 7;
			
		}

		if (isNegative) {
			
			l = -l;
			
		}
		
		return l;
		
	}

	/**
	 * Reads a value and narrows it to an int.
	 * 
	 * @param sourceBuffer
	 * @return
	 */
	public static int readInt(Object sourceBuffer) {
		
		// The narrowing cast keeps the low 32 bits, so values outside the int range wrap.
		return (int) read(sourceBuffer);
		
	}

	public static short readShort(Object source) {
		
		return (short) read(source);
		
	}
	
}
