package com.briviza.pdom.configuration.indexconfiguration;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.IStructuralIndexConfiguration;
import com.briviza.pdom.configuration.indexconfiguration.binding.AttributeValueCaseInsensitivity;
import com.briviza.pdom.configuration.indexconfiguration.binding.Exclusion;
import com.briviza.pdom.configuration.indexconfiguration.binding.Exclusions;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Wrapper for every structural index configuration data.
 */
public final class StructuralIndexConfiguration implements IStructuralIndexConfiguration {

	/** Enumeration of the different configuration types */
	private enum EConfigType {
		/**
		 * Selects which XML Schema initUnmarshaller installs, and each constant needs its own case
		 * there.
		 */
		EXCLUSION, CASE_SENSITIVENESS
	}

	/** Path to the java binding for this config */
	private static final String BINDING_PACKAGE = "com.briviza.pdom.configuration.indexconfiguration.binding"; //$NON-NLS-1$

	/** The (un)marshaller for the binding */
	private static Unmarshaller unmarshaller;
	/** The factory creating the schemas for the configuration files */
	private static SchemaFactory schemaFactory;

	/** If true, then we index all ID attributes automatically, so that even if we index only *some* attributes, we
	 *	still keep the ID indexation for the whole document */
	private boolean mIsIdIndexed;
	/** Length of the attribute values which must be indexed. Any value over this length will not be indexed. */
	private int mMaxAttributeValueLength;
	/** List of attribute names whose values must be indexed without regarding the value case. If empty, all values are
	 *	indexed in a case sensitive way */
	private List<String> mAttributeValueInsensitivityList;
	/** Map of the elements whose attributes must *not* be indexed ; attribute names are stored as the mapped value, as a
	 *	list. If an element name is mapped to 'null' in the map, then the element is not indexed */
	private Map<String, List<String>> mapExclusionElement;
	/** List of attributes names whose values must *not* be indexed */
	private List<String> listExclusionAttribute;

	/**
	 * Default constructor.
	 */
	public StructuralIndexConfiguration() {
		// Init every variable
		init();
	}

	/**
	 * Inits all variables with default values.
	 */
	private final void init() {
		mIsIdIndexed = false;
		// Defaults are no special ID indexing, values up to 32 characters indexed, no
		// case-insensitive attributes and no exclusions, so a fresh instance reports total
		// indexation.
		mMaxAttributeValueLength = 32;
		mAttributeValueInsensitivityList = new ArrayList<String>();
		mapExclusionElement = new HashMap<String, List<String>>();
		listExclusionAttribute = new ArrayList<String>();
	}

	/**
	 * Creates a unique unmarshaller and associated schema factory.
	 * 
	 * @throws JAXBException
	 */
	private static final void ensureUnmarshallerCreation() throws JAXBException {
		// Created once and then shared by every instance. Because the schema is set on this shared
		// unmarshaller, each unmarshal must follow the initUnmarshaller call for its own
		// configuration type.
		if ( unmarshaller == null && schemaFactory == null ) {
			JAXBContext jaxbContext = JAXBContext.newInstance( BINDING_PACKAGE );
			unmarshaller = jaxbContext.createUnmarshaller();
			schemaFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
		}
	}

	/**
	 * Unmarshals the given stream with a parser that does not resolve external entities.
	 * 
	 * @param input
	 *                { InputStream } The stream to unmarshal.
	 * @return { Object } The unmarshalled object.
	 * @throws JAXBException
	 */
	private static final Object unmarshalSafely( InputStream input ) throws JAXBException {
		try {
			// A new parser is built per call. Namespace awareness is needed so the JAXB binding
			// sees qualified element names.
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware( true );
			// External entities and external DTD loading are switched off. A parser that does not
			// recognise one of these features throws, and that is reported as a JAXBException
			// below.
			parserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
			parserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
			parserFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			// Schema validation happens during this call, using the schema set on the shared
			// unmarshaller by initUnmarshaller.
			return unmarshaller.unmarshal( new SAXSource( reader, new InputSource( input ) ) );
		}
		catch ( ParserConfigurationException ex ) {
			// Both parser errors are wrapped so callers only handle JAXBException.
			throw new JAXBException( ex );
		}
		catch ( SAXException ex ) {
			throw new JAXBException( ex );
		}
	}

