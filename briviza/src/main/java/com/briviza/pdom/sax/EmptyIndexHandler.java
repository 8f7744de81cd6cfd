package com.briviza.pdom.sax;

import com.briviza.pdom.util.Ordpath;

import java.nio.CharBuffer;

import org.xml.sax.Attributes;

/**
 * This handler of {@link IndexHandler} does nothing. Its meant to be used when
 * you want a document to be complete, but you do not want it to be indexed.
 * 
 */

final class EmptyIndexHandler implements IndexHandler {

	private static EmptyIndexHandler instance=null;
	/**
	 * Synchronized so that concurrent first calls create only one instance. The handler holds no
	 * per-document state, so every caller shares it.
	 */
	public static final synchronized EmptyIndexHandler getInstance(){
		if (instance == null)
			instance= new EmptyIndexHandler();
		return instance;
	}
	
	/**
	 * Private so that getInstance is the only way to obtain one.
	 */
	private EmptyIndexHandler() {
	}

	@Override
	public void startDocument(String systemId) {
	}

	@Override
	public void startElement(long typeId, Ordpath ordpath, String namespaceUri, String localName, Attributes attributes) {
	}

	@Override
	public void endElement() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endCharacters(CharBuffer buffer, long startOffset, long endOffset, Ordpath ordpath) {
	}

	@Override
	public void attributeDecl(String elementName, String attributeName, String type, String mode, String value) {
	}
	
}
