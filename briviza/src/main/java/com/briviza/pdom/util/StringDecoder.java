/*
 * Turns encoded bytes into a String with a supplied CharsetDecoder, reusing one direct char buffer
 * across calls. The array forms wrap the bytes and delegate to the ByteBuffer form, which retries
 * with a larger buffer while output overflows. Every public method is synchronized because the
 * decoder and buffers are shared between calls.
 */
package com.briviza.pdom.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public final class StringDecoder {
	
	/**
	 * StringDecoder constructor comment.
	 */
	public StringDecoder (CharsetDecoder decoder) {
		
		mDecodedBuffer.rewind();
		mDecoder = decoder;		
		
	}
	/**
	 * 
	 * @return java.lang.String
	 * @param sourceBytes byte[]
	 * @exception java.nio.charset.CharacterCodingException
	 */
	public final synchronized String decodeUTF(byte[] sourceBytes) throws CharacterCodingException {

		mSourceEncodedBuffer = ByteBuffer.wrap(sourceBytes);
		mSourceEncodedBuffer.rewind();
		
		return decodeUTF(mSourceEncodedBuffer);	
		
	}
	/**
	 * 
	 * @return java.lang.String
	 * @param sourceBytes byte[]
	 * @param count int
	 * @exception java.nio.charset.CharacterCodingException
	 */
	public final synchronized String decodeUTF(byte[] sourceBytes, int count) throws CharacterCodingException {

		// Only the first count bytes are decoded.
		mSourceEncodedBuffer = ByteBuffer.wrap(sourceBytes, 0, count);
		mSourceEncodedBuffer.rewind();
		
		return decodeUTF(mSourceEncodedBuffer);	
		
	}
	/**
	 * 
	 * @return java.lang.String
	 * @param sourceBuffer java.nio.ByteBuffer
	 * @exception java.nio.charset.CharacterCodingException
	 */
	public final synchronized String decodeUTF(ByteBuffer sourceBuffer) throws CharacterCodingException {

		// A slice has its own position, so decoding leaves the caller's buffer position unchanged.
		mSourceEncodedBuffer = sourceBuffer.slice();
		
		mDecodedBuffer.limit(mDecodedBuffer.capacity());
		mDecodedBuffer.rewind();
	
		mDecoder.reset();
	
		mDecodingResult = mDecoder.decode(mSourceEncodedBuffer, mDecodedBuffer, true);
		
		// Each pass doubles the capacity in chars: 512 chars become 2048 bytes, which hold 1024
		// chars.
		while (mDecodingResult.isOverflow()) {
	
			// grow the buffer (two bytes per char) and decode again from the start
			mDecodedBuffer = ByteBuffer.allocateDirect(mDecodedBuffer.capacity()*BUFFER_INCREMENT_FACTOR*2).asCharBuffer();
			mDecodedBuffer.rewind();
			// The failed pass consumed part of the input, so decoding restarts from the slice's
			// first byte.
			mSourceEncodedBuffer.rewind();
			
			mDecodedBuffer.limit(mDecodedBuffer.capacity());
			mDecodedBuffer.rewind();
		
			mDecoder.reset();
		
			mDecodingResult = mDecoder.decode(mSourceEncodedBuffer, mDecodedBuffer, true);
	
		}
		
		// Malformed or unmappable input ends in a CharacterCodingException.
		if (mDecodingResult.isError()) {
			
			mDecodingResult.throwException();
			
		}
	
		// Limits the view to the chars written so toString returns only the decoded text.
		mDecodedBuffer.limit(mDecodedBuffer.position());
		mDecodedBuffer.rewind();
		
		return mDecodedBuffer.toString();
	
	}
	
	CoderResult   	 			mDecodingResult;
	private	ByteBuffer			mSourceEncodedBuffer; 		
	private	CharBuffer			mDecodedBuffer 		= ByteBuffer.allocateDirect(512).asCharBuffer();    
	private	CharsetDecoder	mDecoder;    
	
	private static final int BUFFER_INCREMENT_FACTOR	= 2;
	private final static boolean USE_DIRECT_BUFFERS		= true;


}
