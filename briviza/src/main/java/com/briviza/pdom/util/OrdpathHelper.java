package com.briviza.pdom.util;

/**
 * Encodes arrays of integer values onto a bit stream following the ORDPath scheme.
 * <p>
 * It is used to encode the ordpaths requiring a minimum amount of space while 
 * still retaining the insert friendly and comparison friendly properties of ordpaths. 
 * <p>
 * Note that larger classes like {@link Ordpath} are using arrays of <code>byte</code>
 * to manipulate the ordpaths in the code.
 */
public final class OrdpathHelper
{
	/**
	 * The number of bytes forming the prefix, which indicate the number of bits required to encode the ORDPaths
	 * that are following.
	 */
	private static final int PREFIX_BYTE_COUNT = 1;
	
	/**
	 * A helper mask to be used in bitwise operations to read full bytes from the ordpaths bytes.
	 */
	static final int BYTE_MASK = 0xFF;
	
	/**
	 * A helper mask to be used in bitwise operations to read individual bits from the ordpaths bytes.
	 */
	public static final byte BIT_READ_MASK = 1;

	/**
	 * Compute the total number of bits required in order to represent an ordpath having the values given 
	 * as parameter. 
	 * 
	 * @param pEncodedValues the ORDPaths values on which to compute the number rof bits.
	 * @return the number of bits required in order to represent the given ORDPath value.
	 */
	public static short computeBitsCount(final byte[] pEncodedValues)
	{
		// The prefix byte holds how many bits of the last data byte are used, so every data byte
		// but the last counts 8. Example: 4 bytes with a prefix of 5 give (4 - 1 - 1) * 8 + 5 = 21
		// bits.
		return (short) (((pEncodedValues.length - PREFIX_BYTE_COUNT - 1) * 8) + pEncodedValues[0]);
	}
	
	/**
	 * Store the lowest bits of the long value given as parameter into the target array.
	 *
	 * @param pBitOffset the offset to the first bit to store.
	 * @param pBitSize the number of bits of pLong to store.
	 * @param pLong the long from which to store bits.
	 * @param pTarget the target array of in which to store the bits.
	 */
	static void storeBits(final int pBitOffset, final int pBitSize, final long pLong, final byte[] pTarget)
	{
		// Byte indexes skip the prefix byte. Bits fill each byte from the most significant bit
		// down, matching isBitSet. Example: offset 6 and size 5 give bytes 1 to 2, starting at bit
		// 6 of byte 1.
		final int firstModifiedByte = PREFIX_BYTE_COUNT + (pBitOffset / 8);
		final int lastModifiedByte = PREFIX_BYTE_COUNT + ((pBitOffset + pBitSize - 1) / 8);
		final int firstBitInByte = pBitOffset % 8;
		
		// The value fits in one byte: its lowest bit is shifted to position firstBitInByte +
		// pBitSize - 1, and OR keeps the bits already stored before it.
		if (firstModifiedByte == lastModifiedByte)
		{
			pTarget[firstModifiedByte] |= ((pLong & ((1 << pBitSize) - 1)) << (8 - firstBitInByte - pBitSize));
		}
		else
		{
			// Number of value bits that fall into the last byte. Example: offset 6 and size 5 give
			// (5 - 2) % 8 = 3. A result of 0 means the last byte is filled completely, so 8 is
			// used.
			final int beginValueBits = (pBitSize - (8 - firstBitInByte)) % 8;
			
		
			final int beginValueBitsValue = beginValueBits == 0 ? 8 : beginValueBits;
			// This index equals lastModifiedByte. The byte is assigned, not ORed, so any bits
			// already stored after this value in that byte are lost; values must be stored in
			// increasing bit order.
			pTarget[firstModifiedByte + (lastModifiedByte - firstModifiedByte - 1) + 1] = 
				(byte) ((pLong & ((1 << beginValueBitsValue) - 1)) << (8 - beginValueBitsValue));
                
			// The low bits are already placed, so the remaining bits fill the middle bytes from
			// right to left, 8 at a time.
			long longValue = pLong >>> beginValueBitsValue;
            for (int i = lastModifiedByte - 1; i >= firstModifiedByte + 1; i--)
            {
                    pTarget[i] |= (longValue & BYTE_MASK);
                    longValue = longValue >>> 8;
            }
            
            // The top remaining bits go into the low (8 - firstBitInByte) bits of the first byte.
            // OR keeps the earlier value's bits in that byte.
            pTarget[firstModifiedByte] |= (longValue & ((1 << (8 - firstBitInByte)) - 1)); 
        }
	}
	
