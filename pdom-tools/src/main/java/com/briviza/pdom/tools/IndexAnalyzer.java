package com.briviza.pdom.tools;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.index.PathsTree;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.IndexableAttribute;
import com.briviza.pdom.index.impl.btree.structuralIndex.paths.IndexablePathElement;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.index.util.IndexTestHelper;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.DictionaryFile;
import com.briviza.query.NodeIdentification;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.NodeList;

/**
 * An implementation of Analyzer to analyze already indexed document
 * data.
 */
public final class IndexAnalyzer extends Analyzer {

  private final StructuralIndex structuralIndex;
  private final PathsTree dataguide;
  private final Context mContext;
  private final Set<String> elementsNSNames = new TreeSet<>();

  /**
   * Constructor, creates an Analyzer from the StructuralIndex and the
   * pathsTree of the specified context. The analyzer will retrieve items
   * (tokens, paths, element names&#133;) linked to the nodes in the indexes.
   *
   * @param aContext the context from which to get indexes and document
   *        informations
   */
  public IndexAnalyzer(Context aContext) throws PDOMException {
    mContext = aContext;
    this.structuralIndex = mContext.getIndexStorage().getStructuralIndex();
    this.dataguide = mContext.getIndexStorage().getPathsTree();
  }

  /**
   * @see Analyzer#countElementsNSNames()
   */
  @Override
  public void countElementsNSNames() throws IllegalArgumentException, IndexOutOfBoundsException {
    // Each name's count sums the node ids over every path ending in that name. For example, 3
    // nodes on /a/b plus 2 on /a/c/b gives b=5. A name with zero nodes adds no entry.
    elementNSNamesCounts.clear();

    // The return value is ignored; this call refills the elementsNSNames field used below.
    getElementsNsNames();
    for (Iterator<String> elementsNamesIterator = elementsNSNames.iterator(); elementsNamesIterator.hasNext();) {
      final String iCurrentElementNSName = elementsNamesIterator.next();
      Iterator<com.briviza.pdom.index.impl.Path> iPathsIterator = this.structuralIndex.getPathsForNSName(iCurrentElementNSName);
      int elementCounter = 0;
      while (iPathsIterator.hasNext()) {
        final int pathIdentifier = iPathsIterator.next().getId();
        for (Iterator<NodeIdentification> iNodeIdsIterator = this.structuralIndex.getNodeIdsForPath(pathIdentifier); iNodeIdsIterator.hasNext();) {
          elementCounter++;
          iNodeIdsIterator.next();
        }
      }

      incrementKeyCount(elementNSNamesCounts, iCurrentElementNSName, elementCounter);
    }
  }

  /**
   * @return The list of element names in the dataguide
   */
  private Set<String> getElementsNsNames() {
    elementsNSNames.clear();

    // Only the first child of the dataguide root is taken as the document element. With no
    // children, get(0) throws IndexOutOfBoundsException.
    final com.briviza.pdom.index.impl.Path iFirstRealData = (com.briviza.pdom.index.impl.Path) this.dataguide.getRootPath().getChildren().get(0);
    this.elementsNSNames.add(iFirstRealData.getNSName());
    appendElementsNSNames(iFirstRealData.getChildren());

    return elementsNSNames;

  }

  /**
   * Adds the names of the elements contained in aResults to the elementsNames
   * set
   *
   * @param aResultElements List of elements for which we should add the names
   */
  private void appendElementsNSNames(final List<com.briviza.pdom.index.impl.Path> aResultElements) {
    // Children are visited before the element's own name, but the TreeSet keeps names sorted
    // regardless of insertion order.
    for (com.briviza.pdom.index.impl.Path iElement : aResultElements) {
      appendElementsNSNames(iElement.getChildren());
      final String iElementNsName = iElement.getNSName();
      if (!elementsNSNames.contains(iElementNsName)) {
        elementsNSNames.add(iElementNsName);
      }
    }
  }

  /**
   * @see Analyzer#countAttributesValues()
   */
  @Override
  public void countAttributesValues() {
    try {
      final Map<Number, String> attributeValuesCodesToStrings = getIndexedAttributeValueCodes();

      for (Iterator<IndexableAttribute> iIndexedAttributesIterator = this.structuralIndex.getAttributeValueNameToNodeIterator(); iIndexedAttributesIterator
        .hasNext();) {
        final IndexableAttribute iAttributeFound = iIndexedAttributesIterator.next();
        // An attribute-name code of -1 marks an ID entry, which countIds counts instead. Nothing
        // is cleared, so repeated calls accumulate.
        if (iAttributeFound.getAttributeKey().getAttrName() != -1) {
          incrementKeyCount(this.attributesValuesCounts, attributeValuesCodesToStrings.get(iAttributeFound.getAttributeKey().getAttrValue()));
        }
      }
    } catch (final PDOMException iEx) {
      throw new AnalysisRuntimeException(iEx);
    }
  }

