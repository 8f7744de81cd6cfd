/*
 * Represents a DOM Entity node whose name, public id and system id are kept both as strings and as
 * UTF-encoded byte buffers, with the notation name stored as a short code in the context's
 * tag-names dictionary. write serialises the three buffers, each preceded by its variable-length
 * byte count, followed by the two-byte notation code. read and skipBytes consume that same layout
 * in the same order, and getByteCount reports its size. After read, the strings are decoded at
 * once unless the lazy-entity-decoding system property is set, in which case the getters decode
 * from the buffers when asked. The entity reports no siblings and no attributes.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Objects;

import org.w3c.dom.DOMException;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;

public final class PEntityImpl extends PLeafNodeImpl implements Entity, Node {
  protected String mSystemId;

  protected String mPublicId;
  /**
   * Dictionary code of the notation name, turned back into the name by getNotationName.
   */
  protected short mNotationNameCode;

  // System id, public id and name hold as byte buffer to be
  // decoded only when needed.
  private ByteBuffer mSystemIdBBuffer;

  private ByteBuffer mPublicIdBBuffer;

  private ByteBuffer mNameBBuffer;

  /**
   * Read once when the class loads. When true, read keeps only the raw bytes and leaves decoding
   * to the getters.
   */
  private static final boolean DEV_LAZY_DECODING = PrefixedProperties.isSystemPropertyTrue("lazy-entity-decoding");

  /**
   * All three strings are encoded up front, so getByteCount and write can run at once. An encoding
   * failure becomes a PDOMException with cause PERSISTENCY.
   */
  public PEntityImpl(String pName, String pPublicId, String pSystemId, short pNotationName, Context pContext, long pOid) throws PDOMException {
    // The same oid is passed for both oid arguments of the superclass.
    super(pOid, pOid, pContext);
    name = pName;
    mPublicId = pPublicId;
    mSystemId = pSystemId;
    mNotationNameCode = pNotationName;
    try {
      mSystemIdBBuffer = pContext.getUtfEncoder().encodeUTF(mSystemId);
      mPublicIdBBuffer = pContext.getUtfEncoder().encodeUTF(mPublicId);
      mNameBBuffer = pContext.getUtfEncoder().encodeUTF(name);
    } catch (CharacterCodingException e) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not encode systemid="
                                                                    + mSystemId
                                                                    + ", publicid="
                                                                    + mPublicId, e);
    }

  }

  public PEntityImpl(Entity pEntity, Context pContext, long pOid) throws PDOMException {
    // Copies a DOM Entity, registering its notation name in the tag-names dictionary to obtain the
    // stored code.
    this(pEntity.getNodeName(), pEntity.getPublicId(), pEntity.getSystemId(), pContext.getTagNamesDictionary()
        .insertName(pEntity.getNotationName()), pContext, pOid);
  }

  /**
   * Leaves the buffers unset, so read must run before getByteCount, write or the name getters use
   * them.
   */
  public PEntityImpl(long pDocOid, long pOid, Context pContext) {
    super(pDocOid, pOid, pContext);
  }

  /**
   * Size of the serialised form: for each buffer its variable-length length prefix plus its bytes,
   * plus 2 for the notation short. If each prefix takes one byte, a 5-byte name, an empty public
   * id and a 10-byte system id give (1+5)+(1+0)+(1+10)+2 = 20.
   */
  public int getByteCount() {
    return VariableLengthNumber.getByteCount(getSystemIdBBuffer().remaining())
           + getSystemIdBBuffer().remaining()
           + VariableLengthNumber.getByteCount(getPublicIdBBuffer().remaining())
           + getPublicIdBBuffer().remaining()
           + VariableLengthNumber.getByteCount(getNameBBuffer().remaining())
           + getNameBBuffer().remaining()
           + 2;

  }

  private ByteBuffer getSystemIdBBuffer() {
    // Rewinding makes remaining() cover the whole encoding again, even after an earlier put
    // consumed the buffer.
    mSystemIdBBuffer.rewind();
    return mSystemIdBBuffer;
  }

  private ByteBuffer getPublicIdBBuffer() {
    mPublicIdBBuffer.rewind();
    return mPublicIdBBuffer;
  }

  private ByteBuffer getNameBBuffer() {
    mNameBBuffer.rewind();
    return mNameBBuffer;
  }

  public String getName() throws PDOMException {
    // The name is decoded from its buffer on first use when only the bytes are known, as after a
    // lazy read.
    if (name == "") {
      mNameBBuffer.rewind();
      try {
        name = mContext.getUtfDecoder().decodeUTF(mNameBBuffer);
      } catch (CharacterCodingException e) {
        throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode buffer " + mNameBBuffer, e);
      }
    }
    return name;
  }

  protected final void setPublicId(String pId) {
    mPublicId = pId;
  }

  protected void setSystemId(String pId) {
    mSystemId = pId;
  }

  protected short getNotationNameCode() {
    return mNotationNameCode;
  }

  protected void setNotationNameCode(short pCode) {
    mNotationNameCode = pCode;

  }

  /**
   * The field order here must match read and skipBytes: name, public id, system id, then the
   * notation code.
   */
  public void write(ByteBuffer pBuffer) throws PDOMException {
    short notationCode = getNotationNameCode();
    ByteBuffer publicBuffer = getPublicIdBBuffer();
    ByteBuffer systemBuffer = getSystemIdBBuffer();
    ByteBuffer nameBuffer = getNameBBuffer();

    try {
      VariableLengthNumber.write(pBuffer, nameBuffer.remaining());
      // put advances the source buffer, which is why the getters rewind it before each use.
      pBuffer.put(nameBuffer);
      VariableLengthNumber.write(pBuffer, publicBuffer.remaining());
      pBuffer.put(publicBuffer);
      VariableLengthNumber.write(pBuffer, systemBuffer.remaining());
      pBuffer.put(systemBuffer);
      pBuffer.putShort(notationCode);
    } catch (IOException e) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
    }
  }

  public void read(ByteBuffer pBuffer) throws PDOMException {
    // The length prefix sizes the array before the bytes are copied, and the buffer wraps that
    // array so it can later be rewound and decoded.
    byte[] completeName = new byte[VariableLengthNumber.readInt(pBuffer)];
    pBuffer.get(completeName);
    mNameBBuffer = ByteBuffer.wrap(completeName);

    try {
      if (!DEV_LAZY_DECODING) {
        name = mContext.getUtfDecoder().decodeUTF(completeName);
      }

      byte[] publicIdBuffer = new byte[VariableLengthNumber.readInt(pBuffer)];
      pBuffer.get(publicIdBuffer);
      mPublicIdBBuffer = ByteBuffer.wrap(publicIdBuffer);
      if (!DEV_LAZY_DECODING) {
        mPublicId = mContext.getUtfDecoder().decodeUTF(publicIdBuffer);
      }

      byte[] systemIdBuffer = new byte[VariableLengthNumber.readInt(pBuffer)];
      pBuffer.get(systemIdBuffer);
      mSystemIdBBuffer = ByteBuffer.wrap(systemIdBuffer);
      if (!DEV_LAZY_DECODING) {
        setSystemId(mContext.getUtfDecoder().decodeUTF(systemIdBuffer));
      }

    } catch (CharacterCodingException e) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode public or system bytes", e);
    }

    // The notation code comes last, after the three strings, as in write.
    setNotationNameCode(pBuffer.getShort());

  }

  /**
   * Moves past one serialised entity without decoding it, reading only the three length prefixes
   * and skipping the two-byte notation code.
   */
  public static void skipBytes(ByteBuffer pBuffer) {
    int nameLength = VariableLengthNumber.readInt(pBuffer);
    skipBytes(pBuffer, nameLength);
    int publicLength = VariableLengthNumber.readInt(pBuffer);
    skipBytes(pBuffer, publicLength);
    int systemLength = VariableLengthNumber.readInt(pBuffer);
    skipBytes(pBuffer, systemLength);
    skipBytes(pBuffer, 2);
  }

  private static void skipBytes(ByteBuffer pBuffer, int pBytesToSkip) {
    // Buffer.position throws IllegalArgumentException if the new position passes the limit.
    pBuffer.position(pBuffer.position() + pBytesToSkip);

  }

  public String getNodeName() throws DOMException {
    if (name == "") {
      try {
        name = getName();
      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }
    }
    return name;
  }

  public short getNodeType() {
    return Node.ENTITY_NODE;
  }

  /**
   * Entities are outside any sibling chain, so both sibling getters return null.
   */
  public Node getPreviousSibling() {
    return null;
  }

  public Node getNextSibling() {
    return null;
  }

  public String getLocalName() {
    if (localName == "") {
      // No prefix is split off; the local name is the whole node name.
      localName = getNodeName();
    }
    return localName;
  }

  public boolean hasAttributes() {
    return false;
  }

  public String getSystemId() throws DOMException {
    // Decodes only when lazy decoding left the string unset; otherwise it returns the value set by
    // the constructor or by read.
    if (DEV_LAZY_DECODING
        && mSystemId == null) {
      mSystemIdBBuffer.rewind();
      try {
        setSystemId(mContext.getUtfDecoder().decodeUTF(mSystemIdBBuffer));
      } catch (CharacterCodingException e) {
        throw new PDOMRuntimeException(new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode buffer "
                                                                                                + mSystemIdBBuffer, e));
      }
    }
    return mSystemId;
  }

  public String getPublicId() throws DOMException {
    // Unlike getSystemId, this decodes whenever the string is null, whatever the lazy flag says.
    if (mPublicId == null) {
      mPublicIdBBuffer.rewind();
      try {
        mPublicId = mContext.getUtfDecoder().decodeUTF(mPublicIdBBuffer);
      } catch (CharacterCodingException e) {
        throw new PDOMRuntimeException(new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode buffer "
                                                                                                + mPublicIdBBuffer, e));
      }
    }
    return mPublicId;
  }

  public String getNotationName() throws DOMException {
    try {
      try {
        mContext.lockContainer();

        // Maps the stored code back to a name through the tag-names dictionary while the container
        // lock is held.
        return mContext.getTagNamesDictionary().getName(mNotationNameCode);

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  /**
   * XML version and encodings are not tracked for entities, so these getters return null.
   */
  public String getXmlVersion() {
    return null;
  }

  public String getXmlEncoding() {
    return null;
  }

  public String getInputEncoding() {
    return null;
  }

  public String toString() {
    // Calls getNodeName and getNotationName, so it may decode the name and it takes the container
    // lock.
    return "type=entity" + " oid=" + oid + " name=" + getNodeName() + " systemid=" + mSystemId + " publicid=" + mPublicId
           + " notation=" + getNotationName();
  }

  public boolean isEqualNode(Node arg) {

    // Compares the ids and the notation name with Objects.equals, so null matches null, and then
    // defers to the superclass. A non-entity argument fails the type check before any cast.
    return arg.getNodeType() == Node.ENTITY_NODE
           && Objects.equals(((Entity) arg).getPublicId(), getPublicId())
           && Objects.equals(((Entity) arg).getNotationName(), getNotationName())
           && Objects.equals(((Entity) arg).getSystemId(), getSystemId())
           && Objects.equals(((Entity) arg).getPublicId(), getPublicId())
           && super.isEqualNode(arg);
  }

}
