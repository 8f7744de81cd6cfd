/*
 * Bundles one document's numeric code, name and container name with a single content source,
 * either a parsed DOM Document or an InputSource, chosen by which public constructor is used. The
 * other source stays null, and no field changes after construction.
 */
package com.briviza.pdom.repository;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class allows to summarize and provide immutable information on a document being created or added
 */
public final class ContainerDocument {
	
	/**
	 * Stays null when built from a Document.
	 */
	private InputSource mInputSource;
	/**
	 * Stays null when built from an InputSource.
	 */
	private Document mInputDocument;
	
	private int mDocCode;
	private String mDocName;
	private String mContainerName;
	
	/**
	 * Shared metadata setup: each public constructor delegates here first, then stores its own
	 * content source.
	 */
	private ContainerDocument(int pDocCode, String pDocName, String pContainerName) {
		mDocCode = pDocCode;
		mDocName = pDocName;
		mContainerName = pContainerName;
	}
	
	public ContainerDocument(Document pDocument, int pDocCode, String pDocName, String pContainerName) {
		this(pDocCode, pDocName, pContainerName);
		mInputDocument = pDocument;
	}

	public ContainerDocument(InputSource pInputSource, int pDocCode, String pDocName, String pContainerName) {
		this(pDocCode, pDocName, pContainerName);
		mInputSource = pInputSource;		
	}

	public InputSource getInputSource() {
		return mInputSource;
	}
	
	public int getDocCode() {
		return mDocCode;
	}

	public String getDocName() {
		return mDocName;
	}

	public String getContainerName() {
		return mContainerName;
	}

	public Document getInputDocument() {
		return mInputDocument;
	}
}
