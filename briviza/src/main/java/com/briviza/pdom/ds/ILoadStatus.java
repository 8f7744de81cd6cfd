package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

/**
 * A part of a storage whose content is loaded lazily, on first use.
 */
public interface ILoadStatus {

	/**
	 * @return true once the content has been loaded
	 */
	boolean hasBeenLoaded();

	/**
	 * Loads the content.
	 * 
	 * @throws PDOMException when the content cannot be read
	 */
	void load() throws PDOMException;
}
