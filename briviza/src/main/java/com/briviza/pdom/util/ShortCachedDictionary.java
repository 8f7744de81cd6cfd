package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.ds.Writable;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/** Implementation of the dictionary which associate a code to each string in the dictionary.
 * 
 * The only limits are that strings requested for the first time must be added and indexed by 
 * this dictionary and for some concurrents acces must be individualy synchronized.
 * 
 * The dictionary has two data structures for speed purposes.
 * <ul>
 *  <li> a TreeMap<Integer, String> for all recently indexed strings which are supposed to be rare.
 *  <li> a String[] for all indexed strings which are supposed to be frequents for speed access. 
 * </ul>
 * 
 */
public final class ShortCachedDictionary implements Dictionary, Writable, com.briviza.pdom.ds.Readable
{
	// ---- Fields ----

	/** Insert empty value flag. When true an empty value is inserted upon construction automatically.*/
	public static final boolean INSERT_EMPTY_VALUE = true;


	/** Number of bytes to store the number of header entries*/
	public static final int ENTRY_COUNT_SIZE = Integer.SIZE / Byte.SIZE;

	/** Number of bytes to store the size of the dictionary */
	public static final int SIZE_SIZE = Integer.SIZE / Byte.SIZE;

	/** Number of bytes to store the size of a single dictionary entry */
	public static final int ENTRY_SIZE_SIZE = Integer.SIZE / Byte.SIZE;


	/** Number of bytes required to write the content (not including the header). */
	private int nmContentByteCount = 0;

	/** Encoder in the UTF-8/cu format */
	protected final StringEncoder mUtfEncoder;

	/** Decoder in the UTF-8/cu format */
	protected final StringDecoder mUtfDecoder;

	/** Associate a string to a LOCAL code. */
	protected final TreeMap<Integer, String> mCodeToString = new TreeMap<Integer, String>();

	/** Associate a code to a string for the INSERTED ones. */
	private final TreeMap<String, Integer> mStringToCode = new TreeMap<String, Integer>();

	/** Associate a code with the corresponding string. */
	protected String[] mCodeIndexedStrings = new String[0];

	/** The handler monitoring the status of the dictionary for caching purposes. */
	private final StatusHandler mStatusHandler;

	/** Locally cached patterns */
	private final Map<String, List<Short>> iPatternsCache;

	/** Locally cached patterns lock (for concurrent accesses). */
	protected final ReentrantReadWriteLock mPatternCacheLock = new ReentrantReadWriteLock();

	/** Initial buffer length to read the dictionary */
	private static final int INITIAL_BUFFER_LENGTH = 4;


	// ---- Constructors ----

	/**
	 * Initialize an empty dictionary. The dictionary can handle at <em>most</em> 2^(Short.SIZE-1) entries.
	 * @param pUtfEncoder the encoderToDecode for strings in UTF format.
	 * @param pUtfDecoder The decoder for strings in UTF format.
	 * @param pStatusHandler status handler associated to the dictionary. 
	 * @param pInsertEmptyValue true if the empty string value must be inserted upon construction.
	 */
	public ShortCachedDictionary(final StringEncoder pUtfEncoder,
			final StringDecoder pUtfDecoder,
			final StatusHandler pStatusHandler,
			final boolean pInsertEmptyValue) 
	{
		mUtfEncoder = pUtfEncoder;
		mUtfDecoder = pUtfDecoder;
		mStatusHandler = pStatusHandler;
		// Start with the empty string at code 0
		if (pInsertEmptyValue) 
		{
			// Each entry is written as an int length, the UTF bytes and a short code. The empty
			// string adds 4 + 0 + 2 bytes.
			mCodeToString.put(0, "");
			mStringToCode.put("", 0);
			nmContentByteCount += 0 
				+ 2 + ENTRY_SIZE_SIZE;
		}

		iPatternsCache = new TreeMap<String, List<Short>>();
	}

	// ---- Write Methods ----

	/** {@inheritDoc} */
	@Override
	public void write(final ByteBuffer pBuffer)
	throws PDOMException 
	{
		// write header
		pBuffer.putInt(getByteCount());
		// The header is the total byte count and then the entry count. Array entries use their
		// index as code. Map entries follow in ascending code order. The buffer needs
		// getByteCount() bytes remaining.
		pBuffer.putInt(mCodeToString.size() + mCodeIndexedStrings.length);
		// write all the names
		for (int i = 0; i < mCodeIndexedStrings.length; i++) 
		{
			ByteBuffer utfBytes = null;
			try 
			{
				utfBytes = mUtfEncoder.encodeUTF(mCodeIndexedStrings[i]);
			} 
			catch (CharacterCodingException exc) 
			{
				// Should never happen
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
						"Could not encode name=" + mCodeIndexedStrings[i],
						exc);
			}
			pBuffer.putInt(utfBytes.remaining());
			pBuffer.put(utfBytes);
			pBuffer.putShort((short) i);
		}

