/*
 * Exposes a persisted element as a W3C DOM Element, reading its name, parent, attributes and
 * ordpath from node data held by the data server and caching some of them in fields. Most
 * accessors take the context's container lock, read or change the PElementData or its
 * PAttrMapData, and release the lock in a finally block. Any PDOMException is turned into an
 * unchecked PDOMRuntimeException. Attribute reads go through an attribute-map oid that is resolved
 * on first use, while attribute writes and removals go through the element data itself. Node
 * identification combines the oid, the ordpath and the document code, and works only when the
 * context was built with identifiers.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PAttrMapData;
import com.briviza.pdom.data.PChildNodeData;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.index.DocumentNodeIdentification;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.Validator;
import com.briviza.query.XMLQueryHelper;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * PDOM's implementation of a DOM Element<br/>
 */
public final class PElementImpl extends PNodeImpl implements Element, Node {
  /**
   * Feature name with a leading plus, so getFeature and isSupported accept both spellings of the
   * node-identification feature.
   */
  private static final String PLUS_NODE_IDENTIFICATION_FEATURE_NAME = "+" + XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME;

  /**
   * Cached ordpath. It stays null until getOrdpath loads it, and it stays null for good when the
   * context has no node identification.
   */
  private Ordpath ordpath = null;

  /**
   * Cached oid of the attribute map; -1 means it has not been resolved yet.
   */
  private long attrMapOid = -1;

  public PElementImpl(long oid, long docOid, Context context) {
    super(oid, docOid, context);
  }

  public PElementImpl(long oid, long docOid, Context context, PChildNodeData parent) {
    super(oid, docOid, context);
  }

