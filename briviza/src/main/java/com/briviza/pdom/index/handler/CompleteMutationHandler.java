/*
 * Keeps the structural index, the attribute-value dictionary and the text index in step with DOM
 * mutations. An element insertion resolves the parent's Path, creates the child Path under it on
 * first use, then posts the child's oid and ordpath to that path. A removal looks up the path,
 * drops the node, then removes each non-namespace attribute. Attribute events turn name plus cased
 * value into a dictionary code before touching the structural index, and text events go to the
 * text index taken from the current context at call time.
 */
package com.briviza.pdom.index.handler;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.IStructuralIndexConfiguration;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.ContextManager;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PElementImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class CompleteMutationHandler implements MutationHandler {
	
	/**
	 * structural index configuration
	 */
	protected final IStructuralIndexConfiguration mIndexConfiguration;
	
	/**
	 * The structural index Storage structure.
	 */
	private final StructuralIndex mStructuralIndex; 
	
	/**
	 * PDOM store context
	 */
	protected Context mContext;

	/**
	 * NamedPath names dictionary
	 */
	protected final Dictionary mNSNamesDictionary;
	
	/**
	 * Initializes the structural index mutation handler
	 * 
	 * @param context
	 * @param dictionary
	 * @param index
	 */
	public CompleteMutationHandler(Context context, Dictionary dictionary, StructuralIndex index) {
		mContext = context;
		mNSNamesDictionary = dictionary;
		mStructuralIndex = index;
		// The configuration is read once here, so a later setContext does not change it.
		mIndexConfiguration = mContext.getStorageConfiguration().getIndexConfiguration();
	}

	public void attrRemoved(int documentCode, OrdpathNodeIdentification nodeIdentification, short attrOwnerElementCode, String attrQualifiedName, String attrValue) throws PDOMException {
		// The value is cased and coded the same way as in attrInserted, so removal addresses the
		// same dictionary entry.
		mStructuralIndex.removeAttribute(documentCode, attrQualifiedName, getCasedAttributeValueCode(attrQualifiedName, attrValue), nodeIdentification, attrOwnerElementCode);
	}

	public void attrInserted(int documentCode, OrdpathNodeIdentification nodeIdentification, String attrOwnerElementNSName, short attrOwnerElementNSNameCode, String attrQualifiedName, String attrValue) throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		// The code covers the qualified name and the cased value together, not the name alone.
		int attributeNamecode = getCasedAttributeValueCode(attrQualifiedName, attrValue);
		// The owner element name is coded separately through the names dictionary and passed
		// alongside the caller-supplied owner code.
		final short elementNamecode = mNSNamesDictionary.getCode(attrOwnerElementNSName);
		mStructuralIndex.addAttribute(documentCode, attrOwnerElementNSNameCode, attributeNamecode, nodeIdentification, elementNamecode );
	}
	
	public void attrRemoved(OrdpathNodeIdentification nodeIdentification, String name) throws PDOMException {
		mStructuralIndex.removeAttribute(nodeIdentification, name);
	}

	public void elementInserted(NodeInsertionContext insertionCtx) throws PDOMException {
		// The new parent's node data must be a PElementData; any other type makes this cast throw.
		String parentElementName = ((PElementData) insertionCtx.getNewParentElement().getNodeData()).getNSName();
		
		// retrieve parent element from the structural index
		Path parentElementPath = mStructuralIndex.getElementPath(parentElementName, insertionCtx.getNewParentElement().getNodeIdentification());
		insertionCtx.setNewParentPath(parentElementPath);
		
		// retrieve the newChild element from the structural index
		String newParentElementName = ((PElementData) insertionCtx.getNewChild().getNodeData()).getNSName();		
		// Holds the new child's namespaced name, looked up among the parent path's children.
		Path newChildPath = parentElementPath.getChild(newParentElementName);
		
		// The path is created on the first child with this name under this parent; later
		// insertions of the same name reuse it.
		if (null == newChildPath) {
			// create it if it's not already exists
			newChildPath = mContext.getIndexStorage().getPathsTree().createPath(parentElementPath, newParentElementName);
		}
		// The child path id is stored on the insertion context before the node is posted to that
		// path.
		insertionCtx.setNewChildPathId(newChildPath.getId());
		
		/*
		 * add the newChild node to the newChildElement's postinglist with the ordpath of the newChild
		 */
		OrdpathNodeIdentification newChildIdentifiers = new OrdpathNodeIdentification(insertionCtx.getNewChild().getOid(), insertionCtx.getNewChildOrdpath());
		mStructuralIndex.addDocumentNodePath(newChildPath.getId(), newChildIdentifiers);
	}

	public void elementRemoved(int documentCode, short parentPathCode, String parentPath, OrdpathNodeIdentification deletedNodeIdentification, PAttrMapImpl attributes, PNodeImpl deletedNode) throws DOMException, 	PDOMException {
		
		// retrieve the struct element associated with the deleted node
		Path element = mStructuralIndex.getElementPath(parentPath, deletedNodeIdentification);

		// remove the struct element from the structural index
		mStructuralIndex.removeDocumentNodePath(element.getId(), deletedNodeIdentification);

		// Called once, before the loop, and only when the element has at least one attribute.
		if(attributes.getLength() > 0)
			mContext.getStorage().setDeletedIdentifiers(1);
		
		// process attributes removal, skipping namespace declarations
		for (int a=0; a<attributes.getLength(); a++) {
			String name = Path.makeNSName(attributes.item(a));
			if (!name.startsWith("{http://www.w3.org/2000/xmlns/}") && !name.equals("{}xmlns")) {
				// parentPathCode serves as the attribute owner element code, and the removal goes
				// through the overridable attrRemoved.
				attrRemoved(documentCode, deletedNodeIdentification, parentPathCode, Path.makeNSName(attributes.item(a)), attributes.item(a).getNodeValue());
			}
		}
	}
	
	public void textUpdated(final long nodeOid, final PNodeImpl referenceNode, final String oldValue, final String newValue) throws PDOMException {
		// nodeOid fills the documentCode argument of TextIndex.update, and the reference node must
		// be a PElementImpl, or the cast throws.
		mContext.getIndexStorage().getTextIndex().update(nodeOid, referenceNode.getOid(), PElementImpl.class.cast(referenceNode).getOrdpath().getEncodedBytes(), oldValue, newValue);
	}
	
	public void textInserted(final Ordpath ordpath, PNodeImpl referenceNode, final String fieldValue) throws PDOMException {
		mContext.getIndexStorage().getTextIndex().insert(fieldValue, referenceNode.getOid(), ordpath.getEncodedBytes());
	}
	
	public void textRemoved(Node referenceNode, final long nodeOid, final String fieldValue) throws PDOMException {		
		// Only the oid and value are used here; the reference node matters only to subclasses that
		// filter on it.
		mContext.getIndexStorage().getTextIndex().remove(nodeOid, fieldValue);
	}
	
	private int getCasedAttributeValueCode(String prefixedAttribute, String value) throws PDOMException {
		// Case rules from the configuration are applied to name and value first, then the result
		// is coded through the attribute-values dictionary.
		return mContext.getAttributeValuesDictionary().insertName(mIndexConfiguration.applyCase(prefixedAttribute, value));
	}

	@Override
	public void setContext(ContextManager ctx) {
		// Only the context changes; the dictionary, the structural index and the configuration
		// keep their values from construction.
		mContext = ctx;
	}
}
