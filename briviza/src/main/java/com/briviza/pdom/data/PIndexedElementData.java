package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource.CAUSE;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.addons.decorator.DecoratorAttribute;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PAttrImpl;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.handler.MutationHandler;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.AttributeAsCodes;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Indexed element. See PElementData for unindexed element.
 * 
 */
public final class PIndexedElementData extends PElementDataWithId {

	/** Set of registered decorator attributes */
	private Set<Short> mDecoratorSet;

	/** Cache for tag name */
	private short nsNameCode = -1;
	
	/**
	 * Constructor. Argument keeping, field init.
	 * @param cep Page cache holding it
	 * @param nameCode NS Name dictionary code
	 * @param extraCode the extra code (namespace URI dictionary code, or character)
	 * @param structuralInfo the structural info for the node
	 * @param offset the offset (for internal page storage)
	 */
	public PIndexedElementData(final DataPage cep, final short nameCode,
			final short extraCode, final StructuralInfo structuralInfo, final long offset) {
		super(cep, nameCode, extraCode, structuralInfo, offset);
	}

	/**
	 * Constructor. Argument keeping, field init.
	 * @param cep Page cache holding it
	 * @param oid the oid as the key
	 * @param withoutData if the data should be put only without going back to disk
	 * @param loadData if existing data only should be loaded or not
	 * @param fromIndexing if the load is requested from the indexing feature or not
	 */
	public PIndexedElementData(final DataPage cep, final long oid, 
			final boolean withoutData, final boolean loadData, final boolean fromIndexing) {
		super(cep, oid, withoutData, loadData, fromIndexing);
	}
	
	/**
	 * Constructor for indexing. Argument keeping, field init.
	 * @param namespaceUri element namespace URI
	 * @param tagName element tag name
	 * @param cep Page cache holding it
	 * @param insertionCode the insertion code for the node
	 * @param structuralInfo structural info needed to be coherent with the Ordpath rep of the node
	 * @throws PDOMException
	 */
	public PIndexedElementData(final String namespaceUri,
		final String tagName, final DataPage cep,
		final Ordpath insertionCode,
		final StructuralInfo structuralInfo) 
	throws PDOMException {
		super(namespaceUri, tagName, cep, insertionCode, structuralInfo);
	}
	/**
	 * Remove a child. First: de-index all its content if any.
	 * @throws PDOMException 
	 * @throws DOMException 
	 */
	@Override
	public void removeChild(final PNodeImpl thisHDChild) throws DOMException, PDOMException {
		// de-index this child
		final short nodeType = thisHDChild.getNodeType();

		// De-indexing runs before the structural removal, while the child's value, parent and
		// attributes can still be read from it.
		switch (nodeType) {
		// Text or CDATA
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE: 
			// if full-text indexed: remove text from FT index
			if (mContext.isFTIndexed()) {
				// Text is indexed under its parent element, so removal passes the parent together
				// with the text node's own oid and content.
				final String TextContent = thisHDChild.getNodeValue();
				getDataServer()
					.getMutationHandler()
					.textRemoved(thisHDChild.getParentNode(), thisHDChild.getOid(), TextContent);
			}
			break;
		// 	Element node
		case Node.ELEMENT_NODE:
			((PIndexedElementData) getNodeData(thisHDChild.getOid()))
				.deindex(thisHDChild);
			break;

		// Other node types, such as comments and processing instructions, are never indexed, so
		// only the structural removal applies.
		default:
			break;
		}
		
		// handle DS removal
		super.removeChild(thisHDChild);
	}

	
	/**
	 *  Deindex a node. Does not call {@link #removeChild(PNodeImpl)} for the first-level node
	 *  on which deindex is called (we assume PNodeImpl always call removeChild on 
	 *  their parents).
	 */
	@Override
	public void deindex(final PNodeImpl thisHDChild) throws DOMException, PDOMException {
		
		// Decorator attributes are removed from the index first, and then the element entry with
		// its regular attribute map.
		final MutationHandler mutationHandler = getDataServer().getMutationHandler();
		// de-index attribute
		if (null != mDecoratorSet) {
			// de-index decoration attribute
			for (final short code : mDecoratorSet)  {
				mutationHandler.attrRemoved(
					getNodeIdentification(),
					mContext.getNSNamesDictionary()
						.getName(code));
			}
			// Let mDecoratorSet there for possible subsequent retrieval
		}

		// Remove element from the B-Tree
		mutationHandler.elementRemoved(
				mContext.getDocumentCode(structuralInfo.getDocumentOid()),
				getNSNameCode(),
				getNSName(),
				getNodeIdentification(),
				(PAttrMapImpl) getAttributes(), 
				thisHDChild
				);
	}

