package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.DataServer;
import com.briviza.pdom.impl.ArrayNamedNodeMap;
import com.briviza.pdom.impl.PAttrImpl;
import com.briviza.pdom.util.StringEncoder;
import com.briviza.pdom.util.Validator;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;

/**
 * Contains the persistent representation of one or several
 * {@link org.w3c.dom.Attr Attr} objects.
 */
public class PAttrMapData
extends StorableData {
	/** Size of the attributes count field. */
	protected final static int ATTRIBUTE_COUNT_SIZE = 1;
	/** The attributes header element static size. Elements are:
	 * <ul>
	 *   <li>attr name code (short)</li>
	 *   <li>attr value codes - compressed numbers</li>
	 * </ul>
	 * This does not count the variable byte size of the attribute names/values.
	 */
	protected final static int ATTRIBUTE_HEADER_STATIC_SIZE = 2;
	/** Size of the attr name oid. */
	protected final static int ATTRIBUTE_NAME_SIZE = 2;
	/*
	 * Whether or not the implementation should check the buffer size when reading/writing
	 */
	private static final boolean DEV_CHECK_BUFFER_SIZE = false;
	
	// special value marking attributes that have not been read yet.
	private static final ArrayNamedNodeMap<PAttrImpl> ATTRIBUTES_NOT_READ_YET = null;

	/** oid of the element holding the attributes. */
	protected long elementOid;

	/** oid of the document holding the element. */
	private long documentOid;
	
	/** The attributes of the element. */
	protected ArrayNamedNodeMap<PAttrImpl> attributes = ArrayNamedNodeMap.EMPTY_MAP;
	
	/**
	 * Creates a PAttributes instance with the given document oid and the
	 * elementOid (the oid of the PElement this element is located into).
	 * @param attrMapPage page holding this data.
	 * @param documentOid oid of the document the element belongs to.
	 * @param elementOid oid of the PElement this PAttributes belongs to.
	 */
	public PAttrMapData(DataPage<StorableData> attrMapPage, long documentOid, long elementOid) {
		super(attrMapPage);
		this.elementOid = elementOid;
		this.documentOid = documentOid;
		//count (byte size); attributes are added to the byte count when set
		this.byteCount = ATTRIBUTE_COUNT_SIZE;
	}

	
	//The following methods are used for server methods, etc ...
	/**
	 * 
	 * @see com.briviza.pdom.data.AbstractData#write(java.nio.ByteBuffer)
	 */
    	@Override
	public final void write(ByteBuffer byteBuffer) throws PDOMException {
		//write the element Oid
		try {
			// Layout: element oid and document oid as variable-length numbers, one count byte,
			// then each attribute. byteCount leaves out the two oids; getByteCount adds them back.
			VariableLengthNumber.write(byteBuffer, elementOid);
			VariableLengthNumber.write(byteBuffer, documentOid);
		} catch (IOException e) {
			throw new PDOMException(
					mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
					"Could not write a variable length int", e);
		}
		// The count is one byte, read back signed, so at most 127 attributes round-trip.
		int count = attributes.getLength();
		//write the number of attrs
		byteBuffer.put((byte)count);
		//now write these attributes
		for (int i = 0; i < count; i++) {
			writeAttr(attributes.item(i), byteBuffer);
		}
	}

    /**
     * Maps are read whole by read(), which finds its own length.
     */
    @Override
    public final int readByteCount(ByteBuffer byteBuffer) {
		//This should never be called.
		throw new AssertionError("This method should never be called");
	}

	/**
	 * 
	 * @see com.briviza.pdom.data.AbstractData#read(java.nio.ByteBuffer)
	 */
    	@Override
	public final void read(ByteBuffer byteBuffer) {
		// Note: it is really important to read the exact number of bytes.
		int tmp = byteBuffer.position();
		// read must consume exactly what write produced, because the next record starts right
		// after it.
		elementOid = VariableLengthNumber.read(byteBuffer);
		documentOid = VariableLengthNumber.read(byteBuffer);
		
		//next byte is the number of attributes.
		byte byteLen = byteBuffer.get();
		// A count of zero or less keeps the shared empty map, which must not be edited;
		// enableAttributesUpdate swaps it out before any change.
		if (0 < byteLen) {
			attributes = new ArrayNamedNodeMap<PAttrImpl>(byteLen, (short) 2);
			for (int i = 0; i < byteLen; i++) {
				PAttrImpl attr = readAttr(byteBuffer);
				attr.setElementOid(elementOid);
				attr.setDocumentOid(documentOid);
				attributes.add(attr);
			}
		}
		else
			attributes = ArrayNamedNodeMap.EMPTY_MAP;

		// Only the count byte and attributes stay in byteCount; e.g. 2 + 3 oid bytes, 1 count byte
		// and 10 attribute bytes give 16 - 5 = 11.
		byteCount = byteBuffer.position() - tmp;
		byteCount -= (VariableLengthNumber.getByteCount(elementOid) + VariableLengthNumber.getByteCount(documentOid));
	}
	
	/**
	 * Returns the attributes read from this Data.
	 * @param oid 
	 */
	public final synchronized ArrayNamedNodeMap<PAttrImpl> decode(long oid, DataServer dataServer) {
		// The parameters are not used; the field itself is returned.
		return attributes;
	}
	
	/**
	 * Returns the number of attributes.
	 */
	public final int getLength() {
		return attributes.getLength();
	}

	/**
	 * Retrieves an attribute value by name.
	 * @param name name of the attribute to be got.
	 * @return returns the value of the attribute.
	 */
	public final String getAttribute(String name) {
		// A missing attribute yields "" rather than null, as DOM getAttribute specifies.
		return attributes != null && attributes.getNamedItem(name) != null ? attributes.getNamedItem(name).getValue() : "";
	}
	
	/**
	 * Retrieves an attribute node by name.
	 * @param name name of the attribute to be got.
	 * @return returns the attribute node.
	 */
	public final PAttrImpl getAttributeNode(String name) {
		return attributes.getNamedItem(name);
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#item(int)
	 */
	public final PAttrImpl getAttribute(int index) {
		return attributes.item(index);
	}

	/**
	 * Retrieves an attribute value by its localName and namespaceURI.
	 * @param namespaceURI namespace of the attribute to be got.
	 * @param localName localName of the attribute to be got.
	 * @return returns the value of the attribute.
	 */
	public final String getAttributeNS(String namespaceURI, String localName) {
		// A missing attribute yields "", matching getAttribute.
		String result = "";
		if (attributes.getLength() != 0 && attributes.getNamedItemNS(namespaceURI, localName) != null)
			result = ((Attr)attributes.getNamedItemNS(namespaceURI, localName)).getValue();
		return result;
	}

	/**
	 * Tells whether or not an attribute with a given name exists in this
	 * element.
	 * @param name name of the attribute to be looked for.
	 * @return true if the named attribute exists or false if not.
	 */
	public final boolean hasAttribute(String name) {
		boolean result = false;
		if (attributes.getNamedItem(name) != null)
			result = true;
		return result;
	}

	/**
	 * Tells whether or not an attribute with a given name exists in this
	 * element.
	 * @param namespaceURI namespace of the attribute to be looked for.
	 * @param localName name of the attribute to be looked for.
	 * @return true if the named attribute exists or false if not.
	 */
	public final boolean hasAttributeNS(String namespaceURI, String localName) {
		boolean result = false;
		if (attributes.getNamedItemNS(namespaceURI, localName) != null)
			result = true;
		return result;
	}

	public final PAttrImpl getAttributeNodeNS(String namespaceURI, String localName) {
		PAttrImpl result;
		if (attributes.getLength() != 0)
			result = attributes.getNamedItemNS(namespaceURI, localName);
		else
			result = null;
		return result;
	}
	
	/**
	 * @param namespaceURI
	 * @param qualifiedName
	 * @param value
	 */
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
	throws PDOMException {
		// Marks the page dirty and makes the map modifiable before any lookup or removal.
		setHasChanged();
		enableAttributesUpdate();
		PAttrImpl oldAttr = attributes.getNamedItemNS(namespaceURI,
				Validator.getLocalNameFromQualifiedName(qualifiedName));
		
		if (oldAttr != null) {
			// Removing first subtracts the old attribute's bytes, so byteCount does not count the
			// name twice.
			removeAttributeNS(namespaceURI, Validator.getLocalNameFromQualifiedName(qualifiedName));
		}
		// The attribute is built by the DataServer, which supplies the name and namespace codes
		// that getAttrByteCount sizes.
		PAttrImpl newAttr = getDataServer().newPAttrImplNS(
				documentOid, elementOid, namespaceURI, qualifiedName, value);
		attributes.setNamedItemNS(newAttr);
		byteCount += getAttrByteCount(newAttr);
	}

	/**
	 * Forces the attributes field to be a modifiable ArrayNamedNodeMap to be
	 * able to update attributes.
	 */
	private final void enableAttributesUpdate() {
		// EMPTY_MAP is shared, so it is compared by identity and replaced before any edit.
		if (attributes == ArrayNamedNodeMap.EMPTY_MAP)
			attributes = new ArrayNamedNodeMap<PAttrImpl>(0, (short) 2);
	}

	/**
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, String value)
    	throws DOMException, PDOMException {
		// Plain names are stored with an empty namespace URI.
		PAttrImpl attr = attributes.getNamedItem(name);
		setHasChanged();
		enableAttributesUpdate();
		if (attr != null) {
			removeAttribute(name);
		}
		PAttrImpl newAttr = getDataServer().newPAttrImplNS(
				documentOid, elementOid, "", name, value);
		attributes.setNamedItem(newAttr);
		byteCount += getAttrByteCount(newAttr);
	}

	/**
	 * @see com.briviza.pdom.impl.PElementImpl#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) throws DOMException, PDOMException {
		int index = attributes.getIndex(name);
		// A missing name throws NOT_FOUND_ERR; otherwise byteCount drops by what getAttrByteCount
		// gives for the removed attribute.
		if (index != -1) {
			dataPage.setHasChanged();
			byteCount -= getAttrByteCount(attributes.removeNamedItem(name));
		}
		else {
			throw new DOMException(
					DOMException.NOT_FOUND_ERR,
					"The attribute " + name + " does not exist and cannot be removed.");
		}
	}

	/**
	 * @see com.briviza.pdom.impl.PElementImpl#removeAttributeNS(java.lang.String, java.lang.String)
	 */
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException, PDOMException {
		int index = attributes.getIndexNS(namespaceURI, localName);
		if (index != -1) {
			dataPage.setHasChanged();
			byteCount -= getAttrByteCount(attributes.removeNamedItemNS(namespaceURI, localName));
		}
		else {
			throw new DOMException(
					DOMException.NOT_FOUND_ERR,
					"The attribute with namespace " + namespaceURI +
					"and local name " + localName + " does not exist in this element and cannot be removed.");
		}
	}

	/**
	 * Per attribute: name code as a 2-byte short, namespace code and value length as
	 * variable-length numbers, then the UTF bytes; readAttr and getAttrByteCount must match this
	 * order.
	 */
	private final void writeAttr(PAttrImpl pAttr, ByteBuffer byteBuffer) throws PDOMException {
		byteBuffer.putShort(pAttr.getNameCode());
		try {
			VariableLengthNumber.write(byteBuffer, pAttr.getNamespaceURICode());
			
			//First, encode the value if not already done
			if (pAttr.getEncodedValue() == null)
				try {
					pAttr.setEncodedValue(mContext.getUtfEncoder().encodeUTF(pAttr.getValue()));
				} catch (CharacterCodingException e) {
					throw new PDOMException(
							mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
							"Could not encode value=" + pAttr.getValue(), e);
				}
			//Then, write it into the buffer
			else
				pAttr.getEncodedValue().rewind();
			
			VariableLengthNumber.write(byteBuffer, pAttr.getEncodedValue().remaining());
		} catch (IOException e) {
			throw new PDOMException(
					mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
					"Could not write a variable length int", e);
		}
		
		//Lastly, we place the encoded value to the byte[]
		byteBuffer.put(pAttr.getEncodedValue());
	}

	private final PAttrImpl readAttr(ByteBuffer byteBuffer) {
		short nameCode = byteBuffer.getShort();
		short namespaceCode = VariableLengthNumber.readShort(byteBuffer);
		int length = VariableLengthNumber.readInt(byteBuffer);
		ByteBuffer encodedValue;
		// Empty values share one constant buffer instead of allocating.
		if (length == 0)
			encodedValue = StringEncoder.EMPTY_BYTE_BUFFER;
		else {
			int oldLimit = byteBuffer.limit();
			// The limit is narrowed so put copies only this value's bytes, then restored so the
			// next attributes stay readable.
			byteBuffer.limit(byteBuffer.position() + length);
			encodedValue = ByteBuffer.allocate(length);
			encodedValue.rewind();
			encodedValue.put(byteBuffer);
			byteBuffer.limit(oldLimit);
			encodedValue.rewind();
		}
		
		return new PAttrImpl(
				documentOid, elementOid,
				mContext,
				nameCode, namespaceCode,
				encodedValue);
	}

	/**
	 * Sizes the same fields writeAttr writes, and caches the encoded value as a side effect; e.g.
	 * 4 UTF bytes, with one byte each for namespace code and length, cost 2 + 1 + 4 + 1 = 8.
	 */
	private final int getAttrByteCount(PAttrImpl attr) throws PDOMException {
		if (attr.getEncodedValue() == null)
			try {
				attr.setEncodedValue(mContext.getUtfEncoder().encodeUTF(attr.getValue()));
			} catch (CharacterCodingException e) {
				throw new PDOMException(
						mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
						"Could not encode attribute value=" + attr.getValue(), e);
			}
		//An element tells how many attributes it has, then
		//all the information about their name code, namespace code, and values are
		//written.
		int result = ATTRIBUTE_NAME_SIZE
			+ VariableLengthNumber.getByteCount(attr.getNamespaceURICode())
			+ attr.getEncodedValue().limit()
			+ VariableLengthNumber.getByteCount(attr.getEncodedValue().limit());
		return result;
	}
	
	@Override
	public String toString() {
		return "element-oid="+elementOid + " " + super.toString();
	}
	
	protected final PAttrImpl getAttributeNode(String namespaceURI, String name) {
		PAttrImpl result;
		if (null == namespaceURI)
			result = getAttributeNode(name);
		else
			result = getAttributeNodeNS(namespaceURI, name);
		return result;
	}
	
	/**
	 * @see com.briviza.pdom.data.PNodeData#getByteCount()
	 */
    	@Override
	public int getByteCount() throws PDOMException {
		// The oids are added here because read subtracts them from byteCount.
		return VariableLengthNumber.getByteCount(elementOid)
			+ VariableLengthNumber.getByteCount(documentOid)
			+ super.getByteCount();
	}
}
