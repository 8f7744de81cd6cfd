/*
 * Represents one DOM attribute stored in the persistent document, keeping its qualified name and
 * namespace URI as short dictionary codes and its value either as a string or as an encoded buffer
 * decoded on first read. Names and namespace URIs are resolved lazily through the context's
 * tag-name dictionary under the container lock and cached in inherited fields. Writes go first to
 * the owner element's data object, found through getElementOid, and only then update the local
 * cache under mLock. Child manipulation is rejected, and isId works only when the context has id
 * indexing enabled.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.Validator;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Implements a persistent DOM {@link Attr}.
 * 
 * @see Attr
 * @see Node
 * 
 * 
 */
public final class PAttrImpl extends PLeafNodeImpl implements Attr, Node {

  /**
   * Dictionary codes for the qualified name and namespace URI; the text behind them is looked up
   * through the context's tag-name dictionary when a name or URI is first asked for.
   */
  final private short nameCode, namespaceURICode;

  /**
   * Cached string value, filled from encodedValue by getValue or replaced by setValue.
   */
  private String value;

  /**
   * Stored value bytes; set to null once decoded or once setValue stores a string, so a buffer is
   * decoded at most once.
   */
  private ByteBuffer encodedValue;

  /**
   * Owner element oid, used by getElementOid only while this attribute's own oid is -1; -1 here
   * means it has not been set.
   */
  private long elementOid = -1;

  // to be used when "oid" is not known
  public PAttrImpl(final long oid, final long documentOid, final String qualifiedName,
      final String namespaceURI, final String value, final Context d) throws PDOMException {
    // The names are registered in the data server's dictionary so only their short codes need to
    // be kept; a null namespace URI is registered in its emptyIfNull form.
    super(oid,documentOid, d);
    nameCode = getDataServer().getDictionary().insertName( qualifiedName);
    namespaceURICode = getDataServer().getDictionary().insertName( PNameListImpl.emptyIfNull(namespaceURI));

    // Records the prefix of the qualified name against the namespace URI in the context's prefix
    // mappings.
    mContext.getPrefixUriMappings().setNamespacePrefix(namespaceURI, Validator.getPrefixFromQualifiedName(qualifiedName));

    this.value = value;
    // No buffer: the value is already held as a string, so getValue returns it without decoding.
    this.encodedValue = null;
  }

  // to be used when "oid" is known
  public PAttrImpl(final long oid, final long documentOid, final Context d, final short nameCode, final short namespaceURICode, final ByteBuffer encodedValue) {
    // Used when loading a stored attribute: the value stays at DEFAULT_VALUE until getValue
    // decodes encodedValue, and the owner element oid stays unset until setElementOid is called.
    super(oid,documentOid, d);
    this.value = DEFAULT_VALUE;
    this.nameCode = nameCode;
    this.namespaceURICode = namespaceURICode;
    this.encodedValue = encodedValue;
    this.elementOid = -1;
  }

  /**
   * Returns the buffer as held, which is null once it has been decoded or replaced by setValue.
   */
  public ByteBuffer getEncodedValue() {
    return encodedValue;
  }

  /**
   * Lock guarding the attribute's value and its encoded form, which is decoded lazily.
   */
  private final ReentrantLock mLock = new ReentrantLock();

  @Override
  public String getLocalName() {
    // Derived from the qualified name once and cached in the inherited field.
    if( localName=="")
      localName = Validator.getLocalNameFromQualifiedName( getNodeName());
    return localName;
  }

  @Override
  public String getNodeValue() throws DOMException {
    return getValue();
  }

  @Override
  public String getNamespaceURI() {
    if( nSURI=="") {
      // A qualified name starting with "xmlns:" maps to the XML namespace-declaration URI whatever
      // code is stored; otherwise namespaceURICode is looked up and an empty stored URI is turned
      // back into null.
      if( getNodeName().startsWith("xmlns:"))
        nSURI = "http://www.w3.org/2000/xmlns/";
      else
        try {
          try {
            mContext.lockContainer();
            nSURI = PNameListImpl.nullIfEmpty( mContext.getTagNamesDictionary().getName( namespaceURICode));
          } finally {
            mContext.unlockContainer();
          }
        } catch( final PDOMException e) {
          throw new PDOMRuntimeException( e);
        }
    }
    return nSURI;
  }

