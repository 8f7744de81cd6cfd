/*
 * Acts as the persistent document root of a PDOM storage. Reads such as the doctype, the document
 * element and features come from the stored PDocumentData under the context's container lock. The
 * create* methods and importNode go to an in-memory proxied document from the data server, so the
 * nodes they return stay outside storage until they are inserted. Child mutations are checked
 * against the context's indexing modes before the superclass applies them. Feature lookups accept
 * names with or without a leading "+", and names not handled here fall through to the superclass.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PDocumentData;
import com.briviza.pdom.data.PDocumentTypeData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.index.DocumentNodeIdentification;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.util.OidOrdpathNodeIdentificationResolver;
import com.briviza.query.XMLQueryHelper;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Implementation of {@link Document} for PDOM.
 * <br/>
 * These {@link Document} objects are used as roots for the XML data
 * in PDOM storages. They are also used to create all other types of Nodes
 * as the {@code create*()} methods are proxied by the current implementation:
 * {@link #createAttribute(String)}, {@link #createComment(String)}, 
 * {@link #createElement(String)}, {@link #createElementNS(String, String)},
 * {@link #createTextNode(String)}, {@link #createProcessingInstruction(String, String)}
 * are implemented as calls to an in-memory DOM Document, in order to build
 * a valid Node object detached from PDOM storage.
 * <br/>
 * {@link #addEntitiesFrom(Node)} and {@link #addNotationsFrom(Node)} methods
 * are used to copy {@link org.w3c.dom.Entity} and {@link org.w3c.dom.Notation}
 * references from external DOM Nodes into this object's {@link DocumentType}.
 */
public class PDocumentImpl extends PNodeImpl implements Document, Node
{
	
	/**
	 * Node name that getNodeName returns for every document.
	 */
	public static final String NODE_NAME = "#document";
	
	/** Shared DOMImplementation returned by every Document. */
	private static final DOMImplementation mDomImplementation = new PDOMImplementation();
	private static final boolean THROW_EXCEPTION_ON_UNSUPPORTED_NODE_TYPE_CREATION = true;

	/**
	 * Only version that getXmlVersion reports and that setXmlVersion accepts.
	 */
	private static final String XML_VERSION_1_1 = "1.1";
	
	public PDocumentImpl(long oid, Context context)
	{
		// The document is its own document, so its oid is passed both as the document oid and as
		// the node oid; getDocumentElement relies on this by passing oid as the document oid.
		super(oid, oid, context);
	}

