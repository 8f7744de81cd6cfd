package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.addons.decorator.DecoratorAttribute;
import com.briviza.pdom.addons.revision.Revisable;
import com.briviza.pdom.addons.revision.RevisionConfiguration;
import com.briviza.pdom.addons.revision.RevisionDefinition;
import com.briviza.pdom.configuration.IStructuralIndexConfiguration;
import com.briviza.pdom.data.PChildNodeData;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.data.PIndexedElementData;
import com.briviza.pdom.data.PParentNodeData;
import com.briviza.pdom.ds.CompressingDataPage;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.DataServer;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.impl.proxy.WrappingInvocationHandler;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.util.NodeArrayList;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.Validator;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.PathStep;
import com.briviza.query.XMLQueryException;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.NodeIdentificationRestriction;
import com.briviza.query.context.PathContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Base implementation of a persistent DOM node.
 */
public abstract class PNodeImpl implements Node {

	/**
	 * User data key for which every PDOM node answers <code>Boolean.TRUE</code>.
	 */
	public static final String IS_PDOM_NODE = "is-pdom-node";

	private static final String PLUS_PERSISTENT_FEATURE = "+"
			+ PDOMImplementation.PERSISTENT_FEATURE;

	/**
	 * The document oid. Default value is <code>0L</code>.
	 */
	protected long documentOid = 0L;

	/**
	 * The current Node oid.
	 */
	protected final long oid;

	/**
	 * The context of this Node.
	 */
	protected final Context mContext;

	/**
	 * Node name.
	 */
	protected String name = "";

	/**
	 * URI name space.
	 */
	protected String nSURI = "";

	/**
	 * local name.
	 */
	protected String localName = "";

	/**
	 * Element NamedNodeMap.
	 */
	private NamedNodeMap attributes;

	public static final boolean THROW_EXCEPTIONS_ON_NORMALIZE = false;

	/**
	 * Value of a name field that is not initialized.
	 */
	protected static final String UNINITIALIZED = "";
	
	/**
	 * Wildcard used to express "any name" with getElementsByTagName and others.
	 */
	public static final String ANY_NAME_WILDCARD = "*";
	
	/**
	 * Indicates if an exception should be thrown when attempting to compare the position of two elements in different documents.<br>
	 * By default, it is set to false : the comparison is thus performed according to the document URI.
	 */
	public static final boolean THROW_EXCEPTION_WHEN_COMPARING_POSITION_IN_DIFFERENT_DOCUMENTS = false;
	
	/**
	 * Indicates if an exception should be raised when attempting to compare the position of two nodes when their implementations differ.
	 */
	public static final boolean THROW_EXCEPTION_WHEN_COMPARING_POSITION_IN_DIFFERENT_IMPLEMENTATIONS = true;

	/**
	 * Constructor. 
	 * @param documentOid The document OID
	 * @param oid The current OID
	 * @param pDMContext The context
	 */
	public PNodeImpl(final long documentOid, final long oid, final Context pDMContext) {
		super();

		this.oid = oid;
		this.documentOid = documentOid;
		mContext = pDMContext;
	}
	
	/**
	 * Returns the oid associated with this node.<br>
	 * Does <b>NOT</b> throw any {@link PDOMException}.
	 * 
	 * @return The oid associated with this node
	 */
	public final long getOid() {
		return oid;
	}

	/**
	 * Returns the oid associated with the document of this node.<br>
	 * Does <b>NOT</b> throw any {@link PDOMException}.
	 * 
	 * @return The oid of the document containing the current Node
	 */
	public final long getDocumentOid() {
		return documentOid;
	}

	/**
	 * Sets the document oid.
	 * @param oid The oid to set.
	 */
	public void setDocumentOid(final long oid) {
		documentOid = oid;
	}

	/**
	 * Returns the dataserver of this PNodeImpl.
	 * 
	 * @return The data server associated to this node document
	 * @throws PDOMException An undiced exception occured while retrieving the
	 *             {@link DataServer}.
	 */
	public final DataServer getDataServer() throws PDOMException {
		return mContext.getDataServer();
	}

	/**
	 * Returns the node data associated with this node.
	 * 
	 * @return A node data corresponding to this node
	 * @throws DOMException The PDOM node data could not be retrieved, which may
	 *             indicate an inconsistency in the PDOM file
	 * @throws PDOMException An undiced exception occured while retrieving the
	 *             {@link PChildNodeData}*/
	public final PChildNodeData getNodeData() throws DOMException, PDOMException {
		final PChildNodeData nodeData = (PChildNodeData) getDataServer().getData(oid);

		// A missing record means the oid has no data in this document, reported as NOT_FOUND_ERR.
		if (nodeData == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"No data for oid " + oid + " in pdom " + mContext.getUri());
		}