	/**
	 * Compute the number of bits required to store the long array given as parameter.
	 * 
	 * @param pValues the array of Long for which to count the number of bits.
	 * @return an integer value giving the number of bits required to store the values in 
	 * the given array.
	 */
	static int computeBitSize(final long[] pValues)
	{
		// The total is the sum of the per value sizes, and 0 for an empty array. An out of range
		// value throws from findBitSize.
		int bitSize = 0;
		for (int i = 0; i < pValues.length; i++)
		{
			bitSize += findBitSize(pValues[i]);
		}
		return bitSize;
	}

	/**
	 * Compute the number of bits required to store the long array given as parameter.
	 * 
	 * @param pValues the array of Long for which to count the number of bits.
	 * @return an integer value giving the number of bits required to store the values in 
	 * the given array.
	 */
	static int computeBitSize(final LongArrayList pValues)
	{
		int bitSize = 0;
		for (int i = 0; i < pValues.size(); i++)
		{
			bitSize += findBitSize(pValues.get(i));
		}
		return bitSize;
	}

	/**
	 * Compute the number of bits required to store the long value given as parameter.
	 * 
	 * @param pValue the value to store.
	 * @return the number of bits required to store the long value.
	 * @throws IndexOutOfBoundsException if the given value is two big or small 
	 * to be fit in ORDPath encoding.
	 */
	static int findBitSize(final long pValue) throws IndexOutOfBoundsException
	{
		// Zero and every negative value take the negative branch. The value 1 has its own 2-bit
		// code "01".
		if (pValue > 0)
        {
			if (pValue == 1)
			{
				// The value 1 is encoded on two bits
				return 2;
			}
			
			for (int i = 1; i < Ordpath.POSITIVE_OFFSET_MAX_VALUES.length; i++)
			{
				if (pValue < Ordpath.POSITIVE_OFFSET_MAX_VALUES[i])
				{
					// Prefix of i bits ((i - 1) ones and a zero), followed by
					// POSITIVE_OFFSET_BITS_COUNTS[i - 1] value bits. This must stay equal to the
					// size that store writes.
					return i + Ordpath.POSITIVE_OFFSET_BITS_COUNTS[i - 1];
				}
			}
			throw new IndexOutOfBoundsException("The given ordpath value (" + pValue + ") is too big and can not be encoded" +
					" using the current encoding scheme. The maximum value is " + 
					Ordpath.POSITIVE_OFFSET_MAX_VALUES[Ordpath.POSITIVE_OFFSET_MAX_VALUES.length - 1]);
        }
        else
        {
            for (int i = 0; i < Ordpath.NEGATIVE_OFFSET_MIN_VALUES.length; i++)
            {
                if (pValue >= Ordpath.NEGATIVE_OFFSET_MIN_VALUES[i])
                {
                	// i is the index of NEGATIVE_OFFSET_BITS_COUNTS
                	// +3 is required because count starts at 2 (or -2)
                	return i + 3 + Ordpath.NEGATIVE_OFFSET_BITS_COUNTS[i];
                }
            }
            throw new IndexOutOfBoundsException("The given ordpath value (" + pValue + ") is too small and can not be encoded" +
					" using the current encoding scheme. The minimum value is " + 
					Ordpath.NEGATIVE_OFFSET_MIN_VALUES[Ordpath.NEGATIVE_OFFSET_MIN_VALUES.length - 1]);
        }
	}
	