	@Override
	public DocumentType getDoctype()
	{
		// Lock is taken inside the inner try and released in its finally on every exit. A checked
		// PDOMException is wrapped in PDOMRuntimeException so the DOM method signature stays
		// unchanged.
		try {
			try {
				mContext.lockContainer();
				return ((PDocumentData)getNodeData()).getDoctype();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	/** Simply returns {@link Node#getNodeType()}{@code ==}{@link Node#DOCUMENT_NODE}. */
	public final short getNodeType()
	{
		return Node.DOCUMENT_NODE;
	}
	
	/** Returns {@link #mDomImplementation} default {@link DOMImplementation} for this Document. */
	public final DOMImplementation getImplementation()
	{
		return mDomImplementation;
	}
	
	/** Returns the root Element, looked up from the stored document data. */
	@Override
	public Element getDocumentElement()
	{
		try {
			try {
				mContext.lockContainer();
				PDocumentData docData = (PDocumentData)getNodeData();
				// The stored document data holds only the element's oid; the data server turns the
				// pair (document oid, element oid) into a node object of the requested
				// ELEMENT_NODE type.
				return (Element)getDataServer().getPNodeImpl(oid, docData.getDocumentElementOid(), Node.ELEMENT_NODE);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	// Node creation methods
	
	@Override
	@Deprecated
	public DocumentFragment createDocumentFragment()
	{
		// Fragments, CDATA sections and entity references cannot be created here; each such
		// factory throws NOT_SUPPORTED_ERR.
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	@Override
	public Text createTextNode(String data)
	{
		try {
			// Built by the in-memory proxied document, so the text node is not stored until it is
			// appended or inserted below a PDOM node.
			return getDataServer().getProxiedDocument().createTextNode(data);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	@Override
	public Comment createComment(String data)
	{
		try {
			return getDataServer().getProxiedDocument().createComment(data);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	@Override
	@Deprecated
	public CDATASection createCDATASection(String data) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	/** Similar to {@link #createTextNode(String)}. */
	@Override
	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
	{
		try {
			return getDataServer().getProxiedDocument().createProcessingInstruction(target, data);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	/** Similar to {@link #createTextNode(String)}. */
	@Override
	public Attr createAttribute(String name) throws DOMException
	{
		try {
			return getDataServer().getProxiedDocument().createAttribute(name);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	@Override
	@Deprecated
	public EntityReference createEntityReference(String name) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	// Search methods
	
	@Override
	public NodeList getElementsByTagName(String tagname) throws DOMException
	{
		// Results are accumulated into this list by the inherited traversal while the container
		// lock is held.
		PNodeListImpl nodelist = new PNodeListImpl();
		try {
			try {
				mContext.lockContainer();
				// The search starts at the document element, so document-level comments and the
				// doctype are never visited; getDocumentElement takes the container lock again
				// while it is already held here.
				listSelfAndFollowingMatchingElements(nodelist, getDocumentElement(), tagname);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
		return nodelist;
	}
	
	@Override
	public Node importNode(Node importedNode, boolean deep) throws DOMException
	{
		try {
			// Entity and notation declarations from the source's doctype are copied into this
			// document's stored doctype before the node itself is imported. When the source owner
			// has a doctype, this document's doctype is cast to PDocumentTypeImpl, so it must be
			// one.
			addEntitiesFrom(importedNode);
			addNotationsFrom(importedNode);
			// The proxied document performs the import, so the returned copy is detached from
			// storage like the other created nodes.
			return getDataServer().getProxiedDocument().importNode(importedNode, deep);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	/** Proxied by a new {@link Element}'s creation with {@link #createElement(String)}. */
	@Override
	public Element createElement(String tagName) throws DOMException
	{
		try {
			return getDataServer().getProxiedDocument().createElement(tagName);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	/** Proxied by a new {@link Element}'s creation with {@link #createElementNS(String, String)}. */
	@Override
	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		try {
			return getDataServer().getProxiedDocument().createElementNS(namespaceURI, qualifiedName);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	/** Proxied by a new {@link Attr}'s creation with {@link #createAttributeNS(String, String)}. */
	@Override
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		try {
			return getDataServer().getProxiedDocument().createAttributeNS(namespaceURI, qualifiedName);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException
	{
		PNodeListImpl nodelist = new PNodeListImpl();
		try {
			try {
				mContext.lockContainer();
				// The namespace goes through PNameListImpl.emptyIfNull before matching, so a null
				// namespace argument is not handed on as null.
				listSelfAndFollowingMatchingElementsNS(nodelist, getDocumentElement(), 
						PNameListImpl.emptyIfNull(namespaceURI), localName);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
		return nodelist;
	}
	
	@Override
	public Element getElementById(String elementId) throws DOMException
	{
		// Both structural and id indexing must be enabled; otherwise INVALID_STATE_ERR is thrown
		// before any lock is taken.
		if (!mContext.isStructuralIndexed() || !mContext.isIdIndexed()) {
			throw new DOMException(DOMException.INVALID_STATE_ERR, "The currently used PDOM configuration does not allow this method's usage. " +
					"This method requires id attributes indexation. ");
		}
		try {
			try {
				mContext.lockContainer();
				// The structural index resolves the id relative to this document's node
				// identification. getFeature throws when the storage has no node identifiers, and
				// that failure arrives here as PDOMRuntimeException.
				return mContext.getIndexStorage().getStructuralIndex().getElementById(
						elementId, (OrdpathNodeIdentification)getFeature(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null));
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	@Override
	@Deprecated
	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	@Override
	public String getTextContent() throws DOMException
	{
		// A document reports no text content, and setTextContent below ignores its argument.
		return null;
	}

	@Override
	public void setTextContent(String textContent) throws DOMException
	{
		;
	}
	
	// PNode contents and features
	
	@Override
	public Document getOwnerDocument() {
		// The document owns itself; addNotationsFrom uses this to reach its own doctype.
		return this;
	}
	
	/** @link {@link #getFeature(String, String)}. */
	@Override
	public String getDocumentURI() {
		// Document URI is the context URI returned for URI_FEATURE, converted with toString.
		return getFeature(PDOMImplementation.URI_FEATURE, null).toString();
	}
	
	@Override
	public void setDocumentURI(String documentURI) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	@Override
	public NamedNodeMap getAttributes()
	{
		return null;
	}
	
	@Override
	public String getNodeName() throws DOMException
	{
		return NODE_NAME;
	}
	
	@Override
	@Deprecated
	public void normalizeDocument() throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	@Override
	public DOMConfiguration getDomConfig() throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	@Override
	public String getXmlEncoding() {
		// Encoding is fixed and does not depend on the input.
		return "UTF-8";
	}
	@Override
	/** Returns {@code null}. */
	public String getInputEncoding() {
		return null;
	}
	
	@Override
	public Node adoptNode(Node source) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	// XML properties
	
	@Override
	public boolean getStrictErrorChecking() throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	@Override
	public void setStrictErrorChecking(boolean strictErrorChecking) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	@Override
	public boolean getXmlStandalone() throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}
	
	@Override
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	/** This version of PDOM manipulates only {@linkplain #XML_VERSION_1_1 XML version 1.1}. */
	@Override
	public final String getXmlVersion() {
		return XML_VERSION_1_1;
	}
	
	/** This version of PDOM manipulates only {@linkplain #XML_VERSION_1_1 XML version 1.1}. */
	@Override
	public void setXmlVersion(String xmlVersion) throws DOMException {
		// Accepts only exactly "1.1": "1.0" or null makes equals false and throws
		// NOT_SUPPORTED_ERR, while "1.1" is a no-op.
		if (!getXmlVersion().equals(xmlVersion)) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Unsupported XML version");
		}
	}
	
	/** Features prefixed with {@code +} are handled by this Document, others by the superclass. */
	@Override
	public boolean isSupported(String feature, String version)
	{
		// Only "+"-prefixed names are checked here, case-insensitively: "+STATUS" becomes "STATUS"
		// and matches STATUS_FEATURE, while plain "status" goes to the superclass.
		if (feature.startsWith("+")) {
			String featureName = getFeatureNameWithoutPlus(feature);

			if (PDOMImplementation.PREFIXES_NAMELIST_FEATURE.equalsIgnoreCase(featureName) ||
					PDOMImplementation.PDOM_FEATURES_FEATURE_NAME.equalsIgnoreCase(featureName) ||
					PDOMImplementation.STATUS_FEATURE.equalsIgnoreCase(featureName) ||
					PDOMImplementation.STORED_VERSION_FEATURE.equalsIgnoreCase(featureName) ||
					PDOMImplementation.RELEASE_VERSION_FEATURE.equalsIgnoreCase(featureName) ||
					XMLQueryHelper.NODE_IDENTIFICATION_RESOLVER_FEATURE_NAME.equalsIgnoreCase(featureName) ||
					XMLQueryHelper.XML_QUERY_HELPER_FEATURE_NAME.equalsIgnoreCase(featureName) ||
					PDOMImplementation.URI_FEATURE.equalsIgnoreCase(featureName) ||
					// as for elements, only with identifiers, since getFeature throws without them
					(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME.equalsIgnoreCase(featureName) && mContext.isWithNodeIdentification()))
			{
				return true;
			}
		}
		return super.isSupported(feature, version);
	}
	
	/** Returns the Document-level features; unknown ones are delegated to the superclass. */
	@Override
	public Object getFeature(String feature, String version) throws PDOMRuntimeException {
		try {
			try {
				mContext.lockContainer();
				// Unlike isSupported, the prefix is optional here, so "uri" and "+uri" return the
				// same value.
				String featureName = getFeatureNameWithoutPlus(feature);
				
				if (PDOMImplementation.URI_FEATURE.equalsIgnoreCase(featureName)) {
					return mContext.getUri();
				} else if(PDOMImplementation.PREFIXES_NAMELIST_FEATURE.equalsIgnoreCase(featureName)) {
					return mContext.getPrefixUriMappings();
				} else if (PDOMImplementation.STATUS_FEATURE.equalsIgnoreCase(featureName)) {
					return mContext.getStorage().getStatus().getValue();
				} else if (PDOMImplementation.STORED_VERSION_FEATURE.equalsIgnoreCase(featureName)) {
					return mContext.getStorage().getBinaryVersion();
				} else if (PDOMImplementation.RELEASE_VERSION_FEATURE.equalsIgnoreCase(featureName)) {
					return PDOM.getReleaseVersion();
				} else if (XMLQueryHelper.XML_QUERY_HELPER_FEATURE_NAME.equalsIgnoreCase(featureName)) {
					return mContext.getXmlQueryHelper(this);
				} else if(XMLQueryHelper.NODE_IDENTIFICATION_RESOLVER_FEATURE_NAME.equalsIgnoreCase(featureName)) {
					return new OidOrdpathNodeIdentificationResolver();
				} else if (feature == null || PDOMImplementation.PDOM_FEATURES_FEATURE_NAME.equalsIgnoreCase(featureName)) {
					return PDOMImplementation.PDOM_FEATURES;
				} else if(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME.equalsIgnoreCase(featureName)) {
					if (!mContext.isWithNodeIdentification()) {
						// The PDOMException leaves through the finally, which releases the lock,
						// and is then wrapped by the outer catch.
						throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.USAGE, "Can't get an identifier for " + toString() + " because PDOM was generated without identifiers. "); 
					}
					PDocumentData nodeData = (PDocumentData)getNodeData();
					// The identification combines the document oid, the stored ordpath as a long
					// array and the context's document code for that oid.
					return new DocumentNodeIdentification(documentOid, nodeData.getOrdpath().toLongArray(), mContext.getDocumentCode(documentOid));
				}
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
		// Reached only when no branch matched; by then the lock has been released, and the
		// superclass answers the original, unstripped name.
		return super.getFeature(feature, version);
	}

	/** Strips a leading {@code +} from a feature name, if present. */
	private String getFeatureNameWithoutPlus(String feature)
	{
		String featureName;
		// Only one leading "+" is removed: "+uri" becomes "uri", "++uri" becomes "+uri", and null
		// is returned unchanged.
		if (feature != null && feature.startsWith("+")) {
			featureName = feature.substring("+".length());
		} else {
			featureName = feature;
		}
		return featureName;
	}

	@Override
	public boolean isSameNode(Node node)
	{
		try {
			try {
				mContext.lockContainer();
				// True when the argument is the proxied in-memory document, so nodes created
				// through this document can compare their owner with it, or when the superclass
				// identifies it as this node.
				return getDataServer().getProxiedDocument().isSameNode(node) || super.isSameNode(node);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}
	
	/** Element children are refused when Node identifiers are used, Text children in full-text indexed mode. */
	@Override
	public Node appendChild(Node nodeData) throws DOMException
	{
		// Elements are refused when node identifiers are on, and text or CDATA when full-text
		// indexing is on; every other type goes straight to the superclass without a type check
		// here.
		short nodeType = nodeData.getNodeType();
		if (nodeType == Node.ELEMENT_NODE && mContext.isWithNodeIdentification()) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, 
					"Can not append an Element child to the Document when using Node identifiers.");
		} else if ((nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) && mContext.isFTIndexed()) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not append a Text child to the Document in indexed mode.");
		} else {
			return super.appendChild(nodeData);
		}
	}
	
	/** Documents only accept Element, Text, CDATA section, Comment and DocumentType children. */
	@Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
		// Each allowed case ends in break and falls through to super.insertBefore. Elements are
		// refused under structural indexing, and text or CDATA under full-text indexing.
		switch (newChild.getNodeType()) {
			case ELEMENT_NODE:
				if (mContext.isStructuralIndexed()) {
					throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not insert an Element child to the Document in indexed mode.");
				} else {
					break;
				}
			case CDATA_SECTION_NODE:
			case TEXT_NODE:
				if (mContext.isFTIndexed()) {
					throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not insert a Text child to the Document in indexed mode.");
				} else {
					break;
				}
			case COMMENT_NODE:
			case DOCUMENT_TYPE_NODE:
				break;
			// Any other type, such as an attribute or a processing instruction, is rejected with
			// HIERARCHY_REQUEST_ERR before storage is touched.
			default:
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Can not insert a " + nodeTypeName(newChild.getNodeType()) + " Node below the Document Node.");
		}
		return super.insertBefore(newChild, refChild);
	}

	@Override
	public Node removeChild(Node nodeData) throws DOMException
	{
		// Elements cannot be removed under structural indexing, nor text nodes under full-text
		// indexing; remove() goes through this method, so it hits the same limits.
		if (nodeData.getNodeType() == Node.ELEMENT_NODE && mContext.isStructuralIndexed()) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not remove an Element child to the Document in indexed mode.");
		} else if (nodeData.getNodeType() == Node.TEXT_NODE && mContext.isFTIndexed()) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not remove a Text child to the Document in indexed mode.");
		} else {
			return super.removeChild(nodeData);
		}
	}
	
	// Private methods
	
	/**
	 * Copies {@link Entity} references from a {@link org.w3c.dom.DocumentType} to a {@link PDocumentTypeImpl}
	 * if the original Entity is external.
	 * 
	 * @param node
	 * @throws PDOMException
	 */
	private final void addEntitiesFrom(Node node) throws PDOMException
	{
		// A node without an owner document contributes nothing, and neither does one whose owner
		// has no doctype; under DOM rules a Document itself has no owner.
		if (null != node.getOwnerDocument()) {
			DocumentType refDocType = node.getOwnerDocument().getDoctype();
			if (null != refDocType) {
				
				NamedNodeMap refEntities = refDocType.getEntities();
				PDocumentTypeData pDocType = PDocumentTypeData.class.cast(
						PDocumentTypeImpl.class.cast(getDoctype()).getNodeData());
				PEntityImpl pEntityImpl = null;
				Entity entity;
				
				// Each entity of the source doctype is visited in map order.
				for (int i = 0; i < refEntities.getLength(); i++) {
					entity = Entity.class.cast(refEntities.item(i));
					// Only entities with a system id, meaning external ones, are copied; internal
					// entities are skipped.
					if (entity.getSystemId() != null) {
						// Each copy is bound to this context and document oid, then added to the
						// stored doctype data.
						pEntityImpl = new PEntityImpl(entity, mContext, documentOid);
						pDocType.addEntity(pEntityImpl);
					}
				}
			}
		}
	}
	
	/**
	 * Copies {@link Notation} references from a {@link org.w3c.dom.DocumentType} to a {@link PDocumentTypeImpl}
	 * if the original Notation has a system or public identifier.
	 * 
	 * @param node
	 * @throws DOMException
	 * @throws PDOMException
	 */
	private final void addNotationsFrom(Node node) throws DOMException, PDOMException
	{
		if (null != node.getOwnerDocument()) {
			DocumentType refDocType = node.getOwnerDocument().getDoctype();
			if (null != refDocType) {
				
				NamedNodeMap refNotations = refDocType.getNotations();
				PDocumentTypeData pDocType = PDocumentTypeData.class.cast(
						PDocumentTypeImpl.class.cast(getOwnerDocument().getDoctype()).getNodeData());
				PNotationImpl pNotationImpl = null;
				Notation notation;
				
				for (int i = 0; i < refNotations.getLength(); i++) {
					notation = Notation.class.cast(refNotations.item(i));
					// A notation is copied when it has a system id, a public id or both; one with
					// neither is skipped.
					if (notation.getSystemId() != null || notation.getPublicId() != null) {
						pNotationImpl = new PNotationImpl(notation, mContext, documentOid);
						pDocType.addNotation(pNotationImpl);
					}
				}
			}
		}
	}

	/** Removes every child except the DocumentType, then the stored document data. */
	public void remove() throws DOMException, PDOMException {
		// Children are visited from the last index down, so removals do not shift the positions
		// still to be visited. The doctype child is kept.
		NodeList list = getChildNodes();
		for (int i = list.getLength() - 1; i >= 0; i--) {
			if (!(list.item(i) instanceof DocumentType)) {
				// removeChild is this class's override, so under structural indexing an element
				// child makes the whole remove throw NOT_SUPPORTED_ERR before any data is deleted.
				removeChild(list.item(i));
			}
		}
		// Node data is removed only after the children are gone; the document-level data for oid
		// is removed last.
		getNodeData().remove();
		((PDocumentData)getDataServer().getData(oid)).remove(oid);
	}
	
}
