package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;

import java.nio.ByteBuffer;

import org.w3c.dom.Node;

/**
 * Class that represents the persistent data version of a comment node. 
 * 
 * PDocumentData, PCommentData and PDocumentTypeData are within the <code>com.briviza.pdom.data</code> Java package,
 * they are not under the <code>com.briviza.pdom.impl</code> Java package as the other PDOM implementation of Node.
 * They represent "data nodes" of the PDOM, i.e. how the different nodes are stored on disk.
 * Mostly provide write and read methods.
 *
 */
public final class PCommentData extends CharacterDataData {

	/**
	 * Load constructor
	 * 
	 * @param page
	 * @param structInfo
	 * @param byteBuffer
	 */
	public PCommentData(DataPage page, StructuralInfo structInfo, ByteBuffer byteBuffer) {
		super(page, structInfo, byteBuffer);
	}

	public PCommentData(DataPage page, StructuralInfo structuralInfo) {
		super(page, structuralInfo);
	}
	
	public PCommentData(DataPage page) {
		// A new comment gets a fresh StructuralInfo.
		this(page, new StructuralInfo());
	}
	
	public PCommentData(DataPage page, String data) throws PDOMException {
		super(page, data);
		// When DEV_LAZY_ENCODING is set, the string is not encoded here and the byte buffer stays
		// unfilled until the value is encoded later. Otherwise it is encoded at construction.
		if (! DEV_LAZY_ENCODING) {
			encodeValueIntoByteBuffer();
		}
	}

	/**
	 * For given node type
	 * 
	 * @return COMMENT_NODE 
	 */
	@Override
	public short getNodeType() {
		return Node.COMMENT_NODE;
	}

}