		return nodeData;
	}

	/**
	 * Returns <code>true</code> if the data server reports the current node identifier as deleted.
	 *
	 * @return <code>true</code> if the current node in already deleted
	 * @throws DOMException A Node level error occured
	 * @throws PDOMException An undiced exception occured while querying the data server
	 */
	protected final boolean isDeleted() throws DOMException, PDOMException {
		return getDataServer().isDeleted(oid);
	}

	/* ******************************* Node interface ******************************* */

	/** {@inheritDoc} */
	@Override
	public String getNodeValue() throws DOMException {

		// Every read runs under the container lock, released in finally even when the read throws.
		// Checked PDOM errors are rethrown unchecked because the DOM interface cannot declare
		// them.
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getNodeValue();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setNodeValue(final String nodeValue) {
		// Nothing to do.
	}

	/** {@inheritDoc} */
	@Override
	public abstract short getNodeType();

	/** {@inheritDoc} */
	@Override
	public Node getParentNode() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public NodeList getChildNodes() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getChildNodes();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node getFirstChild() throws PDOMRuntimeException {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getFirstChild();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node getLastChild() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getLastChild();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node getPreviousSibling() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getPreviousSibling(oid);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node getNextSibling() {
		try {
			try {
				mContext.lockContainer();
				final PChildNodeData nodeData = getNodeData();
				// The current position is passed so the data can locate the following entry.
				return nodeData.getNextSibling(oid, nodeData.getPosition());
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public NamedNodeMap getAttributes() {

		// The attribute map is fetched once and kept in this instance. Later calls return the same
		// object.
		if (attributes == null)
			try {
				try {
					mContext.lockContainer();
					attributes = getNodeData().getAttributes();
				} finally {
					mContext.unlockContainer();
				}
			} catch (PDOMException e) {
				throw new PDOMRuntimeException(e);
			}

		return attributes;
	}

	/** {@inheritDoc} */
	@Override
	public Document getOwnerDocument() {

		try {
			try {
				mContext.lockContainer();
				// The document node is requested with the document oid as both document and node
				// oid.
				return (Document) getDataServer().getPNodeImpl(documentOid, documentOid,
						Node.DOCUMENT_NODE);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object getFeature(final String feature, final String version) {
		// A feature also matches in its "+"-prefixed form. For example, "X" is tried as "X" and
		// then as "+X".
		if (isSupported(feature, version) || (!feature.startsWith("+") && isSupported("+" + feature, version)))
			return this;
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Node insertBefore(final Node newChild, final Node refChild) throws DOMException {

		// The same-document check runs before anything is changed.
		if (!(getOwnerDocument().isSameNode(newChild.getOwnerDocument())))
			throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,
					"The node : " + newChild.toString()
							+ " is used in a different document than the one that created it.");

		// DOM3 BEHAVIOR
		if (refChild == null)
			return appendChild(newChild);

		PNodeImpl refNode;
		try {
			refNode = getDataServer().getExistingPersistent(refChild);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}

		if (refNode == null)
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"No persistent Node could be retrieved from the given reference Node (" + refChild + ")");

		try {
			Ordpath path;
			// An ordpath is computed only for element parents in documents with node
			// identification. The new id lies between the previous element and the reference
			// element, or the next element after it. Otherwise path stays null.
			if (mContext.isWithNodeIdentification() && getNodeType() == Node.ELEMENT_NODE)
				path = PElementDataWithId.computeInsertedElementOrdpath(
						((PElementDataWithId) getNodeData()).getOrdpath(),
						PElementImpl.findPreviousElementOrdpath(refNode),
						PElementImpl.findSelfOrNextElementOrdpath(refNode));
			else
				path = null;

			// The parent data is held until the new subtree has been attached, and released just
			// before revision marking.
			final PParentNodeData oldParent = (PParentNodeData) getNodeData();
			oldParent.hold();

			final Node o;
			final PNodeImpl newChild2;
			try {
			final Node tmp;
			// A persistent node of the same document is moved. It is first detached from its
			// current parent, and the detached copy is then made persistent under this node. Any
			// other node is wrapped in a proxy and made persistent directly.
			if (PDOMImplementation.isPersistent(newChild) && getOwnerDocument().isSameNode(newChild.getOwnerDocument())) {
				for (Node n = this; n != null; n = n.getParentNode())
					if (n.isSameNode(newChild))
						throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The node to insert (" + newChild + ") is this node or one of its ancestors");
				tmp = newChild.getParentNode().removeChild(newChild);
				newChild2 = getDataServer().getPersistentNode(tmp, this, path);
			} else {
				tmp = PDOMImplementation.proxy(newChild);
				newChild2 = getDataServer().getPersistentNode(newChild, this, path);
			}

			final NodeInsertionContext context = new NodeInsertionContext(documentOid, oid,
					newChild2, path);

			if (getNodeType() == Node.ELEMENT_NODE) {
				context.setNewParentElement((PElementImpl) this);
			}

			context.setReferenceChild(refNode);
			oldParent.insertBefore(context);

			// If the caller passed a proxy, it is retargeted to the persistent node so existing
			// references see the inserted node. Otherwise a new proxy is returned.
			o = createReturnProxy(newChild, newChild2);

			// The subtree is attached after the node is linked into the parent. Children are
			// created under the already inserted persistent node.
			attach(newChild, context, tmp);
			} finally {
				oldParent.release();
			}
			// Revision marks are computed last, once the whole subtree exists in the document.
			addRevisionFromTree(newChild2);
			return o;

		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node replaceChild(final Node newChild, final Node oldChild) throws DOMException {
		// The next sibling must be read before removal, because afterwards oldChild is detached. A
		// null next sibling makes insertBefore append, so a last child is replaced in place.
		final Node refChild = oldChild.getNextSibling();

		final Node node = removeChild(oldChild);

		insertBefore(newChild, refChild);
		return node;
	}

	/** {@inheritDoc} */
	@Override
	public Node removeChild(final Node oldChild) throws DOMException {

		try {
			// A deep copy in the proxied document is taken before the persistent data is
			// destroyed. This copy is what the caller gets back, or what its proxy is retargeted
			// to.
			final Node node = getDataServer().getProxiedDocument().importNode(oldChild, true);
			final PNodeImpl oldChild2 = getDataServer().getExistingPersistent(
					oldChild);

			// Revision marks are cleared first, while the node still has its position in the tree.
			// The clearing walks backwards from that position.
			removeRevisionFromNode(oldChild2);

			// Descendants are destroyed depth-first before this node is unlinked from its parent.
			oldChild2.removeChildren();

			final PParentNodeData parent = (PParentNodeData) getNodeData();
			parent.removeChild(oldChild2);

			// The deletion kind depends on whether a structurally indexed element is removed
			mContext.getStorage().setDeletedIdentifiers(
					oldChild2 instanceof PElementImpl && mContext.isStructuralIndexed() ? 2 : 1);

			// A caller holding a proxy keeps the same reference, now pointing at the detached
			// copy.
			if (!PDOMImplementation.isProxy(oldChild))
				return node;
			PDOMImplementation.setProxyTarget(oldChild, node);
			return oldChild; // Should always return the old reference.
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}

	}

	/**
	 * Destroys all the children of the current node (updates data).
	 */
	private void removeChildren() {
		NodeList list = getChildNodes();
		final int length = list.getLength();

		// The loop count is fixed from the initial length, and index 0 is read each time. Each
		// pass removes whatever is currently the first child, after removing its own children.
		for (int index = 0; index < length; index++) {
			((PNodeImpl) list.item(0)).removeChildren();
			removeChild(list.item(0));
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node appendChild(final Node newChild) throws DOMException {

		if (!(getOwnerDocument().isSameNode(newChild.getOwnerDocument())))
			throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,
					"The node : " + newChild.toString()
							+ " is used in a different document than the one that created it.");

		try {
			final Ordpath path;
			// The appended element's ordpath is derived from this element's data so that it
			// follows the existing children.
			if (mContext.isWithNodeIdentification()  && getNodeType() == Node.ELEMENT_NODE) {
				path = ((PElementDataWithId) getNodeData())
						.computeAppendedChildElementOrdpath();
			} else {
				path = null;
			}

			final PParentNodeData data = (PParentNodeData) getNodeData();
			data.hold();

			final Node o;
			final PNodeImpl newChild2;
			try {
			final Node tmp;
			// The owner-document check above already guarantees the same document, so any
			// persistent node other than this node or one of its ancestors is moved here.
			if (PDOMImplementation.isPersistent(newChild)) {
				for (Node n = this; n != null; n = n.getParentNode())
					if (n.isSameNode(newChild))
						throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The node to append (" + newChild + ") is this node or one of its ancestors");
				tmp = newChild.getParentNode().removeChild(newChild);
				newChild2 = getDataServer().getPersistentNode(tmp, this, path);
			} else {
				tmp = PDOMImplementation.proxy(newChild);
				newChild2 = getDataServer().getPersistentNode(newChild, this, path);
			}

			final NodeInsertionContext context = new NodeInsertionContext(documentOid, oid,
					newChild2, path);

			if (getNodeType() == Node.ELEMENT_NODE) {
				context.setNewParentElement((PElementImpl) this);
			}

			data.appendChild(context);

			o = createReturnProxy(newChild, newChild2);

			attach(newChild, context, tmp);
			} finally {
				data.release();
			}

			addRevisionFromTree(newChild2);
			return o;
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	private Node createReturnProxy(final Node newChild,
			final PNodeImpl newChildP) {
		final Node o;
		if (PDOMImplementation.isProxy(newChild)) {
			o = newChild;
			PDOMImplementation.setProxyTarget(o, newChildP);
		} else {
			o = PDOMImplementation.proxy(newChildP);
		}
		return o;
	}

	/**
	 * Attachement method that creates the Node Identifier (if needed) and
	 * recursively creates PNode instances for each children of the inserted
	 * statement.
	 *
	 * @param originalNode The node to insert
	 * @param context The insertion context used to call the update methods and
	 *            properly insert data in the index
	 * @param clone The created clone of the original node
	 *
	 * @throws DOMException A Node level error occured.
	 * @throws UnavailableDataException The data needed by the index is not available.
	 * @throws PDOMException An undiced exception occured in the
	 *             {@link PDMDocumentImpl} code.
	 */
	private final void attach(final Node originalNode, final NodeInsertionContext context,
			final Node clone) throws DOMException, UnavailableDataException,
			PDOMException {

		final IStructuralIndexConfiguration configuration = mContext
				.getStorageConfiguration().getIndexConfiguration();

		// A path id is assigned only to elements in a structurally indexed document, and only when
		// indexation is total or this element name is indexed. A value of -1 means no id has been
		// set yet.
		if (context.getNewChild().getNodeType() == Node.ELEMENT_NODE
				&& mContext.isStructuralIndexed()) {
			final String fullName = Path.makeNSName(originalNode.getNamespaceURI(),
					Validator.getLocalNameFromQualifiedName(originalNode.getNodeName()));

			if (configuration.isTotalIndexation() || configuration.isElementIndexed(fullName))
				if (context.getNewChildPathId() == -1) {
					context.setNewChildPathId(mContext
							.getIndexStorage()
							.getStructuralIndex()
							.getElementPath(((PElementData) context.getNewChild()
									.getNodeData()).getNSName(),
									((PElementImpl) context.getNewChild())
											.getNodeIdentification()).getId());
				}
		}

		attachPersistentClonedChildren(clone, context);

	}

	/**
	 * Proceeds the node insertion.
	 * 
	 * @param nodeToAttach The node to attach.
	 * @param context The insertion context.
	 * @throws DOMException An exception could be thrown by the parser.
	 * @throws PDOMException An internal exception occurs.
	 */
	private void attachPersistentClonedChildren(final Node nodeToAttach,
			final NodeInsertionContext context) throws DOMException,
			PDOMException {

		// Children of the source node are cloned one by one into the new persistent child,
		// recursing into each. With identification on, the first child gets the parent's
		// first-child ordpath and each later child the next sibling's, whatever its node type.
		if (nodeToAttach.hasChildNodes()) {
			final NodeList list = nodeToAttach.getChildNodes();
			final boolean hasId = mContext.isWithNodeIdentification();
			Ordpath path = hasId ? context.getNewChildOrdpath().createFirstChild()
					: null;
			PNodeImpl childP;
			final int len = list.getLength();
			Node child;
			for (int i = 0; i < len; i++) {
				child = list.item(i);

				childP = getDataServer().persistentClone(child, context.getNewChild(), path);
				
				final NodeInsertionContext currentInsert = new NodeInsertionContext(
						documentOid, context.getNewChild().getOid(), childP, path);

				// The new persistent child is cast to an element, so only elements are expected to
				// have children here.
				currentInsert.setNewParentElement((PElementImpl) context.getNewChild());

				((PParentNodeData) context.getNewChild().getNodeData()).appendChild(currentInsert);

				attachPersistentClonedChildren(child, currentInsert);
				if (hasId) {
					path = path.createNextSibling();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildNodes() {

		try {
			try {
				mContext.lockContainer();
				return getNodeData().hasChildNodes();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Node cloneNode(final boolean deep) {
		try {
			// The copy is a node of the proxied document, not a new persistent node.
			return getDataServer().getProxiedDocument().importNode(this, deep);
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void normalize() throws DOMException {
		// Not supported: only a warning is logged.
		mContext.getLogger().warn("The_required",
				LocaleFormatter.NO_ARGUMENT);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSupported(final String feature, final String version) {
		// Both the plain and the "+" form of the persistent feature are matched ignoring case.
		return (PDOMImplementation.PERSISTENT_FEATURE.equalsIgnoreCase(feature)
				|| PLUS_PERSISTENT_FEATURE.equalsIgnoreCase(feature) || PDOMImplementation
				.isSupported(feature, version));
	}

	/** {@inheritDoc} */
	@Override
	public String getNamespaceURI() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getNamespaceURI();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getPrefix() {
		return Validator.getPrefixFromQualifiedName(getNodeName());
	}

	/** {@inheritDoc} */
	@Override
	public void setPrefix(final String pfix) throws DOMException {

		// The node is renamed only when it already has a prefix. An attribute is validated and
		// then always rejected. An element gets the new prefix, or just its local name when pfix
		// is null.
		if (!Validator.isEmptyOrNull(getPrefix())) {
			String value = null;
			String localNameS;

			switch (getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				localNameS = getLocalName();
				if (pfix != null) {

					value = pfix + ':' + localNameS;
					Validator.checkIsValidNamespaceLocalnameComposition(value);
				}
				throw new UnsupportedOperationException(
						"Changing an attribute prefix is not implemented. ");

			case Node.ELEMENT_NODE:
				localNameS = getLocalName();
				if (pfix != null) {
					value = pfix + ':' + localNameS;
					Validator.checkIsValidNamespaceLocalnameComposition(value);
				} else
					value = localNameS;

				switch (getNodeType()) {
				case Node.ELEMENT_NODE:
					try {
						((PElementData) getNodeData()).setElementName(value);
					} catch (PDOMException e) {
						throw new PDOMRuntimeException(e);
					}
				}
			}
		}

		// The cached name fields are cleared in every case, including when nothing was renamed.
		name = UNINITIALIZED;
		localName = UNINITIALIZED;
		nSURI = UNINITIALIZED;
	}

	/** {@inheritDoc} */
	@Override
	public final Object setUserData(final String key, final Object data,
			final UserDataHandler aHandler) throws DOMException {
		// Only keys starting with "decorator" are accepted, and every other key throws. Decorating
		// requires an element, a DecoratorAttribute value and a structurally indexed document. No
		// previous value is ever returned.
		if (key.startsWith("decorator"))
			try {
				if (getNodeType() != Node.ELEMENT_NODE)
					throw new PDOMException(ExceptionSource.CAUSE.USAGE,
							"Only Element nodes can be decorated");
				if (!(data instanceof DecoratorAttribute))
					throw new PDOMException(ExceptionSource.CAUSE.USAGE,
							"When decorating a node, the parameter 'data' must be an instance of class '"
									+ DecoratorAttribute.class.getName() + "'");
				else if (!mContext.isStructuralIndexed()) {
					throw new PDOMException(ExceptionSource.CAUSE.USAGE,
							"Can't decorate an Element of an unindexed document");
				}
				final DecoratorAttribute decorator = (DecoratorAttribute) data;
				((PIndexedElementData) this.getNodeData())
						.addDecoratorAttribute(decorator);

				return null;

			} catch (PDOMException e) {
				throw new PDOMRuntimeException(e);

			}
		throw new PDOMRuntimeException(
				new PDOMException(
						ExceptionSource.CAUSE.USAGE,
						"This PDOM file can not identify "
								+ key
								+ " with setUserData(String key, Object data,UserDataHandler aHandler)"));
	}

	/**
	 * @see org.w3c.dom.Node#getUserData(java.lang.String)
	 */
	@Override
	public final Object getUserData(final String key) throws DOMException {
		// Fixed answers: TRUE for the PDOM marker key, a Boolean for revision keys, and null for
		// anything else.
		if (IS_PDOM_NODE.equals(key)) {
			return Boolean.TRUE;
		}

		final RevisionConfiguration configuration = mContext.getStorageConfiguration()
				.getRevisionConfiguration();

		if (configuration.isRevisionKey(key)) {
			boolean result = false;
			final long oidToUse;
			// An attribute reports the revision state of its owning element's oid.
			if (this instanceof PAttrImpl)
				oidToUse = ((PAttrImpl) this).getElementOid();
			else
				oidToUse = oid;
			try {
				try {
					mContext.lockContainer();
					final DataServer dataserver = getDataServer();
					// The page index is the oid divided by nodes per page, for example oid 250
					// with 100 nodes per page gives page 2.
					DataPage page = dataserver
							.getPage((int) (oidToUse / mContext
									.getNodesPerPage()));
					// A compressing page wraps the real page, and revision flags live on the
					// target page.
					if (page instanceof CompressingDataPage) {
						page = ((CompressingDataPage) page).getTargetDataPage();
					}
					if (page instanceof Revisable)
						result = ((Revisable) page).getIsRevised(key, oidToUse);
					// If the page has no mark, the configuration's special revision rule decides.
					if (!result) {
						result = configuration.checkSpecialRevision(key, this);
					}
				} finally {
					mContext.unlockContainer();
				}
			} catch (PDOMException e) {
				throw new PDOMRuntimeException(e);
			}

			return result;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocalName() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getLocalName();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasAttributes() {
		try {
			try {
				mContext.lockContainer();
				return getNodeData().hasAttributes();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}

	}

	/**
	 * Gets the descendant elements NS.
	 * 
	 * @param list The list which contains the nodes.
	 * @param node the node
	 * @param namespace the namespace
	 * @param name The tag name
	 * @return the descendant elements NS
	 * @throws PDOMException An undiced exception occured in the
	 *             {@link PDMDocumentImpl} code.
	 */
	protected PNodeListImpl getDescendantElementsNS(final PNodeListImpl list, Node node,
			final String namespace, final String name) throws PDOMException {

		// Walks node and its following siblings, recursing into element children only. The name
		// "xmlns" together with the XMLNS namespace matches every element.
		while (node != null) {
			// Ensure we have an Element.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element element = (Element) node;

				if (("xmlns".equals(name) && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace))
						|| ((ANY_NAME_WILDCARD.equals(name) || Validator.areEqualOrNull(
								element.getLocalName(), name))
								&& (ANY_NAME_WILDCARD.equals(namespace) || Validator
										.areEqualOrNull(element.getNamespaceURI(), namespace)))) {
					list.add(getDataServer().getExistingPersistent(node));
				}

				getDescendantElementsNS(list, node.getFirstChild(), namespace, name);
			}

			// We want every node.
			node = node.getNextSibling();
		}

		return list;
	}

	/**
	 * Lists the self and following elements NS.
	 * 
	 * @param list The list which contains the nodes.
	 * @param node the node
	 * @param namespaceURI the namespaceURI
	 * @param name The tag name
	 * @throws PDOMException An undiced exception occured in the
	 *             {@link PDMDocumentImpl} code.
	 */
	protected void listSelfAndFollowingMatchingElementsNS(final PNodeListImpl list, Node node,
			final String namespaceURI, final String name) throws PDOMException {

		while (node != null) {
			// Ensure we have an Element.
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				// An element without a local name is matched by node name only, and only when the
				// namespace is the wildcard.
				if (node.getLocalName() == null) {
					if (ANY_NAME_WILDCARD.equals(namespaceURI) && (ANY_NAME_WILDCARD.equals(name)
							|| node.getNodeName().equals(name))) {
						list.add(getDataServer().getExistingPersistent(node));
					}
				} else {
					if ((ANY_NAME_WILDCARD.equals(namespaceURI) || Validator.areEqualOrNull(
							node.getNamespaceURI(), namespaceURI))
							&& (ANY_NAME_WILDCARD.equals(name) || node.getLocalName().equals(name))) {
						list.add(getDataServer().getExistingPersistent(node));
					}
				}
				listSelfAndFollowingMatchingElementsNS(list, node.getFirstChild(), namespaceURI, name);
			}
			// We want every node.
			node = node.getNextSibling();
		}

	}

	/**
	 * Lists the self and following matching elements.
	 * 
	 * @param list The list which contains the nodes.
	 * @param node the node
	 * @param name The tag name
	 * @throws PDOMException An undiced exception occured in the
	 *             {@link PDMDocumentImpl} code.
	 */
	protected void listSelfAndFollowingMatchingElements(final PNodeListImpl list,
			Node node, final String name) throws PDOMException {

		while (node != null) {
			// Ensure we have an Element.
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				if (ANY_NAME_WILDCARD.equals(name) || node.getNodeName().equals(name))
					list.add(getDataServer().getExistingPersistent(node));

				listSelfAndFollowingMatchingElements(list, node.getFirstChild(), name);
			}

			// We want every node.
			node = node.getNextSibling();
		}
	}

	/**
	 * Name a node type according to the Node Interface Constants.
	 * 
	 * @param nodeType The node type
	 * @return The name of the node typr (Node.ELEMENT_NODE = "Element")
	 */
	public static final String nodeTypeName(final int nodeType) {
		String name;
		switch (nodeType) {
		case Node.ELEMENT_NODE:
			name = "Element";
			break;
		case Node.ATTRIBUTE_NODE:
			name = "Attr";
			break;
		case Node.TEXT_NODE:
			name = "Text";
			break;
		case Node.CDATA_SECTION_NODE:
			name = "CDATASection";
			break;
		case Node.ENTITY_REFERENCE_NODE:
			name = "EntityReference";
			break;
		case Node.ENTITY_NODE:
			name = "Entity";
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			name = "ProcessingInstruction";
			break;
		case Node.COMMENT_NODE:
			name = "Comment";
			break;
		case Node.DOCUMENT_NODE:
			name = "Document";
			break;
		case Node.DOCUMENT_TYPE_NODE:
			name = "DocumentType";
			break;
		case Node.NOTATION_NODE:
			name = "Notation";
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			name = "DocumentFragment";
			break;

		default:
			name = String.valueOf(nodeType);
		}

		return name;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEqualNode(final Node arg) {
		// Cheap checks on type, names and value come first. Attributes are compared next, where a
		// null map on this side equals a null or empty map on the other. Children are compared
		// last.
		if (getNodeType() != arg.getNodeType()
				|| !Validator.areEqualOrNull(arg.getNodeName(), getNodeName())
				|| !Validator.areEqualOrNull(arg.getLocalName(), getLocalName())
				|| !Validator.areEqualOrNull(arg.getNamespaceURI(), getNamespaceURI())
				|| !Validator.areEqualOrNull(arg.getPrefix(), getPrefix())
				|| !Validator.areEqualOrNull(arg.getNodeValue(), getNodeValue()))
			return false;

		// Let's go on.
		final NamedNodeMap map1 = getAttributes();
		final NamedNodeMap map2 = arg.getAttributes();
		if ((map1 == null && (map2 == null || map2.getLength() == 0))
				|| ArrayNamedNodeMap.equals(map1, map2))
			return PNodeListImpl.equals(getChildNodes(), arg.getChildNodes());

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSameNode(final Node arg) {
		try {
			try {
				mContext.lockContainer();

				// Nodes are the same only when both resolve to persistent nodes on the same data
				// server with the same oid.
				final PNodeImpl pARG = getDataServer().getExistingPersistent(arg);
				return (pARG != null &&

						// The test is complete : the nodes MUST share the
						// same DataServer
						getDataServer().equals(pARG.getDataServer()) && getOid() == pARG
						.getOid());
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isDefaultNamespace(final String ns) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not implemented. ");
	}

	/** {@inheritDoc} */
	@Override
	public final String lookupNamespaceURI(final String prefix) {
		try {
			try {
				mContext.lockContainer();
				return mContext.getPrefixUriMappings().lookupNamespaceURIByPrefix(prefix);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final String lookupPrefix(final String ns) {
		try {
			try {
				mContext.lockContainer();
				return mContext.getPrefixUriMappings().lookupPrefixByNamespaceURI(ns);
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setTextContent(final String textContent) throws DOMException {
		Node child;
		// All children are removed from the last one back, then a single text node is always
		// appended, even for empty text.
		while (hasChildNodes()) {
			child = getLastChild();
			removeChild(child);
		}
		appendChild(getOwnerDocument().createTextNode(textContent));
	}

	/** {@inheritDoc} */
	@Override
	public final short compareDocumentPosition(final Node other) throws DOMException,
			UnsupportedOperationException {
		try {
			try {
				mContext.lockContainer();

				short ret = 0;

				// For compatibility test handling.
				final Document ownerDocument1 = getOwnerDocument();
				final Document ownerDocument2 = other.getOwnerDocument();
				final String implClassName1 = ownerDocument1.getImplementation()
						.getClass().toString();
				final String implClassName2 = ownerDocument2.getImplementation()
						.getClass().toString();
				if (!implClassName1.equals(implClassName2)) {
					// The flag is true, so comparing nodes whose owner documents report different
					// implementation classes always ends in NOT_SUPPORTED_ERR.
					if (THROW_EXCEPTION_WHEN_COMPARING_POSITION_IN_DIFFERENT_IMPLEMENTATIONS) {
						final int prelim = DOCUMENT_POSITION_DISCONNECTED
								| DOCUMENT_POSITION_DISCONNECTED
								| DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;

						if (implClassName1.compareTo(implClassName2) < 0) {
							ret = (short) (prelim | DOCUMENT_POSITION_FOLLOWING);

						} else {

							ret = (short) (prelim | DOCUMENT_POSITION_PRECEDING);
						}
						throw new org.w3c.dom.DOMException(
								org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,
								"Implementation-specific Document position comparison between implementations "
										+ implClassName1 + " and " + implClassName2
										+ " is not supported.");
					}
				}

				// Let's go on.
				if (ownerDocument1.isSameNode(ownerDocument2)) {

					// The other node is unwrapped from its proxy so its real type and parent are
					// used.
					final Node otherN = (Node) WrappingInvocationHandler
							.maybeUnwrap(other);

					// Let's check types.
					final short myNodeType = getNodeType();
					final short otherNodeType = otherN.getNodeType();

					// Targeting elements.
					final Element node1, node2;

					// Each side is reduced to an element before comparing. An attribute becomes
					// its owner element, and other node types become their parent element.
					// Document nodes and parentless nodes return early.
					switch (myNodeType) {
					case Node.DOCUMENT_NODE:
						if (isSameNode(otherN)) {
							return ret;
						}
						return (short) (DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);

					case Node.ELEMENT_NODE:
						node1 = (Element) this;
						break;

					case Node.ATTRIBUTE_NODE:
						node1 = ((Attr) this).getOwnerElement();
						break;

					default:
						final Node myParent = this.getParentNode();
						final Node otherParent = otherN.getParentNode();

						if (myParent != null && myParent.getNodeType() == Node.ELEMENT_NODE) {
							node1 = (Element) myParent;
						}

						// No parent or document related parent.
						else if (otherNodeType == Node.DOCUMENT_NODE) {
							return (short) (Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_PRECEDING);
						} else {
							if (isSameNode(otherN)) {
								return ret;
							}

							// Nodes sharing a parent, or both parentless, are ordered by walking
							// forward from this node. FOLLOWING is returned only if the other node
							// is found further on.
							if ((myParent == null && otherParent == null) || myParent.isSameNode(otherParent)) {
								if (hasFollowingSibling(otherN)) {
									ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
									return ret;

								}
								ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
								return ret;
							}

							throw new UnsupportedOperationException("Unsupported node"
									+ " type (" + nodeTypeName(myNodeType) + ") / parent type ("
									+ nodeTypeName(myParent.getNodeType()) + "). ");
						}

						break;

					}

					// WORK ON OTHER NODE.
					switch (otherNodeType) {
					case Node.DOCUMENT_NODE:
						if (isSameNode(otherN)) {
							return ret;
						}
						return (short) (DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);

					case Node.ELEMENT_NODE:
						node2 = (Element) otherN;
						break;

					case Node.ATTRIBUTE_NODE:
						node2 = ((Attr) otherN).getOwnerElement();
						break;

					default:
						final Node tmpParent = (otherN).getParentNode();
						// Safe cast because the Document is not the parent (typing
						// is
						// ok).
						if (tmpParent.getNodeType() == Node.ELEMENT_NODE)
							node2 = (Element) tmpParent;
						else
							throw new UnsupportedOperationException("Unsupported target"
									+ " node type (" + nodeTypeName(otherNodeType) + ") / parent type ("
									+ nodeTypeName((otherN).getParentNode().getNodeType()) + "). ");

						break;

					}

					// Test on same node positioning.
					if (node1.isSameNode(node2)) {

						switch (myNodeType) {

						case Node.ELEMENT_NODE:

							// The other is an element : normal.
							if (otherNodeType != Node.ELEMENT_NODE) {
								ret = (short) (ret | DOCUMENT_POSITION_CONTAINED_BY);
								ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
							}
							break;

						case Node.ATTRIBUTE_NODE:
							switch (otherNodeType) {

							case Node.ATTRIBUTE_NODE:
								// Check attributes name ordering.
								ret = (short) (ret | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC);
								if (getNodeName().compareTo(otherN.getNodeName()) < 0)
									ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
								else
									ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);

								break;

							case Node.ELEMENT_NODE:
								ret = (short) (ret | DOCUMENT_POSITION_CONTAINS);
								ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
								break;

							case Node.TEXT_NODE:
							case Node.PROCESSING_INSTRUCTION_NODE:
							case Node.CDATA_SECTION_NODE:
								ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
								break;

							default:
								throw new UnsupportedOperationException("Can not compare "
										+ nodeTypeName(myNodeType) + " and " + nodeTypeName(otherNodeType)
										+ " positions.");
							}
							break;

						case Node.TEXT_NODE:
						case Node.PROCESSING_INSTRUCTION_NODE:
						case Node.CDATA_SECTION_NODE:
							switch (otherNodeType) {
							case Node.ELEMENT_NODE:
								ret = (short) (ret | DOCUMENT_POSITION_CONTAINS);
								ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
								break;

							case Node.TEXT_NODE:
							case Node.PROCESSING_INSTRUCTION_NODE:
							case Node.CDATA_SECTION_NODE:
								if (hasFollowingSibling(otherN))
									ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
								else
									ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
							break;

							case Node.ATTRIBUTE_NODE:
								ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
								break;

							default:
								throw new UnsupportedOperationException("Can not compare "
										+ nodeTypeName(myNodeType) + " and " + nodeTypeName(otherNodeType)
										+ " positions.");
							}
							break;

						default:
							throw new UnsupportedOperationException("Can not compare "
									+ nodeTypeName(myNodeType) + " and " + nodeTypeName(otherNodeType)
									+ " positions.");
						}
					} else if (node1
							.isSupported(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
									null)
							&& node2
							.isSupported(
									XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
									null)) {
						// Both elements carry an ordpath identification.
						final OrdpathNodeIdentification oid1 = (OrdpathNodeIdentification) node1
								.getFeature(
										XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
										null);
						final OrdpathNodeIdentification oid2 = (OrdpathNodeIdentification) node2
								.getFeature(
										XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
										null);
						// Ordpath comparison. An ancestor CONTAINS or is CONTAINED_BY a
						// descendant, except that an attribute side never gets the containment
						// flag. Unrelated elements follow ordpath order.
						if (oid1.isDescendantOf(oid2)) {
							ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
							if (otherNodeType != Node.ATTRIBUTE_NODE)
								ret = (short) (ret | DOCUMENT_POSITION_CONTAINS);
						} else if (oid2.isDescendantOf(oid1)) {
							ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
							if (myNodeType != Node.ATTRIBUTE_NODE)
								ret = (short) (ret | DOCUMENT_POSITION_CONTAINED_BY);
						} else if (oid1.compareTo(oid2) < 0)
							ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
						else
							ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);

					} else {
						// Structural comparison through the ancestors.
						Node current = node1;
						Node otherC = node2;

						final List<Node> ancestors = new LinkedList<Node>();
						final List<Node> otherAncestors = new LinkedList<Node>();

						// Root level search.
						while (!(current.getParentNode())
								.isSameNode(node1.getOwnerDocument())) {
							if ((current.getParentNode()).getNodeType() == Node.ELEMENT_NODE) {
								ancestors.add(current.getParentNode());
							}
							current = current.getParentNode();
						}

						while (!(otherC.getParentNode()).isSameNode(node1
								.getOwnerDocument())) {
							if (otherC.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
								otherAncestors.add(otherC.getParentNode());
							}

							otherC = otherC.getParentNode();
						}

						try {
							// Unrelated look case.
							if (ancestors.isEmpty()) {
								if (otherAncestors.isEmpty()) {
									ret = getPositionBetweenSibling(node1, node2);
								} else {
									ret = (short) (ret | DOCUMENT_POSITION_FOLLOWING);
								}
								if (myNodeType != Node.ATTRIBUTE_NODE) {
									ret = (short) (ret | DOCUMENT_POSITION_CONTAINED_BY);
								}
							}

							else if (otherAncestors.isEmpty()) {
								ret = (short) (ret | DOCUMENT_POSITION_PRECEDING);
								if (otherNodeType != Node.ATTRIBUTE_NODE) {
									ret = (short) (ret | DOCUMENT_POSITION_CONTAINS);
								}
							}
							// Common ancestor case.
							else if (PNodeListImpl.areSame(ancestors,
									otherAncestors)) {

								ret = getPositionBetweenSibling(node1, node2);

							} else {
								Node dad, otherDad;

								// Compare the ancestors from the root down to the first difference.
								while (ret == 0) {
									dad = ancestors.remove(ancestors.size() - 1);
									otherDad = otherAncestors.remove(otherAncestors.size() - 1);
									if (!dad.isSameNode(otherDad)) {
										ret = getPositionBetweenSibling(dad, otherDad);
									}
								}
							}
						} catch (PDOMException e) {
							throw new PDOMRuntimeException(e);
						}
					}
				} else {

					// DIFFERENT STRUCTURAL DOCUMENTS : document comparison
					final int prelim = DOCUMENT_POSITION_DISCONNECTED
							| DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
					// Nodes in different documents are DISCONNECTED and IMPLEMENTATION_SPECIFIC.
					// The direction follows the order of the two document URIs.
					if (((URI) ownerDocument1.getFeature(
							PDOMImplementation.URI_FEATURE, null)).compareTo((URI) ownerDocument2
							.getFeature(PDOMImplementation.URI_FEATURE, null)) < 0) {
						ret = (short) (prelim | DOCUMENT_POSITION_FOLLOWING);
					} else {
						ret = (short) (prelim | DOCUMENT_POSITION_PRECEDING);
					}
				}

				return ret;
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/**
	 * Gets the position between siblings.
	 * @param nodeTest The source node.
	 * @param nodeTarget The node at the target position.
	 * @return The position between the two nodes as siblings.
	 * @throws DOMException An error with the DOM Tree.
	 * @throws PDOMException A PDOM exception.
	 */
	private short getPositionBetweenSibling(final Node nodeTest,
			final Node nodeTarget) throws DOMException, PDOMException {

		// Both nodes are looked up in the child list of nodeTest's parent. FOLLOWING only if the
		// target's index is greater, so equal indices also yield PRECEDING.
		final NodeArrayList list = ((PParentNodeData) ((PNodeImpl) getDataServer()
				.getExistingPersistent(nodeTest).getParentNode()).getNodeData())
				.getChildren();
		final long l1 = list.indexOf(((PNodeImpl) nodeTarget).getOid());
		final long l2 = list.indexOf(((PNodeImpl) nodeTest).getOid());

		if (l1 > l2) {
			return DOCUMENT_POSITION_FOLLOWING;
		}
		return DOCUMENT_POSITION_PRECEDING;
	}

	/**
	 * Checks for following sibling.
	 * 
	 * @param otherN The node to test.
	 * @return true if this node has a following sibling which is also the passed node.
	 */
	private boolean hasFollowingSibling(final Node otherN) {
		// Linear forward walk over the following siblings, looking for the given node.
		Node me = null;
		if ((me = getNextSibling()) != null) {
			while (me != null && !me.isSameNode(otherN)) {
				me = me.getNextSibling();
			}
			return me != null;

		}
		return false;
	}

	/**
	 * Returns the document URI of the owner document.
	 */
	@Override
	@Deprecated
	public String getBaseURI() {
		return getOwnerDocument().getDocumentURI();
	}

	/**
	 * Returns the concatenation of the text content of every child node,
	 * excluding comment and processing instruction nodes. This is the empty
	 * string if the node has no children.
	 *
	 * @return The text content of this node.
	 *
	 */
	@Override
	public String getTextContent() throws DOMException {
		// Comment and processing instruction children are skipped, and children reporting null
		// text add nothing.
		final StringBuffer buffer = new StringBuffer();
		final NodeList children = getChildNodes();
		String nodeText = null;

		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);

			if ((child.getNodeType() == Node.COMMENT_NODE)
					|| (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE))
				continue;

			if ((nodeText = child.getTextContent()) != null) {
				buffer.append(nodeText);
			}
		}

		return buffer.toString();
	}

	/**
	 * Overrides the 'equals' method behavior: two nodes are equal when
	 * {@link #isEqualNode(Node)} holds.
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj instanceof Node && isEqualNode((Node) obj);
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		// Derived from the node type and name, which nodes equal under isEqualNode share.
		final String nodeName = getNodeName();
		return 31 * getNodeType() + (nodeName == null ? 0 : nodeName.hashCode());
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("oid=").append(oid);
		sb.append(" name=").append(name);
		sb.append(" uri=").append(nSURI);
		sb.append(" localname=").append(localName);
		sb.append(" attributes=").append(attributes);

		return sb.toString();
	}

	/**
	 * For a revision end element, every preceding node in document order is marked revised. The
	 * walk stops after marking the revision start element. Any other node takes the mark only if
	 * the node just before it is marked.
	 */
	private void addRevisionFromNode(final PNodeImpl currentNode,final RevisionDefinition definition)
			throws PDOMException {
		DataServer dataServer = null;
		final String nodeName = currentNode.getNodeName();
		if (currentNode.getNodeType() == Node.ELEMENT_NODE
				&& nodeName.equals(definition.getRevisionEnd())) {
			// walk back up to the revision start and mark the nodes as revised
			dataServer = getDataServer();
			TreeWalker tw = ((DocumentTraversal) dataServer.getVolatileDocument()).createTreeWalker( currentNode.getOwnerDocument(), NodeFilter.SHOW_ALL, null, false);
			tw.setCurrentNode(currentNode);

			Node prevNode = tw.previousNode();
			boolean found = false;
			while (null != prevNode && !found) {
				if (definition.getRevisionStart().equals(prevNode.getNodeName()))
				{
					found = true;
				}
				// marks the node
				markNodeAsRevised(((PNodeImpl) prevNode).getOid(),definition.getRevisionKey(), true);
				prevNode = tw.previousNode();
			}
		} else {
			// if the previous node is marked, the current node is also
			// revised
			dataServer = getDataServer();

			final TreeWalker tw = ((DocumentTraversal) dataServer.getVolatileDocument()).createTreeWalker( currentNode.getOwnerDocument(),NodeFilter.SHOW_ALL, null, false);
			tw.setCurrentNode(currentNode);

			Node prevNode = tw.previousNode();
			if (null != prevNode) {
				final Boolean isRevised = (Boolean) prevNode
						.getUserData(definition.getRevisionKey());
				if (isRevised.booleanValue()) {

					markNodeAsRevised(currentNode.getOid(),
							definition.getRevisionKey(), isRevised);
				}
			} 
		}
	}

	/**
	 * Revision marks are applied for each configured definition. If the node before an inserted
	 * subtree is revised, the whole subtree is marked, except revision end elements, which are
	 * unmarked. Otherwise the revision end elements inside the subtree are found by query and each
	 * is processed as a single node.
	 */
	private void addRevisionFromTree(final PNodeImpl node) throws PDOMException {
		// do nothing if no revision configuration
		try {
			final RevisionConfiguration configuration = mContext
					.getStorageConfiguration().getRevisionConfiguration();
			if (configuration.getRevisions().size() > 0) {
				for (RevisionDefinition definition : configuration
						.getRevisions()) {
					if (node.hasChildNodes()) {
						// get the previous node from the inserted node
						TreeWalker tw = ((DocumentTraversal) getDataServer()
								.getVolatileDocument()).createTreeWalker(node
										.getOwnerDocument(), NodeFilter.SHOW_ALL, null,
										false);
						tw.setCurrentNode(node);
						Node previousSibling = tw.previousNode();

						// if the previous node is revised, nodes from the inserted
						// tree are revised also (except revend nodes)
						if (((Boolean) previousSibling.getUserData(definition.getRevisionKey())).booleanValue()) {
							tw = ((DocumentTraversal) getDataServer()
									.getVolatileDocument()).createTreeWalker(
											node, NodeFilter.SHOW_ALL, null, false);
							Node currentNode = tw.getCurrentNode();

							while (currentNode != null) {
								if (!currentNode.getNodeName().equals(
										definition.getRevisionEnd())) {
									markNodeAsRevised(((PNodeImpl) currentNode)
											.getOid(), definition.getRevisionKey(),
											true);
								} else {
									markNodeAsRevised(((PNodeImpl) currentNode)
											.getOid(), definition.getRevisionKey(),
											false);
								}
								currentNode = tw.nextNode();
							}

						}
						// if not, we have to find marks nodes in the structural
						// elements of the tree
						else {
							// check if PDOM is structural indexed
							if (!mContext.isStructuralIndexed()) {
								// Finding revision end elements inside the subtree requires the
								// structural index.
								throw new PDOMException(
										mContext.getUri(),
										ExceptionSource.CAUSE.USAGE,
										"The PDOM has to be structural indexed to be able to find revision marks inside inserted document fragment");
							}
							final List<PathStep> pathSteps = Collections.singletonList(
									new PathStep(Axis.DESCENDANT_OR_SELF,
											null, definition.getRevisionEnd()));
							final PathContext context = new PathContext(
									pathSteps);
							final NodeIdentification ni = mContext
									.getXmlQueryHelper(getOwnerDocument())
									.nodeToNodeIdentification(node);
							final List<NodeIdentification> lni = new ArrayList<NodeIdentification>();
							lni.add(ni);
							context.getRestrictions()
									.add(
											new NodeIdentificationRestriction(
													Axis.DESCENDANT_OR_SELF,
													lni.iterator()));

							final Iterator<NodeIdentification> nis = mContext
									.getXmlQueryHelper(getOwnerDocument())
									.getNodeIdentifications(context);
							if (nis.hasNext()) {
								final Iterator<NodeIdentification> innerNis = nis;
								while (innerNis.hasNext()) {
									final NodeIdentification currentNi = innerNis
											.next();
									addRevisionFromNode(
											(PNodeImpl) mContext
													.getXmlQueryHelper(
															getOwnerDocument())
													.nodeIdentificationToNode(
															currentNi),
											definition);
								}
							}
						}

					} else {
						// the inserted node has no child, so it is handled as a
						// single node.
						addRevisionFromNode(node, definition);
					}
				}
			}
		} catch (XMLQueryException e) {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE,
					"Problems during revisions marking", e);
		}

	}
	
	/* ****************************** PRIVATE METHODS ******************************* */
	private void markNodeAsRevised(final long nodeOid, final String key,
			final boolean isMarked) throws PDOMException {
		final DataServer dataserver = getDataServer();

		// Pages that are not Revisable are silently left unmarked.
		final DataPage page = dataserver.getPage((int) (nodeOid / mContext
				.getNodesPerPage()));
		final DataPage targetPage;
		if (page instanceof CompressingDataPage) {
			targetPage = ((CompressingDataPage) page).getTargetDataPage();
		} else {
			targetPage = page;
		}
		if (targetPage instanceof Revisable) {
			((Revisable) targetPage).setIsRevised(key, nodeOid, isMarked);
		}
	}

	/**
	 * Only removing a revision end element changes marks. The walk clears preceding nodes back to,
	 * and including, the first one already unmarked for the key.
	 */
	private void removeRevisionFromNode(final PNodeImpl currentNode)
			throws PDOMException {
		if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
			DataServer dataServer = null;
			final String nodeName = currentNode.getNodeName();

			final RevisionConfiguration conf = mContext
					.getStorageConfiguration().getRevisionConfiguration();
			final String key = conf.getRevisionKey(nodeName);
			if (conf.equalsRevisionEnd(nodeName)) {
				// walk back through the revised nodes and unmark them
				dataServer = getDataServer();
				TreeWalker tw = ((DocumentTraversal) dataServer.getVolatileDocument()).createTreeWalker( currentNode.getOwnerDocument(),NodeFilter.SHOW_ALL, null, false);
				tw.setCurrentNode(currentNode);

				Node prevNode = tw.previousNode();
				boolean found = false;
				while (null != prevNode && !found) {
					if (!((Boolean) prevNode.getUserData(key)).booleanValue()) {
						found = true;
					}
					// unmarks the node
					final PNodeImpl nodeToUpdate = (PNodeImpl) prevNode;
					final DataPage page = dataServer
							.getPage((int) (nodeToUpdate.getOid() / mContext
									.getNodesPerPage()));
					final DataPage targetPage;
					if (page instanceof CompressingDataPage) {
						targetPage = ((CompressingDataPage) page)
								.getTargetDataPage();
					} else {
						targetPage = page;
					}

					if (targetPage instanceof Revisable) {
						((Revisable) targetPage).setIsRevised(conf
								.getRevisionKey(nodeName), nodeToUpdate
								.getOid(), false);
					}
					prevNode = tw.previousNode();
				}
			}
		}
	}

	/**
	 * Steps back over non-element siblings, returning null when no element precedes this node.
	 */
	public Node getPreviousElement() {
		Node previousSibling = getPreviousSibling();
		while (null != previousSibling && previousSibling.getNodeType()!=Node.ELEMENT_NODE) {
			previousSibling = previousSibling.getPreviousSibling();
		}
		return previousSibling;

	}


	/**
	 * Steps forward over non-element siblings, returning null when no element follows this node.
	 */
	public Node getNextElement() {
		Node nextSibling = getNextSibling();
		while (null != nextSibling && nextSibling.getNodeType()!=Node.ELEMENT_NODE) {
			nextSibling = nextSibling.getNextSibling();
		}
		return nextSibling;
	}
	
	/**
	 * Deindexes this Node through its node data.
	 */
	public void deindex() throws DOMException, PDOMException {
		getNodeData().deindex(this);
	}
}
