/*
 * Exposes an element's attributes as a live DOM NamedNodeMap backed by a persistent attribute-map
 * data object that is fetched by oid on every call. An attribute-map oid of -1 stands for an
 * element with no map yet: lookups then return null or zero, removals fail with NOT_FOUND_ERR, and
 * the first setNamedItem or setNamedItemNS asks the element data to create the map and records its
 * oid. Read methods hold the context's container lock, and PDOMException is rethrown as
 * PDOMRuntimeException.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PAttrMapData;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.ds.Context;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements a persistent DOM {@link NamedNodeMap}.
 * 
 * @see Node
 * 

 */

public class PAttrMapImpl implements NamedNodeMap {

  /**
   * Not final because it is replaced when the map is created lazily; -1 means no map yet.
   */
  private long attrMapOid;
  private final Context mContext;
  /**
   * Owner element, used only to create the attribute map on the first write.
   */
  private final long elementOid;

  public PAttrMapImpl(Context mContext, long attrMapOid, long elementOid) {
    super();
    this.attrMapOid = attrMapOid;
    this.mContext = mContext;
    this.elementOid = elementOid;
  }


  @Override
  public final Node setNamedItem(final Node arg) throws DOMException {
    ArrayNamedNodeMap.checkNodeType( arg, Node.ATTRIBUTE_NODE);
    // The replaced attribute, if any, is deep-cloned before the write, so the caller gets a copy
    // taken before the overwrite.
    Node res = getNamedItem( arg.getNodeName());
    if( null!=res) {
      res = res.cloneNode( true);
    }
    try{
      // First write to an element without attributes: initAttrMap(true) creates the map, and its
      // oid is kept for all later calls.
      if (attrMapOid==-1){
        PElementData element = (PElementData) (mContext.getDataServer()).getData( elementOid);
        element.initAttrMap(true);
        this.attrMapOid = element.getAttrMapOid();
      }
      // Only the name and value of arg are stored, not arg itself.
      getAttrMapData().setAttribute( arg.getNodeName(), arg.getNodeValue());
      // A proxy argument is pointed at the stored attribute node, so later use of arg reaches the
      // persisted attribute.
      if( PDOMImplementation.isProxy( arg)) {
        PDOMImplementation.setProxyTarget( arg, getAttrMapData().getAttributeNode( arg.getNodeName()));
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
    return res;
  }

  @Override
  public final Node setNamedItemNS(final Node arg) throws DOMException {
    ArrayNamedNodeMap.checkNodeType( arg, Node.ATTRIBUTE_NODE);
    // Looks up the old entry by namespace URI and local name, while setAttributeNS below is given
    // the qualified node name.
    Node res = getNamedItemNS( arg.getNamespaceURI(), arg.getLocalName());
    if( null!=res) {
      res = res.cloneNode( true);
    }
    try {
      if (attrMapOid==-1){
        PElementData element = (PElementData) (mContext.getDataServer()).getData( elementOid);
        element.initAttrMap(true);
        this.attrMapOid = element.getAttrMapOid();
      }
      getAttrMapData().setAttributeNS(arg.getNamespaceURI(), arg.getNodeName(), arg.getNodeValue());
      if( PDOMImplementation.isProxy( arg)) {
        PDOMImplementation.setProxyTarget( arg, getAttrMapData().getAttributeNodeNS( arg.getNamespaceURI(), arg.getLocalName()));
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
    return res;
  }

  @Override
  public final Node removeNamedItem(final String name) throws DOMException {
    try {
      // With no map the lookup is skipped and the not-found error is raised.
      final PAttrImpl res = attrMapOid == -1 ? null : getAttrMapData().getAttributeNode( name);
      if( null == res) {
        throw new DOMException( DOMException.NOT_FOUND_ERR, "No item named " + name + " has been found in this object"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // A shallow copy taken before removal is what the caller receives.
      final Node copy = res.cloneNode( false);
      getAttrMapData().removeAttribute( name);
      return copy;
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  @Override
  public final Node removeNamedItemNS(final String namespaceURI, final String localName) throws DOMException {
    // getNamedItemNS returns null when there is no map, so this throws before getAttrMapData is
    // reached.
    final Node res = getNamedItemNS( namespaceURI, localName);
    if( null == res) {
      throw new DOMException( DOMException.NOT_FOUND_ERR, "No item matching namespace " + namespaceURI + //$NON-NLS-1$
          " and local name " + localName + " has been found in the NamedNodeMap"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    final Node copy = res.cloneNode( false);
    try {
      getAttrMapData().removeAttributeNS( namespaceURI, localName);
      return copy;
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  @Override
  public String toString() {
    return "attrmap-oid=" + attrMapOid + " attributes=" + ArrayNamedNodeMap.toString( this); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public final boolean equals(final Object obj) {
    return obj instanceof NamedNodeMap && ArrayNamedNodeMap.equals( this, (NamedNodeMap) obj);
  }

  @Override
  public final int hashCode() {
    // Uses only the attribute count, so maps with the same number of attributes share a hash code.
    return getLength();
  }

  @Override
  public final Node getNamedItem(final String name) {
    if (attrMapOid ==-1) return null;
    try {
      try {
        mContext.lockContainer();
        return getAttrMapData().getAttributeNode( name);
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  @Override
  public final Node item(final int index) {
    if (attrMapOid ==-1) return null;
    try {
      try {
        mContext.lockContainer();
        return getAttrMapData().getAttribute( index);
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  /**
   * Fetches the data object anew on each call; only meaningful once attrMapOid is no longer -1.
   */
  private final PAttrMapData getAttrMapData() throws PDOMException {
    return  (PAttrMapData) mContext.getDataServer().getData( attrMapOid);
  }


  @Override
  public int getLength() {
    if (attrMapOid == -1) return 0;
    try {
      try {
        mContext.lockContainer();
        return getAttrMapData().getLength();
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  @Override
  public final Node getNamedItemNS(final String namespaceURI, final String localName) {
    if (attrMapOid ==-1) return null;
    try {
      try {
        mContext.lockContainer();
        return getAttrMapData().getAttributeNodeNS( namespaceURI, localName);
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

}