  @Override
  public String getNodeName() {
    // Looked up once under the container lock and cached; a PDOMException from the dictionary
    // surfaces as an unchecked PDOMRuntimeException because DOM getters cannot throw checked
    // exceptions.
    if( name=="") {
      try {
        try {
          mContext.lockContainer();
          name = mContext.getTagNamesDictionary().getName( nameCode);
        } finally {
          mContext.unlockContainer();
        }
      } catch( final PDOMException e) {
        throw new PDOMRuntimeException( e);
      }
    }
    return name;
  }

  @Override
  public short getNodeType() {
    return ATTRIBUTE_NODE;
  }

  @Override
  public Node getPreviousSibling() {
    return null;
  }

  @Override
  public Node getNextSibling() {
    return null;
  }

  @Override
  public String getPrefix() {
    return Validator.getPrefixFromQualifiedName( getNodeName());
  }

  @Override
  public boolean hasAttributes() {
    return false;
  }

  @Override
  public String getName() {
    // Same lookup as getNodeName, sharing the cached name field.
    if( name=="") {
      try {
        try {
          mContext.lockContainer();
          name = mContext.getTagNamesDictionary().getName( nameCode);
        } finally {
          mContext.unlockContainer();
        }
      } catch( final PDOMException e) {
        throw new PDOMRuntimeException( e);
      }
    }
    return name;
  }

  @Override
  public boolean getSpecified() {
    return true;
  }

