package com.briviza.pdom.util;

import com.briviza.pdom.PDOMException;

import java.util.List;
import java.util.regex.Pattern;

/**
 * An interface defining Dictionary functionalities.
 * <p>
 * 
 */
public interface Dictionary {
	/** The entry code size in bytes. */
	int ENTRY_CODE_SIZE = Short.BYTES;

	/** The returned code when the searched name code is not found. */
	short INDEX_NOT_FOUND = -1;
	/** In case the code does not correspond to a name. */
	String NAME_NOT_FOUND = null;

	/** The minimum index returned by the <code>insertName</code> */
	short MIN_INDEX = 0;

	/** The maximum index returned by the <code>insertName</code> */
	short MAX_INDEX = Short.MAX_VALUE;

	/**
	 * Get the name code for a given name.
	 * <p>
	 * The name code is defined when the name is inserted with the
	 * <code>insertName</code>.
	 * 
	 * @param aName
	 *            the string name to search.
	 * 
	 * @return the name code correspond to the parameter <code>aName</code> or
	 *         {@code Dictionary.INDEX_NOT_FOUND} if it not found in the
	 *         <code>Dictionary</code>.
	 * 
	 * @see Dictionary#INDEX_NOT_FOUND
	 */
	short getCode(String aName);

	/**
	 * Get the name of a given name code.
	 * <p>
	 * The name code is defined when the name is inserted with the
	 * <code>insertName</code>.
	 * 
	 * @param aCode
	 *            the short code reference
	 * 
	 * @return the string name correspond to the parameter <code>aCode</code> or
	 *         {@code null} if it not found in the <code>Dictionary</code>.
	 * 
	 * @see Dictionary#NAME_NOT_FOUND
	 */
	String getName(short aCode);

	/**
	 * Insert the name into the dictionary. The returned code is a short.
	 * 
	 * @param aName
	 *            the string name to insert
	 * @return the corresponding short code
	 * @throws PDOMException
	 */
	short insertName(final String aName) throws PDOMException;
	
	/**
	 * Get the list of codes which match the pattern
	 * @param pPattern the pattern to match
	 * @return the list of codes.
	 */
	List<Short> getCodes(final Pattern pPattern);

}
