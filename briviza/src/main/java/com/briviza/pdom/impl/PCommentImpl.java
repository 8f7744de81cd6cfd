package com.briviza.pdom.impl;

import com.briviza.pdom.ds.Context;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

/**
 *         Comment node persistent implementation
 */

public final class PCommentImpl extends CharacterDataImpl implements Comment {

	/**
	 * Every comment node reports this fixed name, whatever its text.
	 */
	public static final String NODE_NAME = "#comment";

	/**
	 * Constructor.
	 * 
	 * @param documentOid
	 *            the document oid
	 * @param anOid
	 *            the eID
	 * @param aContext
	 *            the context
	 */
	public PCommentImpl(final long documentOid, final long anOid, final Context aContext) {
		super(documentOid, anOid, aContext);
	}

	/**
	 * The node type comes from the class alone, not from stored data.
	 */
	@Override
	public short getNodeType() {
		return Node.COMMENT_NODE;
	}


	@Override
	public String getNodeName() {
		return NODE_NAME;
	}

}
