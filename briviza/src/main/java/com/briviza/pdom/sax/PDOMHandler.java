package com.briviza.pdom.sax;

import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.addons.decorator.DecoratorAttribute;
import com.briviza.pdom.addons.revision.Revisable;
import com.briviza.pdom.data.CharacterDataData;
import com.briviza.pdom.data.OrdpathData;
import com.briviza.pdom.data.PAttrMapData;
import com.briviza.pdom.data.PCommentData;
import com.briviza.pdom.data.PDocumentData;
import com.briviza.pdom.data.PDocumentTypeData;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.data.PIndexedElementData;
import com.briviza.pdom.data.PParentNodeData;
import com.briviza.pdom.data.PProcessingInstructionData;
import com.briviza.pdom.data.PTextData;
import com.briviza.pdom.data.StructuralInfo;
import com.briviza.pdom.ds.CompressingDataPage;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.PDOMDocument;
import com.briviza.pdom.impl.PEntityImpl;
import com.briviza.pdom.impl.PNameListImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.impl.PNotationImpl;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.CancelHandler;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.LongArrayList;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.ProgressHandler;
import com.briviza.pdom.util.Validator;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Stack;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/** Builds and writes storage data model based on SAX events. */
public final class PDOMHandler extends DefaultHandler implements DTDHandler,
    ContentHandler, ErrorHandler, LexicalHandler, DeclHandler {
  /** Structural index handler */
  private final StructuralIndexHandler mStructuralIndexHandler;
  /** full text index handler */
  private final TextIndexHandler mFullTextIndexHandler;
  /** attribute declaration index handler */
  private final AttributeDeclarationIndexHandler mAttrDeclIndexHandler;

  /** the dictionary of the Tag Names */
  private final Dictionary mNamesDictionary;
  /** the dictionary of the NS Names */
  private final Dictionary mNSNamesDictionary;
  /** Default size of LongArrayList used to store an ORDPATH. */
  public static final int DEFAULT_ORDPATH_ARRAY_SIZE = 1024;
  /** Used for development check, should always be false */
  @SuppressWarnings("unused")
  private static final boolean DEV_CHECK_PARENT_NODES = false;

  /** List of integer used to construct friendly ordpath. */
  private LongArrayList mCurrentElementOrdpathNumbers = new LongArrayList(
      DEFAULT_ORDPATH_ARRAY_SIZE);
  /** The last number of the previous sibling ordpath. */
  private long mPreviousSiblingOrdpathLastNumber = -1L;

  /** Document entity data */
  private PDocumentTypeData mDocumentTypeNodeData;
  /** current type of characters data processed */
  private short smCharacterDataNodeType =
	  org.w3c.dom.Node.COMMENT_NODE;
  /** the document node oid */
  private PDocumentData mPDocumentData;
  /** true if the document parsing is at start */
  private boolean bmIsFirstElement = true;
  /** true if the parser is in DTD part */
  private boolean mIsInDTD = false;
  /**
   * the character data not yet added that represents the last processed
   * characters, only one context
   * (startCDATA, characters, endCDATA)
   */
  private CharBuffer mCharacters;
  /** length of the CharBuffer. */
  private int mCharactersLength;
  /** the nodes stack */
  private Stack<PParentNodeData> mParentNodeDataStack;

  /**
   * the context of the PDBStorage for which the event should be handled
   */
  private final Context mContext;

  private final int mDocumentCode;
  private PDOMDocument pdomDocument;
  private final ProgressHandler mProgressHandler;
  private final CancelHandler mCancelHandler;

  /**
   * Creates a new instance of a PDB handler
   *
   * @param iContext the storage context for which SAX event are analyzed
   * @param iDocumentCode the document code to use during storage insertion.
   * @param iProgressHandler may be null
   * @param iCancelHandler may be null
   * @throws PDOMException
   */
  public PDOMHandler(Context iContext, int iDocumentCode,
      ProgressHandler iProgressHandler, CancelHandler iCancelHandler) throws PDOMException {
    mContext = iContext;
    mDocumentCode = iDocumentCode;
    mProgressHandler = iProgressHandler;
    mCancelHandler = iCancelHandler;
    mNamesDictionary = mContext.getTagNamesDictionary();
    mNSNamesDictionary = mContext.getNSNamesDictionary();

    mParentNodeDataStack = new Stack<PParentNodeData>();
    mCharacters = CharBuffer.allocate(0);

    // handler used when an index is disabled
    EmptyIndexHandler emptyIndexHandler = EmptyIndexHandler.getInstance();
    // init the structural index
    PDOMIndexHandler mainIndexHandler = new PDOMIndexHandler(mContext,
        mDocumentCode);
    // Disabled indexes always get the shared empty handler. Enabled ones get the main handler
    // directly under total indexation, or a filter over it otherwise.
    if (iContext.getStorageConfiguration().getIndexConfiguration().isTotalIndexation()) {
      // total indexation wanted
      if (mContext.isFTIndexed()) {
        mFullTextIndexHandler = mainIndexHandler;
      } else {
        mFullTextIndexHandler = emptyIndexHandler;
      }
      if (mContext.isIdIndexed()) {
        mAttrDeclIndexHandler = mainIndexHandler;
      } else {
        mAttrDeclIndexHandler = emptyIndexHandler;
      }
      if (mContext.isStructuralIndexed()) {
        mStructuralIndexHandler = mainIndexHandler;
      } else {
        mStructuralIndexHandler = emptyIndexHandler;
      }
    } else {
      // The same main handler is passed for all three wrapped roles.
      FilterIndexHandler filterIndexHandler = new FilterIndexHandler(
          iContext.getStorageConfiguration().getIndexConfiguration(), mainIndexHandler,
          mainIndexHandler, mainIndexHandler);
      if (mContext.isFTIndexed()) {
        mFullTextIndexHandler = filterIndexHandler;
      } else {
        mFullTextIndexHandler = emptyIndexHandler;
      }
      if (mContext.isIdIndexed()) {
        mAttrDeclIndexHandler = filterIndexHandler;
      } else {
        mAttrDeclIndexHandler = emptyIndexHandler;
      }
      if (mContext.isStructuralIndexed()) {
        mStructuralIndexHandler = filterIndexHandler;
      } else {
        mStructuralIndexHandler = emptyIndexHandler;
      }
    }
  }

  /**
   * SAX event: Sorts according to handler the events for the start of a
   * document
   */
  public void startDocument() throws SAXException {
    // last insertion was not a comment nor a processing instruction
    smCharacterDataNodeType = Node.TEXT_NODE;
    try {
      // first, create the PDOMDocument
      pdomDocument = new PDOMDocument(mDocumentCode);
      // The document is stored as PARSING before any node is written.
      pdomDocument.setState(PDOMDocument.State.PARSING);
      // and add it to the storage
      mContext.getStorage().addDocument(pdomDocument);
      // notify the revision start
      mContext.revisionStartDocument();
      endCharacters();

      DataPage pageForDocument = mContext.getDataServer().getOrCreateNonFullPage(
          DataPage.Type.ANY_NODE);

      // the ORDPATH index of the document itself
      long nodeOrdpathOid = -1L;
      if (mContext.isWithNodeIdentification()) {
        // Element ordpaths extend the document's own ordpath numbers.
        mCurrentElementOrdpathNumbers = new LongArrayList(
        		pdomDocument.getOrdpath().toLongArray());
        DataPage pageForOrdpath = mContext.getDataServer().getOrCreateNonFullPage(
            DataPage.Type.ORDPATH);
        nodeOrdpathOid = pageForOrdpath.add(new OrdpathData(pageForOrdpath, 
        		pdomDocument.getOrdpath()));
      }
      // special node for the document itself
      mPDocumentData = new PDocumentData(pageForDocument, nodeOrdpathOid);
      if (mContext.isWithNodeIdentification()) {
        mPDocumentData.setOrdpath(pdomDocument.getOrdpath());
      }
      mPDocumentData.setOid(pageForDocument.add(mPDocumentData));
      // Held until endDocument pops and releases it.
      mPDocumentData.hold();

      // The document node stays at the bottom of the stack for the whole parse. Every node's
      // parent oid is taken from the stack top.
      mParentNodeDataStack.push(mPDocumentData);

      // Add the document type
      StructuralInfo documentNodeStructuralInfo = new StructuralInfo();
      documentNodeStructuralInfo.setParentOid(mPDocumentData.getOid());
      documentNodeStructuralInfo.setDocumentOid(mPDocumentData.getOid());

      // The nodes data page
      DataPage pageForDocumentTypeNode = mContext.getDataServer()
          .getOrCreateNonFullPage(DataPage.Type.ANY_NODE);

      mDocumentTypeNodeData = new PDocumentTypeData(pageForDocumentTypeNode,
          documentNodeStructuralInfo);
      long documentTypeNodeOid = pageForDocumentTypeNode.add(mDocumentTypeNodeData);
      mDocumentTypeNodeData.hold();
      mPDocumentData.setDocumentTypeOid(documentTypeNodeOid);
      mPDocumentData.addChild(documentTypeNodeOid,
          org.w3c.dom.Node.DOCUMENT_TYPE_NODE);

    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /**
   * SAX event: Sorts according to handler the events for the end of a
   * document
   */
  public void endDocument() throws SAXException {
    try {
      // Only the document node should remain at this point.
      mParentNodeDataStack.pop().release();
      try {
        // The significative status is set when the property is true or not set at all.
        if (PrefixedProperties.isSystemPropertyTrueOrNull("use-status")) {
          mContext.getStorage().setSignificativeStatus();
        }
      } catch (PDOMException e) {
        throw new SAXException(e);
      }

      // structural index end document step
      mStructuralIndexHandler.endDocument();
      // The document oid and the OK state are recorded only once parsing has completed. A parse
      // that fails earlier leaves the stored document in the PARSING state set at start.
      pdomDocument.setDocumentOid(mPDocumentData.getOid());
      pdomDocument.setState(PDOMDocument.State.OK);
      mContext.getStorage().updateDocument(pdomDocument);
      mContext.revisionEndDocument(mContext.getFile().getName());
      if (mProgressHandler != null){
        mProgressHandler.updateProgress();
      }
    } catch (IOException e) {
      throw new SAXException(e);
    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /**
   * SAX event: Sorts according to handler the events for the start of an
   * element
   */
  public void startElement(String namespaceUri,
      String localName,
      String qualifiedName,
      Attributes iAttributes) throws SAXException {
    try {
      endCharacters();
      // The document type node is held from startDocument until the root element starts. DTD
      // events such as notations and entities arrive before the root and write into it.
      if (bmIsFirstElement) {
        mDocumentTypeNodeData.release();
      }

      DataPage pageForElement = mContext.getDataServer().getOrCreateNonFullPage(
          DataPage.Type.ANY_NODE);
      // update prefix namespace mapping.
      String prefix = null;
      // Without a qualified name, the prefix is registered as null.
      if (qualifiedName != null) {
        prefix = Validator.getPrefixFromQualifiedName(qualifiedName);
      }
      mContext.getPrefixUriMappings().setNamespacePrefix(
          namespaceUri, prefix);

      StructuralInfo elementStructuralInfo = new StructuralInfo();
      elementStructuralInfo.setDocumentOid(mPDocumentData.getOid());
      elementStructuralInfo.setParentOid(mParentNodeDataStack.peek().getOid());
      Ordpath elementOrdpath = null;

      PElementData elementData;
      if (mContext.isWithNodeIdentification()) {
        // build the ordpath !
        // Ordpath is made of parent path + next sibling ordpath integer
        mCurrentElementOrdpathNumbers.add(mPreviousSiblingOrdpathLastNumber + 2);
        // Reset so that the first child of this new element starts again at -1 + 2 = 1.
        mPreviousSiblingOrdpathLastNumber = -1;
        elementOrdpath = new Ordpath(mCurrentElementOrdpathNumbers);
        // The ordpath page
        DataPage pageForOrdpath = mContext.getDataServer().getOrCreateNonFullPage(
            DataPage.Type.ORDPATH);
        long nodeOrdpathOid = pageForOrdpath.add(new OrdpathData(pageForOrdpath,
            elementOrdpath));
        // The element data class depends on the options: with ordpaths, an indexed variant when id
        // or structural indexing is on; without ordpaths, a plain element with no ordpath
        // reference.
        if (mContext.isIdIndexed() || mContext.isStructuralIndexed()) { 
          elementData = new PIndexedElementData(pageForElement, mNamesDictionary.insertName(namespaceUri),
              mNamesDictionary.insertName(qualifiedName), elementStructuralInfo,
              nodeOrdpathOid);
        } else {
          elementData = new PElementDataWithId(pageForElement, mNamesDictionary.insertName(namespaceUri),
              mNamesDictionary.insertName(qualifiedName), elementStructuralInfo, nodeOrdpathOid);
        }
      } else {
        elementData = new PElementData(pageForElement, mNamesDictionary.insertName(namespaceUri),
            mNamesDictionary.insertName(qualifiedName), elementStructuralInfo);
      }
      elementData.setOid(pageForElement.add(elementData));

      // processing the element revision (if needed)
      DataPage pageHandler = pageForElement;
      // A compressing page wraps another page. Revision support is checked on the wrapped target,
      // not on the wrapper.
      if (pageHandler instanceof CompressingDataPage) {
        pageHandler = 
        	((CompressingDataPage) pageForElement).getTargetDataPage();
      }
      if (pageHandler instanceof Revisable) {
        // processing the element for revision
        ((Revisable) pageHandler).processElementForRevision(
            elementData.getNodeName(), elementData.getOid(),
            mContext.getFile().getName());
      }

      // add attributes
      if (iAttributes.getLength() > 0) {
        // The Attr map data page
        DataPage pageForAttrMap = mContext.getDataServer().getOrCreateNonFullPage(
            DataPage.Type.ATTR_MAP);
        PAttrMapData attributesMap = new PAttrMapData(pageForAttrMap, 
        		elementStructuralInfo.getDocumentOid(), elementData.getOid());
        for (int i = 0; i < iAttributes.getLength(); i++) {
          String iqName = iAttributes.getQName(i);
          // default namespace declarations are not stored as attributes
          if (!iqName.equals("xmlns")) {
            // Attributes with a local name go through the namespace path, with a null URI turned
            // into empty. Attributes without one are stored by their qualified name only.
            if (!Validator.isEmptyOrNull(iAttributes.getLocalName(i))) {
              Validator.validateNamespacePrefix(
            		iAttributes.getURI(i), iqName);
              attributesMap.setAttributeNS(PNameListImpl.emptyIfNull(iAttributes
                  .getURI(i)), iqName, iAttributes
                  .getValue(i));
            } else {
              attributesMap.setAttribute(iqName,
                  iAttributes.getValue(i));
            }
          }
        }
        // The map is created whenever the parser reports attributes. If the only attribute is
        // "xmlns", an empty map is still stored.
        elementData.setAttrMapOid(pageForAttrMap.add(attributesMap));
      }

      // structural index insertion
      // if structural or uri+name AND id needed
      if (mContext.isStructuralIndexed()
          || mContext.isIdIndexed()) {
        String nameForIndex;
        // A local name is empty when the parser is not namespace aware, so the qualified name is
        // used instead.
        if (Validator.isEmptyOrNull(localName)) {
          nameForIndex = qualifiedName;
        } else {
          nameForIndex = localName;
        }
        String nsName = Path.makeNSName(namespaceUri, nameForIndex);
        mNSNamesDictionary.insertName(nsName);
        // Starting the structural index is deferred to the root element because it needs the
        // root's namespace-qualified name. It only happens when structural or id indexing is on.
        if (bmIsFirstElement) {
          mStructuralIndexHandler.startDocument(nsName);
        }
        mStructuralIndexHandler.startElement(elementData.getOid(),
            elementOrdpath, namespaceUri, nameForIndex, iAttributes);
      }

      if (bmIsFirstElement) {
        // first element processed
        mPDocumentData.setDocumentElementOid(elementData.getOid());
        bmIsFirstElement = false;
      }

      // The element is registered as a child of the current top before it becomes the new top. It
      // stays held until endElement releases it.
      mParentNodeDataStack.peek().addChild(elementData.getOid(),
          org.w3c.dom.Node.ELEMENT_NODE);
      mParentNodeDataStack.push(elementData);
      elementData.hold();
    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /**
   * SAX event: Sorts according to handler the events for the end of an
   * element
   */
  public void endElement(String namespaceUri, String localName,
      String qualifiedName) throws SAXException {
    try {
      endCharacters();
      // Dropping the element's own last number restores the parent's ordpath and keeps that
      // number, so the next sibling continues from it. Closing [1,1] leaves [1] and stores 1, so
      // the next sibling becomes [1,3].
      if (mContext.isWithNodeIdentification()) {
        // remove the last ordpath integer, kept for the next sibling
        mPreviousSiblingOrdpathLastNumber = 
        	mCurrentElementOrdpathNumbers.remove(mCurrentElementOrdpathNumbers.size() - 1);
      }
      // Release before pop, while the element is still reachable on the stack. Each hold from
      // startElement is matched here.
      mParentNodeDataStack.peek().release();
      mParentNodeDataStack.pop();

      // index structural's endElement
      mStructuralIndexHandler.endElement();
      if (mProgressHandler != null) {
        mProgressHandler.updateProgress();
      }
      // Cancellation is only checked after an element ends. The context is cancelled first, then
      // the exception is wrapped so the parser aborts.
      if (mCancelHandler != null && mCancelHandler.isActionCancelRequested()) {
        //cancel !
        mContext.cancel();
        throw new CanceledActionException("cancel requested");
      }
    } catch (PDOMException e) {
      throw new SAXException(e);
    } catch (CanceledActionException e) {
      throw new SAXException(e);
    }
  }

  /**
   * Sorts according to handler the events for characters (text) data Note
   * :apparently only characters is called, characters are merged to each
   * other until a start or end element
   */
  public void characters(char[] chars, int start, int length) {
    // Grow to twice the old capacity plus the incoming length. Starting from capacity 0 with 10
    // chars gives 20; a further 15 chars then gives (20 + 15) * 2 = 70.
    if (mCharacters.remaining() < length) {
      CharBuffer newChars = CharBuffer
          .allocate((mCharacters.capacity() + length) * 2);
      // Only the chars written so far are copied: rewind to 0, limit to mCharactersLength, then
      // put. The new buffer's position ends just after them, ready for the append below.
      mCharacters.rewind();
      newChars.rewind();
      mCharacters.limit(mCharactersLength);
      newChars.put(mCharacters);
      mCharacters = newChars;
    }
    mCharacters.put(chars, start, length);
    mCharactersLength += length;
  }

  /** insert remaining characters */
  private void endCharacters() throws SAXException, PDOMException {
    // Pending text is flushed before any other node is stored, so the parent's children stay in
    // document order. An empty run stores nothing.
    if (mCharactersLength > 0) {
      // The buffer is still in writing mode here. Limit, then rewind, so that encoding sees
      // exactly the accumulated chars.
      mCharacters.limit(mCharactersLength);
      mCharacters.rewind();
      long dataOid;
      try {
        StructuralInfo structuralInfo = new StructuralInfo();
        structuralInfo.setParentOid(mParentNodeDataStack.peek().getOid());
        structuralInfo.setDocumentOid(mPDocumentData.getOid());
        CharacterDataData charactersNodeData;
        switch (smCharacterDataNodeType) {
        case org.w3c.dom.Node.TEXT_NODE:
          // The nodes data page
          DataPage pageForText = mContext.getDataServer().getOrCreateNonFullPage(
              DataPage.Type.TEXT_NODE);

          charactersNodeData = new PTextData(pageForText, structuralInfo,
              mContext.getUtfEncoder().encodeUTF(mCharacters));
          dataOid = pageForText.add(charactersNodeData);
          DataPage pageHandler = pageForText;
          if (pageHandler instanceof CompressingDataPage) {
            pageHandler =
        	((CompressingDataPage) pageForText).getTargetDataPage();
          }
	      if (pageHandler instanceof Revisable) {
			// processing the text page for revision
			((Revisable) pageHandler).processElementForRevision(
				null, dataOid,
                mContext.getFile().getName());
	      }
          break;
        case org.w3c.dom.Node.COMMENT_NODE:
          // The nodes data page
          DataPage pageForComment = mContext.getDataServer().getOrCreateNonFullPage(
              DataPage.Type.ANY_NODE);

          charactersNodeData = new PCommentData(pageForComment, structuralInfo,
              mContext.getUtfEncoder().encodeUTF(mCharacters));
          dataOid = pageForComment.add(charactersNodeData);
          break;
        default:
        	throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,"Invalid characters type : "+
        			PNodeImpl.nodeTypeName(smCharacterDataNodeType));
        }
        mParentNodeDataStack.peek().addChild(dataOid, charactersNodeData.getNodeType());
      } catch (CharacterCodingException e) {
        throw new SAXException(e);
      }
      // Rewind again so the full-text handler reads the run from its start, whatever position the
      // encoding left.
      mCharacters.rewind();
      // add the characters if it is a Text Node and
      // if there is something to add and we want node identification
      if ((smCharacterDataNodeType != Node.COMMENT_NODE) &&
          (mCharacters.remaining() != 0) &&
          mContext.isWithNodeIdentification()) {
        // The third argument treats the parent as an element carrying an ordpath.
        mFullTextIndexHandler.endCharacters(mCharacters, mParentNodeDataStack
            .peek().getOid(), dataOid,
            ((PElementDataWithId) mParentNodeDataStack.peek()).getOrdpath());
      }
      // Clear for the next run. The grown capacity is kept for reuse.
      mCharacters.clear();
      mCharactersLength = 0;
    }
  }

  /**
   * SAX event: Sorts according to handler the events for processing
   * instructions
   */
  public void processingInstruction(String target, String instructions)
      throws SAXException {
    try {
      endCharacters();

      // The nodes data page
      DataPage pageForProcessingInstruction = mContext.getDataServer()
          .getOrCreateNonFullPage(DataPage.Type.ANY_NODE);
      StructuralInfo structuralInfo = new StructuralInfo();
      structuralInfo.setParentOid(mParentNodeDataStack.peek().getOid());
      structuralInfo.setDocumentOid(mPDocumentData.getOid());
      PProcessingInstructionData processingInstructionsNodeData = new PProcessingInstructionData(
          pageForProcessingInstruction, structuralInfo,
          mNamesDictionary.insertName(target), instructions);

      long dataOid = pageForProcessingInstruction
          .add(processingInstructionsNodeData);
      mParentNodeDataStack.peek().addChild(dataOid,
          org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE);

    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /** SAX event: Notation declaration */
  public void notationDecl(String name, String publicId, String systemId)
      throws SAXException {
    try {
      mDocumentTypeNodeData.addNotation(new PNotationImpl(mNamesDictionary
          .insertName(name), publicId, systemId, mContext, mPDocumentData
          .getOid()));
    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  public void unparsedEntityDecl(String name, String publicId,
      String systemId, String notationName) throws SAXException {
    try {
      mDocumentTypeNodeData.addEntity(new PEntityImpl(name, publicId,
          systemId, mNamesDictionary.insertName(notationName), mContext,
          mPDocumentData.getOid()));
    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /**
   * SAX event: Sorts according to handler the events for warning
   */
  public void warning(SAXParseException exception) throws SAXException {
    Object[] args =
    		new Object[] {
              exception.toString(),
              exception.getSystemId(), exception.getLineNumber(),
              exception.getColumnNumber(),
              PDOMException.getStackTraceString(exception) };
    mContext.getLogger().warn("Warning", args);
  }

  /**
   * SAX event: Sorts according to handler the events for an error
   */
  public void error(SAXParseException exception) throws SAXException {
    Object[] args =
    		new Object[] {
              exception.toString(),
              exception.getSystemId(), exception.getLineNumber(),
              exception.getColumnNumber(),
              PDOMException.getStackTraceString(exception) };
    mContext.getLogger().error("Error", args);
    throw exception;
  }

  /**
   * SAX event: Sorts according to handler the events for a fatal error
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    Object[] args =
    		new Object[] {
              exception.toString(),
              exception.getSystemId(), exception.getLineNumber(),
              exception.getColumnNumber(),
              PDOMException.getStackTraceString(exception) };
    mContext.getLogger().error("Fatal_error", args);
    throw exception;
  }

  public void startCDATA() {
    // Only the type is switched here. The chars themselves arrive through characters.
    smCharacterDataNodeType = Node.CDATA_SECTION_NODE;

  }

  public void endCDATA() {
    smCharacterDataNodeType = Node.TEXT_NODE;
  }

  /**
   * SAX event: Sorts according to handler the events for a comment. In the
   * DTD, its not taken care of.
   */
  public void comment(char[] chars, int start, int length) throws SAXException {
    // Comments inside the DTD are dropped.
    if (!mIsInDTD) {
      try {
        // Any pending text is flushed as text first. The comment is then buffered alone and
        // flushed as a comment node, and the type goes back to text for the chars that follow.
        endCharacters();
        smCharacterDataNodeType = Node.COMMENT_NODE;
        characters(chars, start, length);
        endCharacters();
      } catch (PDOMException e) {
        throw new SAXException(e);
      }
      smCharacterDataNodeType = Node.TEXT_NODE;
    }
  }

  /** @deprecated */
  @Deprecated
  public void startEntity(String name) {
    // nothing to do
  }

  /** @deprecated */
  @Deprecated
  public void endEntity(String name) {
    // nothing to do
  }

  /** @deprecated */
  @Deprecated
  public void startDTD(String name, String publicId, String systemId) {
    mIsInDTD = true;
  }

  /** @deprecated */
  @Deprecated
  public void endDTD() {
    mIsInDTD = false;
  }

  /** SAX event: Maps out the start of a namespace */
  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
    // Register the prefix associated to uri
    try {
      mContext.getPrefixUriMappings().setNamespacePrefix(uri, prefix);
    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /**
   * SAX event: Handles an element declaration
   */
  public void elementDecl(String name, String model) {
    // Nothing to do
  }

  /**
   * SAX event: Handles an attribute declaration. The declaration is passed
   * to the attribute declaration index handler.
   **/
  public void attributeDecl(String eName, String aName, String iType,
      String iMode, String iValue) throws SAXException {
    try {
      mAttrDeclIndexHandler.attributeDecl(eName, aName, iType, iMode, iValue);
    } catch (PDOMException e) {
      throw new SAXException(e);
    }
  }

  /** SAX event: Handles an internal entity declaration */
  public void internalEntityDecl(String name, String value) {
    // Nothing To do
  }

  /** SAX event: Handles an external entity declaration */
  public void externalEntityDecl(String name, String publicId,
      String systemId) {
    // Nothing To do
  }

  /**
   * Extension to DOM : add the specified attributes as attached data to the
   * last created element. Will throw an error if the last created node
   * is not an element.
   * <p>
   * <b>Note:</b> if the array is <code>null</code>, there is strictly no
   * decoration.
   * 
   * @param attributes
   *          the attributes of the decoration
   * @throws IllegalArgumentException
   * @throws IndexOutOfBoundsException
   * @throws PDOMException
   *           storage exception while adding stuff inside the PDOM
   */
  public void decorateLastElement(DecoratorAttribute[] attributes)
      throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
    // null checking
    if (null != attributes) {
      // current element
      PParentNodeData parentNodeData = mParentNodeDataStack.lastElement();
      // The top of the stack is the most recently started element that has not yet ended. After
      // its end, the top is its parent, so the call must come right after startElement.
      if (!(parentNodeData instanceof PElementData)) {
        throw new AssertionError("This method must be called just after a startElement()");
      }
      PElementData elementData = (PElementData) parentNodeData;

      // for each attribute, add as decorator attribute
      for (int i = 0; i < attributes.length; i++) {
        // Each decorator is tagged with this handler's document code.
        elementData.addDecoratorAttribute(attributes[i], mDocumentCode);
      } // for
    } // if does even attributes attached
  } // decorateLastElement

} // class
