/*
 * Holds a SAX input source and a document name set at construction and returns them unchanged
 * through the IRepositoryDocument getters, with no setters.
 */
package com.briviza.pdom.tools.util;

import com.briviza.pdom.repository.IRepositoryDocument;

import org.xml.sax.InputSource;

public class RepositoryDocument implements IRepositoryDocument {
	private InputSource mInputSource;
	private String mDocumentName;
	public RepositoryDocument(InputSource aInputSource,
			String aDocumentName) {
		super();
		this.mInputSource = aInputSource;
		this.mDocumentName = aDocumentName;
	}
	public String getDocumentName() {
		return mDocumentName;
	}
	public InputSource getInputSource() {
		return mInputSource;
	}

}
