/*
 * Serves node data from fixed-size pages of a persistent DOM store, loading pages from storage
 * into a cache when needed and turning stored records into DOM node objects. An oid maps to a page
 * by integer division by the nodes-per-page count, so getData, isDeleted and getPNodeImpl all go
 * through getPage. persistentClone copies a plain DOM node into a page with free room, found by
 * getOrCreateNonFullPage, which remembers one candidate page per page type. The server counts as
 * open only while a cache is set, so setCache must come before any page access, and close drops
 * the cache again. Dirty pages are tracked in a bit set, so the status handler hears only when the
 * first page turns dirty and when the last one is cleaned.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.addons.revision.RevisableAnyNodePage;
import com.briviza.pdom.addons.revision.RevisableTextNodePage;
import com.briviza.pdom.data.PCDataSectionData;
import com.briviza.pdom.data.PChildNodeData;
import com.briviza.pdom.data.PCommentData;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.data.PIndexedElementData;
import com.briviza.pdom.data.PProcessingInstructionData;
import com.briviza.pdom.data.PTextData;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.data.StructuralInfo;
import com.briviza.pdom.ds.cache.Cache;
import com.briviza.pdom.impl.PAttrImpl;
import com.briviza.pdom.impl.PCDATASectionImpl;
import com.briviza.pdom.impl.PCommentImpl;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.impl.PDocumentTypeImpl;
import com.briviza.pdom.impl.PElementImpl;
import com.briviza.pdom.impl.PEntityImpl;
import com.briviza.pdom.impl.PNameListImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.impl.PNotationImpl;
import com.briviza.pdom.impl.PProcessingInstructionImpl;
import com.briviza.pdom.impl.PTextImpl;
import com.briviza.pdom.impl.proxy.TracingInvocationHandler;
import com.briviza.pdom.index.handler.CompleteMutationHandler;
import com.briviza.pdom.index.handler.EmptyMutationHandler;
import com.briviza.pdom.index.handler.MutationHandler;
import com.briviza.pdom.index.handler.PartialMutationHandler;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.Validator;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.CharacterCodingException;
import java.util.BitSet;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Nothing here takes locks: releaseLockForPage is empty, and equality is identity, which
 * getExistingPersistent uses to tell whether a node belongs to this server.
 */
public class AsynchronizedDataServer implements DataServer
{
  public static final boolean USE_REVISION_FEATURE = true;
  /**
   * Gives each page number its page type, storage offset and byte count; taken from the storage
   * once, at construction.
   */
  protected final PageIndex pageIndex;
  /**
   * Replaced by setContext, which also retargets the mutation handler and the status handler.
   */
  protected Context context;
  /**
   * Null until setCache is called and again after close; isOpen tests exactly this field.
   */
  protected Cache<DataPage<StorableData>> pageCache;
  /**
   * Built on first use by getVolatileDocument and set back to null by close.
   */
  protected Document volatileDocument;
  /**
   * Built once by getProxiedDocument around the volatile document.
   */
  private Document proxiedVolatileDocument;
  // structural indexation -----------------------------------------------------------------
  private final MutationHandler indexMutationHandler;

  // --------------------------------------------------------------------------------------
  public final static String THROW_EXCEPTION_WHEN_ATTACHING_UNSUPPORTED_NODE_TYPES_PROPERTY_NAME = "throw-exception-when-attaching-unsupported-node-types";
  // while developping, finding errors !...
  protected static final boolean DEV_CHECK_OIDS_ON_GET_NODE_DATA = false;
  protected static final boolean DEV_CHECK_CACHE_HOLD = false;
  private static final boolean DEV_TRACE_HOLD_RELEASE = false;
  // exception will be thrown attaching unsupported node types unless the system property is false, which only warns
  public final boolean THROW_EXCEPTION_WHEN_ATTACHING_UNSUPPORTED_NODE_TYPES = !PrefixedProperties.isSystemPropertyFalse(THROW_EXCEPTION_WHEN_ATTACHING_UNSUPPORTED_NODE_TYPES_PROPERTY_NAME);
  /**
   * Receives the server-wide dirty and clean notices; setContext replaces it with the new context.
   */
  private StatusHandler statusHandler;
  /**
   * One bit per page number, set by setDirty and cleared by setClean; the initial size is only a
   * hint, as a BitSet grows when higher bits are set.
   */
  private final BitSet dirtyPagesIndexes;
  /**
   * Indexed by page type ordinal, holds the number of the last page handed out for that type, or
   * -1 when none is known yet.
   */
  private final int [] nonFullPageIndexes;

