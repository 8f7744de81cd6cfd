package com.briviza.pdom.index.impl.xxl;

/**
 * Output buffer for compressed blocks.
 * 
 */
public class CompressedBlock {

	/** The byte output data */
	protected byte[] mOutputData;
	/** The output data size */
	protected int mDataSize;

	/**
	 * @param outputSize a reserved size for the new byte array
	 */
	@SuppressWarnings("hiding")
	public CompressedBlock(int outputSize) {
		// mDataSize stays 0 until a user of the buffer sets it.
		mOutputData = new byte[outputSize];
	}

	/**
	 * Leaves mOutputData null; a buffer must be assigned before use.
	 */
	@SuppressWarnings("hiding")
	public CompressedBlock() {
		super();
	}
	
}