	/**
	 * Sets the given pValues long values to those contained in the given pBytes array representing values encoded as
	 * ordpath bits.
	 *
	 * @param pLongs the longs target to set.
	 * @param pValuesCount the number of values to decode from the bytes
	 * @param pBytes the bytes from which to read the encoded values. 
	 */
	static void toLongArray(final long[] pLongs, final int pValuesCount, final byte[] pBytes)
	{
		// pLongs needs at least pValuesCount slots. Asking for more values than are encoded reads
		// padding bits or runs past the array.
		for (int idx = 0, bitIndex = 0; idx < pValuesCount; idx++)
		{
			final int liIndex = decodeLiIndex(bitIndex, pBytes);
			if (liIndex > 0)
			{
				// Skip the liIndex leading ones and their terminating zero. The raw bits are an
				// offset from POSITIVE_OFFSET_MAX_VALUES[liIndex].
				final int valueBitIndex = bitIndex + (liIndex + 1);
				pLongs[idx] = decodeRawValue(valueBitIndex, Ordpath.POSITIVE_OFFSET_BITS_COUNTS[liIndex], pBytes);
				pLongs[idx] += Ordpath.POSITIVE_OFFSET_MAX_VALUES[liIndex];
				bitIndex = valueBitIndex + Ordpath.POSITIVE_OFFSET_BITS_COUNTS[liIndex];
			}
			else if (liIndex == 0)
			{
				bitIndex += 2;
				pLongs[idx] = 1;
			}
			else
			{
				// liIndex = -(k) for k zeros after the first zero, so the prefix is k + 2 bits.
				// The raw bits are an offset above NEGATIVE_OFFSET_MIN_VALUES[k - 1].
				final int valueBitIndex = (bitIndex + (2 - liIndex));
				pLongs[idx] = decodeRawValue(valueBitIndex, Ordpath.NEGATIVE_OFFSET_BITS_COUNTS[-liIndex - 1], pBytes);
				pLongs[idx] = Ordpath.NEGATIVE_OFFSET_MIN_VALUES[-liIndex - 1] +  pLongs[idx];
				bitIndex = valueBitIndex + Ordpath.NEGATIVE_OFFSET_BITS_COUNTS[-liIndex - 1];
			}
		}
	}
	
	/**
	 * Count the number of values logically encoded the bytes givent as parameters. If the
	 * bytes are including padding zeros, theses zeros will not be counted (i.e. only meaningful bits are counted).
	 * @return the number of value encoded in the bytes given as parameter.
	 */
	static int decodeValuesCount(final byte[] pBytes, 
			final short pBitCount)
	{
		// The loop stops at pBitCount, so padding zeros in the last byte are never read as a
		// value.
		int bitIndex = 0;
		int count = 0;
		// Only use bitCount and ignore remaining bits, if any
		while (bitIndex < pBitCount)
		{
			final int liIndex = decodeLiIndex(bitIndex, pBytes);
			if (liIndex > 0)
			{
				bitIndex = bitIndex + (liIndex + 1) + 
					Ordpath.POSITIVE_OFFSET_BITS_COUNTS[liIndex];
			}
			else if (liIndex == 0)
			{
				// Value is 1
				++bitIndex;
				++bitIndex;
			}
			else
			{
				bitIndex = bitIndex + (2 - liIndex) + 
					Ordpath.NEGATIVE_OFFSET_BITS_COUNTS[-liIndex - 1];
			}
			
			
			++count;
		}
		
		return count;
	}

	/**
	 * Decode a raw ordpath value from the bits of the given bytes, ignoring 
	 * any bit in front of the given pBitIndex
	 * @param pBitIndex the index of the first bit used to encode the ordpath value.
	 * @param pBytes the bytes from which to decode the raw value.
	 * @param pBitCount the number of bits required to decode the raw ordpath value.
	 * @return the decoded value.
	 */
	static long decodeRawValue(final int pBitIndex, 
			final int pBitCount,
			final byte[] pBytes) 
	{
		long decodedValue = 0;
		
		final int firstModifiedByte = PREFIX_BYTE_COUNT + (pBitIndex / 8);
		final int lastModifiedByte = PREFIX_BYTE_COUNT + ((pBitIndex + pBitCount - 1) / 8);
		final int firstBitInByte = pBitIndex % 8;
		
		
		if (firstModifiedByte == lastModifiedByte)
		{
			// The mask drops the bits before the index, and also removes the sign extension of the
			// byte. The shift then drops the bits after the value.
			final long maskedByte = (long) (pBytes[firstModifiedByte] & ((1 << (8 - firstBitInByte)) - 1));
			decodedValue = maskedByte >>> (8 - firstBitInByte - pBitCount);
		}
		else
		{
			final int beginValueBits = (pBitCount - (8 - firstBitInByte)) % 8;
			
		
			final int beginValueBitsValue = beginValueBits == 0 ? 8 : beginValueBits;
			// The mask drops the bits before the index and the byte sign. Middle bytes are then
			// appended 8 bits at a time.
			long longValue = pBytes[firstModifiedByte] & ((1 << (8 - firstBitInByte)) - 1);
			for (int i = firstModifiedByte + 1; i < lastModifiedByte; i++)
			{
				longValue = (longValue << 8) | (pBytes[i] & BYTE_MASK);
			}
			// Shifts bind tighter than OR: the top beginValueBitsValue bits of the last byte
			// become the lowest bits of the result.
			decodedValue = (longValue << beginValueBitsValue) | (pBytes[lastModifiedByte] & BYTE_MASK) >> (8 - beginValueBitsValue);
        }
		return decodedValue;
	}
	
