package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Object persisted in the PDOM. getByteCount gives the space it takes, and write fills the given
 * buffer.
 */
public interface Writable {
	
	/**
	 * @return The byte count needed to save this object on the PDOM.
	 */
	int getByteCount() throws PDOMException;

	/**
	 * Write the current data in the provided buffer.
	 * @param buffer
	 */
	void write(ByteBuffer buffer) throws IOException, PDOMException;

	void notifyFlushed() throws PDOMException;

	void setHasChanged() throws PDOMException;	
	
}
