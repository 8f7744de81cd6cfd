package com.briviza.pdom.index;

import com.briviza.pdom.PDOMException;

import java.util.Iterator;

/**
 * Maps attribute values to int codes. Real codes lie between MIN_INDEX and MAX_INDEX, so the
 * negative INDEX_NOT_FOUND can never collide with a stored code.
 */
public interface AttributeValuesDictionary {
	
    /**
     * First possible index in the attributes values dictionary.
     */
	public static final int MIN_INDEX = 0;
	
	/**
	 * Maximum value of the integer index = {@link Integer#MAX_VALUE}.
	 */
	public static final int MAX_INDEX = Integer.MAX_VALUE;
	
	/**
	 * Index used to represent an attribute value which is not found in the dictionary.
	 */
	public static final int INDEX_NOT_FOUND = -1;
	
	/**
	 * Returns the index associated to a given attribute value. If the value doesn't exist, insert it in basis.
	 */
    int addAttributeValue(String attrVal) throws PDOMException;
	
	/**
	 * Returns the Attribute Value Code Iterator.
	 */
	Iterator<Integer> getAttributeValueCodesIterator(String attrVal);
	
	/**
	 * Returns the AttributeCodes Iterator that match the specified attrVal parameters
	 */
    Iterator<Integer> getAttributeValuePatternCodesIterator(String attrVal);
}
