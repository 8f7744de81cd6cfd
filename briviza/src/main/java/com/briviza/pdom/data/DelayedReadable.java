/*
 * Holds back decoding of a wrapped Readable. readByteCount copies exactly the target's byte count
 * from the buffer into a private array, read does nothing, and getReadable later replays that copy
 * into the target; so getReadable must follow readByteCount, or targetBytes is still null.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DelayedReadable<T_Readable extends com.briviza.pdom.ds.Readable>
implements com.briviza.pdom.ds.Readable {
	private final T_Readable target;
	private byte[] targetBytes = null;
	
	public DelayedReadable(T_Readable target) {
		super();
		this.target = target;
	}

	/**
	 * @throws IOException 
	 * @see com.briviza.pdom.ds.Readable#readByteCount(java.nio.ByteBuffer)
	 */
	@Override
	public int readByteCount(ByteBuffer byteBuffer)
	throws IOException {
		targetBytes = new byte[target.readByteCount(byteBuffer)];
		byteBuffer.get(targetBytes);
		return targetBytes.length;
	}

	/**
	 * Empty because readByteCount has already consumed this record's bytes; the real decode waits
	 * for getReadable.
	 */
	@Override
	public void read(ByteBuffer byteBuffer) {}
	
	final T_Readable getReadable()
	throws IOException, PDOMException {
		target.read(ByteBuffer.wrap(targetBytes));
		return target;
	}
}
