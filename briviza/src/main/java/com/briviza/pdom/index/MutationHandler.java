/*
 * Callback contract through which document mutations reach the indexes, with one method per
 * element, attribute or text insertion, removal or update. Each method identifies the node by
 * ordpath identification, oid or node object. Implementations decide whether and how to index.
 */
package com.briviza.pdom.index;

import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.OversizedOrdpathException;

import org.w3c.dom.Node;

public interface MutationHandler {

    /**
     * The only callback here that declares the checked OversizedOrdpathException.
     */
    void elementInserted(NodeInsertionContext context) throws OversizedOrdpathException;

    void attrInserted(OrdpathNodeIdentification identification, String ownerElementNsName, short attrNameCode,
            String attrNsName, String attrValue);

    void attrRemoved(OrdpathNodeIdentification elementId, short elementNSNameCode, String attrNSname,
            String attrValue);

    /**
     * Overload that carries neither value nor owner name code, for removal by node identification
     * and attribute name alone.
     */
    void attrRemoved(OrdpathNodeIdentification nodeId, String attrNSName);

    void elementRemoved(short elementNSNameCode, String parentNSName,
            OrdpathNodeIdentification elementIdentification, PAttrMapImpl attributes, PNodeImpl ascendant);

    void textInserted(long textId, Ordpath ordpath, PNodeImpl node, String insertedStr);

    void textRemoved(Node node, long textId, String str);

    void textUpdated(long nodeId, PNodeImpl node, String oldStr, String newStr);
    

}
