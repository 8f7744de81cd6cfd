/*
 * Stores namespace-prefix mappings for one context as two parallel short arrays, where entry i
 * pairs a name code (the prefix) with a namespace URI code. Both kinds of code are resolved
 * through the context's tag-name dictionary. setNamespacePrefix adds pairs and marks the list
 * dirty with the context, and the lookup methods search the arrays linearly. write and read
 * persist the arrays as a variable-length count followed by one short pair per entry, and
 * getByteCount and readByteCount size that record.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.Writable;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NameList;

public class PNameListImpl
		implements NameList,
		 Writable, 
		 com.briviza.pdom.ds.Readable
{
	/**
	 * Holds prefix codes: setNamespacePrefix stores the prefix code here, and the namespace code
	 * goes into the same index of mNamespaceUriCodes.
	 */
	private short[] mNameCodes;
	private short[] mNamespaceUriCodes;
	public static final int INDEX_NOT_FOUND = -1;
	public static final String EMPTY_NAMESPACE = ""; 
	// <constantexpr>
	public static final boolean MANAGE_ATTRIBUTE_NS_MAPPINGS = true;
	public static final boolean MANAGE_ELEMENT_NS_MAPPINGS = true;
	// </constantexpr>

	public static final int CODES_SIZE = 4; // bytes per entry: a name code and a namespace URI code, two shorts
	public PNameListImpl( Context p ){
		// both arrays always have the same length!
		this.mNameCodes			   = new short[0];
		this.mNamespaceUriCodes = new short[mNameCodes.length];
		this.mContext   = p;
	}
	
	/**
	 * Size of the record write produces: the encoded entry count plus 4 bytes per entry, so 3
	 * entries take the size of the number 3 plus 12 bytes.
	 */
	public final int getByteCount()
	{
		return VariableLengthNumber.getByteCount( mNameCodes.length ) + CODES_SIZE * mNameCodes.length;
	}
	
	/**
	 * Computes the same total as getByteCount, but from the count stored at the front of a record,
	 * so the buffer must be positioned at the start of one.
	 */
	public final int readByteCount( ByteBuffer pBuffer )
	{
		int result; 
		int len = VariableLengthNumber.readInt( pBuffer );
		result =
			VariableLengthNumber.getByteCount(len)
			+ CODES_SIZE*len;
		return result;
	}


	@Override
	public final String getName( int pSourceIndex ) {
		try {
			// The NameList interface declares no PDOMException, so dictionary failures are
			// rethrown unchecked.
			return mContext.getTagNamesDictionary().getName( mNameCodes[pSourceIndex] );
		} catch (PDOMException e) {
			throw new PDOMRuntimeException( e );
		}
	}

	public final short getNameCode( int pSourceIndex ) {
			return mNameCodes[pSourceIndex];
	}

	@Override
	public final String getNamespaceURI( int pSourceIndex ) {
		try {
			return mContext.getTagNamesDictionary().getName( mNamespaceUriCodes[pSourceIndex] );
		} catch (PDOMException e) {
			throw new PDOMRuntimeException( e );
		}
	}

	public final short getNamespaceURICode( int pSourceIndex ) {
		return mNamespaceUriCodes[pSourceIndex];
	}

	@Override
	public final int getLength() {
		return mNameCodes.length;
	}

	@Override
	public final boolean contains( String pName ) {
		try {
			// insertName may add pName to the dictionary as a side effect of this lookup. Only the
			// name code is matched, so any namespace counts.
			return -1 != this.getNameIndex( mContext.getTagNamesDictionary().insertName( pName ) );
		} catch (PDOMException e) {
			throw new PDOMRuntimeException( e );
		}
	}

	@Override
	public final boolean containsNS( String pNamespaceURI, String pName ) {
		try {
			short namespaceCode=mContext.getTagNamesDictionary().insertName( pNamespaceURI );
			short nameCode=mContext.getTagNamesDictionary().insertName( pName );
			// A match needs both codes at the same index; a name found under a different namespace
			// does not count.
			for( int i = 0; i < mNameCodes.length; i++ ){
				if( (mNameCodes[i] == nameCode)
					&& (mNamespaceUriCodes[i] == namespaceCode) ){
					return true;
				}
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException( e );
		}
		return false;
	}


	private final int getNameIndex(short shortNameCode) {
		for( int i = 0; i < mNameCodes.length; i++ ){
			if( (mNameCodes[i] == shortNameCode) ){
				return i;
			}
		}
		return INDEX_NOT_FOUND;
	}


	/**
	 * Returns the first entry whose namespace code matches, or INDEX_NOT_FOUND.
	 */
	private final int getNamespaceUriIndex( String pNamespaceUri ) throws PDOMException {
		short namespaceUriCode=mContext.getTagNamesDictionary().insertName( pNamespaceUri );
		for( int i = 0; i < mNamespaceUriCodes.length; i++ ){
			if( (mNamespaceUriCodes[i] == namespaceUriCode) ){
				return i;
			}
		}
		return INDEX_NOT_FOUND;
	}

	private final int getIndex(short namespaceUriCode, short prefixCode) {
		for( int i = 0; i < mNameCodes.length; i++ ){
			if( (mNameCodes[i] == prefixCode) && (mNamespaceUriCodes[i] == namespaceUriCode) ){
				return i;
			}
		}
		return INDEX_NOT_FOUND;
	}

	/**
	 * Keys are namespaceUri + ":" + prefix, so each conflicting pair is logged at most once for
	 * this list.
	 */
	private final List<String> mLoggedMappingErrors = new ArrayList<String>();
	public final short setNamespacePrefix(String namespaceUri, String prefix)
			throws IllegalArgumentException, PDOMException
	{ 
		// An empty prefix is normalised to null, so "" and null map to the same dictionary code.
		String p=PNameListImpl.nullIfEmpty(prefix);
		short namespaceUriCode=mContext.getTagNamesDictionary().insertName( namespaceUri );
		short prefixCode=mContext.getTagNamesDictionary().insertName( p );
		// The cast keeps -1 as -1, so the comparison with INDEX_NOT_FOUND below still works.
		short index = (short)this.getIndex( namespaceUriCode, prefixCode );
		if( index == INDEX_NOT_FOUND ){
			int prefixIndex = this.getNameIndex( prefixCode );
			// the prefix is already mapped to another namespace
			if( prefixIndex != INDEX_NOT_FOUND ){
				// Set from a system property when the list is built; when it is true, a prefix
				// that is already bound to a different namespace is rejected instead of being
				// added a second time.
				if( THROW_EXCEPTION_WHEN_LOCAL_NAMESPACES_ARE_USED ){
					throw new PDOMException(
							ExceptionSource.CAUSE.USAGE,
							PDOMException.getLocaleFormatter().format(
									"This_namespace_prefix",
									new Object[]
									           {
										p,
										namespaceUri,
										this.getNamespaceURI( prefixIndex ),
										this.toString()
									}));
				}
				// Records the key only after logging, and only when info logging is on, so the
				// same pair can be logged later if logging was off the first time.
				if( PDOMException.getLocalizedLogger().isInfoEnabled() && !mLoggedMappingErrors.contains(namespaceUri+":"+p) )
				{
					PDOMException.getLocalizedLogger().info(
							PDOMException.getLocaleFormatter().format(
									"This_namespace_prefix",
									new Object[]{
									p,
									namespaceUri,
									this.getNamespaceURI( prefixIndex ),
									this.toString()
									}));
					mLoggedMappingErrors.add(namespaceUri+":"+p);
				}
			}
			// Stored whatever the log level, so a prefix declared again for another namespace is found.
			index = this.addNamespacePrefixMapping( namespaceUriCode, prefixCode ); 
		} // else: already mapped.
		// This is either the existing index of the pair or the index of the newly appended entry.
		return index;
	}

	/**
	 * Marks the list dirty before changing it, then grows both arrays by one so they keep equal
	 * length. Returns the old length, which is the new entry's index, so with 2 entries the new
	 * pair lands at index 2.
	 */
	private final short addNamespacePrefixMapping( short namespaceUriCode, short prefixCode )
			throws IllegalArgumentException, PDOMException
	{
		this.setHasChanged();
		short[] ncs = mNamespaceUriCodes.clone();
		mNamespaceUriCodes = new short[mNamespaceUriCodes.length + 1];
		System.arraycopy( ncs, 0, mNamespaceUriCodes, 0, ncs.length );
		mNamespaceUriCodes[ncs.length] = namespaceUriCode;

		ncs = mNameCodes.clone();
		mNameCodes = new short[mNameCodes.length + 1];
		System.arraycopy( ncs, 0, mNameCodes, 0, ncs.length );
		mNameCodes[ncs.length] = prefixCode;

		return (short) ncs.length;
	}
	@Override
	public final void write( ByteBuffer pDatum ) throws PDOMException
	{
		try {
			// Layout: the entry count, then for each entry its name code followed by its namespace
			// code; read consumes fields in exactly this order.
			VariableLengthNumber.write( pDatum, mNameCodes.length );
		} catch( IOException e ){
			throw new PDOMException( ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e );
		}
		for( int index = 0; index < mNameCodes.length; index++ ){
			pDatum.putShort( mNameCodes[index] );
			pDatum.putShort( mNamespaceUriCodes[index] );
		}
	}
	@Override
	public void notifyFlushed()
			throws PDOMException
	{ this.mContext.setClean( this ); }
	@Override
	public void setHasChanged()
			throws PDOMException
	{ this.mContext.setDirty( this ); }
	@Override
	public final void read(ByteBuffer pDatum) {
		// Replaces both arrays with the stored contents; this does not mark the list dirty.
		int len = VariableLengthNumber.readInt( pDatum );
		mNameCodes = new short[len];
		mNamespaceUriCodes = new short[len];
		for( int index = 0; index < mNameCodes.length; index++ ){
			mNameCodes[index] = pDatum.getShort();
			mNamespaceUriCodes[index] = pDatum.getShort();
		}	}

	private final Context mContext;
	// <constantexpr>
	public static final String THROW_EXCEPTION_WHEN_LOCAL_NAMESPACES_ARE_USED_PROPERTY_NAME = "throw-exception-when-local-namespaces-are-used";
	/**
	 * This is an instance field, so the property is read once each time a list is constructed.
	 */
	public final boolean THROW_EXCEPTION_WHEN_LOCAL_NAMESPACES_ARE_USED = PrefixedProperties.isSystemPropertyTrue( THROW_EXCEPTION_WHEN_LOCAL_NAMESPACES_ARE_USED_PROPERTY_NAME );
	// </constantexpr>



	public static final String nullIfEmpty(String pENamespace) {
		// Only "" becomes null; null and non-empty strings are returned unchanged. emptyIfNull
		// does the reverse.
		if( (pENamespace != null) && (pENamespace.length() == 0) ){
			return null;
		} else {
			return pENamespace;
		}
	}

	public static final String emptyIfNull(String pEmptyEntry){
		return (pEmptyEntry != null) ? pEmptyEntry : PNameListImpl.EMPTY_NAMESPACE ;
	}


	public final boolean isNamespaceURIEmpty(String targetNamespace) {
		return (targetNamespace == null) || PNameListImpl.EMPTY_NAMESPACE.equals( targetNamespace );
	}

	/**
	 * Finds the first entry whose name code is the prefix's code and returns its namespace code,
	 * or (short) -1 when the prefix is absent.
	 */
	protected short lookupNamespaceURICodeByPrefix(String prefix) throws PDOMException {
		int codePrefix = this.getNameIndex(mContext.getTagNamesDictionary().insertName(prefix));
		if( codePrefix == INDEX_NOT_FOUND ){
			return (short) (INDEX_NOT_FOUND);
		}
		return getNamespaceURICode( codePrefix );
	}
	/**
	 * The prefix is normalised with nullIfEmpty to match how setNamespacePrefix stored it.
	 */
	public String lookupNamespaceURIByPrefix(String prefix) throws PDOMException {
		return mContext.getTagNamesDictionary().getName(this.lookupNamespaceURICodeByPrefix(PNameListImpl.nullIfEmpty(prefix)));
	}
	/**
	 * This is the reverse lookup: the first entry with this namespace code yields its prefix code,
	 * or (short) -1.
	 */
	protected short lookupPrefixCodeByNamespaceURI(String namespaceUri) throws PDOMException {
		int codeIndex = this.getNamespaceUriIndex( namespaceUri );
		if( codeIndex == INDEX_NOT_FOUND ){
			return (short) (INDEX_NOT_FOUND);
		}
		return getNameCode( codeIndex );
	}
	public String lookupPrefixByNamespaceURI(String namespaceUri) throws PDOMException {
		return mContext.getTagNamesDictionary().getName(this.lookupPrefixCodeByNamespaceURI(namespaceUri));
	}


	@Override
	public final String toString()
	{ final StringBuffer result=new StringBuffer(); try {
		// One line per entry in the form code(name):code(name).
		for( int i = 0; i < mNameCodes.length; i++ ){
				result.append( mNameCodes[i] ).append( "(" ).append( mContext.getTagNamesDictionary().getName( mNameCodes[i] ) ).append( ")" )
					.append( ":" ).append( mNamespaceUriCodes[i] ).append( "(" ).append( mContext.getTagNamesDictionary().getName( mNamespaceUriCodes[i] ) ).append( ")" )
					.append( "\n" );
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException( e );
		}
		return result.toString();
	}

}
