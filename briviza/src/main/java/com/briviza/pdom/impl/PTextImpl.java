package com.briviza.pdom.impl;

import com.briviza.pdom.ds.Context;
import com.briviza.pdom.util.Validator;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * 	 The <code>Text</code> interface inherits from <code>CharacterData</code>
 * and represents the textual content (termed character data in XML) of an 
 * <code>Element</code> or <code>Attr</code>. 
 * If there is no markup inside an element's content, the text is contained in
 *  a single object implementing the <code>Text</code> interface that is the 
 *  only child of the element. If there is markup, it is parsed into the 
 *  information items (elements, comments, etc.) and <code>Text</code> nodes 
 *  that form the list of children of the element.
 *  When a document is first made available via the DOM, there is only one 
 *  <code>Text</code> node for each block of text. Users may create adjacent 
 *  <code>Text</code> nodes that represent the contents of a given element 
 *  without any intervening markup, but should be aware that there is no way 
 *  to represent the separations between these nodes in XML, so they will not 
 *  (in general) persist between DOM editing sessions. The 
 *  <code>normalize()</code> method on <code>Element</code> merges any such 
 *  adjacent <code>Text</code> objects into a single node for each block of 
 *  text.

 */
public final class PTextImpl
extends CharacterDataImpl implements Text, Node {

	/**
	 * {@inheritDoc}
	 */
	public String getNodeName() { return "#text"; }
	
	/**
	 * NodePName for this node
	 */
	public static final String NODE_NAME = "#text";
	
	/** Constructor for the byte array implementation.
	 * @param documentOid oid of the document that contains this text.
	 * @param pOid oid of this node.
	 * @param context the context of the persistent document.
	 */
	public PTextImpl(long documentOid, long pOid, Context context) {
		// The text value is held by CharacterDataImpl and stored under this oid in the given
		// document.
		super(documentOid, pOid, context);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public short getNodeType() {
		// Always TEXT_NODE. A CDATA section is a different class, so it is not equal to this one.
		return Node.TEXT_NODE;
	}
	
	/** 
	 * @param pNode to Compare with
	 * @return true if types and values are equal 
	 * {@inheritDoc}
	 */
	public boolean isEqualNode(final Node pNode) {
		// Text nodes all share the name "#text", so only the type and the value are compared.
		// Parent, siblings and position are ignored.
		return Node.TEXT_NODE == pNode.getNodeType() 
			&& Validator.areEqualOrNull(pNode.getNodeValue(), this.getNodeValue());
	}
}
