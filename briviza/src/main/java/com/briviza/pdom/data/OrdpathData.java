package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.util.Ordpath;

import java.nio.ByteBuffer;

public final class OrdpathData
extends StorableData {
	/**
	 * Stored as one length byte followed by the encoded bytes; byteCount starts with that one byte
	 * counted.
	 */
	public static final int ORDPATH_LENGTH_SIZE = 1;
	/**
	 * The code calculated to be used to identify the Ordpath between the siblings
	 */
	public Ordpath ordpath;
	
	public OrdpathData(DataPage oidPAttrData, Ordpath ordpath) throws PDOMException {
		super(oidPAttrData);
		this.byteCount = ORDPATH_LENGTH_SIZE;
		setOrdpath(ordpath);
	}
	
	public OrdpathData(DataPage oidPAttrData) {
		super(oidPAttrData);
		byteCount = ORDPATH_LENGTH_SIZE;
		ordpath = null;
	}
	
	/** 
	 * @see com.briviza.pdom.data.StorableData#write(java.nio.ByteBuffer)
	 */
	@Override
	public void write(ByteBuffer buffer) {
		// The length goes into a single byte and is read back with a signed get, so encoded
		// ordpaths must stay at most 127 bytes.
		buffer.put((byte)ordpath.getEncodedBytes().length);
		buffer.put(ordpath.getEncodedBytes());
	}

	/** 
	 * @see com.briviza.pdom.data.StorableData#readByteCount(java.nio.ByteBuffer)
	 */
	@Override
	public int readByteCount(ByteBuffer byteBuffer) {
		//this is a byte equal to the length of the ordpath array.
		return byteBuffer.get();
	}

	/**
	 * 
	 * @see com.briviza.pdom.data.AbstractData#read(java.nio.ByteBuffer)
	 */
	@Override
	public void read(ByteBuffer buffer) {
		//the first byte is the code size
		byte[] encodedBytes = new byte[readByteCount(buffer)];
		buffer.get(encodedBytes);
		// Recomputed from scratch here, whereas setOrdpath adjusts it by difference.
		byteCount = 1 + encodedBytes.length;
		ordpath = new Ordpath(encodedBytes);
	}

	Ordpath getOrdpath() {
		return ordpath;
	}

	/**
	 * Update the byteCount if this Data is kept in a Data Server. 
	 * This must be kept in mind if the Data Server uses the byteCount.
	 * 
	 * @param code
	 * @throws PDOMException 
	 */
	void setOrdpath(Ordpath code) throws PDOMException {
		// Adjusts by the size difference so the length byte stays counted; e.g. replacing a 3-byte
		// ordpath with a 5-byte one moves byteCount from 4 to 6.
		if (this.ordpath != null)
			this.byteCount -= ordpath.getEncodedBytes().length;
		if (code != null)
			this.byteCount += code.getEncodedBytes().length;
		this.ordpath = code;
		setHasChanged();
	}
	
	

}