  // --------------------------------------------------------------------------------------
  AsynchronizedDataServer(Context context, StatusHandler statusHandler) throws PDOMException {
    this.context = context;
    this.statusHandler = statusHandler;
    // The page index comes from the storage, so the context's storage must already be set up when
    // the server is built.
    pageIndex = this.context.getStorage().getPageIndex();
    dirtyPagesIndexes = new BitSet(pageIndex.getPagesCount());
    nonFullPageIndexes = new int[DataPage.TYPES_COUNT];
    // A -1 for each type makes the first request of that type in getOrCreateNonFullPage create a
    // new page.
    for (int i=0; i<nonFullPageIndexes.length; i++) {
      nonFullPageIndexes[i]=-1;
    }

    // build index mutation handler
    if (this.context.isStructuralIndexed()) {
      // The index configuration chooses the complete or the partial handler; both get the
      // namespace names dictionary and the same structural index.
      if (this.context.getStorageConfiguration().getIndexConfiguration().isTotalIndexation()) {
        this.indexMutationHandler = new CompleteMutationHandler(this.context
            , this.context.getNSNamesDictionary()
            , this.context.getIndexStorage().getStructuralIndex());
      }
      else {
        this.indexMutationHandler = new PartialMutationHandler(this.context
            , this.context.getNSNamesDictionary()
            , this.context.getIndexStorage().getStructuralIndex());
      }
    }
    else {
      // Without structural indexing an empty handler is set, so the final field is never null and
      // callers of getMutationHandler need no null check.
      this.indexMutationHandler = new EmptyMutationHandler();
    }
  }

