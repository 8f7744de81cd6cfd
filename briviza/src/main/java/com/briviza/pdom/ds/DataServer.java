package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PChildNodeData;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.ds.cache.Cache;
import com.briviza.pdom.impl.PAttrImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.handler.MutationHandler;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.Ordpath;

import java.net.URI;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A DataServer interface.<br>
 * It handles all the DataAccess entry level for reading/writing data from/to the pdom file. It is
 * responsible for composing/decomposing data pages, organizing the data in the buffer cache.
 * 
 * 
 */
public interface DataServer extends StatusHandler {
	/**
	 * Set the cache.
	 * 
	 * @param cacheImpl
	 *          the cache for the pdom document
	 */
	public void setCache(Cache<DataPage<StorableData>> cacheImpl);

	/**
	 * Get the volatile (not persisted) representation of the DOM document.
	 * 
	 * @return the w3c document volatile representation of this pdom
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public Document getVolatileDocument() throws PDOMException;

	/**
	 * Get the DOM document representation of the pdom.
	 * 
	 * @return a DOM document for this pdom, or null if failed
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public Document getProxiedDocument() throws PDOMException;

	/**
	 * Get data at a specified index.
	 * 
	 * @param oid
	 *          oid of data to retrieve
	 * @return pdom object
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public StorableData getData(long oid) throws PDOMException;

	/**
	 * Check if a node exists.
	 * 
	 * @param oid
	 *          the node oid
	 * @return true if the node has been deleted
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public boolean isDeleted(long oid) throws PDOMException;

	/**
	 * Check for the underlying node cause.
	 * 
	 * @throws UnavailableDataException as a cause
	 */
	public void checkAvailability() throws UnavailableDataException;

	/**
	 * Get a page of data from file.
	 * 
	 * @param absoluteIndex
	 *          the index of the page to load
	 * @return a DiskBod page of data.
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public DataPage<StorableData> getPage(int absoluteIndex) throws PDOMException;

	/**
	 * Get a page from the PDOM having specified <code>type</code> and that is not full. If none,
	 * create one.
	 * 
	 * @param type
	 *          page type to retrieve/create
	 * @return a page that is not full or newly created
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public DataPage getOrCreateNonFullPage(DataPage.Type type) throws PDOMException;

	/**
	 * Release the lock attached to a given page. The page is manageable by the cache and this call
	 * wakes the cache it can handle this page again.
	 * 
	 * @param absoluteIndex
	 *          the page index
	 */
	public void releaseLockForPage(int absoluteIndex);

	/**
	 * Release a special page from cache. It tells the cache that the page can be unlocked if no
	 * other locks on it.
	 * 
	 * @param dataPage
	 *          the page to release.
	 */
	public void release(DataPage<StorableData> dataPage);

	/**
	 * Get a special page from cache. It tells the cache that the page can not be unlocked while no
	 * calls to {@link DataServer#release(DataPage)} have not be done by the caller. The page is
	 * supposed to be in the cache of pages.
	 * 
	 * @param dataPage
	 *          the page to retain in the cache.
	 */
	public void hold(DataPage<StorableData> dataPage);

	/**
	 * Flush.
	 * 
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public void flush() throws PDOMException;

	/**
	 * @return true if the server is open
	 */
	public boolean isOpen();