  public Node getParentNode() throws DOMException {
    try {
      try {
        mContext.lockContainer();

        return getNodeData().getParentNode();

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      // The checked PDOMException cannot pass through the DOM signature, so it is wrapped in the
      // unchecked PDOMRuntimeException, as in every accessor below.
      throw new PDOMRuntimeException(e);
    }
  }

  public String getTagName() throws DOMException {
    return getNodeName();
  }

  public String getNodeName() throws DOMException {
    // An empty name means it has not been loaded yet: the first call fetches it from node data
    // under the lock, and later calls return the cached value.
    if (name == "") {
      try {
        try {
          mContext.lockContainer();

          name = getNodeData().getNodeName();

        } finally {
          mContext.unlockContainer();

        }
      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }

    }
    return name;
  }

  public String getNamespaceURI() {
    if (nSURI == "") {
      // Asks the superclass once and caches the result in nSURI.
      nSURI = super.getNamespaceURI();

    }
    return nSURI;
  }

  public String getLocalName() {
    if (localName == "") {
      String name = getNodeName();
      // The local name is derived from the qualified node name by Validator and then cached.
      localName = Validator.getLocalNameFromQualifiedName(name);

    }
    return localName;
  }

  public String getAttribute(String name) throws DOMException {
    try {
      try {
        mContext.lockContainer();

        // An absent attribute yields the empty string, and this check also keeps a null attribute
        // map from being dereferenced, because hasAttribute is false when there is no map.
        if (!hasAttribute(name)) {
          return "";

        }
        return getAttrMapData().getAttribute(name);

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  /**
   * Returns the element's attribute map, or null when it has none. The map oid is resolved from
   * the element data on first use, and the map itself is fetched from the data server on every
   * call. It takes no lock of its own, so most callers hold the container lock around it.
   */
  final private PAttrMapData getAttrMapData() {
    try {
      if (attrMapOid == -1) {
        attrMapOid = ((PElementData) getNodeData()).getAttrMapOid();

      }
      // The element data also reports -1 when no map exists, so the oid stays unresolved and the
      // next call looks it up again.
      if (attrMapOid == -1) {
        return null;

      }
      return (PAttrMapData) getDataServer().getData(attrMapOid);

    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public void setAttribute(String name, String value) throws DOMException {
    try {
      try {
        mContext.lockContainer();
        ((PElementData) getNodeData()).setAttribute(name, value);
      } finally {
        mContext.unlockContainer();
      }

    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  /**
   * ID attributes are not supported, and all three ID setters throw NOT_SUPPORTED_ERR.
   */
  public void setIdAttribute(String name, boolean isId) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
  }

  public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
  }

  public void removeAttribute(String name) throws DOMException {
    // Absent attributes are ignored. The check runs before the lock is taken, and hasAttribute
    // takes the lock itself.
    if (hasAttribute(name)) {
      try {
        try {
          mContext.lockContainer();

          ((PElementData) getNodeData()).removeAttribute(name);

        } finally {
          mContext.unlockContainer();

        }
      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }
    }
  }

  final public Attr getAttributeNode(String name) throws DOMException {
    try {
      try {
        mContext.lockContainer();

        // Returns null for an absent attribute, which also avoids dereferencing a null attribute
        // map.
        if (!hasAttribute(name)) {
          return null;

        }
        return getAttrMapData().getAttributeNode(name);

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  /**
   * Replaces any attribute of the same name by copying the new attribute's value into this
   * element, and returns a detached clone of the replaced attribute, or null. An attribute with a
   * null local name is matched by qualified name; any other is matched by namespace and local
   * name.
   */
  public Attr setAttributeNode(Attr newAttr) throws DOMException {
    // Attributes from another document are rejected with WRONG_DOCUMENT_ERR before anything
    // changes.
    if (!getOwnerDocument().isSameNode(newAttr.getOwnerDocument())) {
      throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The current element ("
                                                              + getNodeName()
                                                              + ") document is not the same as the one for the attribute ("
                                                              + newAttr.getNodeName() + ")");

    }
    try {
      PElementData nodeData = (PElementData) getNodeData();
      Attr oldAttr = null;
      if (newAttr.getLocalName() == null) {
        String name = newAttr.getName();
        if (hasAttribute(name)) {
          // Cloned first, because the stored attribute is removed on the next line.
          oldAttr = (Attr) getAttributeNode(name).cloneNode(false);
          removeAttribute(name);
        }
        // A persistent attribute is written straight to the element data without taking the lock;
        // any other goes through setAttribute, which locks.
        if (PDOMImplementation.isPersistent(newAttr)) {
          nodeData.setAttribute(name, newAttr.getValue());

        } else {
          setAttribute(name, newAttr.getValue());

        }
      } else {
        String ns = newAttr.getNamespaceURI();
        String name = newAttr.getLocalName();
        if (hasAttributeNS(ns, name)) {
          oldAttr = (Attr) getAttributeNodeNS(ns, newAttr.getLocalName()).cloneNode(false);
          removeAttributeNS(ns, name);
        }

        if (PDOMImplementation.isPersistent(newAttr)) {
          ((PElementData) getNodeData()).setAttributeNS(ns, name, newAttr.getValue());

        } else {
          setAttributeNS(ns, name, newAttr.getValue());

        }
      }

      // A proxy attribute is pointed at the newly stored attribute node, which is looked up by its
      // qualified name.
      if (PDOMImplementation.isProxy(newAttr)) {
        PDOMImplementation.setProxyTarget(newAttr, getAttributeNode(newAttr.getName()));
      }

      return oldAttr;

    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
  }

  /**
   * Removes the stored attribute whose name matches oldAttr, not oldAttr itself, and returns a
   * clone of the stored one. It throws NOT_FOUND_ERR when the element has no attribute map or no
   * matching attribute. The map is read here without the container lock.
   */
  public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
    PAttrMapData map = getAttrMapData();
    if (map == null) {
      throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute " + oldAttr.getName() + " not found in this element ("
                                                         + getTagName() + ")");
    }
    String name = oldAttr.getLocalName();
    String qname = oldAttr.getName();
    String ns = oldAttr.getNamespaceURI();
    Attr result = null;
    if (name == null) { // non namespace aware
      Attr result2 = map.getAttributeNode(qname);
      if (result2 == null) {
        throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute " + qname + " not found in this element ("
                                                           + getTagName() + ")");
      }

      // The clone is taken before removeAttribute, so the returned node is still a copy of the
      // removed attribute.
      result = (Attr) result2.cloneNode(false);
      removeAttribute(qname);

    } else { // namespace aware
      Attr oldAttr2 = map.getAttributeNodeNS(ns, name);
      if (oldAttr2 == null) {
        throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute " + qname + " not found in this element ("
                                                           + getTagName() + ")");
      }

      result = (Attr) oldAttr2.cloneNode(false);
      removeAttributeNS(ns, name);

    }
    return result;
  }

  public NodeList getElementsByTagName(String name) throws DOMException {
    try {
      try {
        mContext.lockContainer();

        // The walk starts at the first child, so the element itself is not passed to it; an
        // element without children gets a new empty list.
        if (hasChildNodes()) {
          PNodeListImpl matchingNodes = new PNodeListImpl();
          listSelfAndFollowingMatchingElements(matchingNodes, getFirstChild(), name);
          return matchingNodes;
        }
        return new PNodeListImpl();
      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
    try {
      try {
        mContext.lockContainer();

        // An absent attribute yields the empty string and never touches a null map.
        if (!hasAttributeNS(namespaceURI, localName)) {
          return "";

        }
        return getAttrMapData().getAttributeNS(namespaceURI, localName);

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
    try {
      try {
        mContext.lockContainer();
        ((PElementData) getNodeData()).setAttributeNS(namespaceURI, qualifiedName, value);
      } finally {
        mContext.unlockContainer();
      }

    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
    // Absent attributes are ignored without error, whereas removeAttributeNode throws
    // NOT_FOUND_ERR.
    if (hasAttributeNS(namespaceURI, localName)) {
      try {
        try {
          mContext.lockContainer();
          ((PElementData) getNodeData()).removeAttributeNS(namespaceURI, localName);
        } finally {
          mContext.unlockContainer();
        }

      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }
    }
  }

  public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
    try {
      try {
        mContext.lockContainer();

        if (!hasAttributeNS(namespaceURI, localName)) {
          return null;

        }
        return getAttrMapData().getAttributeNodeNS(namespaceURI, localName);

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  /**
   * Namespace variant that always matches by namespace and local name. The old attribute is cloned
   * before removal and returned, or null when there was none.
   */
  public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
    if (!getOwnerDocument().isSameNode(newAttr.getOwnerDocument())) {
      throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The current element ("
                                                              + getNodeName()
                                                              + ") document is not the same as the one for the attribute ("
                                                              + newAttr.getNodeName() + ")");

    }

    Attr oldAttr = getAttributeNodeNS(newAttr.getNamespaceURI(), newAttr.getLocalName());
    oldAttr = oldAttr == null ? null : (Attr) oldAttr.cloneNode(false);
    // Safe to call when nothing matched, because removeAttributeNS checks hasAttributeNS first.
    removeAttributeNS(newAttr.getNamespaceURI(), newAttr.getLocalName());

    // Here persistence is tested through isSupported with the plus-prefixed feature, whereas
    // setAttributeNode uses PDOMImplementation.isPersistent. A persistent attribute's value goes
    // directly to the element data.
    if (newAttr.isSupported("+" + PDOMImplementation.PERSISTENT_FEATURE, null)) {
      try {
        ((PElementData) getNodeData()).setAttributeNS(newAttr.getNamespaceURI(), newAttr.getName(), newAttr
            .getValue());
      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }
    } else {
      // The qualified name, not the local name, is passed, so the stored attribute keeps its
      // prefix.
      setAttributeNS(newAttr.getNamespaceURI(), newAttr.getName(), newAttr.getValue());
    }

    if (PDOMImplementation.isProxy(newAttr)) {
      PDOMImplementation.setProxyTarget(newAttr, getAttributeNodeNS(newAttr.getNamespaceURI(), newAttr.getLocalName()));
    }

    return oldAttr;
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    try {
      try {
        mContext.lockContainer();

        if (hasChildNodes()) {
          PNodeListImpl matchingNodes = new PNodeListImpl();
          // A null namespace is normalised through emptyIfNull before the walk compares
          // namespaces.
          namespaceURI = PNameListImpl.emptyIfNull(namespaceURI);

          listSelfAndFollowingMatchingElementsNS(matchingNodes, getFirstChild(), namespaceURI, localName);

          return matchingNodes;
        }

        // Without children it returns the shared EMPTY_NODE_LIST, whereas getElementsByTagName
        // returns a new list.
        return PNodeListImpl.EMPTY_NODE_LIST;

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public boolean hasAttribute(String name) throws DOMException {
    try {
      try {
        mContext.lockContainer();

        // The null check must come first because elements without attributes have no map. Each
        // getAttrMapData call fetches the map from the data server again.
        return getAttrMapData() != null && getAttrMapData().hasAttribute(name);

      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public boolean hasAttributeNS(String namespaceURI, String localName) {
    try {
      try {
        mContext.lockContainer();

        return getAttrMapData() != null && getAttrMapData().hasAttributeNS(namespaceURI, localName);
      } finally {
        mContext.unlockContainer();

      }
    } catch (PDOMException e) {
      throw new PDOMRuntimeException(e);
    }
  }

  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  public TypeInfo getSchemaTypeInfo() throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
  }

  public Object getFeature(String feature, String version) {
    // Matches the node-identification feature in any letter case, with or without the plus, and
    // ignores the version.
    if (XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME.equalsIgnoreCase(feature) || PLUS_NODE_IDENTIFICATION_FEATURE_NAME.equalsIgnoreCase(feature)) {
      try {
        // When the context has no identifiers, getNodeIdentification throws, and that failure
        // surfaces here as a PDOMRuntimeException.
        return getNodeIdentification();
      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }
    }
    return super.getFeature(feature, version);
  }

  public boolean isSupported(String feature, String version) {
    if (XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME.equalsIgnoreCase(feature) || PLUS_NODE_IDENTIFICATION_FEATURE_NAME.equalsIgnoreCase(feature)) {
      // The feature is supported exactly when the context was built with node identification.
      return mContext.isWithNodeIdentification();
    }
    return super.isSupported(feature, version);
  }

  /**
   * Builds a new identification on every call from the oid, the cached ordpath and the document's
   * code. A context without identifiers gives a checked PDOMException with cause USAGE, while
   * failures inside the locked branch are rethrown unchecked.
   */
  public DocumentNodeIdentification getNodeIdentification() throws PDOMException {
    if (mContext.isWithNodeIdentification()) {
      try {
        try {
          mContext.lockContainer();
          return new DocumentNodeIdentification(oid, getOrdpath(), mContext.getDocumentCode(documentOid));
        } finally {
          mContext.unlockContainer();
        }
      } catch (PDOMException e) {
        throw new PDOMRuntimeException(e);
      }
    } else {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.USAGE, "Can't get an identifier for "
                                                                              + toString()
                                                                              + " because PDOM was generated without identifiers. ");
    }
  }

  /**
   * Loads the ordpath from the element data once and caches it. The cast to PElementDataWithId is
   * reached only when identifiers are on; otherwise the method returns null. It takes no lock
   * itself, and getNodeIdentification holds the lock around it.
   */
  public final Ordpath getOrdpath() throws DOMException, PDOMException {
    if (ordpath == null && mContext.isWithNodeIdentification()) {
      ordpath = ((PElementDataWithId) getNodeData()).getOrdpath();
    }
    return ordpath;
  }

  /**
   * Returns the ordpath of node if it is an element, otherwise that of the first element among its
   * following siblings, or null when there is none. For example, with a text node followed by a
   * comment and then an element, it recurses twice and returns the element's ordpath.
   */
  static Ordpath findSelfOrNextElementOrdpath(PNodeImpl node) throws DOMException, PDOMException {
    if (node != null) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return ((PElementImpl) node).getOrdpath();
      }
      return findSelfOrNextElementOrdpath((PNodeImpl) node.getNextSibling());
    }
    return null;
  }

  /**
   * Unlike the method above, it skips node itself and looks only backwards, returning the ordpath
   * of the nearest preceding element sibling, or null.
   */
  static Ordpath findPreviousElementOrdpath(PNodeImpl node) throws DOMException, PDOMException {
    if (node != null && node.getPreviousSibling() != null) {
      Node newNode = node.getPreviousSibling();
      if (newNode.getNodeType() == Node.ELEMENT_NODE) {
        return ((PElementImpl) newNode).getOrdpath();
      }
      return findPreviousElementOrdpath((PNodeImpl) newNode);
    }
    return null;
  }

}
