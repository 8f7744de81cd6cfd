/*
 * Identity implementation of MutationHandler: every callback returns at once without reading its
 * arguments or throwing. Installing it lets mutations proceed with no structural, attribute or
 * text index updates.
 */
package com.briviza.pdom.index.handler;

import com.briviza.pdom.ds.ContextManager;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;

import org.w3c.dom.Node;

/**
 * Identity implementation of the mutation handler callback methods.
 */
public class EmptyMutationHandler implements MutationHandler {

	public void attrInserted(int documentCode,
			OrdpathNodeIdentification nodeIdentifiers, String nsName,
			short nsNameCode, String prefixedAttribute, String value) {
		// do nothing
	}

	public void attrRemoved(int documentCode,
			OrdpathNodeIdentification nodeIdentifiers, short nsNameCode,
			String qualifiedName, String value) {
		// do nothing
	}

	public void elementInserted(NodeInsertionContext insertionCtx) {
		// do nothing
	}

	public void elementRemoved(int documentCode, short parentPathCode,
			String parentPath, OrdpathNodeIdentification deletedNodeIdentifiers, PAttrMapImpl attributes, PNodeImpl deletedNode) {
		// do nothing
	}

	public void textInserted(Ordpath ordpath, PNodeImpl referenceNode, String fieldValue) {
		// do nothing		
	}

	public void textRemoved(Node referenceNode, final long nodeOid,	final String fieldValue) {
		// do nothing
	}

	public void textUpdated(long nodeOid, PNodeImpl referenceNode,
			String oldValue, String newValue) {
		// do nothing
	}

	public void attrRemoved(OrdpathNodeIdentification nodeIdentifier,
			String name) {
		// do nothing
	}

	/**
	 * Ignored, since no method here uses a context.
	 */
	@Override
	public void setContext(ContextManager ctx) {
		// do nothing
	}

}
