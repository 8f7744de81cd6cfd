package com.briviza.pdom.ds;

import com.briviza.pdom.util.Ordpath;

/**
 * <p>
 * This class holds the storage's information about a document: its code, state, oid and ordpath.
 * </p>
 */
public class PDOMDocument {

	public enum State {
		OK,
		/** differentiates documents during their creation */
		PARSING;
	}

	/** The integer code used internally to identify this document */
	private int documentCode;

	/**
	 * Stays null until setState is called, since no default is assigned.
	 */
	private State state;
	
	private long documentOid;

	private Ordpath	ordpath;

	/**
	 * The document code is the value passed in here; there is no setter, so it never changes.
	 */
	public PDOMDocument(final int currentSize) {
		documentCode = currentSize;
	}

	public int getDocumentCode() {
		return documentCode;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setDocumentOid(final long docID) {
		documentOid = docID;
	}

	public long getDocumentOid() {
		return documentOid;
	}
	
	public Ordpath getOrdpath()
	{
		return ordpath;
	}
	
	public void setOrdpath(Ordpath ordpath)
	{
		this.ordpath =  ordpath; 
	}
}
