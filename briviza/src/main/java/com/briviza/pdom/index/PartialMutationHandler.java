/*
 * Narrows the complete handler to the parts of documents selected by the index configuration. Each
 * callback forwards to the superclass only when the affected name is configured as indexed and
 * every ancestor up to the document element is indexed too. Attribute callbacks fetch the owner
 * node from the data server by its identifier to run that ancestor check, and rethrow
 * configuration errors as PDOMException. Names are compared as namespaced names built from the
 * namespace URI and the local part of the qualified name.
 */
package com.briviza.pdom.index;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.Validator;

import org.w3c.dom.Node;

public class PartialMutationHandler extends CompleteMutationHandler implements MutationHandler {

    public PartialMutationHandler(Context context, Dictionary nsNamesDic,
            AttributeValuesDictionary attrValDic, StructuralIndex structuralIndex, TextIndex textIndex) {
        super(context, nsNamesDic, attrValDic, structuralIndex, textIndex);
    }

    @Override
    public void elementInserted(NodeInsertionContext eisContext) {
        // The name is rebuilt from the DOM node rather than taken from the node data as the
        // superclass does.
        String newChildName = Path.makeNSName(eisContext.getNewChild()
                .getNamespaceURI(), Validator.getLocalNameFromQualifiedName(eisContext.getNewChild().getNodeName()));

        if (mIndexConfiguration.isElementIndexed(newChildName)
                && areSelfAndAscendantsIncluded(eisContext.getNewChild()))
            super.elementInserted(eisContext);
    }

    @Override
    public void attrInserted(OrdpathNodeIdentification identification,String ownerElementNsName, short attrNameCode,                           
    		String attrNsName, String attrValue) {
        try {
			if (mIndexConfiguration.isAttributeIndexed(attrNsName, ownerElementNsName)
			        && areSelfAndAscendantsIncluded(mContext.getDataServer()
			                .getPNodeImpl(identification.getIdentifier())))
			    super.attrInserted(identification, ownerElementNsName, attrNameCode, attrNsName, attrValue);
		} catch (ConfigurationException e) {
			// A configuration fault is rethrown as a persistency PDOMException whose message names
			// both the element and the attribute.
			throw new PDOMException(mContext.getUri(),ExceptionSource.CAUSE.PERSISTENCY,"Error in the index configuration for element nsname="+ownerElementNsName+", attribute nsname="+attrNsName,e);
		}
    }
    
    @Override
    public void attrRemoved(OrdpathNodeIdentification elementId, short elementNSNameCode, String attrName, String removedValue) {
        try {
			// The owner element's name comes from decoding its name code, while the ancestor check
			// reads the node back from the data server.
			if (mIndexConfiguration.isAttributeIndexed(attrName, mNSNamesDictionary.getName(elementNSNameCode))
			        && areSelfAndAscendantsIncluded(mContext.getDataServer()
			                .getPNodeImpl(elementId.getIdentifier())))
			    super.attrRemoved(elementId, elementNSNameCode, attrName, removedValue);
		} catch (ConfigurationException e) {
			throw new PDOMException(mContext.getUri(),ExceptionSource.CAUSE.PERSISTENCY,"Error in the index configuration for element name="+mNSNamesDictionary.getName(elementNSNameCode)+", attribute name="+attrName,e);
		}
    }

    @Override
    public void elementRemoved(short elementNSNameCode, String parentNSName,
            OrdpathNodeIdentification nodeIdentification, PAttrMapImpl attributes,
            PNodeImpl ascendant) {

        // Removals whose element name code is -1 are dropped without consulting the configuration.
        if (elementNSNameCode != -1) {
            // The indexing test uses the ascendant node's name, not the removed identification.
            String removedNodeName = Path.makeNSName(ascendant.getNamespaceURI(),
                    Validator.getLocalNameFromQualifiedName(ascendant.getNodeName()));
            if (mIndexConfiguration.isElementIndexed(removedNodeName)
                    && areSelfAndAscendantsIncluded(ascendant))
                super.elementRemoved(elementNSNameCode, parentNSName, nodeIdentification, attributes,
                        ascendant);
        }
    }

    @Override
    public void textInserted(long textId, Ordpath ordpath, PNodeImpl node, String insertedStr) {
        String textNode = Path.makeNSName(node.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(node.getNodeName()));
        // Text events are filtered by the name of the node passed in, so text is indexed only
        // beneath fully indexed element chains.
        if (mIndexConfiguration.isElementIndexed(textNode)
                && areSelfAndAscendantsIncluded(node))
            super.textInserted(textId, ordpath, node, insertedStr);
    }

    @Override
    public void textRemoved(Node node, long textId, String removedStr) {
        String textNode = Path.makeNSName(node.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(node.getNodeName()));
        if (mIndexConfiguration.isElementIndexed(textNode)
                && areSelfAndAscendantsIncluded(node))
            super.textRemoved(node, textId, removedStr);
    }

    @Override
    public void textUpdated(long textId, PNodeImpl node, String oldStr, String newStr) {
        String textNode = Path.makeNSName(node.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(node.getNodeName()));
        if (mIndexConfiguration.isElementIndexed(textNode)
                && areSelfAndAscendantsIncluded(node))
            super.textUpdated(textId, node, oldStr, newStr);
    }

    /**
     * Returns true when the node's name is indexed and the node is the document element, or when
     * its parent passes the same test. Example: for c under b under document element a, all of c,
     * b and a must be indexed; an unindexed b ends the walk with false. The node must lie beneath
     * the document element, or the walk runs out of parents.
     */
    protected boolean areSelfAndAscendantsIncluded(Node node) {
        String nodeName = Path.makeNSName(node.getNamespaceURI(), Validator.getLocalNameFromQualifiedName(node.getNodeName()));
        return (mIndexConfiguration.isElementIndexed(nodeName) && (node.isSameNode(node.getOwnerDocument().getDocumentElement()) || areSelfAndAscendantsIncluded(node.getParentNode())));
    }
}
