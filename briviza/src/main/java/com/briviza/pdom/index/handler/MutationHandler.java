/*
 * Declares the callbacks an index keeps for element, attribute and text insertions, removals and
 * updates, each given the document code, node identification, ordpath or node it needs. The
 * implementations shown either ignore every callback or update the structural and text indexes.
 * setContext replaces the store context an implementation works against.
 */
package com.briviza.pdom.index.handler;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.ContextManager;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public interface MutationHandler {

	public abstract void elementInserted(NodeInsertionContext insertionCtx) throws PDOMException;

	/**
	 * In the implementations, parentPath is the owner element's namespaced name and parentPathCode
	 * its code.
	 */
	public abstract void attrInserted(int documentCode,
									  OrdpathNodeIdentification nodeIdentifiers,
									  String parentPath,
									  short parentPathCode,
									  String shortName,
									  String value) throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException;
	
	/**
	 * parentPathCode identifies the owner element; implementations may decode it back to a name.
	 */
	public abstract void attrRemoved(int documentCode,
									 OrdpathNodeIdentification nodeIdentifiers,
									 short parentPathCode,
									 String shortName,
									 String value) throws PDOMException;

	public abstract void elementRemoved(int documentCode, short parentPathCode, String parentPath, OrdpathNodeIdentification deletedNodeIdentifiers, PAttrMapImpl attributes, PNodeImpl deletedNode) throws DOMException, PDOMException;

	public abstract void textInserted(Ordpath ordpath, PNodeImpl referenceNode, final String fieldValue) throws PDOMException;

	public abstract void textRemoved(Node referenceNode, final long nodeOid, final String fieldValue) throws PDOMException;

	public abstract void textUpdated(final long nodeOid, final PNodeImpl referenceNode, final String oldValue, final String newValue) throws PDOMException;

	/**
	 * Identifies the attribute by owner node and name only, with no document code or value.
	 */
	public abstract void attrRemoved(OrdpathNodeIdentification nodeIdentification, String name) throws PDOMException;
	
	public abstract void setContext(ContextManager ctx);
}