  @Override
  public Element getOwnerElement() {
    try {
      try {
        mContext.lockContainer();
        // Resolves the element oid to its node implementation and then to the DOM node, under the
        // container lock, and casts the result to Element.
        return (Element) getDataServer().getNode( getDataServer().getPNodeImpl( getElementOid()));
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  /**
   * Not supported: this attribute implementation holds no child nodes.
   */
  @Override
  public Node insertBefore(final Node newChild, final Node refChild) throws DOMException {
    throw new DOMException( DOMException.NOT_SUPPORTED_ERR, "Not implemented. "); //$NON-NLS-1$
  }

  /**
   * Not supported: this attribute implementation holds no child nodes.
   */
  @Override
  public Node replaceChild(final Node newChild, final Node oldChild) throws DOMException {
    throw new DOMException( DOMException.NOT_SUPPORTED_ERR, "Not implemented. "); //$NON-NLS-1$
  }

  /**
   * Not supported: this attribute implementation holds no child nodes.
   */
  @Override
  public Node removeChild(final Node oldChild) throws DOMException {
    throw new DOMException( DOMException.NOT_SUPPORTED_ERR, "Not implemented. "); //$NON-NLS-1$
  }

  /**
   * Not supported: this attribute implementation holds no child nodes.
   */
  @Override
  public Node appendChild(final Node newChild) throws DOMException {
    throw new DOMException( DOMException.NOT_SUPPORTED_ERR, "Not implemented. "); //$NON-NLS-1$
  }

  /**
   * Returns this attribute's value, decoding the encoded value on first access.
   * 
   * @return This attribute's value
   */
  @Override
  public String getValue() {
    // Checked once without the lock and again after locking, so concurrent first reads decode the
    // buffer only once and later calls skip the lock entirely.
    if( value=="" && encodedValue!=null) {
      mLock.lock();
      try {
        if( null!=encodedValue) {
          // Rewinds so decoding starts at the buffer's first byte even if an earlier reader moved
          // its position.
          encodedValue.rewind();
          try {
            value = mContext.getUtfDecoder().decodeUTF( encodedValue);
            // Dropping the buffer marks the value as decoded for every later call.
            encodedValue = null;
          } catch( final CharacterCodingException e) {
            throw new PDOMRuntimeException( new PDOMException( mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not decode buffer "+encodedValue, e)); //$NON-NLS-1$
          }
        }
      } finally {
        mLock.unlock();
      }
    }
    return value;
  }

  /**
   * Sets this attribute's value.
   * 
   * @param value
   *          The new value of this attribute
   */
  @Override
  public void setValue(final String value) throws DOMException {
    // The change is written to the owner element's data first: by plain name when there is no
    // local name, otherwise by namespace URI and local name. If that write throws, the cached
    // value is left unchanged.
    String localName = getLocalName();
    try {
      if( localName == null) {
        ((PElementData) getDataServer().getData( getElementOid())).setAttribute( getName(), value);
      } else {
        ((PElementData) getDataServer().getData( getElementOid())).setAttributeNS( getNamespaceURI(), localName, value);
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
    // Clearing encodedValue in the same locked step keeps a later getValue from replacing the new
    // string with the old stored bytes.
    mLock.lock();
    try {
      this.value = value;
      this.encodedValue = null;
    } finally {
      mLock.unlock();
    }
  }
  
  /**
   * @see Attr#setValue(String)
   */
  @Override
  public void setNodeValue(final String value) throws DOMException {
    setValue( value);
  }

  @Override
  public boolean isId() throws DOMException {
    // The DTD fragment storage is asked whether the owner element's namespaced name and this
    // attribute's namespaced name, both turned into codes of the NS-names dictionary, form an ID
    // attribute of this document.
    if( mContext.isIdIndexed()) {
      try {
        try {
          mContext.lockContainer();

          final Dictionary d = mContext.getNSNamesDictionary();
          final boolean res = mContext.getDtdFragmentStorage().isIdAttribute( mContext.getDocumentCode( documentOid),
              d.getCode( ((PElementData) getDataServer().getData( getElementOid())).getNSName()), d.getCode( Path.makeNSName( this)));
          return res;
        } finally {
          mContext.unlockContainer();
        }
      } catch( final PDOMException e) {
        throw new PDOMRuntimeException( e);
      }
    }
    // Without id indexing the call always fails with NOT_SUPPORTED_ERR.
    throw new DOMException( DOMException.NOT_SUPPORTED_ERR, "The currently used PDOM (" + //$NON-NLS-1$
        mContext.getUri() + ") configuration does not allow this method's usage. This method requires id indexation. "); //$NON-NLS-1$
  }

  @Override
  public TypeInfo getSchemaTypeInfo() throws DOMException {
    return null;
  }

  @Override
  public String toString() {
    // Held so encodedValue and value are printed as one consistent pair.
    mLock.lock();
    try {
      return new StringBuffer( super.toString()).append( " encoded=").append( encodedValue).append( " value=").append( value).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public void setTextContent(final String textContent) {
    setNodeValue( textContent);
  }

  @Override
  public String getTextContent() {
    return getNodeValue();
  }

  /**
   * Two attributes are the same node when they belong to the same owner element and have the same name.
   */
  @Override
  public boolean isSameNode(final Node other) {
    // Non-attribute nodes are never the same node; attributes where either side lacks an owner
    // element are not the same either.
    if( other.getNodeType() == ATTRIBUTE_NODE) {
      final Element mine = getOwnerElement(), his = ((Attr) other).getOwnerElement();
      return mine != null && his != null && mine.isSameNode( his) && getNodeName().equals( other.getNodeName());
    }
    return false;
  }

  @Override
  public NamedNodeMap getAttributes() {
    return null;
  }

  @Override
  public boolean isEqualNode(final Node arg) {
    // Node name, local name, namespace URI, prefix and value must all match; unlike isSameNode,
    // owner elements are not compared.
    return arg.getNodeType() == ATTRIBUTE_NODE && Validator.areEqualOrNull( arg.getNodeName(), getNodeName())
        && Validator.areEqualOrNull( arg.getLocalName(), getLocalName()) && Validator.areEqualOrNull( arg.getNamespaceURI(), getNamespaceURI())
        && Validator.areEqualOrNull( arg.getPrefix(), getPrefix()) && Validator.areEqualOrNull( arg.getNodeValue(), getNodeValue());
  }

  /**
   * Replaces the stored bytes and rewinds them under mLock; a null argument fails at the rewind.
   */
  public void setEncodedValue(final ByteBuffer encodedValue) {
    mLock.lock();
    try {
      this.encodedValue = encodedValue;
      this.encodedValue.rewind();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Value given by the known-oid constructor until the encoded buffer is decoded.
   */
  public static final String DEFAULT_VALUE = ""; //$NON-NLS-1$

  /**
   * Returns the short code widened to int.
   */
  public int getNamespaceURICode() {
    return namespaceURICode;
  }

  public short getNameCode() {
    return nameCode;
  }

  public long getElementOid() {
    // With no oid of its own (-1) the attribute falls back to the element oid from setElementOid;
    // otherwise its own oid is returned.
    if (oid==-1) return elementOid;
    return oid;
  }
  
  /**
   * Must be called before owner-dependent methods such as getOwnerElement, setValue and isId when
   * this attribute's oid is -1.
   */
  public void setElementOid(long elementOid) {
    this.elementOid = elementOid;
  }

}
