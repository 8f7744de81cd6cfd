package com.briviza.pdom.impl;

import com.briviza.pdom.ds.DataServer;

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
	 * @param anEID
	 *            the eID
	 * @param aDataServer
	 *            the data server
	 */
	public PCommentImpl(final long anEID, final DataServer aDataServer) {
		super(anEID, aDataServer);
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