	/**
	 * Close the pdom document server.
	 * 
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public void close() throws PDOMException;

	/**
	 * Get the PNodeImpl holded by the pdom for this node.
	 * 
	 * @param node
	 *          a w3c node
	 * @return a PDOM node
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public PNodeImpl getExistingPersistent(Node node) throws PDOMException;

	/**
	 * Get the persistent for specified node, creates it if not exist.
	 * 
	 * @param node
	 *          node to persist
	 * @param oidParentOrNull
	 *          optional oid parent position or null before adding this node
	 * @param ordpath
	 *          the ordpath to use
	 * @return the persisted node
	 * @throws DOMException
	 *           any API exception as a cause
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	PNodeImpl getPersistentNode(Node node, PNodeImpl oidParentOrNull, Ordpath ordpath) throws DOMException,
			PDOMException;

	/**
	 * Persist a new cloned node.
	 * 
	 * @param node
	 *          node to clone and persist
	 * @param oidParentOrNull
	 *          parent oid position or null before adding this node
	 * @param ordpath
	 *          the ordpath to use for the clone
	 * @return the new cloned persistent attr or element
	 * @throws DOMException
	 *           any API exception as a cause
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	PNodeImpl persistentClone(Node node, PNodeImpl oidParentOrNull, Ordpath ordpath) throws DOMException,
			PDOMException;

	/**
	 * Instantiate the correct type of PNodeImpl subclass given the oid.
	 * 
	 * @param oid
	 *          oid of a node in the pdom to be managed with a good PNodeImpl subclass type.
	 * 
	 * @return a new PNodeImpl corresponding to the node data in the pdom.
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	PNodeImpl getPNodeImpl(long oid) throws PDOMException;

	/**
	 * Get the corresponding w3c node for this pnode.
	 * 
	 * @param pnode
	 *          pdom element
	 * @return the w3c node corresponding to requested pdom node
	 */
	Node getNode(PNodeImpl pnode);

	/**
	 * Create an instance of an Attr with being a given new child of some given parent, and having
	 * a namespace defined.
	 * 
	 * @param pdomParentOid
	 *          the parent oid for this attr
	 * @param pdomNewSiblingOid
	 *          the right sibling oid
	 * @param namespaceURI
	 *          the namespace uri
	 * @param prefix
	 *          optional namespace prefix or null
	 * @param localName
	 *          the local name for the qualified name
	 * @return a newly created attribute with all things set
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	PAttrImpl newPAttrImplNS(final long pdomParentOid, final long pdomNewSiblingOid, final String namespaceURI,
			final String prefix, final String localName) throws PDOMException;

	/**
	 * Instantiate the correct type of PNodeImpl subclass given the oid.
	 * 
	 * @param documentOid
	 *          oid of the document of the node
	 * @param oid
	 *          oid of node in the pdom to be managed by a good PNodeImpl subclass type.
	 * @param nodeType
	 *          node type if known, else Node.UNKNOWN
	 * @param pnodeData
	 *          pdom data to stuff in new pnodeif instanciated
	 * @return a new PNodeImpl corresponding to the node data in the pdom.
	 */
	public PNodeImpl getPNodeImpl(long documentOid, long oid, short nodeType, final PChildNodeData pnodeData);

	/**
	 * Instantiate the correct type of PNodeImpl subclass given the oid.
	 * 
	 * @param documentOid
	 *          oid of the document of the node
	 * @param oid
	 *          oid of node in the pdom to be managed by a good PNodeImpl subclass type.
	 * @param nodeType
	 *          node type if know, else Node.UNKNOWN
	 * @return a new PNodeImpl corresponding to the node data in the pdom.
	 */
	PNodeImpl getPNodeImpl(long documentOid, long oid, short nodeType);

	/**
	 * Get the pdom Dictionnary.
	 * 
	 * @return the dictionary
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public Dictionary getDictionary() throws PDOMException;

	/**
	 * Retrieve the defined mutation event handler.
	 * 
	 * @return the mutation handler
	 */
	public MutationHandler getMutationHandler();

	/**
	 * Get the dom uri.
	 * 
	 * @return the file pdom uri
	 */
	public URI getContextUri();

	/**
	 * Dump to string.
	 * 
	 * @return String representation
	 */
	public String toString();

	/**
	 * Set clean notifier for given object.
	 * 
	 * @param requester
	 *          requester
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public void setClean(Object requester) throws PDOMException;

	/**
	 * Set dirty notifier for given object.
	 * 
	 * @param requester
	 *          requester
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	public void setDirty(Object requester) throws PDOMException;

	/**
	 * Redeclared from Object without extra contract. An implementation that overrides equals must
	 * also override hashCode to keep hash-based collections consistent.
	 */
	public boolean equals(Object aThat);

	/**
	 * Set the context.
	 * 
	 * @param contextManager
	 *          context manager
	 */
	public void setContext(ContextManager contextManager);

	/**
	 * @return a context
	 */
	public Context getContext();
}
