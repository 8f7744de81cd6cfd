/*
 * Filters each mutation through the index configuration before delegating to
 * CompleteMutationHandler. An element, attribute or text event reaches the indexes only when the
 * node's namespaced name is configured as indexed and so is every ancestor up to the document
 * element. Attribute events also need the attribute indexed for its owner element, and a
 * ConfigurationException from that check is rethrown as a PDOMException. The name-only attrRemoved
 * is inherited, so it runs without filtering.
 */
package com.briviza.pdom.index.handler;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.Validator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class PartialMutationHandler extends CompleteMutationHandler {

	public PartialMutationHandler(Context context, Dictionary dictionary, StructuralIndex index) {
		super(context, dictionary, index);
	}

	public void elementInserted(NodeInsertionContext insertionCtx) throws PDOMException {
		// The namespaced name is built from the namespace URI and the local part of the qualified
		// node name.
		String nsName = Path.makeNSName(insertionCtx.getNewChild().getNamespaceURI(), Validator.getLocalNameFromQualifiedName(insertionCtx.getNewChild().getNodeName()));
		if (mIndexConfiguration.isElementIndexed(nsName) && areSelfAndAscendantsIncluded(insertionCtx.getNewChild())) {				
			super.elementInserted(insertionCtx);
		}
	}

	public void attrInserted(int documentCode, OrdpathNodeIdentification nodeIdentifiers, String parentPath, short parentPathCode, String prefixedAttribute, String value) throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		try {
			// The node is fetched by the identification's oid so that its ancestors can be
			// checked.
			if (mIndexConfiguration.isAttributeIndexed(prefixedAttribute, parentPath) && areSelfAndAscendantsIncluded(mContext.getDataServer().getPNodeImpl(nodeIdentifiers.getIdentifier()))) {
				super.attrInserted(documentCode, nodeIdentifiers, parentPath, parentPathCode, prefixedAttribute, value);
			}
		} catch (ConfigurationException e) {
			throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Error in the index configuration for element nsname=" + parentPath + ", attribute nsname="+prefixedAttribute, e);
		}
	}
	
	public void attrRemoved(int documentCode, OrdpathNodeIdentification nodeIdentifiers, short parentPathCode, String prefixedAttribute, String value) throws PDOMException {
		try {
			// Only the owner's code is given, so its name is recovered from the names dictionary
			// for the configuration check.
			if (mIndexConfiguration.isAttributeIndexed(prefixedAttribute, mNSNamesDictionary.getName(parentPathCode)) && areSelfAndAscendantsIncluded(mContext.getDataServer().getPNodeImpl(nodeIdentifiers.getIdentifier()))) {
				super.attrRemoved(documentCode, nodeIdentifiers, parentPathCode, prefixedAttribute, value);
			}
		} catch (ConfigurationException e) {
			throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Error in the index configuration for element name=" + mNSNamesDictionary.getName(parentPathCode) + ", attribute name="+prefixedAttribute, e);
		}
	}
	
	public void elementRemoved(int documentCode, short parentPathCode, String parentPath, OrdpathNodeIdentification deletedNodeIdentifiers, PAttrMapImpl attributes, PNodeImpl deletedNode) throws DOMException, PDOMException {
		// A parentPathCode of -1 makes the removal a no-op.
		if (parentPathCode != -1) {
			String nsname = Path.makeNSName(deletedNode.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(deletedNode.getNodeName()));
			if (mIndexConfiguration.isElementIndexed(nsname) && areSelfAndAscendantsIncluded(deletedNode)) {
				super.elementRemoved(documentCode, parentPathCode, parentPath, deletedNodeIdentifiers, attributes, deletedNode);
			}
		}
	}

	public void textInserted(Ordpath ordpath, PNodeImpl referenceNode, final String fieldValue) throws PDOMException {
		String nsname = Path.makeNSName(referenceNode.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(referenceNode.getNodeName()));
		// The check is on the element holding the text, not on the text node itself.
		if (mIndexConfiguration.isElementIndexed(nsname) && areSelfAndAscendantsIncluded(referenceNode)) {
			super.textInserted(ordpath, referenceNode, fieldValue);
		}
	}
	
	public void textRemoved(Node referenceNode, final long nodeOid, final String fieldValue) throws PDOMException {
		String qualifiedName = Path.makeNSName(referenceNode.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(referenceNode.getNodeName()));
		if (mIndexConfiguration.isElementIndexed(qualifiedName) && areSelfAndAscendantsIncluded(referenceNode)) {
			super.textRemoved(referenceNode, nodeOid, fieldValue);
		}
	}

	public void textUpdated(final long nodeOid, final PNodeImpl referenceNode, final String oldValue, final String newValue) throws PDOMException {
		String nsname = Path.makeNSName(referenceNode.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(referenceNode.getNodeName()));
		if (mIndexConfiguration.isElementIndexed(nsname) && areSelfAndAscendantsIncluded(referenceNode)) {
			super.textUpdated(nodeOid, referenceNode, oldValue, newValue);
		}
	}

	/**
	 * checks whether reference node and all it's ancestors are indicated for indexing
	 */
	protected boolean areSelfAndAscendantsIncluded(final Node referenceNode) throws PDOMException {
		// Same namespaced-name form as used by the other callbacks.
		String nsName = Path.makeNSName(referenceNode.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(referenceNode.getNodeName()));

		// Recurses upward and stops at the document element; for /a/b/c it checks c, then b, then
		// a, and returns false at the first name that is not indexed.
		return mIndexConfiguration.isElementIndexed(nsName) && (referenceNode.isSameNode(referenceNode.getOwnerDocument().getDocumentElement()) || areSelfAndAscendantsIncluded(referenceNode.getParentNode()));
	}
}