	/**
	 *  Deindex an attribute
	 */
	public void deindexAttrValue(final PAttrImpl attr) throws DOMException, PDOMException {
		// The attribute is keyed by document code, the element's node identification, the
		// element's name code and the attribute's namespace-qualified name.
		getDataServer().getMutationHandler().attrRemoved(
				mContext.getDocumentCode(structuralInfo.getDocumentOid()),
				getNodeIdentification(), // B-tree id (general)
				getNSNameCode(), // elt family (for it text is relevant)
				Path.makeNSName(
						attr.getNamespaceURI(), // XML id (for the path)
						attr.getLocalName()), // XML id (for the path)
				attr.getNodeValue());
	}

	/**
	 *  Index an attribute value
	 */
	public void indexAttrValue(String attrName, String namespaceURI, 
			short nsNameCode, PAttrImpl oldAttrValue) throws PDOMException
	{
		// get document code
		int mDocumentCode = mContext.getDocumentCode(structuralInfo.getDocumentOid());
		
		// remove the old attribute value, if any
		if (oldAttrValue != null)
			getDataServer().getMutationHandler().attrRemoved(
				mDocumentCode,
				getNodeIdentification(),
				getNSNameCode(),  
				namespaceURI,
				oldAttrValue.getValue());

		// if the added attribute is not a namespace definition
		// which is impossible to index since xmlns have no value
		String localName = Path.extractLocalName(namespaceURI);
		// Any local name beginning with "xmlns" is skipped, not only "xmlns" itself; the old value
		// has already been removed either way.
		if (! localName.startsWith("xmlns"))
		{
			// index the new attribute value
			getDataServer().getMutationHandler().attrInserted(
				mDocumentCode,
				new OrdpathNodeIdentification(oid, getOrdpath()),
				getNSName(),
				nsNameCode,
				namespaceURI,
				attrName);
		}
		// ELSE - cannot index xmlns... since no value!
	}
	
	/**
	 * Insert before another element - create the internals, and call index handler for new child.
	 * @param ins vars to hold all necessary process intermediate values. See NodeInsertionContext 
	 *  to know more.
	 */
	@Override
	public void insertBefore(final NodeInsertionContext ins) throws DOMException, PDOMException {
		// The structural insert runs first so the child has its place among the children before
		// the index is told about it.
		super.insertBefore(ins);
		indexNewChild(ins);
	}

	/**
	 * Index the new child (called after internal part of inserting a child).
	 * @param ins the context for child insertion.
	 * @throws PDOMException 
	 * @throws DOMException 
	 */
	private void indexNewChild(final NodeInsertionContext ins) throws DOMException, PDOMException {
		
			// Insert the child into Btree
		
			// Element or Text or CDATA
			
			final short newChildType = ins.getNewChild().getNodeType();

			// Only elements are always indexed; text and CDATA are indexed only when full-text
			// indexing is on, and other node types are not indexed.
			switch (newChildType) {

			case Node.ELEMENT_NODE:
				getDataServer().getMutationHandler().elementInserted(ins);
				break;
				
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				if (mContext.isFTIndexed()) {
					getDataServer().getMutationHandler()
						.textInserted(getOrdpath(), ins.getNewParentElement(), 
								ins.getNewChild().getNodeData().getNodeValue());
				}
				break;
				
				default: break;
			}
		}

	/**
	 * Return the namespace name code in Doc-space dictionary (if any) of this element 
	 * @throws PDOMException 
	 */
	private short getNSNameCode() throws PDOMException  {
		// -1 means the code has not been looked up yet; once found, it stays cached for the life
		// of this object.
		if (nsNameCode == -1)
			nsNameCode = mContext.getNSNamesDictionary().getCode(getNSName());
		return nsNameCode;
	}
	
	/**
	 * Appends an existing node to the children list.
	 */
	@Override
	public void appendChild(final NodeInsertionContext ins)
			throws DOMException, PDOMException {
		// Append the child
		super.appendChild(ins);

		indexNewChild(ins);
	}

	/**
	 * To overload the most heavyweight (and lowest-level) method (for safety features). 
	 */
	@Override
	public void setElementName(final String strNewName) throws UnsupportedOperationException {
		// Renaming is rejected, which also keeps the cached nsNameCode and the existing index
		// entries in line with the element name.
		throw new UnsupportedOperationException("This operation is not supported (not implemented) in indexed mode");
	}

