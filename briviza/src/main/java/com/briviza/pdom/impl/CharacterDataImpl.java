package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.CharacterDataData;
import com.briviza.pdom.ds.Context;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text and CDATA node whose value lives in persisted node data reached through the context.
 */
public abstract class CharacterDataImpl extends PLeafNodeImpl implements CDATASection, Text {


	/**
	 * Constructor
	 * @param documentOid the oid of the document of this CharacterData
	 * @param oid the oid of this CharacterData
	 */
	public CharacterDataImpl(long documentOid, long oid, Context context) {
		super(documentOid, oid, context);
	}

	/**
	 * Split the characterdata into two entities.
	 * @param offset
	 * @return
	 * @throws DOMException
	 */
	@Override
	public Text splitText(int offset) throws DOMException {
		String data = getData();
		// An offset equal to the length is allowed and splits off an empty node.
		checkOffset(offset, data);
		Node n = getNextSibling();
		// The tail becomes a new node placed just after this one, then this node keeps the head.
		// For example, "abcdef" split at 2 leaves "ab" here and returns "cdef".
		Text r = getOwnerDocument().createTextNode(data.substring(offset));
		if (n != null) {
			getParentNode().insertBefore(r, n);
		} else {
			getParentNode().appendChild(r);
		}
		setData(data.substring(0, offset));
		return r;
	}

	/**
	 * Check if the provided offset is within the bounds of the data.
	 * @param offset
	 * @param data
	 */
	private static final void checkOffset(int offset, String data) {
		// An offset equal to the length is valid, as it is the append position.
		if (offset > data.length()) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "The given offset (" + offset +
																") is greater than the data size (" +
																data.length() + ")");
		}
		if (offset < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "The given offset (" + offset + ") is negative");
		}
	}

	/**
	 * Returns the value of this node.
	 * @return The String containing the data value.
	 */
	@Override
	public String getData() throws DOMException {
		try {
			try {
				// The container lock is held only for the read and is always released.
				// PDOMException is wrapped because the DOM signature allows no checked exception.
				mContext.lockContainer();
				return ((CharacterDataData) getNodeData()).getData();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/**
	 * Set the value of this node
	 * @param text The provided String containing the data value.
	 */
	@Override
	public void setData(String text) throws DOMException {
		try {
			try {
				mContext.lockContainer();
				String current;
				CharacterDataData data = ((CharacterDataData) getNodeData());
				// The old value is read before setValue only when full-text indexing is on, since the
				// mutation handler needs both old and new text.
				if (mContext.isFTIndexed()) {
					current = data.getNodeValue();
				} else {
					current = null;
				}
				data.setValue(text);
				if (mContext.isFTIndexed()) {
					getDataServer().getMutationHandler().textUpdated(oid, data.getParentNode(), current, text);
				}
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/**
	 * The number of characters that are currently stored in this node, as a length count.
	 */
	@Override
	public int getLength() throws DOMException {
		try {
			try {
				mContext.lockContainer();
				return ((CharacterDataData) getNodeData()).getLength();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/**
	 * @param offset  Start offset of substring to extract.
	 * @param count  The number of 16-bit units to extract.
	 * @return The specified substring.
	 */
	@Override
	public String substringData(int offset, int count) {
		try {
			try {
				mContext.lockContainer();
				return ((CharacterDataData) getNodeData()).substringData(offset, count);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/**
	 * Append the String to the end of the character data of the Text node. Upon success, the data contains
	 * the appended string in addition to any data it contained before.
	 * 
	 * @param append
	 *            The String to be appended to the end of the end of the data of the Text node.
	 */
	@Override
	public void appendData(String append) throws DOMException {
		// Goes through setData so that full-text indexing sees the change.
		setData(getData() + append);
	}

	/**
	 * Insert a string at the specified character offset.
	 * @param offset The offset at which to insert.
	 * @param toInsert The String to insert.
	 */
	@Override
	public void insertData(int offset, String toInsert) throws DOMException {
		String data = getData();
		checkOffset(offset, data);
		// For example, inserting "XY" at 2 into "abcdef" gives "abXYcdef".
		setData(data.substring(0, offset) + toInsert + data.substring(offset));
	}	

	/**
	 * This is deletes the string from offset to offset + count, i.e from the offset to count number of characters
	 * @param offset Start offset of substring to delete.
	 * @param count The number of 16-bit units to delete.
	 */
	@Override
	public void deleteData(int offset, int count) throws DOMException {
		String data = getData();
		checkOffset(offset, data);
		if (count < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "The given data count (" + count + ") is negative");
		}
		// A count past the end is clamped, e.g. "abcdef" with offset 2 and count 3 gives "abf",
		// and with count 10 gives "ab".
		setData(data.substring(0, offset) + data.substring(Math.min(offset + count, data.length())));
	}

	/**
	 * This is similar to  deleteData followed by  insertData. The characters can be replaced with new 
	 * data using this method.
	 * @param offset Start offset of substring to replace.
	 * @param count The number of 16-bit units to replace.
	 * @param text The String with which the range must be replaced.  
	 */
	@Override
	public void replaceData(int offset, int count, String text) throws DOMException {
		String data = getData();
		checkOffset(offset, data);
		if (count < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "The given data count (" + count + ") is negative");
		}
		// The range is clamped like deleteData, e.g. "abcdef" with offset 1, count 2 and "XY"
		// gives "aXYdef".
		setData(data.substring(0, offset) + text + data.substring(Math.min(offset + count, data.length())));			
	}

	/**
	 * 
	 * @return  The parent node to this node 
	 */
	@Override
	public Node getParentNode() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getParentNode();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException (e);
		}
	}

	/**
	 * Not supported by this implementation.
	 */
	@Override
	public Text replaceWholeText(String content) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	/**
	 * Not supported by this implementation.
	 */
	@Override
	public String getWholeText() throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	/**
	 * Tells whether the node is a text, CDATA section or entity reference node.
	 */
	public static boolean isCharacterData(Node node) {
		short nodeType = node.getNodeType();
		// Entity references count as character data here along with text and CDATA.
		return nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE || nodeType ==  Node.ENTITY_REFERENCE_NODE;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Node#setNodeValue(java.lang.String)
	 */
	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		this.setData(nodeValue);
	}

	@Override
	public boolean isElementContentWhitespace() throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	@Override
	public String getTextContent() throws DOMException {
		// Text content is the node value, with the same persistence and locking.
		return getNodeValue();
	}	
}
