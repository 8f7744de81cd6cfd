package com.briviza.pdom.ds;

import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.Dictionary;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * DTD fragment storage in pages
 * 
 */
public final class DTDFragmentStorage implements Readable, Writable {

	/**
	 * Default namespace id.
	 */
	public static final String	DEFAULT_NAMESPACE	= "";
	/**
	 * CDATA value constraint.
	 */
	public static final String	CDATA_ATTR_TYPE		= "CDATA";
	/**
	 * ID value constraint.
	 */
	public static final String	ID_ATTR_TYPE		= "ID";
	/**
	 * IDREF value constraint.
	 */
	public static final String	IDREF_ATTR_TYPE		= "IDREF";
	/**
	 * IDREFS value constraint.
	 */
	public static final String	IDREFS_ATTR_TYPE	= "IDREFS";
	/**
	 * NMTOKEN value constraint.
	 */
	public static final String	NMTOKEN_ATTR_TYPE			= "NMTOKEN";
	/**
	 * NMTOKENS value constraint.
	 */
	public static final String	NMTOKENS_ATTR_TYPE			= "NMTOKENS";
	/**
	 * ENTITY value constraint.
	 */
	public static final String	ENTITY_ATTR_TYPE			= "ENTITY";
	/**
	 * ENTITIES value constraint.
	 */
	public static final String	ENTITIES_ATTR_TYPE		= "ENTITIES";
	
	// the map of (document code, element namespace code) to ID attribute namespace code
	private final Map<DocumentCodeElementCode,Short> mElementNSCodeToAttributeNSCodeMap = new HashMap<DocumentCodeElementCode, Short>();

	// the ns-names dictionary the element and attribute codes come from
	private final Dictionary mNSNamesDictionary;

	/**
	 * @param nsNamesDictionary
	 *          the ns-names dictionary the element and attribute codes come from.
	 */
	public DTDFragmentStorage(Dictionary nsNamesDictionary) {
		mNSNamesDictionary = nsNamesDictionary;
	}
		
	
	/**
	 * Bytes per written entry: int document code (4) + short element code (2) + short attribute
	 * code (2) = 8.
	 */
	private static final int ELEMENT_TO_ATTRIBUTE_ENTRY_SIZE=8;
			
	/**
	 * Map key pairing a document code with an element namespace code. Two keys are equal only when
	 * both codes match.
	 */
	private final class DocumentCodeElementCode {
		
		final short mElementCode;
		final int   mDocumentCode;
		
		protected DocumentCodeElementCode( int documentCode, short elementCode ){
			this.mElementCode= elementCode;
			this.mDocumentCode = documentCode;
		}
		
		protected short getElementCode(){
			return this.mElementCode;
		}
		
		protected int getDocumentCode(){
			return this.mDocumentCode;
		}
		
		@Override
		public boolean equals( Object obj ){
			if( obj == this ){
				return true;
			}
			else if( obj instanceof DocumentCodeElementCode){
				return (((DocumentCodeElementCode) obj).mDocumentCode == this.mDocumentCode) 
				       && (((DocumentCodeElementCode) obj).mElementCode == this.mElementCode );
			}
			
			return false;
		}
		
		@Override
		public int hashCode(){
			// The sum makes (1, 2) and (2, 1) share a hash. That only crowds buckets, because
			// equals still compares both fields.
			return this.mDocumentCode + this.mElementCode;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.briviza.pdom.ds.Readable#read(java.nio.ByteBuffer)
	 */
	public void read(ByteBuffer bb) {
	  // The leading byte count is read and ignored. The loop consumes entries up to the buffer
	  // limit, so bb must end exactly where this structure ends.
	  readByteCount(bb);
		while (bb.hasRemaining()) {
			final int documentCode = bb.getInt();
			final short elementCode = bb.getShort();
			final short attributeCode = bb.getShort();
			
			// A repeated key keeps the last attribute code read.
			this.mElementNSCodeToAttributeNSCodeMap.put( new DocumentCodeElementCode( documentCode, elementCode ), attributeCode );						
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Readable#readByteCount(java.nio.ByteBuffer)
	 */
	public int readByteCount(ByteBuffer bb) {
		return bb.getInt();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Writable#getByteCount()
	 */
	public int getByteCount() {
		// the byte count for writing
	  return 4 + ELEMENT_TO_ATTRIBUTE_ENTRY_SIZE * this.mElementNSCodeToAttributeNSCodeMap.size(); 
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Writable#setHasChanged()
	 */
	public void setHasChanged() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Writable#notifyFlushed()
	 */
	public void notifyFlushed() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.briviza.pdom.ds.Writable#write(java.nio.ByteBuffer)
	 */	
	public void write(ByteBuffer bb) {
	
		// the byte count
		bb.putInt( this.getByteCount() );
		
		// HashMap order is unspecified. read does not depend on entry order, so any order
		// round-trips.
		for( DocumentCodeElementCode key : this.mElementNSCodeToAttributeNSCodeMap.keySet() ){
			// put document code
			bb.putInt( key.getDocumentCode() );
			
			// put element code
			bb.putShort( key.getElementCode() );
		
			// put attribute code 
			bb.putShort( this.mElementNSCodeToAttributeNSCodeMap.get( key ) );
		}
		
		
	}

	
	/**
	 * Attribute identification management method.
	 * 
	 * @param docCode
	 *          the pdom document code.
	 * @param elementNSCode
	 *          the element namespace code
	 * @param attributeNSCode
	 *          the attribute namespace code
	 * @return true if attribute is an ID type
	 */
	public boolean isIdAttribute( int docCode, short elementNSCode, short attributeNSCode) {

		// An empty map means no ID declarations were recorded, so no attribute can be an ID.
		if( this.mElementNSCodeToAttributeNSCodeMap.size() == 0 ){
			return false;
		}
		
		// A DTD names elements without namespaces, so declarations are kept under the element's
		// local name with an empty namespace; an element in a namespace is looked up under that key.
		final String elementNSName = mNSNamesDictionary.getName( elementNSCode);
		final short declaredElementNSCode = elementNSName == null ? elementNSCode
				: mNSNamesDictionary.getCode( Path.makeNSName( DEFAULT_NAMESPACE, Path.extractLocalName( elementNSName)));
		final Short idAttributeNSCode = this.mElementNSCodeToAttributeNSCodeMap.get( new DocumentCodeElementCode( docCode, declaredElementNSCode) );

		// Only one ID attribute is kept per document and element; a later declaration replaces the
		// earlier one.
		return idAttributeNSCode != null && (idAttributeNSCode.shortValue() == attributeNSCode);
	}

	/**
	 * Add an ID type attribute declaration.
	 * 
	 * @param docCode
	 *          the pdom document code.
	 * @param elementNSCode
	 *          the element namespace code.
	 * @param attributeNSCode
	 *          the attribute namespace code.
	 * @param attrType
	 *          the attribute type.
	 */
	public void addDTDAttributeDeclaration( int docCode, short elementNSCode, short attributeNSCode, String attrType) {
		
		// Only ID declarations are stored; any other attribute type is dropped. The match is
		// case-sensitive.
		if (ID_ATTR_TYPE.equals( attrType )) {
			this.mElementNSCodeToAttributeNSCodeMap.put(new DocumentCodeElementCode(docCode, elementNSCode), attributeNSCode);
		}
	}

}
