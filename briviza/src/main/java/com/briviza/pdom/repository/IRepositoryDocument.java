package com.briviza.pdom.repository;

import org.xml.sax.InputSource;

/**
 * The main idea is to store the document content somewhere in order
 * to copy in the factory that will decide when to convert it into an XMLDOMDocument object
 *
 */
public interface IRepositoryDocument {

	/**
	 * @return currrent document descriptor
	 */
	InputSource getInputSource();
	
	/**
	 * @return the document name (unique in the full repository)
	 */
	String getDocumentName();
}
