package com.briviza.pdom.impl;

import com.briviza.pdom.ds.Context;

import org.w3c.dom.Node;

/**
 *         Cdata section persistent implementation
 */

public final class PCDATASectionImpl extends CharacterDataImpl {

	/**
	 * Every CDATA section reports this fixed name, whatever its content.
	 */
	public static final String NODE_NAME = "#cdata-section";

	/**
	 * Constructor.
	 * 
	 * @param documentOid
	 *            the document oid
	 * @param anOid
	 *            the oid
	 * @param aContext
	 *            the context
	 */
	public PCDATASectionImpl(final long documentOid, final long anOid, final Context aContext) {
		super(documentOid, anOid, aContext);
	}

	/**
	 * The node type comes from the class alone, not from stored data.
	 */
	@Override
	public short getNodeType() {
		return Node.CDATA_SECTION_NODE;
	}


	@Override
	public String getNodeName() {
		return NODE_NAME;
	}

}
