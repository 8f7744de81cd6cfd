package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Objects that read a size prefix followed by their content from a buffer. BYTE_COUNT_SIZE is 32 /
 * 8 = 4 bytes.
 */
public interface Readable {
	/** The byte count of the byte-size indicator. */
	final static int BYTE_COUNT_SIZE= Integer.SIZE / Byte.SIZE;

	/**
	 * Reads and returns the byte count.
	 * @param buffer The buffer where the bytes are read.
	 * @return The byte count for this Storable object (>0).
	 * @throws IOException When a problem occurred.
	 */
	int readByteCount(ByteBuffer buffer) throws IOException;

	/**
	 * Reads the byte count from the buffer and then the Storable. The buffer's position
	 * is moved to the end of this Storable.
	 * @param buffer The buffer where the bytes are read.
	 * @throws IOException
	 */
	void read(ByteBuffer buffer) throws IOException, PDOMException;

}
