/*
 * Signals an Ordpath whose encoded bytes exceed Ordpath.MAX_ENCODED_ORDPATH_BYTE_COUNT, keeping
 * those bytes for callers and putting them, their length and the limit in the message.
 */
package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.util.Arrays;

public class OversizedOrdpathException extends PDOMException {
	
	private final byte[] encodedValuesBytes;

	public OversizedOrdpathException(byte[] encodedValuesBytes) {
		// A null array fails here with NullPointerException on its length.
		super(ExceptionSource.CAUSE.LIMITATION, "The Ordpath encoded bytes ("+Arrays.toString(encodedValuesBytes)+") length ("+encodedValuesBytes.length+") is greater than the maximum allowed ("+Ordpath.MAX_ENCODED_ORDPATH_BYTE_COUNT+")");
		this.encodedValuesBytes = encodedValuesBytes;

	}
	
	public byte[] getEncodedValuesBytes() {
		// The stored array itself is returned, not a copy.
		return encodedValuesBytes;
	}

}
