/*
 * Declares one callback that receives an attribute declaration as five strings.
 */
package com.briviza.pdom.sax;

import com.briviza.pdom.PDOMException;

import org.xml.sax.SAXException;

public interface AttributeDeclarationIndexHandler {

	/**
	 * Implementations may fail with either SAXException or PDOMException.
	 */
	public abstract void attributeDecl(String eName, String aName, String type, String mode, String value)
			throws SAXException, PDOMException;

}
