package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.ds.Writable;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * <p>
 * A dictionary binding names to integer codes.
 * </p>
 * <p>
 * An {@link IntCachedDictionary} stores the dictionary values under two forms :
 * </p>
 * <ol>
 * <li>
 * In an array indexed by code, for the values that were read from the
 * persisted form.</li>
 * <li>
 * In a {@link TreeMap} from code to string, for the values inserted
 * afterwards.</li>
 * </ol>
 */
public class IntCachedDictionary implements Writable, com.briviza.pdom.ds.Readable {

  /**
   * The maximal number of bytes needed to represent one entry in a
   * {@link IntCachedDictionary}, not taking in account the size of the entry.
   */
  protected final static int ENTRY_CODE_SIZE = 4;
  
  /**
   * The value used to replicate that no index of a dictionary is equal to the
   * value of the request.
   */
  protected final static int INDEX_NOT_FOUND = -1;

  /**
   * The value used to replicate that no dictionary entry is equal to the value
   * of the request.
   */
  protected final static String NAME_NOT_FOUND = null;
  
  /**
   * The minimal index of a dictionary is 0.
   */
  private final static int MIN_INDEX = 0;

  /**
   * The maximum index of a dictionary.
   */
  protected final static int MAX_INDEX = Integer.MAX_VALUE;
  
  /**
   * When {@link IntCachedDictionary}s are created an empty entry can be added to
   * the dictionary in order to represent {@code null} values in the persisted
   * model. Therefore means that the index {@link IntCachedDictionary#MIN_INDEX}
   * is directly associated to this empty entry.
   */
  public final static boolean INSERT_EMPTY_VALUE = true;

  /**
   * The number of bytes used to represent the entry count.
   */
  public final static int ENTRY_COUNT_SIZE = 4;

  /**
   * The number of bytes needed to store the size of the
   * {@link IntCachedDictionary}.
   */
  public final static int SIZE_SIZE = 4;

  /**
   * The number of bytes used to represent an entry size.
   */
  public final static int ENTRY_SIZE_SIZE = 4;
  
  /**
   * The current size of the node name content.
   */
  protected int nmContentByteCount = 0;
  
  /**
   * The encoder to write strings into the stored {@link ByteBuffer}s.
   */
  protected final StringEncoder mUtfEncoder;
  
  /**
   * The decoder to read strings from the stored {@link ByteBuffer}s.
   */
  protected final StringDecoder mUtfDecoder;

  /**
   * A map from code to string for the entries that are not in
   * {@link #mCodeIndexedStrings}.
   */
  protected final TreeMap<Integer, String> mCodeToString;

  /**
   * A map that retrieve the code from the string.
   * 
   * @see Map
   */
  protected final TreeMap<String, Integer> mStringToCode;

  /**
   * The not sorted array of Strings whose indexes are representing their code.
   */
  private String[] mCodeIndexedStrings;

  /**
   * The status handler used by this dictionary to declare itself dirty.
   */
  protected final StatusHandler mStatusHandler;

	/**
	 * An auxiliary collection of sets of strings for a given pattern (the keys).
	 * This collection exists to avoid getting all the strings matching a pattern
	 * on each call.
	 */
	protected final Map<String, List<Integer>> iPatternsCache;
	
	/**
	 * <p>
	 * Creates a new {@link IntCachedDictionary}. The {@link StatusHandler} is used
	 * by this {@link IntCachedDictionary} to be notified when one of its entries
	 * has been added.
	 * </p>
	 * 
	 * @param utfEncoder
	 *          the {@link StringEncoder} used to write the strings into
	 *          {@link ByteBuffer}s in order to save the model
	 * @param utfDecoder
	 *          the {@link StringDecoder} used to extract strings from
	 *          {@link ByteBuffer}s
	 * @param status
	 *          the {@link StatusHandler} that is notified when this dictionary is
	 *          updated.
	 * @param insertEmptyValue
	 *          whether the empty string is bound to {@link #MIN_INDEX}
	 */
  public IntCachedDictionary(StringEncoder utfEncoder, StringDecoder utfDecoder, 
  		StatusHandler status, boolean insertEmptyValue) {
		super();
		mUtfEncoder = utfEncoder;
		mUtfDecoder = utfDecoder;
		mStringToCode = new TreeMap<String, Integer>();
		mCodeToString = new TreeMap<Integer, String>();
		mCodeIndexedStrings = new String [0];
		mStatusHandler = status;
		// The empty entry costs 8 bytes: a 4-byte length, no content and a 4-byte code.
		if (insertEmptyValue) {
			/*
			 * The empty value mapped to code equal to MIN_INDEX (= 0) avoids
			 * definition of null values in the persisted model.
			 */
			mCodeToString.put(MIN_INDEX, "");
			mStringToCode.put("", MIN_INDEX);
			// The empty string itself takes no byte
  		nmContentByteCount += ENTRY_SIZE_SIZE + ENTRY_CODE_SIZE;
		}
		iPatternsCache = Collections.synchronizedMap(new TreeMap<String, List<Integer>>());
  }