		if (!mCodeToString.isEmpty()) 
		{
			for(Integer i :mCodeToString.keySet()) 
			{				
				String str = mCodeToString.get(i);

				ByteBuffer utfBytes = null;
				try 
				{
					utfBytes = mUtfEncoder.encodeUTF(str);
				} 
				catch (CharacterCodingException exc) 
				{
					// Should never happen
					throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
							"Could not encode string=" + str,
							exc);
				}
				pBuffer.putInt(utfBytes.remaining());
				pBuffer.put(utfBytes);
				// Codes never exceed Short.MAX_VALUE because insertName rejects any entry beyond
				// that.
				pBuffer.putShort(i.shortValue());
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public void notifyFlushed()
	throws PDOMException 
	{
		mStatusHandler.setClean(this);
	}

	// ---- Read Methods ----

	/** {@inheritDoc} */
	@Override
	public void read(final ByteBuffer pBuffer)
	throws PDOMException 
	{
		mCodeToString.clear();
		mStringToCode.clear();

		// The stored byte count is skipped, and nmContentByteCount is recomputed from the entries
		// below.
		readByteCount(pBuffer);

		final int count = pBuffer.getInt();
		// Each entry takes at least 6 bytes (length + code), which bounds count before the array
		// is allocated.
		if (count < 0 || count > pBuffer.remaining() / (ENTRY_SIZE_SIZE + 2))
		{
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
					"Invalid dictionary entry count: " + count);
		}

		// After a read, every entry lives in the array and mStringToCode, and mCodeToString stays
		// empty until the next insert.
		mCodeIndexedStrings = new String[count];

		nmContentByteCount = 0;
		byte[] buffer = new byte[INITIAL_BUFFER_LENGTH];
		int bufferCapacity = INITIAL_BUFFER_LENGTH;


		for (int i = 0; i < count; i++) 
		{
			String str;
			final int entrySize = pBuffer.getInt();
			if (entrySize < 0 || entrySize > pBuffer.remaining())
			{
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
						"Invalid size for dictionary entry #" + i + ": " + entrySize);
			}

			// The buffer only grows. decodeUTF gets entrySize because the buffer can be longer
			// than the entry.
			if (entrySize > bufferCapacity) 
			{
				// Size increased
				buffer = new byte[entrySize];
				bufferCapacity = entrySize;
			}

			pBuffer.get(buffer, 0, entrySize);
			try 
			{
				str = mUtfDecoder.decodeUTF(buffer, entrySize);
			} 
			catch (CharacterCodingException exc) 
			{
				// Should never happen
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
						"Could not decode string #" + i 
						+ " (bytes="
						+ Arrays.toString(buffer) + ")",
						exc);
			}

			nmContentByteCount += ENTRY_SIZE_SIZE 
				+ 2 
				+ entrySize;