	/**
	 * Decode start of ordpath starting at pBitIndex in pBytes.
	 * The returned value as the following semantic: 
	 * <ul>
	 * 	<li> result == 0: pBytes represent number 1 from pBitIndex 
	 *  <li> result  > 0: pBytes represent positive number from pBitIndex
	 *  <li> result  < 0: pBytes represent negative number from pBitIndex
	 * </ul>
	 * @param pBitIndex the bit index to start decoding.
	 * @param pBytes the bytes from which to decode LI.
	 * @return the decoded LI.
	 */
	static int decodeLiIndex(final int pBitIndex, final byte[] pBytes)
	{
		// A leading 1 means a positive code, and the result counts the run of ones. A leading 0
		// means the result is minus the number of zeros that follow it, so "01" gives 0, the code
		// for 1. A run with no terminating bit reads past the array.
		int liCount = 0;
		
		// Check if it is a positive value
		if (isBitSet(pBitIndex, pBytes)) 
		{
			// 1s preceding LI
			liCount = 1;
			
			for (int i = pBitIndex + 1; isBitSet(i, pBytes); i++)
			{
				++liCount;
			}
		}
		else
		{
			for (int i = pBitIndex + 1; !isBitSet(i, pBytes); i++)
			{
				--liCount;
			}
		}
		
		return liCount;
	}

	/**
	 * Returns true if bit at pBitIndex in pBytes is set (value is 1).
	 * @param pBitIndex the bit index to test.
	 * @param pBytes the bytes from which to test.
	 * @return true if the bit is set.
	 */
	static boolean isBitSet(final int pBitIndex, final byte[] pBytes)
	{
		// Bit 0 is the most significant bit of the first byte after the prefix. Example: bit index
		// 10 tests byte 2 with mask 0x20.
		return (pBytes[PREFIX_BYTE_COUNT + (pBitIndex / 8)] & (1 << (7 - (pBitIndex % 8)))) != 0;
	}

	/**
	 * Creates an ORDPath to be inserted between the pReference and the pOriginal ordpaths.
	 * 
	 * <p>
	 * If pOriginal has more values than pReference, the first sibling of pOriginal is returned.
	 * If pOriginal has fewer values than pReference, the next sibling of pReference is returned.
	 * Otherwise the last value of pReference is incremented and 1 is appended to it.
	 * 
	 * @param pReference the reference Ordpath upon which to generate a sibling.
	 * @param pOriginal the original ordpath.
	 * @return the created ordpath.
	 */
	public static Ordpath createInsertedSibling(final Ordpath pReference, 
			final Ordpath pOriginal)
	{
		final int referenceCount = OrdpathHelper.decodeValuesCount(pReference.encodedValuesBytes,
				pReference.bitCount);
		final int originalCount = OrdpathHelper.decodeValuesCount(pOriginal.encodedValuesBytes,
				pOriginal.bitCount);
		if (originalCount > referenceCount)
		{
			return pOriginal.createFirstSibling();
		}
		else if (originalCount < referenceCount)
		{
			return pReference.createNextSibling();
		}
		else
		{
			// One extra slot is allocated so that toLongArray fills the first referenceCount slots
			// and leaves the last one free. Example: the reference 1.3 gives 1.4.1.
			final long[] u = new long[referenceCount + 1];
			OrdpathHelper.toLongArray(u, referenceCount, pReference.encodedValuesBytes);
			// Increment the last value of the reference
			u[u.length - 2] = u[u.length - 2] + 1;
			// Append last
			u[u.length - 1] = 1;
			
			return new Ordpath(u);
		}
	}