  /**
	 * @see com.briviza.pdom.ds.Writable#write(java.nio.ByteBuffer)
	 */
  public void write(ByteBuffer bf) throws PDOMException {
  	// Writes the total byte count and the number of entries
  	bf.putInt(getByteCount());
  	// Layout: total byte count, entry count, then per entry a length, the encoded bytes and the
  	// code. The buffer needs getByteCount() bytes free.
  	bf.putInt(mCodeToString.size() + mCodeIndexedStrings.length);
  	// Fills arrays of names and codes
  	for (int i=0 ; i<mCodeIndexedStrings.length ; ++i) {
  		ByteBuffer utf = null;
  		try {
  			utf = mUtfEncoder.encodeUTF(mCodeIndexedStrings[i]);
  		} catch (CharacterCodingException e) {
  			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not encode name=" + mCodeIndexedStrings[i], e);
  		}
  		bf.putInt(utf.remaining());
  		bf.put(utf);
  		// Array entries are written with their index as code.
  		bf.putInt(i);
  	}

		// TreeMap iteration writes map entries in ascending code order.
		for (Integer code : mCodeToString.keySet()) {
  		final String element = mCodeToString.get(code);
			// One element in the entry
			ByteBuffer utf = null;
			try {
				utf = mUtfEncoder.encodeUTF(element);
			} catch (CharacterCodingException e) {
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not encode string=" + element, e);
			}
			bf.putInt(utf.remaining());
			bf.put(utf);
			
			// The associated code
			bf.putInt(code); // Associated code
		}
	}

