package com.briviza.pdom.util;

import com.briviza.pdom.configuration.enums.ECompressionLevel;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Utilities to compress / uncompress a content from byte array.
 * 
 */
public final class CompressableBytes {

	/** The increment used when the compressed byte array need to be increase.
	 *  This value is also used as default byte array size. 
	 */
	private final static int SIZE_INCREMENT = 1024;
	
	/** The compressed data */
	private byte[] mCompressedData;
	/** Length of the compressed data represented as valid bytes in the array */
	private int mCompressedDataLength;

	/** The decompressed data */
	private byte[] mDecompressedData;
	/** Length of the uncompressed data represented as valid bytes in the array */ 
	private int mDecompressedDataLength;

	/**
	 * One Inflater and one Deflater are reused across calls. Each call ends with reset, and the
	 * instance keeps mutable state between calls.
	 */
	private final Inflater mDecompresser;
	private final Deflater mCompresser;
	/**
	 * Constructor
	 */
	public CompressableBytes() {
		// Initialize the output array
		mCompressedData = new byte[SIZE_INCREMENT];
		mDecompressedData = new byte[SIZE_INCREMENT];
		mDecompresser = new Inflater();
		mCompresser = new Deflater();
	}

	/**
	 * Compress a part of an array of bytes with the given level of compression
	 * 
	 * @param pUncompressedDataArray
	 *            The array.
	 * @param pOffset
	 *            The offset to start the compression.
	 * @param pLength
	 *            The length to compress.
	 * @param pCompressionLevel
	 *            The compression level to be used.
	 */
	public void compress(byte[] pUncompressedDataArray, int pOffset, int pLength, ECompressionLevel pCompressionLevel) {
		mCompresser.setLevel(pCompressionLevel.toInt());
		mCompresser.setInput(pUncompressedDataArray, pOffset, pLength);
		// finish() is called before deflating so that all input is emitted. The loop then grows
		// the output until the deflater is finished.
		mCompresser.finish();
		// Example: a 2500-byte output fills 1024 bytes, grows to 2048 and then to 3072, leaving a
		// length of 2500.
		mCompressedDataLength = mCompresser.deflate(mCompressedData);
		while (!mCompresser.finished()){
	           // The buffer grows by SIZE_INCREMENT and never shrinks, so only the first
	           // getCompressedDataLength() bytes are valid.
	           byte newArray[] =  new byte[mCompressedData.length + SIZE_INCREMENT];
	           // Resize the array as the buffer is too small
	           System.arraycopy(mCompressedData, 0, newArray, 0, mCompressedDataLength);
	           mCompressedData = newArray;
	           mCompressedDataLength += mCompresser.deflate(mCompressedData, mCompressedDataLength, mCompressedData.length - mCompressedDataLength);
		}
		mCompresser.reset();
	}

	/**
	 * Decompress the current compressed data into the decompressed data
	 * array.
	 * 
	 * @throws DataFormatException
	 *             If the compressed data format is invalid.
	 */
	public final void decompress() throws DataFormatException {
		// Reads the first mCompressedDataLength bytes of the compressed array.
		try {
		mDecompresser.setInput(mCompressedData, 0, mCompressedDataLength);
		mDecompressedDataLength = mDecompresser.inflate(mDecompressedData);
		while (! mDecompresser.finished()){
	           byte newArray[] =  new byte[mDecompressedData.length + SIZE_INCREMENT];
	           // Resize the array as the buffer is too small
	           System.arraycopy(mDecompressedData, 0, newArray, 0, mDecompressedDataLength);
	           mDecompressedData = newArray;
	           int inflated = mDecompresser.inflate(mDecompressedData, mDecompressedDataLength, mDecompressedData.length - mDecompressedDataLength);
	           if (inflated == 0 && (mDecompresser.needsInput() || mDecompresser.needsDictionary())) {
	               throw new DataFormatException("Incomplete compressed data");
	           }
	           mDecompressedDataLength += inflated;
		}
		} finally {
		// Reset lets the next decompress reuse the same inflater.
		mDecompresser.reset();
		}
	}

	/**
	 * Get compressed data.
	 * @return the compressed data
	 * 
	 */
	public final byte[] getCompressedData() {
		// Returns the internal array, not a copy. Its valid prefix is getCompressedDataLength().
		return mCompressedData;
	}

	/**
	 * Get the real length of the compressed data. Indeed the length can be smaller than
	 * the length of the compressed data array.
	 * @return the compressed data length
	 */
	public final int getCompressedDataLength() {
		return mCompressedDataLength;
	}

	/**
	 * @param pCompressedDataLength the compressedDataLength to set
	 */
	public final void setCompressedDataLength(int pCompressedDataLength) {
		this.mCompressedDataLength = pCompressedDataLength;
		// Reallocate the array
		if(this.mCompressedDataLength>mCompressedData.length ){
			// The larger array is new and empty, not a copy. Set the length before writing into
			// getCompressedData().
			mCompressedData =  new byte[this.mCompressedDataLength];
		}
		
	}

	/**
	 * Get uncompressed data.
	 * 
	 */
	public final byte[] getDecompressedData() {
		// Internal array, valid only up to getDecompressedDataLength(). A later decompress may
		// replace it.
		return mDecompressedData;
	}
	
	public final int getDecompressedDataLength(){
		return mDecompressedDataLength;
	}
}
