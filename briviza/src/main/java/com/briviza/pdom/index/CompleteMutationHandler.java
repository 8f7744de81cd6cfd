/*
 * Keeps the structural and text indexes in step with document mutations by turning each callback
 * into index updates. Element names go through the namespaced-name dictionary, and attribute
 * values go through the attribute values dictionary, whose codes the structural index stores. Case
 * handling of values follows the index configuration, which is read once in the constructor.
 * Inserting an element resolves the parent's path, finds or creates the child path in the paths
 * tree, and registers the child under that path id. Removing an element unregisters the node and
 * then each of its attributes. Text events go straight to the text index.
 */
package com.briviza.pdom.index;

import com.briviza.pdom.configuration.IndexConfiguration;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PElementImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;

import org.w3c.dom.Node;

public class CompleteMutationHandler implements MutationHandler {
    /**
     * Read from the context's configuration at construction; it decides value case handling here
     * and, in subclasses, which names are indexed.
     */
    protected final IndexConfiguration mIndexConfiguration;

    private final TextIndex mTextIndex;
    private final StructuralIndex mStructuralIndex;

    protected final Context mContext;
    protected final Dictionary mNSNamesDictionary;
    protected final AttributeValuesDictionary mAttributeValuesDictionary;

    public CompleteMutationHandler(Context context, Dictionary nsNamesDic,
            AttributeValuesDictionary attrValDic, StructuralIndex structuralIndex, TextIndex textIndex) {
        super();
        mContext = context;
        mNSNamesDictionary = nsNamesDic;
        mAttributeValuesDictionary = attrValDic;
        mStructuralIndex = structuralIndex;
        mTextIndex = textIndex;
        mIndexConfiguration = mContext.getConfiguration().getIndexConfiguration();
    }

    @Override
    public void attrRemoved(OrdpathNodeIdentification elsementId, short elementNSNameCode, String attrNSName,
            String attrValue) {
    	// Value codes are computed with the same case rule used on insertion, so a removal finds
    	// the code the value was stored under. Because addAttributeValue inserts missing values,
    	// this may also add a dictionary entry.
    	int attrValCode = getCasedAttributeValueCode(attrNSName, attrValue,
    			mNSNamesDictionary.getName(elementNSNameCode)); 
        mStructuralIndex.removeAttribute(attrNSName, attrValCode, elsementId,
                elementNSNameCode);
    }

    @Override
    public void attrInserted(OrdpathNodeIdentification identification, String ownerElementNsName,                 
    		short attrNameCode, String attrNsName, String attrValue) {
        mStructuralIndex.addAttribute(attrNameCode,
        		getCasedAttributeValueCode(attrNsName, attrValue, ownerElementNsName), identification,
                mNSNamesDictionary.getCode(ownerElementNsName));
    }

    @Override
    public void attrRemoved(OrdpathNodeIdentification nodeId, String attrNSName) {
        mStructuralIndex.removeAttribute(nodeId, attrNSName);
    }

    @Override
    public void elementInserted(NodeInsertionContext context) {

        NodeInsertionContext ec = context;

        // Get parent path
        String newParentName = ((PElementData) ec.getNewParentElement().getNodeData()).getNSName();
        // The parent must already have a path in the structural index. That path, and later the
        // child path id, are stored on the context after this call returns.
        Path newParentPath = mStructuralIndex.getElementPath(newParentName, ec.getNewParentElement().getNodeIdentification());
        ec.setNewParentPath(newParentPath);
        
		String newChildName = ((PElementData) ec.getNewChild().getNodeData())
		        .getNSName();

        Path newChildPath = newParentPath.getChild(newChildName);

        // If no child path exists yet, create one for this node.
        if (newChildPath == null) {
            // Example: if parent path /a receives its first b child, a new path /a/b is created,
            // and later b children under /a reuse it.
            newChildPath = mContext.getIndexStorage().getPathsTree()
                    .createPath(newParentPath, newChildName);
        }
        
        ec.setNewChildPathId(newChildPath.getId());
        // The child is identified by its oid plus the ordpath held on the context, not one read
        // from the node.
        OrdpathNodeIdentification newChildIdentification = new OrdpathNodeIdentification(ec.getNewChild().getOid(),
                ec.getNewChildOrdpath());       
        
        mStructuralIndex.addDocumentNodePath(newChildPath.getId(), newChildIdentification);
        
    }

    @Override
    public void elementRemoved(short elementNSNameCode, String parentNSName, OrdpathNodeIdentification elementIdentification,
            PAttrMapImpl attributes, PNodeImpl ascendant) {

        Path removedNodePath = mStructuralIndex.getElementPath(mNSNamesDictionary.getName(elementNSNameCode),
                elementIdentification);

        // The element's own path entry goes first. Its attributes are then unregistered one by one
        // through attrRemoved, so a subclass override of attrRemoved applies to each of them.
        mStructuralIndex.removeDocumentNodePath(removedNodePath.getId(), elementIdentification);
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Attributes whose namespaced name lies in the xmlns namespace are namespace
            // declarations and are not passed to attrRemoved.
            if (!Path.makeNSName(attribute).startsWith(
                    "{http://www.w3.org/2000/xmlns/}")) {
                // filtering xmlns namespace nodes

                attrRemoved(elementIdentification, elementNSNameCode, Path.makeNSName(attribute),
                        attribute.getNodeValue());
            }

        }
    }

    @Override
    public void textUpdated(long textId, PNodeImpl node, String oldStr, String newStr) {
        // The node must be a PElementImpl, because its ordpath is read through that cast; any
        // other node type raises ClassCastException.
        mTextIndex.update(textId, node.getOid(), ((PElementImpl) node).getOrdpath()
                .getEncodedBytes(), oldStr, newStr);
    }

    @Override
    public void textInserted(long textId, Ordpath ordpath, PNodeImpl node, String insertedStr) {
        mTextIndex.insert(insertedStr, node.getOid(), ordpath.getEncodedBytes(), textId);
    }

    @Override
    public void textRemoved(Node node, long textId, String removedStr) {       
        // Only the text id and the removed string reach the text index; the node argument is
        // unused here.
        mTextIndex.remove(textId, removedStr);
    }
    
    /**
     * Returns the dictionary code of the attribute value, with the configured case applied
     * when the attribute is not case sensitive.
     */
    private int getCasedAttributeValueCode(String attrNsName, String attrValue, String ownerElementNsName) {
    	int attrValCode;
    	// Example: if applyCase lowercases and the attribute is not case sensitive, "Red" and
    	// "red" share one code; if it is case sensitive, they get two codes.
    	if(mIndexConfiguration.isCaseSensitiveAttribute(attrNsName, ownerElementNsName))
			attrValCode = mAttributeValuesDictionary
					.addAttributeValue(attrValue);
		else
			attrValCode = mAttributeValuesDictionary.addAttributeValue(mIndexConfiguration.applyCase(attrNsName, attrValue, ownerElementNsName));
    	
    	return attrValCode;
    }
}
