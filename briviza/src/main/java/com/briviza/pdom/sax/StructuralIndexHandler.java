package com.briviza.pdom.sax;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.util.Ordpath;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * PDOM Index handler class. This class is the gate of the insertion in the PDOM
 * index. It's one of the most critical pieces of code into the PDOM algorithm
 * because almost all node's need to go through these functions. This class as
 * the interface is using near the SAX parser to ease the index insertion.
 * 
 */
public interface StructuralIndexHandler {
	/**
	 * startdocument methode
	 * 
	 * @param pDocumentName
	 * @throws PDOMException
	 */
	void startDocument(String pDocumentName) throws PDOMException;

	/**
	 * enddocument method
	 * 
	 * @throws SAXException
	 */
	void endDocument() throws SAXException;

	/**
	 * startelement method
	 * 
	 * @param pName
	 * @param pNodeId
	 * @param namespaceURI
	 * @param localName
	 * @param attributes
	 * @throws SAXException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws PDOMException
	 */
	void startElement(long pName, Ordpath pNodeId, String namespaceURI, String localName, Attributes attributes)
			throws SAXException, IllegalArgumentException, IndexOutOfBoundsException, PDOMException;

	/**
	 * endelement method
	 * 
	 * @throws SAXException
	 */
	void endElement() throws SAXException;

}
