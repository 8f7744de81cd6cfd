package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.addons.decorator.DecoratorAttribute;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.CachingPAttrMapImpl;
import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PChildNodeListImpl;
import com.briviza.pdom.impl.PNameListImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.NodeArrayList;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.Validator;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element data. 
 * <p>
 * <b>On disk format:</b><p>
 * <ul>
 * <li>Node header flags :					(size: 1)
 * <li>TagNameCode :						(size: 2)
 * <li>{@link #namespaceUriCode} :			(size: variable)
 * <li>{@link #structuralInfo} :				(size: variable)
 * <li>{@link #childNodeOidTypeList} :		(size: variable)
 * <li>{@link #attrMapOid} :					(size: variable)
 * </ul>
 * </p>
 *  
 */
public class PElementData extends PParentNodeData
{
	/**
	 * Read once at class load from the "delta-child-oid" property (default true). writeChildOid,
	 * readChildOid and getChildByteCount all branch on it, so data written under one setting
	 * cannot be read back under the other.
	 */
	public static final boolean DEV_STORE_DELTA_CHILD_OIDS;
	static
	{
		boolean result = Boolean.parseBoolean(PrefixedProperties.getSystemProperty("delta-child-oid","true"));
		DEV_STORE_DELTA_CHILD_OIDS = result;
	}

	/** Tells if some linked namespace data has not been read yet **/
	private static final int NAMESPACE_NOT_READ_YET = -2;

	/** <b>Transient value. default value is -1. </b> */
	private short namespaceUriCode = -1; // if -1 then null namespace uri - valid transient value: -1

	/** Tag name code */
	private short tagNameCode = -1; // if -1 then null tag name - valid transient value: -1

	protected PAttrMapData attrMap;

	/**
	 * Oid of the attr map. <b>Transient value, default value is -1</b>
	 * <br>
	 * 	<tt>attrMapOid = -1</tt> means that the current element has no attribute.
	 */
	private long attrMapOid = -1;

	protected static final int ELEMENT_NAME_SIZE = 2;

	// Toggle
	private static final boolean DEV_USE_VARIABLE_LENGTH_FOR_ATTR_MAP_OID = true;

	/**
	 * One flags byte plus the two-byte tag name code (ELEMENT_NAME_SIZE).
	 */
	private static final int ELEMENT_HEADER_SIZE = 3;

	/**
	 * Sentinel compared by identity in read(). Only that constructor sets it, and read() replaces
	 * it before reading children.
	 */
	private static final NodeArrayList CHILD_OID_TYPE_LIST_NOT_READ_YET = null;

	private static final long ATTR_MAP_NOT_READ_YET = -2;

	/** Creates a new empty element, which will have no parent */
	public PElementData(DataPage dataPage, short namespaceUriCode, short tagNameCode, StructuralInfo info)
	{
		super(dataPage, -1, info);
		this.tagNameCode = tagNameCode;
		this.namespaceUriCode = namespaceUriCode;

		setupByteCount();
	}

	/**
	 * Counts the header and the optional namespace and attr map fields. The structural info and
	 * the children are not counted here.
	 */
	private void setupByteCount()
	{
		// Adds the header size
		byteCount = ELEMENT_HEADER_SIZE;

		// namespace
		if (namespaceUriCode != -1)
		{
			byteCount += VariableLengthNumber.getByteCount(namespaceUriCode);
		}

		// attr map
		if (attrMapOid != -1)
		{
			// Counted as the delta from the parent oid, matching what write() emits. This needs
			// structuralInfo to hold the parent oid already.
			byteCount += VariableLengthNumber.getByteCount(attrMapOid - structuralInfo.getParentOid());
		}
	}

	/**
	 * Constructor used to create the correct Data object type (used by superclasses only)
	 * @param dataPage
	 */
	public PElementData(DataPage dataPage, long oid, boolean namespaceNotReadYet, boolean attrMapNotReadYet, boolean childrenNotReadYet)
	{
		// The flags come from the node header byte. Each flag sets a sentinel that makes read()
		// consume the matching optional field. A field whose flag is false keeps its "absent"
		// default.
		super(dataPage, oid);
		if (namespaceNotReadYet)
			this.namespaceUriCode = NAMESPACE_NOT_READ_YET;

		if (attrMapNotReadYet)
		{
			attrMap = null;
			attrMapOid = ATTR_MAP_NOT_READ_YET;
		}

		if (childrenNotReadYet)
		{
			childNodeOidTypeList = CHILD_OID_TYPE_LIST_NOT_READ_YET;
		}
	}

	/** Creates a new empty element, which will have no parent */
	public PElementData(String namespaceUri, String tagName, DataPage dataPage, StructuralInfo info) throws PDOMException
	{
		// No parent for now
		super(dataPage, -1, info);

		// Add entry in tag names dictionary and save code
		this.namespaceUriCode = getDataServer().getDictionary().insertName(PNameListImpl.emptyIfNull(namespaceUri));
		// The namespace is always inserted (through emptyIfNull), so elements made here always get
		// a namespace code and the namespace flag on write.
		this.tagNameCode = getDataServer().getDictionary().insertName(tagName);

		setupByteCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.data.Data#write(java.nio.ByteBuffer)
	 */
	@Override
	public void write(ByteBuffer buffer) throws PDOMException
	{
		boolean hasNamespace = (namespaceUriCode != -1);
		boolean hasAttr = (attrMapOid != -1);
		// Requires the child list to be loaded. A list still at its not-read sentinel is null
		// here.
		boolean hasChildNodes = (childNodeOidTypeList.size() != 0);

		// Writes the element flags as a byte
		buffer.put(NodeHeader.toByte(getNodeType(), hasNamespace, hasAttr, hasChildNodes));

		// Write the tag name code
		buffer.putShort(tagNameCode);

		// Field order must match read(): namespace, structural info, children, attr map delta. The
		// header flags tell read() which optional fields are present.
		try
		{
			// Write optional namespace uri code
			if (hasNamespace)
				VariableLengthNumber.write(buffer, namespaceUriCode);

			// Write mandatory structural info
			structuralInfo.write(buffer);

			// Write optional children nodes list
			if (hasChildNodes)
				writeChildNodes(buffer);

			// Write optional attributes map Oid
			if (attrMapOid != -1)
				VariableLengthNumber.write(buffer, attrMapOid - structuralInfo.getParentOid());
		}
		catch (IOException e)
		{
			throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * com.briviza.pdom.data.Data#read(java.nio.ByteBuffer)
	 */
	@Override
	public void read(ByteBuffer buffer) throws PDOMException
	{
		// read() starts at the tag name code, so the caller must already have consumed the header
		// flags byte that write() puts first.
		this.byteCount = ELEMENT_HEADER_SIZE;
		// Read tag name
		tagNameCode = buffer.getShort();

		// Read namespace uri
		if (namespaceUriCode == NAMESPACE_NOT_READ_YET)
		{
			namespaceUriCode = VariableLengthNumber.readShort(buffer);
			this.byteCount += VariableLengthNumber.getByteCount(namespaceUriCode);
			// Rejects anything below -1, so the -2 sentinel can never survive as a stored code.
			if (namespaceUriCode < -1)
			{
				// Invalid namespace code read
				throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Invalid namespace uri code read. Source buffer = " + buffer);
			}
		}

		// Read structural info
		structuralInfo.read(buffer);

		// Read children nodes list
		if (childNodeOidTypeList == CHILD_OID_TYPE_LIST_NOT_READ_YET)
		{
			// Resets from the not-read sentinel before reading children, so a later read() does
			// not read them twice.
			childNodeOidTypeList = NodeArrayList.EMPTY_NODE_ARRAY_LIST;
			byteCount += readChildNodes(buffer);
		}

		// Read attribute map oid
		if (attrMapOid == ATTR_MAP_NOT_READ_YET)
		{
			// The attr map oid is stored as a delta from the parent oid, so structuralInfo must
			// already be read here. For example, parent 1000 and stored 5 give oid 1005.
			attrMapOid = VariableLengthNumber.read(buffer) + structuralInfo.getParentOid();
			this.byteCount += VariableLengthNumber.getByteCount(attrMapOid - structuralInfo.getParentOid());
		}
	}

	/*
	 * @see com.briviza.pdom.impl.PNodeImpl#getNodeName()
	 */
	@Override
	public final String getNodeName() throws PDOMException
	{
		return mContext.getTagNamesDictionary().getName(tagNameCode);
	}

	/*
	 * @see com.briviza.pdom.impl.PNodeImpl#getNamespaceURI()
	 */
	@Override
	public final String getNamespaceURI() throws PDOMException
	{
		return PNameListImpl.nullIfEmpty(mContext.getTagNamesDictionary().getName(namespaceUriCode));
	}

	/*
	 * @see com.briviza.pdom.impl.PNodeImpl#getAttributes()
	 */
	@Override
	public final NamedNodeMap getAttributes()
	{
		// A caching map is handed out only when the context is not read-write.
		if (mContext.isReadWrite())
			return new PAttrMapImpl(mContext, attrMapOid, oid);
		return new CachingPAttrMapImpl(mContext, attrMapOid, oid);
	}

	@Override
	public final boolean hasAttributes() throws PDOMException
	{
		// Loads an existing map but never creates one. An element with no map reports false.
		initAttrMap(false);
		return attrMap != null && attrMap.getLength() > 0;
	}

	public final String getNSName() throws PDOMException
	{
		return Path.makeNSName(getNamespaceURI(),
								Validator.getLocalNameFromQualifiedName(getNodeName()));
	}
	/*
	 * @see com.briviza.pdom.impl.PNodeImpl#setElementName(java.lang.String)
	 */
	@Deprecated
	public void setElementName(String tagName) throws UnsupportedOperationException, PDOMException
	{
		// byteCount is left unchanged because the tag name code always takes two bytes.
		tagNameCode = mContext.getTagNamesDictionary().insertName(tagName);
		if (dataPage != null)
			dataPage.setHasChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.impl.PNodeImpl#getChildNodes()
	 */
	@Override
	public final NodeList getChildNodes()
	{
		return new PChildNodeListImpl(mContext, oid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.impl.PNodeImpl#toString()
	 */
	@Override
	public String toString()
	{
		try
		{
			return new StringBuffer("type=").
				append(PNodeImpl.nodeTypeName(getNodeType())).
				append(" oid=").append(oid).
				append(" ").append(structuralInfo).
				append(" byte-count=").append(byteCount).
				append(" children-count=").append(childNodeOidTypeList.size()).
				append(" attributes-count=").append(0).
				append(" tag-name=").append(mContext.getTagNamesDictionary().getName(tagNameCode)).
				append(" namespace-uri=").append(mContext.getTagNamesDictionary().getName(namespaceUriCode)).
				toString();
		}
		catch (PDOMException e)
		{
			throw new PDOMRuntimeException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.impl.PNodeImpl#getNodeType()
	 */
	@Override
	public final short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.data.PParentNodeData#writeChildOid(java.nio.ByteBuffer, long)
	 */
	@Override
	protected final void writeChildOid(ByteBuffer buffer, long childOid) throws IndexOutOfBoundsException, PDOMException
	{
		if (DEV_STORE_DELTA_CHILD_OIDS)
		{
			try
			{
				// Stores the child oid relative to this element. For example, child 1050 under
				// element 1000 is written as 50.
				VariableLengthNumber.write(buffer, childOid - oid);
			}
			catch (IOException e)
			{
				throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
			}
		}
		else
			super.writeChildOid(buffer, childOid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.data.PParentNodeData#readChildOid(java.nio.ByteBuffer)
	 */
	@Override
	protected final long readChildOid(ByteBuffer buffer)
	{
		if (DEV_STORE_DELTA_CHILD_OIDS)
		{
			return oid + VariableLengthNumber.read(buffer);
		}
		else
			return super.readChildOid(buffer);
	}

	@Override
	protected final long getChildByteCount(long childOid)
	{
		if (DEV_STORE_DELTA_CHILD_OIDS)
		{
			// Must stay in step with writeChildOid, because the same delta is what gets written.
			return VariableLengthNumber.getByteCount(childOid - oid) + 1;
		}
		else
			return super.getChildByteCount(childOid);
	}

	public final long getAttrMapOid()
	{
		return attrMapOid;
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws PDOMException
	{
		initAttrMap(true);
		attrMap.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.impl.PNodeImpl#setAttribute(java.lang.String, java.lang.String)
	 */
	public void setAttribute(String name, String value) throws DOMException, PDOMException
	{
		initAttrMap(true);
		attrMap.setAttribute(name, value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.impl.PNodeImpl#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) throws DOMException, PDOMException
	{
		initAttrMap(false);
		if (attrMap != null)
			attrMap.removeAttribute(name);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.impl.PNodeImpl#removeAttributeNS(java.lang.String, java.lang.String)
	 */
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException, PDOMException
	{
		initAttrMap(false);
		if (attrMap != null)
			attrMap.removeAttributeNS(namespaceURI, localName);
	}

	/**
	 * Lazily loads the map from attrMapOid. With create set, it also allocates one on a non-full
	 * ATTR_MAP page and owns it from then on.
	 */
	public final void initAttrMap(boolean create) throws PDOMException
	{
		if (attrMapOid != -1 && attrMap == null)
		{
			attrMap = (PAttrMapData)getDataServer().getData(attrMapOid);
		}

		if (attrMap == null && create)
		{
			DataPage newPage = getDataServer().getOrCreateNonFullPage(DataPage.Type.ATTR_MAP);
			attrMap = getNewAttrMapData(newPage, structuralInfo.getDocumentOid(), oid);
			// byteCount tracks the encoded size of the old delta. That size is subtracted before
			// the new oid replaces it.
			if (attrMapOid != -1)
				byteCount -= VariableLengthNumber.getByteCount(attrMapOid - structuralInfo.getParentOid());
			attrMapOid = newPage.add(attrMap);
			byteCount += VariableLengthNumber.getByteCount(attrMapOid - structuralInfo.getParentOid());
			setHasChanged();
		}
	}

	protected PAttrMapData getNewAttrMapData(DataPage dataPage, long documentOid, long elementOid)
	{
		return new PAttrMapData(dataPage, documentOid, elementOid);
	}

	/**
	 * Keeps byteCount in step by swapping the old delta's encoded size for the new one. The parent
	 * oid must be set before calling.
	 */
	public final void setAttrMapOid(long attrMapOid)
	{
		if (this.attrMapOid != -1)
			byteCount -= VariableLengthNumber.getByteCount(this.attrMapOid - structuralInfo.getParentOid());
		this.attrMapOid = attrMapOid;
		byteCount += VariableLengthNumber.getByteCount(this.attrMapOid - structuralInfo.getParentOid());
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PParentNodeData#remove()
	 */
	@Override
	public void remove() throws PDOMException
	{
		attrMap = null;
		if (attrMapOid != -1)
		{
			// Frees the attr map record on its own page before the element itself is removed.
			getDataServer().getData(attrMapOid).dataPage.remove(attrMapOid);
		}
		super.remove();
	}
	
	public void addDecoratorAttribute(DecoratorAttribute attribute) throws IllegalArgumentException,
			IndexOutOfBoundsException, PDOMException
	{
	}

	public void addDecoratorAttribute(DecoratorAttribute attribute, int index)
			throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException
	{
	}

	public DecoratorAttribute[] getDecoratorAttributes() throws PDOMException
	{
		return null;
	}
}
