package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Contains the persistent representation of an {@link org.w3c.dom.Node}.
 * An instance of this class is used to represent a character data {@link org.w3c.dom.Node}.
 */
public abstract class CharacterDataData
extends PNodeData
{
	/*Should we encode lazily ?*/
	public static final boolean DEV_LAZY_ENCODING = PrefixedProperties.isSystemPropertyTrue("lazy-text-encoding");
	
	/**
	 * Guards the pairing of value and encodedValueBuffer; setImplValue and the lazy decode both
	 * take it, so a new value is never seen next to a stale buffer.
	 */
	private final ReentrantLock mLock = new ReentrantLock();
	//This is the main value for the character data. It is decoded lazily
	// from the encoded buffer when needed.
	protected String value;
	/**
	 * Encoded UTF form that is persisted; null means it must be rebuilt from value before
	 * getByteCount or write use it.
	 */
	protected ByteBuffer encodedValueBuffer;
	
	/**
	 * Ctor passing a structural info object and an already encoded value.
	 */
	public CharacterDataData(DataPage dataPage, StructuralInfo info,
			ByteBuffer byteBuffer) {
		super(dataPage, info);
		// The buffer is kept as given and value stays null, so the first read of the data decodes
		// it.
		encodedValueBuffer = byteBuffer;
	}

	/**
	 * Ctor passing a structural info object.
	 */
	public CharacterDataData(DataPage dataPage, StructuralInfo info) {
		super(dataPage, info);
		encodedValueBuffer = null;
	}

	/**
	 * Ctor passing a text value.
	 */
	public CharacterDataData(DataPage dataPage, String value) {
		super(dataPage);
		// This also discards any encoded buffer; subclasses decide whether to encode eagerly.
		setImplValue(value);
	}
	
	/**
	 * Ctor taking no initial value.
	 */
	public CharacterDataData(DataPage dataPage) {
		super(dataPage);
	}

	/**
	 * Internal method that sets the String value under lock and discards
	 * the encoded representation.
	 */
	protected void setImplValue(String value) {
		mLock.lock();
		try {
			this.value = value;
			encodedValueBuffer = null;
		}
		finally {
			mLock.unlock();
		}
	}
	
	/**
	 * @see org.w3c.dom.Node#getNodeValue()
	 */
	@Override
	public String getNodeValue() throws PDOMException {
		return getData();
	}

	/**
	 * Retrieves the data from this node.
	 * @return the data contained in this node.
	 * @throws PDOMException 
	 */
	public String getData() throws PDOMException {
		// Decode first, since value is null until the stored bytes have been decoded.
		decodeByteBufferIntoValue();
		return value;
	}
	

	/**
	 * @see org.w3c.dom.CharacterData#getLength()
	 */
	public int getLength() throws PDOMException {
		return getData().length();
	}
	
	/**
	 * @see org.w3c.dom.CharacterData#substringData(int, int)
	 */
	public String substringData(int offset, int count) throws DOMException, PDOMException {
		decodeByteBufferIntoValue();
		String value;
		// An offset equal to the length is accepted and gives an empty string; a count past the
		// end is clamped, e.g. "hello" with offset 3 and count 10 gives "lo".
		if (offset < 0 || offset > this.value.length() || count < 0)
			throw
				new DOMException(DOMException.INDEX_SIZE_ERR,
						"Either the required offset (" + offset + ") is either negative," +
						" greater than the value length (" + this.value.length() + ", or the count (" + count + ") is negative.");
		if (count > this.value.length() - offset)
			value = this.value.substring(offset);
		else
			value = this.value.substring(offset, offset + count);
		return value;
	}
	
	/**
	 * Method used to decode the internally stored byte array into the String value.
	 * The result of the decoding is stored inside the value variable.
	 * @throws PDOMException if the byte[] cannot be decoded as UTF-8.
	 */
	
	private void decodeByteBufferIntoValue() throws PDOMException {
		// The unlocked check lets the common already-decoded case skip the lock; the second check
		// inside the lock stops two threads from both decoding.
		if (value == null) {
			mLock.lock();
			try {
				if (null == value) { //we have synch'ed because two threads could step in here before the first one samples the getter, for example
					// Rewind so decoding starts at the first byte even after a read or write has
					// moved the position.
					encodedValueBuffer.rewind();
					try {
						value = mContext.getUtfDecoder().decodeUTF(encodedValueBuffer);
					} catch (CharacterCodingException e) {
						throw new PDOMException(
								mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
								"Could not decode buffer " + encodedValueBuffer, e);
					}
				}
			}
			finally {
				mLock.unlock();
			}
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuffer("type=")
			.append(PNodeImpl.nodeTypeName(getNodeType()))
			.append(" ")
			.append(structuralInfo)
			.append(" byte-count=")
			.append(byteCount)
			.append(" buffer=")
			.append(encodedValueBuffer)
			.append(" value=")
			.append(value)
			.toString();
	}
	
	/**
	 * Fixed DOM names for each character data type; any other node type throws NOT_SUPPORTED_ERR.
	 */
	@Override
	public String getNodeName() {
		switch (getNodeType()) {
			case Node.TEXT_NODE:
				return "#text";
			case Node.CDATA_SECTION_NODE:
				return "#cdata-section";
			case Node.COMMENT_NODE:
				return "#comment";
		}
		throw new DOMException(
			DOMException.NOT_SUPPORTED_ERR,
			"Node type " + getNodeType() + " (" +
			PNodeImpl.nodeTypeName(getNodeType()) +
			") is not supported. The only supported CharacterData Nodes are " +
			PNodeImpl.nodeTypeName(Node.TEXT_NODE) + " and " + 
			PNodeImpl.nodeTypeName(Node.CDATA_SECTION_NODE) + 
			" Nodes.");
	}

	protected void encodeValueIntoByteBuffer() throws PDOMException {
		// Encodes only when no buffer exists; setImplValue clears the buffer, so a changed value
		// is always re-encoded.
		mLock.lock();
		try {
			if (encodedValueBuffer == null) {
				try {
					encodedValueBuffer = mContext.getUtfEncoder().encodeUTF(value);
				} catch (CharacterCodingException e) {
					throw new PDOMException(
							mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
							"Could not encode CDATA value=" + value, e);
				}
			}
		}
		finally {
			mLock.unlock();
		}
	}

	
	/**
	 * @see com.briviza.pdom.data.PNodeData#getByteCount()
	 */
	@Override
	public int getByteCount() throws PDOMException {
		// Size is one header byte, plus the variable-length size of the byte length, plus the
		// bytes, plus the parent's count; e.g. 10 encoded bytes whose length takes one byte add 1
		// + 1 + 10 = 12.
		encodeValueIntoByteBuffer();
		//the int is encoded into a variable length int
		return 1
			+ VariableLengthNumber.getByteCount(encodedValueBuffer.limit())
			+ encodedValueBuffer.limit()
			+ super.getByteCount();
	}

	/**
	 * Sets the value of the char data.
	 * @param value value to be assigned to this char data.
	 * @throws PDOMException if the value cannot be encoded into UTF-8.
	 * @see org.w3c.dom.CharacterData#setData(java.lang.String)
	 */
	public void setValue(String value) throws PDOMException {
		// Marks the page dirty before the change; a node with no page is only updated in memory.
		if (dataPage != null)
			dataPage.setHasChanged();
		setImplValue(value);
		// Without lazy encoding, encoding happens now, so an encoding failure surfaces at set time
		// instead of at write time.
		if (!DEV_LAZY_ENCODING) {
			encodeValueIntoByteBuffer();
		}
	}

	/**
	 * 
	 * @see com.briviza.pdom.data.AbstractData#read(java.nio.ByteBuffer)
	 */
	@Override
	public void read(ByteBuffer encodedBuffer) {
		structuralInfo.read(encodedBuffer);
		// Reads structural info, the variable-length byte length, then the UTF bytes; the header
		// byte that write puts first is not read here.
		int encodedLength = VariableLengthNumber.readInt(encodedBuffer);
		
		//Only the capacity is tested, so that an existing buffer large enough is reused.
		if (encodedValueBuffer == null || encodedValueBuffer.capacity() < encodedLength) {
			encodedValueBuffer = ByteBuffer.allocate(encodedLength);
		}
		encodedValueBuffer.rewind();
		// The limit is set to the length so a reused, larger buffer exposes only this value's
		// bytes.
		encodedValueBuffer.limit(encodedLength);
		// Copying from the backing array leaves the source position unchanged, so it is advanced
		// by hand next.
		encodedValueBuffer.put(encodedBuffer.array(), encodedBuffer.position(), encodedLength);
		encodedBuffer.position(encodedBuffer.position() + encodedLength);
		value = null;
	}

	/**
	 * 
	 * @see com.briviza.pdom.data.PNodeData#write(java.nio.ByteBuffer)
	 */
	@Override
	public void write(ByteBuffer byteBuffer) throws PDOMException {
		byteBuffer.put(NodeHeader.toByte(getNodeType(), false, false, false));
		structuralInfo.write(byteBuffer);
		// In lazy mode the buffer may still be null here, so it is encoded at the last moment.
		if (DEV_LAZY_ENCODING) {
			encodeValueIntoByteBuffer();
		}
		// Rewind so remaining() is the full encoded length and put copies the whole value.
		encodedValueBuffer.rewind();
		try {
			VariableLengthNumber.write(
					byteBuffer,
					encodedValueBuffer.remaining());
		} catch (IOException e) {
			throw new PDOMException(
					mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
					"Could not write a variable length int", e);
		}
		// This moves encodedValueBuffer's position to its limit; later users rewind it first.
		byteBuffer.put(encodedValueBuffer);
	}
}