  /**
	 * Notifies that the state of this object has been flushed and that it is now
	 * clean. Updates the status of this object in the {@link StatusHandler} to the
	 * CLEAN state.
	 */
  public void notifyFlushed() throws PDOMException {
  	// Called after a flush; the dictionary reports itself dirty again on the next insert.
  	mStatusHandler.setClean(this);
  }
	
  
	/**
	 * @see com.briviza.pdom.ds.Readable#read(java.nio.ByteBuffer)
	 */
  public void read(ByteBuffer bb) throws PDOMException {
  	// Map entries are dropped: after reading, every entry lives in the array, and new codes
  	// continue from its length.
  	mCodeToString.clear();
  	mStringToCode.clear();
  	// The leading total byte count is read and discarded; the byte count is rebuilt from the entry
  	// lengths.
  	readByteCount(bb);
  	final int nbEntries = bb.getInt();
  	mCodeIndexedStrings = new String [nbEntries];
  	nmContentByteCount = 0;
  	for (int i=0 ; i<mCodeIndexedStrings.length ; ++i) {
  		// Reads length of name
  		final int length = bb.getInt();
  		// Reads name
  		final byte[] bytes = new byte[length];
  		bb.get(bytes);
  		// Transforms name into string
  		String name;
			try {
				name = mUtfDecoder.decodeUTF(bytes);
			} catch (CharacterCodingException e) {
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not decode string #" + i + " (bytes=" +
						Arrays.toString(bytes) + ")" , e);
			}
  		nmContentByteCount += ENTRY_SIZE_SIZE + length + ENTRY_CODE_SIZE;
  		// Gets code
  		final int code = bb.getInt();
  		// The stored code is used as the array index, so persisted codes must run exactly from 0
  		// to entry count minus 1.
  		mCodeIndexedStrings[code] = name;
  		// Inserts in values map
  		mStringToCode.put(name, code);
  	}
  	// Cached pattern results describe the previous content, so they are discarded.
  	iPatternsCache.clear();
  }

  /**
  	 * @see com.briviza.pdom.ds.Readable#readByteCount(java.nio.ByteBuffer)
  	 */
  public int readByteCount(ByteBuffer bb) {
  	return bb.getInt();
  }
	
	/**
	 * @see com.briviza.pdom.ds.Writable#getByteCount()
	 */
	public int getByteCount() {
		// Number of entries + Total size + content
		return ENTRY_COUNT_SIZE + SIZE_SIZE + nmContentByteCount;
	}

	/**
	 * Codes below the array length come from the array; all others, including codes inserted after
	 * a read, come from the map, which yields null when absent.
	 */
	public String getName(int code) {
		if (code != INDEX_NOT_FOUND) {
			if (mCodeIndexedStrings.length > 0  && code < mCodeIndexedStrings.length) {
				return mCodeIndexedStrings[code];
			}
			else {
				return mCodeToString.get(code);
			}
		}
		else return NAME_NOT_FOUND;
	}

	public int getCode(String name) {
		int result = -1;
		if (name != NAME_NOT_FOUND) {
			boolean found = false;
			// The map holds both read and inserted names, so the array scan below is only a
			// fallback.
			Integer code = mStringToCode.get(name);
			if (code != null) {
				result = code;
				found = true;
			}
			if (!found) {
				int idx = 0;
				for (int l=mCodeIndexedStrings.length ; idx<l; ++idx) {
					if (name.equals(mCodeIndexedStrings[idx])) {
						result = idx;
						idx = l; // To exit
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Inserts the specified name if it is not present yet and returns its code.
	 */
	public int insertName(String name) throws PDOMException {
	  // null is never inserted and yields -1.
	  int result = -1;
	  
	  if (name != NAME_NOT_FOUND) {
		  // Tries to get the code from the map
	  	result = getCode(name);
			// A new code is the current entry count: after reading 3 entries the first insert gets
			// code 3; a fresh dictionary with the empty entry hands out 1 first.
			if (result == -1) { // Does not exist in the map
    		/*
    		 * We mark the dictionary as dirty when a new entry is inserted
    		 * in its local map.
    		 */
    		setHasChanged();
    		
    		// Inserts (name, current map length as int) into the map
    		int valueCode = mCodeToString.size() + mCodeIndexedStrings.length;
    		if (valueCode > MAX_INDEX) {
    			throw new PDOMException(ExceptionSource.CAUSE.LIMITATION, "Could not insert entry " + name + 
    					" into the dictionary because it has reached its maximum size of " + MAX_INDEX + "." );
    		}
    		insert(name, valueCode);
    		result = valueCode;
			}
	  }

	  // Cleared on every call, even when the name was already present.
	  iPatternsCache.clear();

		return result;
	}

	/**
	 * <p>
	 * Inserts the given element to the dictionary associating it to the given code.
	 * </p>
	 * 
	 * @param elem
	 *          the element to insert
	 * @param code
	 *          the associated code
	 */
	protected void insert(String elem, int code) throws PDOMException {
		// Both maps must stay in step: getCode reads one direction, getName and write the other.
		mCodeToString.put(code, elem);
		mStringToCode.put(elem, code);
		try {
			// A name encoding to 3 bytes adds 11; a fresh dictionary holding only the empty entry
			// reports 4 + 4 + 8 = 16 bytes.
			nmContentByteCount += mUtfEncoder.encodeUTF(elem).remaining() + ENTRY_SIZE_SIZE + ENTRY_CODE_SIZE;
		} catch (CharacterCodingException e) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not encode name=" + elem, e);
		}
	}
	
  @Override
  public String toString() {
  	StringBuffer sb = new StringBuffer();
  	if (mCodeIndexedStrings.length > 0) {
  		sb.append("\nArray size: " ).append(mCodeIndexedStrings.length);
  		for (int i=0 ; i<mCodeIndexedStrings.length ; ++i) {
  			sb.append("\n").append(i).append(" ").append(mCodeIndexedStrings[i]);
  		}
  	}
  	else {
  		sb.append("\nArray is empty");
  	}
  	sb.append("\nMap::=" + mCodeToString.toString());
	return sb.toString();
  }

/**
 * Returns the codes whose names fully match the specified pattern; results are
 * cached per pattern until the dictionary changes.
 */
public List<Integer> getCodes(Pattern pattern) {
	// Keyed by the pattern flags and source; the returned list is the cached instance, so callers must
	// not modify it.
	final String key = pattern.flags() + ":" + pattern.pattern();
	if( iPatternsCache.containsKey(key) ) {
		return iPatternsCache.get(key);
	}
	
	// TODO it should maybe be better to get rid of this list and directly build an iterator for it
	final List<Integer> codes = new ArrayList<Integer>(1);
	// Results list array codes first, then map codes in ascending order.
	for (int i=0 ; i<mCodeIndexedStrings.length ; ++i) {
		if( pattern.matcher(mCodeIndexedStrings[i]).matches() ) {
			codes.add(i);
		}
	}
	for( Map.Entry<Integer, String> entry : mCodeToString.entrySet() ) {
		if( pattern.matcher(entry.getValue()).matches() ) {
			codes.add(entry.getKey());
		}
	}
	iPatternsCache.put(key, codes);
	return codes;
}

	/**
	 * insertName calls this before a new entry is added.
	 */
	public void setHasChanged() throws PDOMException {
		mStatusHandler.setDirty(this);
	}


}