	/**
	 * Sets the unmarshaller for the current index configuration.
	 * 
	 * @param configType
	 *                { EConfigType } The type of structural index configuration we want.<br>
	 * 
	 * @exception PDOMException
	 *                    {@link ExceptionSource.CAUSE#USAGE} : This method could not initialize the given
	 *                    unmarshaller.
	 * @exception PDOMException
	 *                    {@link ExceptionSource.CAUSE#USAGE} : This method could not associate a schema to the given
	 *                    unmarshaller.
	 * @exception PDOMException
	 *                    {@link ExceptionSource.CAUSE#USAGE} : This method could not recognize the type of structural
	 *                    configuration.
	 */
	private final void initUnmarshaller( EConfigType configType ) throws PDOMException {
		try {
			ensureUnmarshallerCreation();
			switch ( configType ) {
				case EXCLUSION:
					unmarshaller.setSchema( schemaFactory.newSchema( ConfigurationFactory.STR_EXCLUSION_SCHEMA_URL ) );
					break;
				case CASE_SENSITIVENESS:
					unmarshaller.setSchema( schemaFactory.newSchema( ConfigurationFactory.STR_CASE_SENSITIVENESS_SCHEMA_URL ) );
					break;
				default:
					// Reached only for a type without a case above. The schema is cleared before
					// throwing so no stale schema stays on the shared unmarshaller.
					unmarshaller.setSchema( null );
					throw new PDOMException(
											ExceptionSource.CAUSE.USAGE,
											"Unknown structural index configuration type : " + configType ); //$NON-NLS-1$
			}
		}
		catch ( JAXBException ex ) {
			throw new PDOMException(
									ExceptionSource.CAUSE.USAGE,
									"Unable to initialize unmarshaller for structural index configuration of type : " + configType, ex ); //$NON-NLS-1$
		}
		catch ( SAXException ex ) {
			throw new PDOMException(
									ExceptionSource.CAUSE.USAGE,
									"Unable to create schema for structural index configuration of type : " + configType, ex ); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String applyCase( String attributeName, String value ) {
		// Names are compared without any "{uri}" prefix, so "{urn:x}lang" and "lang" match the
		// same list entry. Matching values are lower-cased with the default locale.
		String attrLocalName = suppressNamespace( attributeName );
		if ( !mAttributeValueInsensitivityList.contains( attrLocalName ) ) {
			return value;
		}
		return value.toLowerCase();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTotalIndexation() {
		return ( mapExclusionElement.isEmpty() && listExclusionAttribute.isEmpty() );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAttributeIndexed( String attrName, String elementName ) throws ConfigurationException {
		// With no exclusions configured this returns before the null checks, so null names only
		// throw once some exclusion exists.
		if ( isTotalIndexation() ) {
			return true;
		}
		if ( attrName != null ) {
			String attrLocalName = suppressNamespace( attrName );
			// A globally excluded attribute is rejected before the element name is examined, even
			// when that name is null.
			if ( listExclusionAttribute.contains( attrLocalName ) ) {
				return false;
			}
			else {
				if ( elementName != null ) {
					String qname = suppressNamespace( elementName );
					// Check if this element has configured exclusions
					if ( mapExclusionElement.containsKey( qname ) ) {
						// A null list means the whole element is excluded, which the else branch
						// treats as excluding all of its attributes.
						List<String> attrList = mapExclusionElement.get( qname );
						// Is there a configured list of attributes for this element ?
						if ( attrList != null ) {
							if ( attrList.contains( suppressNamespace( attrLocalName ) ) ) {
								// The current attribute must not be indexed, since it is in the "exclusion config"
								return false;
							}
						}
						// Element is configured but with no attribute list ; it means that we must not index all its
						// attributes
						// In this case, we don't index the current attribute anyway (since we were in case of
						// Exclusion)
						else {
							return false;
						}
					}
				}
				else {
					throw new ConfigurationException( "Element name is null" ); //$NON-NLS-1$
				}
			}
		}
		else {
			throw new ConfigurationException( "Attribute name is null" ); //$NON-NLS-1$
		}
		// Attributes matched by no exclusion are indexed.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isElementIndexed( String qname ) {
		if ( isTotalIndexation() ) {
			return true;
		}
		// Only an element mapped to null is excluded, and an element with an attribute list stays
		// indexed. A null qname finds no key and returns true.
		String tagName = suppressNamespace( qname );
		// Check if this element is completely excluded
		if ( mapExclusionElement.containsKey( tagName ) ) {
			List<String> attrList = mapExclusionElement.get( tagName );
			if ( attrList == null ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getIsIdIndexed() {
		return mIsIdIndexed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setIsIdIndexed( boolean isIdIndexed ) {
		this.mIsIdIndexed = isIdIndexed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxAttributeValueLength() {
		return mMaxAttributeValueLength;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxAttributeValueLength( int maxAttributeValueLength ) {
		this.mMaxAttributeValueLength = maxAttributeValueLength;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStructuralIndexConfiguration getClone() throws PDOMException {
		StructuralIndexConfiguration clone = null;
		try {
			// Shallow copy first. The three collections are then copied so clearing or filling
			// them on one instance leaves the other untouched, though the map copy still shares
			// its inner attribute lists.
			clone = StructuralIndexConfiguration.class.cast( super.clone() );
			// These casts rely on the fields always holding the ArrayList and HashMap created in
			// init() or by this method.
			@SuppressWarnings("unchecked") List<String> cloneAttValInsensitive = List.class.cast( ( (ArrayList<String>) ArrayList.class.cast( mAttributeValueInsensitivityList ) ).clone() );
			clone.mAttributeValueInsensitivityList = cloneAttValInsensitive;
			@SuppressWarnings("unchecked") Map<String, List<String>> cloneMapExclusionEl = Map.class.cast( ( (HashMap<String, List<String>>) HashMap.class.cast( mapExclusionElement ) ).clone() );
			clone.mapExclusionElement = cloneMapExclusionEl;
			@SuppressWarnings("unchecked") List<String> cloneListExclAtt = List.class.cast( ( (ArrayList<String>) ArrayList.class.cast( listExclusionAttribute ) ).clone() );
			clone.listExclusionAttribute = cloneListExclAtt;
		}
		catch ( CloneNotSupportedException e ) {
			// Object.clone() raises this when the class does not implement Cloneable.
			throw new PDOMException(
									ExceptionSource.CAUSE.USAGE,
									"Cannot clone structural index configuration", //$NON-NLS-1$
									e );
		}
		return clone;
	}

	@Override
	public void setExclusions( InputStream input ) throws PDOMException {
		// Runs before the collections are cleared, so a schema failure keeps the previous
		// exclusions. A parse or validation failure after the clear leaves none, which means total
		// indexation.
		initUnmarshaller( EConfigType.EXCLUSION );
		// Clear collection before putting new values in it
		mapExclusionElement.clear();
		listExclusionAttribute.clear();
		Exclusions exclusions;
		try {
			// Unmarshalling of the xml file
			exclusions = (Exclusions) unmarshalSafely( input );
			String elementName = null;
			String attrName = null;
			for ( Exclusion exclusion : exclusions.getExclusion() ) {
				elementName = exclusion.getElementName();
				attrName = exclusion.getAttributeName();
				if ( elementName == null ) {
					// Attribute name only : we configured an attribute which must *not* be indexed anywhere
					attrName = suppressNamespace( attrName );
					// Duplicate attribute exclusions are stored once.
					if ( !listExclusionAttribute.contains( attrName ) ) {
						listExclusionAttribute.add( attrName );
					}
				}
				else {
					elementName = suppressNamespace( elementName );
					// An element-only entry always wins. It overwrites any existing attribute list
					// with null here, and later attribute entries for the same element are skipped
					// because the stored list is null.
					if ( attrName == null ) {
						// Element name only : we configured an entire element which must not be indexed
						mapExclusionElement.put(
												elementName,
												null );
					}
					else {
						attrName = suppressNamespace( attrName );
						// Element + attribute name : we must not index the attribute values of his element.
						if ( !mapExclusionElement.containsKey( elementName ) ) {
							List<String> list = new ArrayList<String>();
							list.add( attrName );
							mapExclusionElement.put(
													elementName,
													list );
						}
						else {
							// Get the list of attribute names
							List<String> list = mapExclusionElement.get( elementName );
							if ( list != null ) {
								if ( !list.contains( attrName ) ) {
									// This attribute name has not been processed before
									// Add attribute to the list
									list.add( attrName );
								}
							}
						}
					}
				}
			}
		}
		catch ( JAXBException e ) {
			throw new PDOMException(
									ExceptionSource.CAUSE.JAXP,
									"Could not read data from the given input stream", //$NON-NLS-1$
									e );
		}
	}

	@Override
	public void setAttributeValueCaseSensitiveness( InputStream input ) throws PDOMException {
		// Same ordering as setExclusions: a schema failure keeps the old list, while a later
		// failure leaves it empty.
		initUnmarshaller( EConfigType.CASE_SENSITIVENESS );
		// Clear collection before putting new values in it
		mAttributeValueInsensitivityList.clear();
		AttributeValueCaseInsensitivity attrCaseInsensitivity;
		try {
			// Unmarshalling of the xml file
			attrCaseInsensitivity = (AttributeValueCaseInsensitivity) unmarshalSafely( input );
			// Add "case insensitive" attribute names into the local list
			for ( AttributeValueCaseInsensitivity.Attribute attribute : attrCaseInsensitivity.getAttribute() ) {
				// Names are added as given, without namespace stripping or duplicate checks.
				mAttributeValueInsensitivityList.add( attribute.getName() );
			}
		}
		catch ( JAXBException e ) {
			throw new PDOMException(
									ExceptionSource.CAUSE.USAGE,
									"Cannot set structural index attribute case-insensitiveness. Input file does not match XML-Schema.", //$NON-NLS-1$
									e );
		}
	}

	/**
	 * Must read fields in exactly the order writeToOutput writes them: ID flag, length limit,
	 * presence byte, optional case list, exclusion map, excluded attribute list.
	 */
	@Override
	public void readFromInput( DataInput dataInputStream ) throws IOException {
		mAttributeValueInsensitivityList.clear();
		mapExclusionElement.clear();
		listExclusionAttribute.clear();
		// Read data
		mIsIdIndexed = dataInputStream.readBoolean();
		mMaxAttributeValueLength = VariableLengthNumber.readInt( dataInputStream );
		// Only byte 1 means a case list follows, and any other value leaves the list empty.
		boolean needsReading = dataInputStream.readByte() == 1;
		if ( needsReading ) {
			deserializeList(
							dataInputStream,
							mAttributeValueInsensitivityList );
		}
		deserializeMap(
						dataInputStream,
						mapExclusionElement );
		deserializeList(
						dataInputStream,
						listExclusionAttribute );
	}

	@Override
	public final void writeToOutput( DataOutput dataOutputStream ) throws IOException {
		// Write data
		dataOutputStream.writeBoolean( mIsIdIndexed );
		VariableLengthNumber.write( dataOutputStream, mMaxAttributeValueLength );
		// A presence byte is written instead of an empty list: 1 when names follow, 0 when none.
		if ( !mAttributeValueInsensitivityList.isEmpty() ) {
			dataOutputStream.write( 1 );
			serializeList(
							dataOutputStream,
							mAttributeValueInsensitivityList );
		}
		else {
			dataOutputStream.write( 0 );
		}
		serializeMap(
						dataOutputStream,
						mapExclusionElement );
		serializeList(
						dataOutputStream,
						listExclusionAttribute );
	}

	@Override
	public boolean equals( Object obj ) {
		if ( obj instanceof StructuralIndexConfiguration ) {
			StructuralIndexConfiguration another = (StructuralIndexConfiguration) obj;
			// Only the three collections are compared, so ID indexing and the length limit are
			// ignored, and list comparison depends on insertion order.
			boolean easyGuarantee = mAttributeValueInsensitivityList.equals( another.mAttributeValueInsensitivityList );
			boolean moreGuarantee = mapExclusionElement.equals( another.mapExclusionElement );
			boolean strongGuarantee = listExclusionAttribute.equals( another.listExclusionAttribute );
			return easyGuarantee && moreGuarantee && strongGuarantee;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same three collections that equals compares.
		int result = mAttributeValueInsensitivityList.hashCode();
		result = 31 * result + mapExclusionElement.hashCode();
		result = 31 * result + listExclusionAttribute.hashCode();
		return result;
	}

	/**
	 * Suppresses namespace of the given XML attribute name.<br>
	 * If the given name is null, then we return null also.
	 * 
	 * @param qname
	 *                { String } The qualified name whose namespace is to be suppressed, if any.
	 * @return { String } The 'local' name if any.
	 */
	private static final String suppressNamespace( String qname ) {
		// Handles "{uri}local" names only. "{urn:x}id" becomes "id", while a prefixed "xml:lang"
		// is returned unchanged.
		String ret = qname;
		if ( qname != null ) {
			// If there is one, we suppress namespace from the attribute name
			if ( qname.contains( "}" ) ) { //$NON-NLS-1$
				int pos = qname.lastIndexOf( "}" ); //$NON-NLS-1$
				ret = qname.substring( pos + 1 );
			}
		}
		return ret;
	}

	/**
	 * Serializes a Map containing a String key and a List of String to the given output stream.
	 * 
	 * @param output
	 *                { DataOutput } The output stream to which we write.
	 * @param mapToWrite
	 *                { Map<String, List<String>> } The map to write.
	 * @exception IOException
	 *                    This method could not write the given map to the output stream.
	 */
	private static final void serializeMap( DataOutput output, Map<String, List<String>> mapToWrite ) throws IOException {
		// Write number of elements
		VariableLengthNumber.write(
									output,
									mapToWrite.size() );
		// Entries follow HashMap order, so equal maps may serialize to different bytes, and
		// deserializeMap does not depend on that order.
		for ( String key : mapToWrite.keySet() ) {
			// Write key byte length, and value as UTF-8
			byte[] keyBytes = key.getBytes( "UTF-8" ); //$NON-NLS-1$
			VariableLengthNumber.write(
										output,
										keyBytes.length );
			output.write( keyBytes );
			// Write Value data
			List<String> value = mapToWrite.get( key );
			if ( value != null ) {
				// Write size
				VariableLengthNumber.write(
											output,
											value.size() );
				// For each String... : write byte length + UTF-8 value
				for ( String cur : value ) {
					byte[] curBytes = cur.getBytes( "UTF-8" ); //$NON-NLS-1$
					VariableLengthNumber.write(
												output,
												curBytes.length );
					output.write( curBytes );
				}
			}
			else {
				// Write '0' as size to indicate that this value is null in the map
				VariableLengthNumber.write(
											output,
											0L );
			}
		}
	}

	/**
	 * Deserializes a Map containing a String key and a List of String from the given input stream.
	 * 
	 * @param input
	 *                { DataInput } The input stream from which we read.
	 * @param outputMap
	 *                { Map<String, List<String>> } The map receiving the read entries.
	 * @exception IOException
	 *                    This method could not read the map from the input stream.
	 */
	private static final void deserializeMap( DataInput input, Map<String, List<String>> outputMap ) throws IOException {
		// Read data
		int size = 0;
		String key;
		size = VariableLengthNumber.readInt( input );
		for ( int i = 0; i < size; i++ ) {
			// Each string is a byte length followed by that many UTF-8 bytes, and readFully throws
			// EOFException if the stream ends early.
			byte[] keyArray = new byte[VariableLengthNumber.readInt( input )];
			input.readFully( keyArray );
			key = new String( keyArray, "UTF-8" );
			// Read value as a List
			int count = VariableLengthNumber.readInt( input );
			// Count 0 stands for null, so an empty attribute list would come back as a
			// whole-element exclusion. setExclusions never stores empty lists.
			if ( count == 0 ) {
				// "0" means the key is mapped to 'null'
				outputMap.put(
							   key,
							   null );
			}
			else {
				List<String> value = new ArrayList<String>( count );
				for ( int j = 0; j < count; j++ ) {
					byte[] element = new byte[VariableLengthNumber.readInt( input )];
					input.readFully( element );
					value.add( new String( element, "UTF-8" ) );
				}
				outputMap.put(
							   key,
							   value );
			}
		}
	}

	/**
	 * Serializes a List object containing String elements to the given output stream.
	 * 
	 * @param output
	 *                { DataOutput } The output stream to which we write data.
	 * @param object
	 *                { List<String> } The list object to write.
	 * @exception IOException
	 *                    This method could not write the given list to the output stream.
	 */
	private static final void serializeList( DataOutput output, List<String> object ) throws IOException {
		// Write number of elements
		VariableLengthNumber.write(
									output,
									object.size() );
		// For each String, write its byte length and its value (as UTF-8)
		for ( String curIn : object ) {
			byte[] curBytes = curIn.getBytes( "UTF-8" ); //$NON-NLS-1$
			VariableLengthNumber.write(
										output,
										curBytes.length );
			output.write( curBytes );
		}
	}

	/**
	 * Deserializes a List object containing String elements from the given input stream.
	 * 
	 * @param input
	 *                { DataInput } The input stream from which we read.
	 * @param outputList
	 *                { List<String> } The list receiving the read elements.
	 * @exception IOException
	 *                    This method could not read the list from the input stream.
	 */
	private static final void deserializeList( DataInput input, List<String> outputList ) throws IOException {
		// Read data
		int size = 0;
		size = VariableLengthNumber.readInt( input );
		for ( int i = 0; i < size; i++ ) {
			// Same length-prefixed UTF-8 format as serializeList, and a size of 0 adds nothing.
			byte[] element = new byte[VariableLengthNumber.readInt( input )];
			input.readFully( element );
			outputList.add( new String( element, "UTF-8" ) );
		}
	}

}
