package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.impl.PNodeListImpl;
import com.briviza.pdom.util.Validator;

import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains all persistent data for a generic {@link org.w3c.dom.Node}. It
 * contains to common fields, the parent and document oid's and provides methods
 * to get them.
 */
public abstract class PChildNodeData
extends StorableData {
	//Used to persist basic information about nodes
	protected final StructuralInfo structuralInfo;
	public final static int INVALID_POSITION = -1;
	/**
	 * Stays -1 until setPosition gives the index in the parent's child list.
	 */
	protected int position = INVALID_POSITION;
	
	/**
	 * Ctor needed for reading. Dont create others.
	 */
	public PChildNodeData(DataPage dataPage, StructuralInfo structuralInfo) {
		super(dataPage);
		this.structuralInfo = structuralInfo;
	}
	
    public abstract short getNodeType();
	
	/**
	 * Defaults for a node without attributes or children; subclasses may override them.
	 */
	public NamedNodeMap getAttributes() { return null; }
	
	/**
	 * @return always null : not a element nor an
	 * attribute. Attribute node returns null too.
	 * @throws PDOMException 
	 */
	public String getNamespaceURI() throws PDOMException {
		return null;
	}
	
	/**
	 * @return the local name of an element node having a namespace, null
	 * in all other cases.
	 * @throws PDOMException 
	 */
	public String getLocalName() throws PDOMException {
		String result;
		// Only an element with a non-empty namespace URI gets a local name, the part of the node
		// name after any prefix; all other cases return null.
		if (this.getNodeType() == Node.ELEMENT_NODE)
			if (Validator.isEmptyOrNull(getNamespaceURI()))
				result = null;
			else
				result = Validator.getLocalNameFromQualifiedName(getNodeName());
		else
			result = null;
		return result;
	}
	
	public boolean hasChildNodes() { return false; }

	public boolean hasAttributes() throws PDOMException { return false; }

	public abstract String getNodeName() throws PDOMException;

	/**
	 * @return the content of an Attr or a CharacterData like Text or Comment.
	 * The couples of node and value for different values of the getNodeType()
	 * are:
	 * 
	 * <ul>
	 * <li>Attr - value</li>
	 * <li>CData - content</li>
	 * <li>Comment - content</li>
	 * <li>Text - content</li>
	 * </ul>
	 * Not-null for Text, CDATASection, Comment, Attribute Nodes. Null in all other cases.
	 * @throws PDOMException 
	 */
	public String getNodeValue() throws PDOMException { return null; }

	public PNodeImpl getParentNode() throws PDOMException { return null; }

	public NodeList getChildNodes() throws IndexOutOfBoundsException, PDOMException {
		return PNodeListImpl.EMPTY_NODE_LIST;
	}

	public PNodeImpl getFirstChild() throws IndexOutOfBoundsException, PDOMException { return null; }

	public PNodeImpl getLastChild() throws IndexOutOfBoundsException, PDOMException { return null; }

	public PNodeImpl getPreviousSibling(long elementOid) throws IndexOutOfBoundsException, PDOMException { return null; }

	public abstract PNodeImpl getNextSibling(long elementOid, int parentElementsCount)
	throws IndexOutOfBoundsException, PDOMException;

	/**
	 * <b>This method is intended to be called by a {@link com.briviza.pdom.ds.DataServer DataServer}
	 * implementation only.</b><br/>
	 * Use it at your own risk.
	 * Sets the structural information for this Node. It is used to update the
	 * oids that refer to the parent and the document of this Node.
	 * 
	 * @param structuralInfo
	 *            the new structural information for this Node.
	 * @throws PDOMException
	 */
	public final void setStructuralInfo(StructuralInfo structuralInfo) throws PDOMException {
		// Copies the two oids into the existing final object; the argument is not kept, so later
		// changes to it do not reach this node.
		dataPage.setHasChanged();
		this.structuralInfo.setDocumentOid(structuralInfo.getDocumentOid());
		this.structuralInfo.setParentOid(structuralInfo.getParentOid());
	}

	/**
	 * Retrieves the structural information for this Node. It is used by the
	 * {@link com.briviza.pdom.ds.DataServer} to retrieve the oids that refer to
	 * the parent and the document of this Node. These oids are managed
	 * internally.
	 */
	public final StructuralInfo getStructuralInfo() {
		return structuralInfo;
	}
	
	/**
	 * The position in the parent's child nodes list index.
	 */
	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	@Deprecated
	/** {@inheritDoc} */
	public final int readByteCount(ByteBuffer byteBuffer) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	public final void release() throws PDOMException {
		// Acts on the whole data page holding this node, not on the node alone.
		getDataServer().release(dataPage);
	}

	public final void hold() throws PDOMException {
		getDataServer().hold(dataPage);
	}

	/**
	 * @see com.briviza.pdom.data.PNodeData#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + " " + structuralInfo;
	}

	/**
	 * @see com.briviza.pdom.data.PNodeData#getByteCount()
	 */
	@Override
	public int getByteCount() throws PDOMException {
		// Adds the structural info's size so the parent and document oids are counted in the
		// stored size.
		return super.getByteCount() + structuralInfo.getByteCount();
	}

	/**
	 * Removes the indexes that refer to the given node.
	 * Does nothing by default.
	 *
	 * @param parentNode the node to be deindexed
	 * @throws PDOMException
	 */
	public void deindex(PNodeImpl parentNode)
	throws DOMException, PDOMException {}
	
}
