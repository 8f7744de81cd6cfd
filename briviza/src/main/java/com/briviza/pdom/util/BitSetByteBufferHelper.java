package com.briviza.pdom.util;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * Helper methods to read/write {@link BitSet}s to {@link ByteBuffer}s.
 */
public class BitSetByteBufferHelper {

	/**
	 * Reads a {@link BitSet} of the specified size from the specified buffer.
	 * 
	 * @param buffer
	 *            where to read the bitset
	 * @param size
	 *            the number of bits to read to recover the bitset
	 * @return the read bitset
	 */
	public static BitSet read(ByteBuffer buffer, int size) {
		// Consumes getByteCount(size) bytes, most significant bit first; padding bits past size
		// are read into the set too.
		BitSet result = new BitSet(size);
		int count = 0;
		while (count < size) {
			byte b = buffer.get();
			int mask = 128;
			for (int j = 0; j < 8; j++) {
				// false
				if ((b & mask) == 0) result.set(count, false);
				// true
				else result.set(count, true);
				count++;
				mask >>= 1;
			}
		}
		return result;
	}

	/**
	 * Writes a {@link BitSet} with the specified size to the specified buffer.
	 * 
	 * @param buffer
	 *            where to write the bitset
	 * @param bitSet
	 *            the bitset to write
	 * @param size
	 *            the number of bits to write
	 */
	public static void write(ByteBuffer buffer, BitSet bitSet, int size) {
		// Bit i of the set goes to bit (7 - i % 8) of byte i / 8.
		int aggreg = 0;
		int bitCount = 0;
		for (int i = 0; i < size; i++) {
			if (bitSet.get(i)) aggreg = (aggreg << 1) | 1;
			else aggreg = aggreg << 1;

			bitCount++;
			if (bitCount == 8) {
				buffer.put((byte) aggreg);
				aggreg = 0;
				bitCount = 0;
			}
		}
		// A partial last byte is padded with zero low bits: the three bits 1, 0, 1 give 0xA0.
		if (bitCount != 0) {
			while (bitCount != 8) {
				aggreg = aggreg << 1;
				bitCount++;
			}
			buffer.put((byte) aggreg);
		}
	}

	/**
	 * Returns the number of bytes needed to store the specified number of bits.
	 * 
	 * @param size
	 *            the number of bits to store
	 * @return the number of bytes needed to store the requested number of bits
	 */
	public static int getByteCount(int size) {
		// 10 bits need 2 bytes; 0 bits need none.
		return (int) Math.ceil(size / 8.0);
	}

	/**
	 * Returns the number of bits set in the specified bitset.
	 * 
	 * @param bitSet
	 *            the bitset
	 * @param size
	 *            the number of bits
	 * @return the number of bits set in the specified bitset
	 */
	public static int countSetBits(BitSet bitSet, int size) {
		int result = 0;
		for (int i = 0; i < size; i++)
			if (bitSet.get(i)) result++;
		return result;
	}

}
