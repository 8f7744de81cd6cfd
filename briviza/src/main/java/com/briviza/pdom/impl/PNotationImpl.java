/*
 * Represents a DTD notation as a leaf node. It keeps the name as a dictionary code and the public
 * and system ids both as strings and as UTF-8 encoded buffers. write serialises the name code,
 * then the length-prefixed public id and system id, and read and skipBytes walk the same layout.
 * The id getters decode a buffer lazily when only the bytes are present. Name lookups lock the
 * context container around the dictionary access.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.util.StringEncoder;
import com.briviza.pdom.util.Validator;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * This interface represents a notation declared in the DTD.
 * A notation either declares, by name, the format of an unparsed entity (see section 4.7 of the XML 1.0 specification), or is used for formal declaration of processing instruction targets (see section 2.6 of the XML 1.0 specification).
 * The nodeName attribute inherited from Node is set to the declared name of the notation.
 * The DOM Level 1 does not support editing Notation nodes; they are therefore readonly.
 */
public class PNotationImpl 
		extends PLeafNodeImpl 
		implements Notation, 
		 Node
{
	protected short smNameCode; //nodeName
	protected String mPublicId;
	protected String mSystemId;
	private ByteBuffer mSystemIdBBuffer;
	private ByteBuffer mPublicIdBBuffer;

	/**
	 * Encodes both ids up front so that getByteCount and write can work on the encoded bytes
	 * without encoding again.
	 */
	public PNotationImpl( short pNameCode, String pPublicId, String pSystemId, Context p, long pParentOid )
		throws PDOMException
	{
		super( pParentOid , pParentOid, p);
		this.smNameCode=pNameCode;
		this.mPublicId=pPublicId;
		this.mSystemId=pSystemId;
		try {
			this.mSystemIdBBuffer=p.getUtfEncoder().encodeUTF(mSystemId);
			this.mPublicIdBBuffer=p.getUtfEncoder().encodeUTF(mPublicId);
		} catch( CharacterCodingException eee ){
			throw new PDOMException( mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not encode system id="+mSystemId+", public id="+mPublicId, eee );
		}
	}
	/**
	 * Copies another Notation, inserting its name into this context's dictionary to get the name
	 * code.
	 */
	public PNotationImpl( Notation pNotation, Context p, long pParentOid ) throws PDOMException{
		this( p.getTagNamesDictionary().insertName( pNotation.getNodeName() ), pNotation.getPublicId(), pNotation.getSystemId(), p, pParentOid );
	}





	protected short getNameCode(){ return smNameCode; }
	protected void setNameCode( short pNameCode ){ this.smNameCode = pNameCode; }
	/**
	 * Rewinds on every access, because write's put drains the buffer; without the rewind a later
	 * size or write would see zero bytes remaining.
	 */
	private final ByteBuffer getSystemIdBBuffer(){ mSystemIdBBuffer.rewind(); return mSystemIdBBuffer; }
	private final ByteBuffer getPublicIdBBuffer(){ mPublicIdBBuffer.rewind(); return mPublicIdBBuffer; }
	/**
	 * The two length prefixes and their id bytes, plus 2 for the short name code. A 5-byte public
	 * id and a 10-byte system id take the sizes of 5 and 10 plus 17 bytes.
	 */
	public int getByteCount(){
		return VariableLengthNumber.getByteCount(getSystemIdBBuffer().remaining())+getSystemIdBBuffer().remaining()
				+ VariableLengthNumber.getByteCount(getPublicIdBBuffer().remaining())+getPublicIdBBuffer().remaining()
				+ 2;
	}
	/**
	 * The order is the name code, then the public id length and bytes, then the system id length
	 * and bytes; read and skipBytes depend on this order.
	 */
	public void write( ByteBuffer obb )
		throws PDOMException
	{
		short sn = getNameCode();
		ByteBuffer pu = getPublicIdBBuffer();
		ByteBuffer sy = getSystemIdBBuffer();
		obb.putShort( sn );
		try {
			VariableLengthNumber.write( obb, pu.remaining() );
			obb.put( pu );
			VariableLengthNumber.write( obb, sy.remaining() );
		} catch( IOException eee ){
			throw new PDOMException( mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", eee );
		}
		obb.put( sy );
	}

	/**
	 * Advances past one stored notation without decoding it: the 2-byte name code, then two
	 * length-prefixed byte blocks.
	 */
	public static void skipBytes( ByteBuffer obb ){
		obb.position( obb.position()+2 );
		skipBytes( obb, VariableLengthNumber.readInt( obb ) );
		skipBytes( obb, VariableLengthNumber.readInt( obb ) );
	}
	private static void skipBytes( ByteBuffer obb, int pIn ){
		obb.position( obb.position()+pIn );
	}


	public void read( ByteBuffer obb )
		throws PDOMException
	{
		this.setNameCode( obb.getShort() );
		try {
			int pul = VariableLengthNumber.readInt( obb );
			// A zero length means the id was stored empty; it reads back as null with an empty
			// buffer.
			if( pul>0 ){
				byte[] pu = new byte[pul];
				obb.get(pu);
				mPublicIdBBuffer=ByteBuffer.wrap( pu );
				mPublicId = mContext.getUtfDecoder().decodeUTF( pu );
			} else { mPublicId=null; mPublicIdBBuffer=StringEncoder.EMPTY_BYTE_BUFFER; }
			int syl = VariableLengthNumber.readInt( obb );
			if( syl>0 ){
				byte[] sy = new byte[syl];
				obb.get(sy);
				mSystemIdBBuffer=ByteBuffer.wrap( sy );
				mSystemId = mContext.getUtfDecoder().decodeUTF( sy );
			} else { mSystemId=null; mSystemIdBBuffer=StringEncoder.EMPTY_BYTE_BUFFER; }
		} catch( CharacterCodingException eee ){
			throw new PDOMException( mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not read notation from "+obb, eee );
		}
	}

	/**
	 * Creates an empty notation whose fields are expected to be filled by read.
	 */
	public PNotationImpl( long documentOid, long oid, Context p ) {
		super( documentOid, oid, p );
	}

	public String getNodeName(){
		try {
			try {
				// The lock is released in finally, so it is freed even when the lookup throws.
				mContext.lockContainer();
				return mContext.getTagNamesDictionary().getName( smNameCode );
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException eee) {
			throw new PDOMRuntimeException( eee );
		}
	}
	public final short getNodeType(){ return Node.NOTATION_NODE; }
	public Node getPreviousSibling(){ return null; }
	public Node getNextSibling(){return null; }
	public String getNamespaceURI(){ return null; }
	public String getPrefix(){return null; }
	public String getLocalName(){return Validator.getLocalNameFromQualifiedName( getNodeName() ); }
	public boolean hasAttributes(){return false;}

	public String getSystemId(){
		// Decodes only when the string is missing but the buffer holds bytes; the decoded result
		// is cached in mSystemId.
		if( (mSystemId == null) && ( 0 < mSystemIdBBuffer.capacity() ) ){
			mSystemIdBBuffer.rewind();
			try {
				mSystemId = mContext.getUtfDecoder().decodeUTF( mSystemIdBBuffer );
			} catch (CharacterCodingException e) {
				throw new PDOMRuntimeException( new PDOMException( mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode buffer "+mSystemIdBBuffer, e ) );
			}
		}
		return mSystemId;
	}
	public String getPublicId(){
		if( (mPublicId == null) && ( 0 < mPublicIdBBuffer.capacity() ) ){
			mPublicIdBBuffer.rewind();
			try {
				mPublicId = mContext.getUtfDecoder().decodeUTF( mPublicIdBBuffer );
			} catch (CharacterCodingException e) {
				throw new PDOMRuntimeException( new PDOMException( mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode buffer "+mPublicIdBBuffer, e ) );
			}
		}
		return mPublicId;
	}
	public String getTextContent() throws DOMException{return null; }
	public void setTextContent( String textContent ){ }



	public String toString(){
		return "type="+"entity"+" oid="+oid+" name="+getNodeName() + " systemid="+mSystemId + " publicid="+mPublicId;
	}


	/*
	 * Two notation nodes are equal when they have the same type, public and system id values
	 * */
	public boolean isEqualNode(Node arg) {
		// Uses the non-short-circuit &, so super.isEqualNode is always evaluated in addition to
		// the public id and system id comparisons.
		if( !(arg instanceof Notation) ){ return false; }
		Notation e = (Notation) arg;
		boolean rt = e.getNodeType() == Node.NOTATION_NODE ;
		// A null id matches only a null id; otherwise the strings must be equal.
		if( null == this.getPublicId() ){ rt&=e.getPublicId() == null; } else { rt&= (null!=e.getPublicId()) && e.getPublicId().equals( this.getPublicId() ); }
		if( null == this.getSystemId() ){ rt&=e.getSystemId() == null; } else { rt&= (null!=e.getSystemId()) && e.getSystemId().equals( this.getSystemId() ); }

		return rt & super.isEqualNode(e);
	}






}
