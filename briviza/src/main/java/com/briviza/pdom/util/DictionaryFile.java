package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * An int-coded string dictionary stored as one section of the index metadata file (the attribute
 * values and the full-text tokens). The section is the {@link IntCachedDictionary} persisted form,
 * which starts with its own byte count. New entries mark the context dirty.
 */
public class DictionaryFile extends IntCachedDictionary {

	/**
	 * Strings longer than this are cut to this length, on insert and on lookup alike. 0 or less
	 * keeps strings whole.
	 */
	private int mMaxStringLen = 0;

	/**
	 * @param utfEncoder writes the strings
	 * @param utfDecoder reads the strings
	 * @param context notified when an entry is added
	 */
	public DictionaryFile(StringEncoder utfEncoder, StringDecoder utfDecoder, Context context) {
		super(utfEncoder, utfDecoder, context, INSERT_EMPTY_VALUE);
	}

	public void setMaxStringLen(int maxStringLen) {
		mMaxStringLen = maxStringLen;
	}

	/**
	 * Reads the dictionary from a stream positioned on its section, and consumes exactly that
	 * section.
	 */
	public void open(DataInputStream input) throws PDOMException {
		try {
			final int byteCount = input.readInt();
			final byte[] bytes = new byte[byteCount];
			ByteBuffer.wrap(bytes).putInt(byteCount);
			input.readFully(bytes, SIZE_SIZE, byteCount - SIZE_SIZE);
			read(ByteBuffer.wrap(bytes));
		} catch (IOException e) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not read the dictionary", e);
		}
	}

	/**
	 * @return a copy of the whole dictionary, from string to code
	 */
	public Map<String, Integer> mapIntoMemory() {
		return new TreeMap<String, Integer>(mStringToCode);
	}

	/**
	 * @return the whole dictionary, from code to string
	 */
	public Map<Integer, String> getReverseMap() {
		final Map<Integer, String> reverseMap = new TreeMap<Integer, String>();
		for (Map.Entry<String, Integer> entry : mStringToCode.entrySet()) {
			reverseMap.put(entry.getValue(), entry.getKey());
		}
		return reverseMap;
	}

	@Override
	public int getCode(String name) {
		return super.getCode(cut(name));
	}

	@Override
	public int insertName(String name) throws PDOMException {
		return super.insertName(cut(name));
	}

	private String cut(String name) {
		return (name != null && mMaxStringLen > 0 && name.length() > mMaxStringLen) ? name.substring(0, mMaxStringLen) : name;
	}
}