			short key = pBuffer.getShort();
			// Codes must lie in 0..count-1. A repeated code overwrites the earlier string.
			if (key < 0 || key >= count)
			{
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
						"Invalid code for dictionary entry #" + i + ": " + key);
			}

			mCodeIndexedStrings[key] = str;
			mStringToCode.put(str, (int) key);
		}

		// Nothing in new cache
		iPatternsCache.clear();
	}

	/** {@inheritDoc} */
	@Override
	public int readByteCount(final ByteBuffer pBuffer) 
	{
		return pBuffer.getInt();
	}

	/** {@inheritDoc} */
	@Override
	public int getByteCount() 
	{
		return SIZE_SIZE + ENTRY_COUNT_SIZE + nmContentByteCount;
	}

	// ---- Translation services ----

	/** {@inheritDoc} */
	@Override
	public String getName(final short pCode)
	{
		// -1 is the code of NAME_NOT_FOUND. Codes below the array length come from the array, and
		// others from the map. An unknown code gives null.
		if (pCode == -1) 
		{
			return NAME_NOT_FOUND;
		} 

		// Mixed mode:
		if (mCodeIndexedStrings.length > 0
				&& pCode < mCodeIndexedStrings.length) 
		{
			// Return indexed string
			return mCodeIndexedStrings[pCode];
		} 

		// Rare string: fetch map
		return mCodeToString.get((int) pCode);
	}

	/** {@inheritDoc} */
	@Override
	public short getCode(final String pName) 
	{
		// This is a reference comparison, so only the constant itself maps to -1, not an equal
		// string.
		if (pName == NAME_NOT_FOUND) 
		{
			return -1;
		}

		short foundCode = -1;
		boolean isFound = false;
		final Integer c = mStringToCode.get(pName);
		if (c != null) 
		{
			foundCode = c.shortValue();
			isFound = true;
		}

		if (!isFound)
		{
			// A linear scan over the array, used only when the map has no entry.
			for (int fullCode = 0, l = mCodeIndexedStrings.length; 
				fullCode < l;
				fullCode++)
			{
				if (pName.equals(mCodeIndexedStrings[fullCode]))
				{
					foundCode = (short) fullCode;
					isFound = true;
					break;
				}
			}
		}

		return foundCode;
	}

	/** {@inheritDoc} */
	@Override
	public short insertName(final String pName) throws PDOMException
	{
		short code = -1;

		if (pName != NAME_NOT_FOUND)
		{
			code = getCode(pName);

			if (code == -1)
			{
				// The dictionary is marked dirty before the size check, so it stays dirty even if
				// the insert throws.
				setHasChanged();

				// The new code is the current entry count, which keeps codes dense. The check caps
				// the last code at Short.MAX_VALUE.
				final int count = mCodeToString.size() + mCodeIndexedStrings.length;
				if (count > Short.MAX_VALUE) 
				{
					throw new PDOMException(ExceptionSource.CAUSE.LIMITATION, "Could not insert entry "
							+ pName 
							+ " into the dictionary because it has reached its maximum size of " 
							+ Short.MAX_VALUE + ".");
				}
				insert(pName, count);
				code = (short) count;
			}
		}

		mPatternCacheLock.writeLock().lock();
		try
		{
			// The cache is cleared on every call, even when the name already existed. The write
			// lock keeps getCodes readers out.
			iPatternsCache.clear();
		}
		finally
		{
			mPatternCacheLock.writeLock().unlock();
		}
		return code;
	}

	// ---- Private low level services ----


	/** Put the given pName string in the dictionary at a new position.
	 * @param pName The string to insert.
	 * @param pCount The position at which the string must be inserted. 
	 * @throws PDOMException this exception is thrown if there is a 
	 * problem writing to the dictionary
	 */
	private void insert(final String pName, final int pCount) 
	throws PDOMException
	{
		mCodeToString.put(pCount, pName);
		mStringToCode.put(pName, pCount);
		try
		{
			// This must match the layout in write: UTF bytes + 2 for the code + 4 for the length.
			nmContentByteCount += mUtfEncoder.encodeUTF(pName).remaining()
				+ 2 + ENTRY_SIZE_SIZE;
		} 
		catch (CharacterCodingException exc) 
		{
			// Should never happen
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
					"Could not encode name=" + pName,
					exc);
		}
	}

	// ---- Overridden methods ----

	/** {@inheritDoc} */
	@Override
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		if (mCodeIndexedStrings.length > 0) 
		{
			sb.append("\nArray size: ").append(mCodeIndexedStrings.length);
			for (int i = 0; i < mCodeIndexedStrings.length; i++) 
			{
				sb.append("\n").append(i).append(" ")
					.append(mCodeIndexedStrings[i]);
			}
		} 
		else 
		{
			sb.append("\nArray is empty");
		}

		sb.append("\nMap::=" + mCodeToString.toString());
		return sb.toString();
	}


	@Override
	public List<Short> getCodes(final Pattern pPattern)
	{
		final String key = pPattern.flags() + ":" + pPattern.pattern();
		mPatternCacheLock.writeLock().lock();
		try
		{
			if (iPatternsCache.containsKey(key))
			{
				// The cache key is the pattern flags and text. The cached list itself is returned, so
				// callers must not modify it.
				return iPatternsCache.get(key);
			}

			// Array codes come first and then map codes in ascending order.
			List<Short> res = new ArrayList<Short>(1);

			// Search in code-indexed array
			for (short fullCode = 0; fullCode < mCodeIndexedStrings.length; fullCode++)
			{
				if (pPattern.matcher(mCodeIndexedStrings[fullCode]).matches())
				{
					res.add(fullCode);
				}
			}

			// Search in map
			for (Map.Entry<Integer, String> entry : mCodeToString.entrySet())
			{
				if (pPattern.matcher(entry.getValue()).matches())
				{
					res.add(entry.getKey().shortValue());
				}
			}

			iPatternsCache.put(key, res);
			return res;
		}
		finally
		{
			mPatternCacheLock.writeLock().unlock();
		}
	}


	/**
	 * Mark the dictionary as dirty in its status handler. 
	 * @throws PDOMException this exception is thrown if there is a problem re-writing or 
	 * compressing the dictionary.
	 */
	@Override
	public void setHasChanged() throws PDOMException {
		mStatusHandler.setDirty(this);
	}



}
