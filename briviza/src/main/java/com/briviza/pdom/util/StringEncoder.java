package com.briviza.pdom.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

final public class StringEncoder
{

	/**
	 * If set to true, the string being encoded are inserted in direct ByteBuffer before to be processed. If set to false, they are loaded into
	 * Heap ByteBuffer.
	 * 
	 * This option should be chosen to optimize the performance on the JVM in used.
	 */
	private final static boolean USE_DIRECT_BUFFERS = true;

	/**
	 * Default string size
	 */
	protected static final int INITIAL_CHAR_BUFFER_SIZE = 256;

	/**
	 * The buffer size will be automatically increased by the given factor every time the current
	 * buffer content exceeds the current buffer size.
	 */
	private static final int BUFFER_INCREMENT_FACTOR = 2;

	/**
	 * The char array containing the value to encode
	 */
	private CharBuffer mEncodingSourceBuffer;

	/**
	 * The encoder used to convert string into byte array
	 */
	private final CharsetEncoder mEncoder;

	/**
	 * The one zero-length buffer returned for null or empty input; every such call gets this same
	 * instance.
	 */
	public static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

	/**
	 * Constructor
	 * 
	 * @param aEncoder
	 */
	public StringEncoder(final CharsetEncoder aEncoder)
	{
		// initial value of mEncodingSourceBuffer may be any value.
		mEncodingSourceBuffer =
			USE_DIRECT_BUFFERS ? ByteBuffer.allocateDirect(INITIAL_CHAR_BUFFER_SIZE).asCharBuffer()
						: CharBuffer.allocate(INITIAL_CHAR_BUFFER_SIZE);

		mEncodingSourceBuffer.rewind ();
		mEncoder = aEncoder;
	}

	public final synchronized ByteBuffer encodeUTF
	(final String inDecodedSource)
		throws CharacterCodingException
	{
		ByteBuffer toReturn = null;
		if (inDecodedSource != null && inDecodedSource.length () > 0)
		{
			// Increase the size of encode source buffers if needed (and do not
			// unallocate existing ones)
			while (mEncodingSourceBuffer.capacity () < inDecodedSource.length ())
			{
				// 2 bytes per char
				mEncodingSourceBuffer = USE_DIRECT_BUFFERS
					? ByteBuffer.allocateDirect(mEncodingSourceBuffer.capacity() * BUFFER_INCREMENT_FACTOR * 2).asCharBuffer()
					: CharBuffer.allocate(mEncodingSourceBuffer.capacity() * BUFFER_INCREMENT_FACTOR);
				mEncodingSourceBuffer.rewind ();

			}

			// The limit keeps leftover chars from an earlier, longer string out of this encoding.
			mEncodingSourceBuffer.limit (inDecodedSource.length ());
			mEncodingSourceBuffer.rewind ();

			mEncodingSourceBuffer.put (inDecodedSource);

			mEncodingSourceBuffer.rewind ();

			// encode allocates a new result buffer, so later calls do not overwrite the one
			// returned.
			toReturn = mEncoder.encode (mEncodingSourceBuffer);
			toReturn.rewind ();

			mEncoder.reset ();
		}
		else
		{
			toReturn = EMPTY_BYTE_BUFFER;
		}
		return toReturn;
	}

	public final synchronized ByteBuffer encodeUTF
	(final CharBuffer inEncodeCharBuffer)
		throws CharacterCodingException
	{
		ByteBuffer toReturn = null;
		if (inEncodeCharBuffer != null && inEncodeCharBuffer.remaining () > 0)
		{
			// Encoding a slice leaves the caller's buffer position unchanged.
			toReturn = mEncoder.encode (inEncodeCharBuffer.slice ());
			toReturn.rewind ();
			mEncoder.reset ();
		}
		else
		{
			toReturn = EMPTY_BYTE_BUFFER;
		}
		return toReturn;
	}
}
