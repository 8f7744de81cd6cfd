package com.briviza.pdom.impl;

import com.briviza.pdom.ds.Context;

import org.w3c.dom.DOMException;

/**
 * Common implementation characteristics for all Nodes that cannot have children
 */
public abstract class PLeafNodeImpl
		extends PNodeImpl 
{
	/**
	 * Both ids are passed straight to PNodeImpl; a leaf adds no state of its own.
	 */
	public PLeafNodeImpl( long documentOid, long oid, Context p ) {
		super( documentOid, oid, p );
	}
	/**
	 * Leaf nodes cannot have children: always throws a DOMException.
	 */
	public org.w3c.dom.Node appendChild( org.w3c.dom.Node newChild )
		throws org.w3c.dom.DOMException {
		// Leaf nodes never take children, so both insertion methods reject every call, with the
		// node type named in the message.
		throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Can not add children to this " + nodeTypeName( getNodeType() ) +" Node" );
	}
	/**
	 * Leaf nodes cannot have children: always throws a DOMException.
	 */
	public org.w3c.dom.Node insertBefore( org.w3c.dom.Node newChild, org.w3c.dom.Node refChild )
		throws org.w3c.dom.DOMException {
		throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Can not add children to this " + nodeTypeName( getNodeType() ) +" Node" );
	}
	/**
	 * Returns an empty NodeList.
	 */
	public org.w3c.dom.NodeList getChildNodes(){
		// The shared read-only empty list is returned, so callers must not try to add to it.
		return PNodeListImpl.EMPTY_NODE_LIST;
	}
	/**
	 * The first child of this node.
	 */
	public org.w3c.dom.Node getFirstChild(){
		return null;
	}
	/**
	 * The last child of this node.
	 */
	public org.w3c.dom.Node getLastChild(){
		return null;
	}
	/**
	 * Returns whether this node has any children.
	 */
	public boolean hasChildNodes(){
		return false;
	}
}