  /**
   * @return A map with all the attribute values codes as keys & strings as map
   *         values
   */
  private Map<Number, String> getIndexedAttributeValueCodes() throws PDOMException {
    final DictionaryFile iAttrVals = this.mContext.getAttributeValuesDictionary();
    @SuppressWarnings("unchecked")
    final Map<String, Integer> iStrToCode = iAttrVals.mapIntoMemory();
    // Inverts string to code. If two strings share a code, the one iterated last wins.
    final Map<Number, String> iCodeToStr = new TreeMap<>();
    
    Map.Entry<String, Integer> iEntry;
    for (Iterator<Map.Entry<String,Integer>> iIter = iStrToCode.entrySet().iterator(); iIter.hasNext();) {
      iEntry = iIter.next();
      iCodeToStr.put(iEntry.getValue(), iEntry.getKey());
    }
    return iCodeToStr;
  }

  /**
   * Performs the tokens analysis on the indexed text nodes one by one (to
   * protect memory) and sums up all occurrences of every distinct token
   * encountered in the documents.
   *
   * @param aTextTokenizer The analyzer to user
   * @throws UnavailableDataException if the string values of nodes is not
   *         available.
   */
  @Override
  public void countTokens(org.apache.lucene.analysis.Analyzer aTextTokenizer) throws UnavailableDataException, PDOMException {
    this.textTokenizer = aTextTokenizer;
    try {
      final IndexTestHelper iHelper = new IndexTestHelper(mContext);
      final NodeList indexedTexts = iHelper.getIndexedTextNodes();

      final int indexedTextsCount = indexedTexts.getLength();

      // Text nodes are tokenized one at a time. Token counts are not cleared, so repeated calls
      // accumulate.
      for (int parentIndex = 0; parentIndex < indexedTextsCount; parentIndex++) {
        incrementTokensCounts(indexedTexts.item(parentIndex).getNodeValue());
      }
    } catch (final IOException ex) {
      // IOException is wrapped unchecked, while PDOMException and UnavailableDataException
      // propagate as declared.
      throw new AnalysisRuntimeException(ex);
    }
  }

  /**
   * @see Analyzer#countIds()
   */
  @Override
  public void countIds() {

    try {
      final Map<Number, String> attributeValuesCodesToStrings = getIndexedAttributeValueCodes();
      for (Iterator<IndexableAttribute> iIndexedIdsIterator = this.structuralIndex.getAttributeValueNameToNodeIterator(); iIndexedIdsIterator.hasNext();) {
        final IndexableAttribute iAttribute = iIndexedIdsIterator.next();
        // Only entries whose name code is -1 are ID values.
        if (iAttribute.getAttributeKey().getAttrName() == -1) {
          incrementKeyCount(this.idsCounts, attributeValuesCodesToStrings.get(iAttribute.getAttributeKey().getAttrValue()));
        }
      }
    } catch (final PDOMException iEx) {
      throw new AnalysisRuntimeException(iEx);
    }
  }

  /**
   * Analyses attributes names (and names spaces) inthe document.
   */
  @Override
  public void countAttributesNSNames() throws PDOMException {
    final Dictionary iNSNamesDictionary;
    // Each indexed attribute adds one to its name, resolved through the NS names dictionary.
    // Nothing is cleared first.
    Iterator<IndexableAttribute> iIndexedAttributesIterator = this.structuralIndex.getAttributeNameOrdpathToNodeIterator();
    iNSNamesDictionary = this.mContext.getNSNamesDictionary();
    for (; iIndexedAttributesIterator
      .hasNext();) {
      incrementKeyCount(this.attributesNSNamesCounts, iNSNamesDictionary.getName(iIndexedAttributesIterator.next().getAttributeKey().getAttrName()));
    }
  }

  /**
   * Counts the occurrences of every distinct paths in the document
   */
  @Override
  public void countPathsNodes() {
    for (Iterator<IndexablePathElement> iIndexedPathsIterator = this.structuralIndex.getPathsNodesIterator(); iIndexedPathsIterator.hasNext();) {
      final IndexablePathElement iCurrentPath = iIndexedPathsIterator.next();
      final com.briviza.pdom.index.impl.Path iPath = this.dataguide.getPath(iCurrentPath.getElementKey().getPathId());
      // The root path is skipped. Its full path string is removed wherever it occurs, so keys
      // start below it: if the root's string were "/r", "/r/a/b" would become "/a/b".
      if (!iPath.equals(this.dataguide.getRootPath())) {
        incrementKeyCount(this.nodePathsCounts, iPath.getFullPathString().replace(this.dataguide.getRootPath().getFullPathString(), ""));
      }
    }

  }

  @Override
  public void countPaths() {
    final List<com.briviza.pdom.index.impl.Path> iPaths = new LinkedList<com.briviza.pdom.index.impl.Path>();
    // The root is skipped below if the collected list contains it.
    com.briviza.pdom.index.impl.Path.addDescendants(dataguide.getRootPath(), iPaths);

    for (com.briviza.pdom.index.impl.Path iPath : iPaths) {
      if (!iPath.equals(dataguide.getRootPath())) {
        // One entry per distinct dataguide path, so each count is 1 after a single call. Repeated
        // calls add to the existing counts.
        incrementKeyCount(this.pathsCounts, iPath.getFullPathString().replace(this.dataguide.getRootPath().getFullPathString(), ""));
      }
    }
  }
}