	@Override
	protected PAttrMapData getNewAttrMapData(final DataPage cep, final long oid, long offset) {
		// An indexed element always gets an indexed attribute map, so attribute changes also reach
		// the index.
		return new PIndexedAttrMapData(cep, oid, offset);
	}

	public void removeDecoratorAttribute(final DecoratorAttribute toRemove)
			throws PDOMException {
		
		// The index entry is removed whether or not the name is in the set; marking the page
		// changed makes the shrunken set reach disk through write.
		getDataServer().getMutationHandler().attrRemoved(
				getNodeIdentification(), toRemove.getNSName());

		//-if there is possibly an attribute in set for removal
		if (null != mDecoratorSet)
			// Forget the 'value'
			mDecoratorSet.remove(mContext.getNSNamesDictionary()
				.getCode(toRemove.getNSName()));

		// Means page has to be saved eventually
		dataPage.setHasChanged();
	}

	@Override
	public void addDecoratorAttribute(final DecoratorAttribute toAdd)
			throws IllegalArgumentException, IndexOutOfBoundsException,
			PDOMException {
		// The document code is taken from this element's own document.
		addDecoratorAttribute(toAdd, mContext.getDocumentCode(structuralInfo.getDocumentOid()));
	}

	@Override
	public void addDecoratorAttribute(final DecoratorAttribute toAdd, int documentCode)
	throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		
		// If the decorator attribute name is valid
		if (! Path.extractLocalName(toAdd.getNSName()).startsWith("xmlns") )
		{
			// get the attribute value
			String attributeValue = toAdd.getAttributeValue();
			
			// check if the decorator attribute name is incompatible with any
			// other standard attribute name
			String attributeURI = Path.extractNSUri(toAdd.getNSName()) ;
			// A decorator may not share a name with a regular attribute; a null value is a removal
			// request, so it gets its own message.
			String attributeLocalName = Path.extractLocalName(toAdd.getNSName()) ;
			if (null != getAttributes().getNamedItemNS(attributeURI,attributeLocalName))
			{
				// If it's just a remove attribute request
				if (attributeValue == null) 
				{
					throw new PDOMException(CAUSE.USAGE,
							"The attribute named '" + toAdd.getNSName() + "' is not a decorator attribute.");
				} 
				else 
				{
					throw new PDOMException(CAUSE.USAGE,
							"An attribute named '" + toAdd.getNSName() + "' already exists for that element.");
				}
			}
			
			// get corresponding name code
			// create the attribute name if it not exists
			final short attrNameCode = 
				mContext.getNSNamesDictionary().insertName(toAdd.getNSName());
			
			// if already attribute in the index
			if (mContext
					.getIndexStorage()
					.getStructuralIndex().hasAttribute(
						new OrdpathNodeIdentification(oid, getOrdpath()), 
						attrNameCode)) {
				// remove its old str val
				getDataServer().getMutationHandler().attrRemoved(
						new OrdpathNodeIdentification(oid, getOrdpath()),
						toAdd.getNSName());

				//-if there is an attribute in set for removal
				if (null != mDecoratorSet)
					// Forget the 'value'
					mDecoratorSet.remove(attrNameCode);
			}
			
			// Means the method is in add/merge mode, otherwise nothing to be added
			if (null != attributeValue)
			{
				// put the attribute name into the set containing only the decorator names
				getDataServer().getMutationHandler().attrInserted(
						documentCode,
						new OrdpathNodeIdentification(oid, getOrdpath()),
						getNSName(),
						attrNameCode,
						toAdd.getNSName(),
                        attributeValue);

				// The set is created lazily; null means no decorators, and every reader checks for
				// null.
				if (null == mDecoratorSet)
					initDecoratorSet();
				// A set keeps each name code once, even if the same decorator is added repeatedly.
				mDecoratorSet.add(attrNameCode);
			}
  
			// Means page has to be saved eventually
			dataPage.setHasChanged();
		}		
		
	}

	/**
	 * Create the decorator set.
	 */
	private void initDecoratorSet() {
		mDecoratorSet = new HashSet<Short>();
	}

	/**
	 * Read from file.
	 * @throws PDOMException 
	 */
	@Override
	public void read(final ByteBuffer buffer) throws PDOMException {
		//-call super's (read code then attr code then children)
		super.read(buffer);

		// Read decorator related attr codes
		final int attrCount = VariableLengthNumber.readInt(buffer);

		//-if there is at least one -> create the (empty) set
		if (0 < attrCount)
			initDecoratorSet();
		// Must mirror write: a variable-length count, then one 2-byte code per decorator; with a
		// count of 0 the set stays null.
		for (int i = 0; i < attrCount; ++i)
			mDecoratorSet.add(buffer.getShort());

	}

	/**
	 * Write to file.
	 * @throws PDOMException 
	 */
	@Override
	public void write(final ByteBuffer buffer) throws PDOMException {
		//-call super (first the code then the attr code, then children)
		super.write(buffer);

		// Layout is the count, then the codes in set iteration order; read does not depend on that
		// order.
		int attrCount;
		try {
			// Write the variable size integer size of the decorator attribute set
			attrCount = (null != mDecoratorSet)? mDecoratorSet.size() : 0;
			VariableLengthNumber.write(buffer, attrCount);
		} catch (final IOException e) {
			throw new PDOMException(CAUSE.PERSISTENCY, "Problem when writing element data", e);
		}

		// Write decorator indexed attributes code (short id)
		if (null != mDecoratorSet)
			for (final Iterator<Short> it = mDecoratorSet.iterator(); it.hasNext();)
				buffer.putShort(it.next());
	}

	/**
	 * Size of data in a page for that class's instance
	 * @throws PDOMException in case of indexation problem
	 */
	@Override
	public int getByteCount() throws PDOMException {
		//-size from super (code and codes)
		int nSize = super.getByteCount();
		
		//-plus the variable-length count and 2 bytes per decorator code
		final int attrCount = (null == mDecoratorSet)? 0 : mDecoratorSet.size();
		// Must match what write emits, e.g. with 3 decorators: the encoded length of 3 plus 6
		// bytes.
		nSize += VariableLengthNumber.getByteCount(attrCount) + (2 * attrCount);

		return nSize;
	}

	
	@Override
	public DecoratorAttribute[] getDecoratorAttributes() throws PDOMException {
		// Values come from the structural index through the attribute value dictionary's reverse
		// map; array order follows set iteration, not insertion.
		DecoratorAttribute[] attributes = new DecoratorAttribute[
		    (null == mDecoratorSet)? 0 : mDecoratorSet.size()];

		if (attributes.length > 0) {
			final Map<Integer, String> avd = 
				mContext.getAttributeValuesDictionary().getReverseMap();
			int i =0;
			for (final Short code : mDecoratorSet) {
				final AttributeAsCodes att = mContext
					.getIndexStorage().getStructuralIndex()
					.getAttribute(getNodeIdentification(), code);
				attributes[i++] = new DecoratorAttribute(
					mContext.getNSNamesDictionary().getName(
						att.getNSNameCode()), avd.get(att.getValueCode()));
			}
		}
		return attributes;
	}

	/**
	 * Set an attribute.
	 * @throws PDOMException 
	 * @throws DOMException 
	 */
	@Override
	public void setAttribute(final String attrName, final String attrValue) throws DOMException, PDOMException {
		// get corresponding name code
		final short attrNameCode =
			mContext
				.getNSNamesDictionary().getCode(
					Path.makeNSName(null, attrName));
		
		// if decorator attribute (= attribute set by the user)
		if (null != mDecoratorSet && mDecoratorSet.contains(attrNameCode))
			throw new PDOMException(CAUSE.USAGE, "A decorator attribute named '" + attrName + "' already exists for that element.");
		
		// A regular attribute without namespace may not reuse a decorator's name, the mirror of
		// the check in addDecoratorAttribute.
		super.setAttribute(attrName, attrValue);
	}

	
	/**
	 * Set an attribute.
	 * @throws PDOMException 
	 */
	@Override
	public void setAttributeNS(final String namespaceURI, final String localName, final String value) throws PDOMException {
		// get corresponding name code
		final short attrNameCode =
			mContext
				.getNSNamesDictionary().getCode(
					Path.makeNSName(namespaceURI, localName));
		
		// if decorator attribute (= attribute set by the user)
		if (null != mDecoratorSet && mDecoratorSet.contains(attrNameCode))
			throw new PDOMException(CAUSE.USAGE, "A decorator attribute named '" + Path.makeNSName(namespaceURI, localName) + "' already exists for that element.");
		
		// Same rule as setAttribute, with the name built from the namespace URI and local name.
		super.setAttributeNS(namespaceURI, localName, value);
	}	

}