	/**
	 * Store the given pValue at the position given as a parameter.
	 * 
	 * @param pBitOffset the offset from which to store the given value (this is a bit offset)
	 * @param pValue the value to store.
	 * @param pTarget the array of bytes in which to store. 
	 * @return the bit offset of the bit following the bit bit offset given as parameter.
	 * @throws IndexOutOfBoundsException if the value given as parameter is too big or too small to be encoded 
	 * by OrdpathHelper.
	 */
	static int store(final int pBitOffset, final long pValue, final byte[] pTarget)
		throws IndexOutOfBoundsException
    {
        // Compute li
        long li;
        int bitSize;
        
        
        if (pValue > 0)
        {
        	if (pValue == 1)
			{
        		li = 1;
			    bitSize = 2;
			    storeBits(pBitOffset, bitSize, li, pTarget);
			    return pBitOffset + bitSize;
			}
        	
        	// After the shift, li is 2^i - 2: (i - 1) ones and a zero. Example: i = 3 gives 110.
        	li = 0;
			for (int i = 1; i < Ordpath.POSITIVE_OFFSET_MAX_VALUES.length; i++)
			{
				li = li << 1;
				if (pValue < Ordpath.POSITIVE_OFFSET_MAX_VALUES[i])
				{
					// The raw part is the offset above POSITIVE_OFFSET_MAX_VALUES[i - 1], so
					// decoding adds the same bound back. Nothing is written unless a range
					// matches.
					bitSize = i + Ordpath.POSITIVE_OFFSET_BITS_COUNTS[i - 1];
					
	                // i is the index of prefix
					storeBits(pBitOffset, bitSize, 
							encodeBitSet(pValue - Ordpath.POSITIVE_OFFSET_MAX_VALUES[i - 1], li, i - 1, 
									Ordpath.POSITIVE_OFFSET_BITS_COUNTS), 
							pTarget);
					return pBitOffset + bitSize;
				}
				li++;
			}
			throw new IndexOutOfBoundsException("The given ordpath value (" + pValue + ") is too big and can not be encoded" +
					" using the current encoding scheme. The maximum value is " + 
					Ordpath.POSITIVE_OFFSET_MAX_VALUES[Ordpath.POSITIVE_OFFSET_MAX_VALUES.length - 1]);
        }
        else
        {
            // Within the i + 3 prefix bits, li = 1 stores (i + 2) zeros and then a single 1, which
            // decodeLiIndex reads back as -(i + 1).
            li = 1;
            for (int i = 0; i < Ordpath.NEGATIVE_OFFSET_MIN_VALUES.length; i++)
            {
                if (pValue >= Ordpath.NEGATIVE_OFFSET_MIN_VALUES[i])
                {
                	// i is the index of prefix
                	// +3 is required because count starts at 2 (or -2)
                	bitSize = i + 3 + Ordpath.NEGATIVE_OFFSET_BITS_COUNTS[i];
                	// pValue >= NEGATIVE_OFFSET_MIN_VALUES[i] here, so the raw offset pValue - MIN
                	// is never negative.
                	storeBits(pBitOffset, bitSize, encodeBitSet(-(Ordpath.NEGATIVE_OFFSET_MIN_VALUES[i] - pValue), li, i, Ordpath.NEGATIVE_OFFSET_BITS_COUNTS), pTarget);
                    return pBitOffset + bitSize;
                }
            }
            throw new IndexOutOfBoundsException("The given ordpath value (" + pValue + ") is too small and can not be encoded" +
					" using the current encoding scheme. The minimum value is " + 
					Ordpath.NEGATIVE_OFFSET_MIN_VALUES[Ordpath.NEGATIVE_OFFSET_MIN_VALUES.length - 1]);
        }
    }

	/**
	 * Encode the given parameter pLi to form a bit set forming an escaped ORDPath encoding along with the other 
	 * parameters.
	 * @param pLi value to encode
	 * @param pPrefix the prefix to use
	 * @param pI index in the given bits offsets array
	 * @param pBitOffsets offsets to use in the operation
	 * @return a long value forming the encoded bit set.
	 */
	private static long encodeBitSet(final long pLi, final long pPrefix, final int pI, final int[] pBitOffsets) {
		// The prefix sits above the raw bits. The raw value is masked to its field width, so wider
		// offsets would be truncated. 1L keeps the mask correct for widths above 31.
		return (pPrefix << pBitOffsets[pI]) | (pLi & ((1L << pBitOffsets[pI]) - 1L));
	}

}