  // --------------------------------------------------------------------------------------
  protected final DataPage<StorableData> createPage(int numPage, DataPage.Type type) {
    StorableDataPage newPage;
    // Each page type maps to one page class; text and any-node pages are the revisable variants.
    switch (type) {
      case TEXT_NODE:
        newPage = new RevisableTextNodePage(this.context, numPage);
        break;
      case ANY_NODE:
        newPage = new RevisableAnyNodePage(this.context, numPage);
        break;
      case ATTR_MAP:
        newPage = new AttrMapPage(this.context, numPage);
        break;
      case ORDPATH:
        newPage = new OrdpathPage(this.context, numPage);
        break;
      default:
        // Reached only by a page type that has no case above.
        throw new AssertionError("Could not create page of type ("+type+") on index "+numPage);
    }
    // In a compressed store the page is wrapped, so node access still reaches the inner page while
    // its stored bytes pass through a compressor.
    return this.context.isCompressed()
        ? new CompressingDataPage<>(new StorableCompressor<>(newPage, this.context))
        : newPage;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public void setCache(Cache<DataPage<StorableData>> cache) {
    this.pageCache = cache;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public final Document getVolatileDocument() throws PDOMException {
    // Created on first use; a JAXP factory or parser configuration failure becomes a PDOMException
    // with cause JAXP.
    if (this.volatileDocument==null) {
      try {
        this.volatileDocument = PDOMImplementation.createVolatileDocument();
      } catch (FactoryConfigurationError e) {
        throw new PDOMException(context.getUri(),ExceptionSource.CAUSE.JAXP, "Could not build a volatile document", e);
      } catch (ParserConfigurationException e) {
        throw new PDOMException(context.getUri(),ExceptionSource.CAUSE.JAXP, "Could not build a volatile document", e);
      }
    }
    return this.volatileDocument;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public final Document getProxiedDocument() throws PDOMException {
    if (this.proxiedVolatileDocument==null) {
      // Built from getVolatileDocument, so the first call also builds the volatile document if
      // needed.
      this.proxiedVolatileDocument = (Document) PDOMImplementation.proxy(getVolatileDocument());
    }
    return this.proxiedVolatileDocument;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public StorableData getData(long oid) throws PDOMException {
    // Example: with 100 nodes per page, oid 250 lies on page 250 / 100 = 2; the quotient is cast
    // to int because page numbers are ints.
    DataPage<StorableData> page = getPage((int) (oid / this.context.getNodesPerPage()));
    return page.get(oid);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public boolean isDeleted(long oid) throws PDOMException {
    // In a read-only store nothing can be deleted, so no page is loaded and false is returned;
    // otherwise an empty slot counts as deleted.
    if (context.isReadWrite()) {
      checkAvailability();
      return getData(oid) == null;
    }
    return false;
  }


  // --------------------------------------------------------------------------------------
  @Override
  public void checkAvailability() throws UnavailableDataException {
    if (!isOpen()) {
      throw new UnavailableDataException(context.getUri(),"The pdom is not open. ");
    }
  }

  // --------------------------------------------------------------------------------------
  @Override
  public DataPage<StorableData> getPage(int numPage) throws PDOMException {
    // Checked first because a null cache means the server is closed and the cache calls below
    // would fail.
    checkAvailability();
    DataPage<StorableData> dataPage = null;
    dataPage = this.pageCache.get(numPage);
    // On a cache miss an empty page of the type recorded in the page index is built and filled
    // from storage at the page's recorded offset.
    if (dataPage == null) {
      dataPage = createPage(numPage, this.pageIndex.getType(numPage));
      try {
        this.checkAvailability();
        this.pageCache.put(dataPage);
        // The page is put in the cache and held before the read, then released once the read
        // succeeds; on an IOException the catch removes it without a release.
        this.pageCache.hold(dataPage);
        context.getStorage().read(dataPage, pageIndex.getOffset(numPage));
        this.pageCache.release(dataPage);
      }
      catch (IOException e) {
        // The unread page leaves the cache, so a later call reads it again.
        this.pageCache.remove(dataPage);
        throw new PDOMException(context.getUri(),ExceptionSource.CAUSE.PERSISTENCY, "Could not get page "+numPage, e);
      }
    }

    return dataPage;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public void flush() throws PDOMException {
    // Only a read/write file channel can have pages to write; otherwise flush does nothing, not
    // even the open check.
    if(context.getStorage().getIsFileChannelReadWrite()) // read/write
    {
      checkAvailability();
      this.pageCache.flush();
    }
  }

  // --------------------------------------------------------------------------------------
  @Override
  public boolean isOpen() {
    return this.pageCache!=null;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public void close() throws PDOMException {

    // Flushed while the cache is still set, since flush needs an open server; clearing the cache
    // afterwards makes isOpen false.
    flush();
    this.pageCache = null;
    this.volatileDocument = null;
  }
  
  // --------------------------------------------------------------------------------------
  @Override
  public final PNodeImpl getExistingPersistent(final Node node) throws PDOMException {
    PNodeImpl result = null;
    if (node!=null) {
      // you cannot re-use directly the node passed as parameter because it may belong to another pdom
      Object persistentFeature = node.getFeature(PDOMImplementation.PERSISTENT_FEATURE, null);
      if (persistentFeature != null) {
        PNodeImpl pnode = (PNodeImpl)persistentFeature;
        // A persistent node from another data server fails this identity test, so the result stays
        // null and getPersistentNode clones it instead.
        if (pnode.getDataServer().equals(this)) {
          result = (PNodeImpl)persistentFeature;
        }
      }
    }
    return result;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public PNodeImpl getPersistentNode(final Node node, final PNodeImpl strAncestor, final Ordpath childPath) throws DOMException, PDOMException {
    PNodeImpl result = null;
    if (node!=null) {
      // A node already stored by this server is returned as it is; any other node is copied under
      // strAncestor at childPath.
      result = getExistingPersistent(node);
      if (result==null) {
        result = persistentClone(node, strAncestor, childPath);
      }
    }
    return result;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public final PNodeImpl persistentClone(final Node prototypeNode, final PNodeImpl strAncestor, final Ordpath childPath) throws DOMException, PDOMException {
    PNodeImpl result = null;
    try {
      // Works on the unproxied node, so type checks and the ProcessingInstruction cast see the
      // real DOM object.
      Node prototype = PDOMImplementation.unproxy(prototypeNode);
      DataPage<StorableData> dataPage;
      // Text nodes go to text-node pages; every other type, CDATA sections and comments included,
      // goes to an any-node page.
      if (prototype.getNodeType()==Node.TEXT_NODE) {
        dataPage = getOrCreateNonFullPage(DataPage.Type.TEXT_NODE);
      }
      else {
        dataPage = getOrCreateNonFullPage(DataPage.Type.ANY_NODE);
      }
      switch (prototype.getNodeType()) {
        case Node.ELEMENT_NODE:
          // Records the element's namespace URI with its prefix; an empty prefix is passed on as
          // null.
          context.getPrefixUriMappings().setNamespacePrefix(prototype.getNamespaceURI(), PNameListImpl.nullIfEmpty(Validator.getPrefixFromQualifiedName(prototype.getNodeName())));
          PElementData elementData;
          StructuralInfo strInfo = new StructuralInfo();
          // The new element takes its parent and document oids from strAncestor, so strAncestor
          // must not be null when cloning an element.
          strInfo.setParentOid(strAncestor.getOid());
          strInfo.setDocumentOid(strAncestor.getDocumentOid());
          // What kind of element do we create ? with Id to be identified or not ? with indexed tag name or not ?
          if (context.isWithNodeIdentification()) {
            // Elements with identification carry a child path; the indexed variant is used when
            // either structural or id indexing is on.
            if (context.isStructuralIndexed() || context.isIdIndexed()) {
              elementData = new PIndexedElementData(prototype.getNamespaceURI(), prototype.getNodeName(), dataPage, childPath, strInfo);
            }
            else {
              elementData = new PElementDataWithId(prototype.getNamespaceURI(), prototype.getNodeName(), dataPage, childPath, strInfo);
            }
          }
          else {
            elementData = new PElementData(prototype.getNamespaceURI(), prototype.getNodeName(), dataPage, strInfo);
          }
          // The oid is known only once the record is added to the page, so it is set on the data
          // afterwards; attributes are then added to the stored record.
          elementData.setOid(dataPage.add(elementData));
          NamedNodeMap nodeAttributes = prototype.getAttributes();
          for (int iAtt = 0; iAtt < nodeAttributes.getLength(); iAtt++) {
            Node attribute = nodeAttributes.item(iAtt);
            // A null local name marks a DOM level 1 attribute, set by plain name; the others keep
            // their namespace URI.
            if (attribute.getLocalName() == null) {
              elementData.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
            }
            else {
              elementData.setAttributeNS(attribute.getNamespaceURI(), attribute.getNodeName(), attribute.getNodeValue());
            }
          }
          result = new PElementImpl(strInfo.getDocumentOid(), elementData.getOid(), getContext(), elementData);
          break;
        case Node.TEXT_NODE:
          PTextData textData = new PTextData(dataPage, prototype.getNodeValue());
          long textOid = dataPage.add(textData);
          // Non-element clones get -1 as document oid, while elements take the ancestor's document
          // oid.
          result = new PTextImpl(-1, textOid, getContext());
          break;
        case Node.CDATA_SECTION_NODE:
          PCDataSectionData cdataData = new PCDataSectionData(dataPage, prototype.getNodeValue());
          long cdataOid = dataPage.add(cdataData);
          result = new PCDATASectionImpl(-1, cdataOid, getContext());
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          ProcessingInstruction pi = (ProcessingInstruction)prototype;
          // The data is also encoded to UTF bytes here; an encoding failure is the
          // CharacterCodingException caught below.
          PProcessingInstructionData piData = new PProcessingInstructionData(pi.getTarget(), pi.getData(), dataPage,
              context.getUtfEncoder().encodeUTF(((ProcessingInstruction)prototype).getData()));
          long piOid = dataPage.add(piData);
          result = new PProcessingInstructionImpl(-1, piOid, getContext());
          break;
        case Node.COMMENT_NODE:
          PCommentData commentData = new PCommentData(dataPage, prototype.getNodeValue());
          long commentOid = dataPage.add(commentData);
          result = new PCommentImpl(-1, commentOid, getContext());
          break;
        default:
          // unsupported nodes :
          String message = context.getLocaleFormatter().format("Cannot_attach_nodes", new String[]{PNodeImpl.nodeTypeName(prototype.getNodeType())});
          // When the system property is false the node is only logged, and null is returned.
          if (THROW_EXCEPTION_WHEN_ATTACHING_UNSUPPORTED_NODE_TYPES) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, message);
          }
          this.context.getLogger().warn(message);
          break;
      }
    } catch (CharacterCodingException e) {
      throw new PDOMException(context.getUri(),ExceptionSource.CAUSE.USAGE, "Could not make a persistent clone for node="+prototypeNode+", child of parent ="+strAncestor);
    }
    return result;
  }

  // --------------------------------------------------------------------------------------
  @Override
  public PNodeImpl getPNodeImpl(long oid) throws PDOMException {
    // An empty slot throws instead of returning null; the document oid for the node comes from the
    // stored structural info.
    StorableData data = getData(oid);
    PChildNodeData nodeData = (PChildNodeData) data;
    if (null == nodeData) {
      throw new PDOMException(context.getUri(),ExceptionSource.CAUSE.USAGE, "This persistency does not contain a node with oid "
              + oid);
    }
    return getPNodeImpl(nodeData.getStructuralInfo().getDocumentOid(), oid, nodeData.getNodeType(), nodeData);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public Node getNode(PNodeImpl pnode) {
    // With trace logging on, callers get a tracing wrapper instead of the node itself, so the
    // returned object is not the same instance as pnode.
    if (this.context.getLogger().isTraceEnabled()) {
      TracingInvocationHandler tracer = new TracingInvocationHandler(this.context.getRuntimeConfiguration(), pnode);
      return (Node) tracer.newWrappedObject();
    }
    else {
      return pnode;
    }
  }

  // --------------------------------------------------------------------------------------
  @Override
  public final PAttrImpl newPAttrImplNS(long parentNodeOid, long oid, final String namespaceUri, final String qualifiedName, final String value) throws PDOMException {
    return new PAttrImpl(parentNodeOid, oid, qualifiedName, namespaceUri, value, getContext());
  }

  // --------------------------------------------------------------------------------------
  @Override
  public PNodeImpl getPNodeImpl(long documentOid, long oid, short nodeType, PChildNodeData data) {
    // Element data already at hand is given to the new element; any other case builds the node
    // from its oids and type alone.
    if (nodeType == Node.ELEMENT_NODE && data!=null) {
      return new PElementImpl(documentOid, oid, getContext(), data);
    }
    else {
      return getPNodeImpl(documentOid, oid, nodeType);
    }
  }

  // --------------------------------------------------------------------------------------
  @Override
  public PNodeImpl getPNodeImpl(long documentOid, long oid, short nodeType) {
    // Only maps a DOM node type to its class without reading storage; the document node is built
    // from its own oid and takes no document oid.
    PNodeImpl result = null;
    switch (nodeType) {
      case Node.ELEMENT_NODE:
        result = new PElementImpl(documentOid, oid, getContext());
        break;
      case Node.TEXT_NODE:
        result = new PTextImpl(documentOid, oid, getContext());
        break;
      case Node.CDATA_SECTION_NODE:
        result = new PCDATASectionImpl(documentOid, oid, getContext());
        break;
      case Node.DOCUMENT_NODE:
        result = new PDocumentImpl(oid, getContext());
        break;
      case Node.COMMENT_NODE:
        result = new PCommentImpl(documentOid, oid, getContext());
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        result = new PProcessingInstructionImpl(documentOid, oid, getContext());
        break;
      case Node.ENTITY_NODE:
        result = new PEntityImpl(documentOid, oid, getContext());
        break;
      case Node.NOTATION_NODE:
        result = new PNotationImpl(documentOid, oid, getContext());
        break;
      case Node.DOCUMENT_TYPE_NODE:
        result = new PDocumentTypeImpl(documentOid, oid, getContext());
        break;
      default:
        throw new IllegalArgumentException("Unsupported node type requested : "+nodeType);
    }
    return result;
  }


  // --------------------------------------------------------------------------------------
  @Override
  public final Dictionary getDictionary() throws PDOMException
  {
    return context.getTagNamesDictionary();
  }
  // --------------------------------------------------------------------------------------
  @Override
  public final MutationHandler getMutationHandler() {
    return this.indexMutationHandler;
  }
  // --------------------------------------------------------------------------------------
  @Override
  public final URI getContextUri() {
    return this.context.getUri();
  }
  // --------------------------------------------------------------------------------------
  /**
   * for debugging
   */
  @Override
  public String toString() {
    // Both cache-size figures read the same configured size.
    StringBuilder result = new StringBuilder("nodes-per-page="+context.getNodesPerPage());
    if (this.pageCache!=null) {
      result.append(" max-")
            .append("cache-size")
            .append("=").append(context.getRuntimeConfiguration().getCacheSize())
            .append(" ")
            .append("current-").append("cache-size").append("=").append(context.getRuntimeConfiguration().getCacheSize())
            .append(" proxied-volatile-document=")
            .append(this.proxiedVolatileDocument);
    }
    return result.toString();
  }
  // --------------------------------------------------------------------------------------
  @Override
  public void setClean(Object source) throws PDOMException {
    // source is cast to StorableDataPage to read its page number; clearing the last set bit
    // reports the whole server clean.
    this.dirtyPagesIndexes.clear(((StorableDataPage)source).index);
    if (this.dirtyPagesIndexes.isEmpty()) {
      this.statusHandler.setClean(this);
    }
  }
  // --------------------------------------------------------------------------------------
  @Override
  public void setDirty(Object source) throws PDOMException {
    // Status is reported before the bit is set, so only the move from no dirty pages to one
    // reaches the handler; later calls just add bits.
    if (this.dirtyPagesIndexes.isEmpty()) {
      this.statusHandler.setDirty(this);
    }
    this.dirtyPagesIndexes.set(((StorableDataPage)source).index);
  }
  // --------------------------------------------------------------------------------------
  /**
   * Request
   * @param pageType
   * @return a DataPage of a given type having an available oid
   * @throws PDOMException 
   */
  @Override
  public final DataPage getOrCreateNonFullPage(DataPage.Type pageType) throws PDOMException {
    DataPage pageCandidate = null;
    // Reuses the remembered page of this type while it has room; example: if text page 7 is full,
    // a new page number is taken from the page index and remembered for text pages instead.
    if (this.nonFullPageIndexes[pageType.ordinal()]!=-1) {
      pageCandidate = getPage(this.nonFullPageIndexes[pageType.ordinal()]);
    }
    if (pageCandidate==null || pageCandidate.isFull()) {
      pageCandidate = createPage(this.pageIndex.newPageIndex(pageType), pageType);
      this.nonFullPageIndexes[pageType.ordinal()] = pageCandidate.getIndex();
      // The page index records the new page's byte count right away.
      this.pageIndex.setByteCount(pageCandidate.getIndex(), pageCandidate.getByteCount());
    }
    // Every returned page, new or reused, goes into the cache, so later getPage calls for its
    // number find it there.
    this.pageCache.put(pageCandidate);
    return pageCandidate;
  }
  // --------------------------------------------------------------------------------------
  @Override
  public final void release(DataPage<StorableData> page) {
    this.pageCache.release(page);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public final void hold(DataPage<StorableData> page) {
    this.pageCache.hold(page);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public final Context getContext() {
    return this.context;
  }

  /**
   * No locks are taken by this server, so there is nothing to release.
   */
  @Override
  public void releaseLockForPage(int numPage) {
  }

  @Override
  public boolean equals(Object object) {
    return this==object;
  }

  @Override
  public void setContext(ContextManager context) {
    // A ContextManager is both the context and the status handler, so one object takes over both
    // roles, and the index handler follows it.
    this.context = context;
    this.indexMutationHandler.setContext(context);
    this.statusHandler = context;
  }
}
