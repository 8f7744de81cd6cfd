/*
 * Gives tests a way to inspect and query a document context's index storage. The print methods
 * write the structural index, the path tree, the dictionaries and, when full-text indexing is on,
 * the indexed terms to a PrintStream. The lookup methods build a query context (attribute names
 * and values, a descendant path step, or text) and pass it to the XMLQueryHelper, which yields
 * node identifications. NodeIdentToNodeIterator resolves those identifications to nodes against
 * the same context, and nodeIteratorToNodeList drains the result into a PNodeListImpl. All three
 * fields come from the context given at construction.
 */
package com.briviza.pdom.index.util;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.impl.PNodeListImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.TextIndex;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.btree.FTIndex.BTreeTextIndex;
import com.briviza.pdom.util.DictionaryFile;
import com.briviza.pdom.util.NodeIdentToNodeIterator;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.PathStep;
import com.briviza.query.XMLQueryException;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.TextContext;
import com.briviza.query.util.DescendantOrSelfIterator;
import com.briviza.query.util.OrderedIterator;
import com.briviza.query.util.StringValueRetriever;
import com.briviza.query.util.ValueRetriever;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xxl.core.cursors.Cursors;

public class IndexTestHelper
{
  private IndexStorage mIndexStorage;
  private Context mContext;
  private XMLQueryHelper mXqh;


	/**
	 * Index storage and query helper are read once here. Later changes to the context's storage
	 * are not seen by this instance.
	 */
	public IndexTestHelper(final Context aContext)throws PDOMException
	{
	  this.mContext = aContext;
		this.mIndexStorage = aContext.getIndexStorage();
		this.mXqh = aContext.getXmlQueryHelper();
	}

	/**
	 * Sections print in a fixed order, each after a heading line. The term section appears only
	 * when the context reports full-text indexing, so output compared across documents may differ
	 * in length.
	 */
	public void println(final PrintStream ps) throws PDOMException
	{
	  ps.println("Structural index:");
	  ps.println(mIndexStorage.getStructuralIndex());
	  ps.println("Paths:");
    ps.println(mIndexStorage.getPathsTree());
    ps.println("NSNames dictionary:");
    ps.println(mIndexStorage.getContext().getNSNamesDictionary());
	  ps.println("PathsNodes:");
	  printlnPathsNodes(ps);
	  ps.println("AttributesNameOrdpathNodes:");
	  printlnAttributeNameOrdpathNodes(ps);
    ps.println("AttributesValuesNodes:");
    printlnAttributeValueNameNodes(ps);
    ps.println("AttributeValuesDictionary:");
    printlnAttributesValuesDictionary(ps);
    // This second "Paths:" section is the recursive per-path listing from printlnPaths, not the
    // tree's own string form printed earlier.
    ps.println("Paths:");
    printlnPaths(ps);
    if(mContext.isFTIndexed())
    {
      ps.println("IndexedTerms:");
      printlnTextIndexTerms(ps);
    }
	}

	public void printlnAttributeNameOrdpathNodes(final PrintStream ps)
	{
    Cursors.println(mIndexStorage.getStructuralIndex().getAttributeNameOrdpathToNodeIterator(), ps);
	}

	public void printlnAttributeValueNameNodes(final PrintStream ps)
	{
	  Cursors.println(mIndexStorage.getStructuralIndex().getAttributeValueNameToNodeIterator(), ps);
	}

	public void printlnPaths(final PrintStream ps)
	{
	  final Path iRoot=mIndexStorage.getPathsTree().getRootPath();
	  // The root gets no line of its own. Its name only seeds the prefix, so its children print as
	  // "/root/child".
	  printlnNextChildPaths(ps, "/"+iRoot.getNSName(), iRoot);
	}

  /**
   * Depth-first pre-order walk: each child is printed before its own descendants, as "#id
   * prefix/name:childCount". Example: root "a" whose child "b" (id 2) has one child "c" (id 3)
   * with no children prints "#2 /a/b:1" and then "#3 /a/b/c:0". Recursion depth equals the depth
   * of the path tree.
   */
  public static void printlnNextChildPaths(final PrintStream ps,
      final String currentPath, final Path pathElement)
  {
    final Iterator<Path> iChildIterator=pathElement.getChildren().iterator();
    while(iChildIterator.hasNext())
    {
      final Path iChildElement = iChildIterator.next();
      final String iCurrentPath=currentPath+"/"+iChildElement.getNSName();
      ps.println("#"+iChildElement.getId()+" "+iCurrentPath+":"+iChildElement.getChildCount());
      printlnNextChildPaths(ps, iCurrentPath, iChildElement);
    }
  }

	public void printlnPathsNodes(final PrintStream ps)
	{
	  Cursors.println(mIndexStorage.getStructuralIndex().getPathsNodesIterator(), ps);
	}

  public void printlnAttributesValuesDictionary(final PrintStream ps)
      throws PDOMException
  {
    printlnDictionaryFile(ps, mIndexStorage.getContext().getAttributeValuesDictionary());
  }

	public void printlnTextIndexTerms(final PrintStream ps) throws PDOMException
	{
    printlnDictionaryFile(ps, mIndexStorage.getContext().getFullTextTokensDictionary());
	}

  /**
   * The whole dictionary is loaded into a map, and only its keys are printed. Integer values are
   * dropped, and line order follows the map's key-set iteration.
   */
  public void printlnDictionaryFile(final PrintStream ps,
      final DictionaryFile aTokens) throws PDOMException
  {
    final Map<String, Integer> iMap=aTokens.mapIntoMemory();
    final Iterator<String> iIter=iMap.keySet().iterator();
    while(iIter.hasNext())
    {
      ps.println(iIter.next());
    }
  }

  /**
   * Asks the text index for identifications matching "*", loads each identified node and collects
   * its direct children of type TEXT_NODE. The storage's text index must be a BTreeTextIndex, or
   * the cast fails. A parent returned twice contributes its text children twice.
   */
  public NodeList getIndexedTextNodes()
      throws UnavailableDataException, PDOMException
  {
    final PNodeListImpl iIndexedTextNodes=new PNodeListImpl();
    final TextIndex iTextIndex=mIndexStorage.getTextIndex();
    final BTreeTextIndex iBTreeTextIndex = (BTreeTextIndex) iTextIndex;
    final OrderedIterator nodeIdentifications = iBTreeTextIndex.getNodeIdentifications("*");
    while(nodeIdentifications.hasNext())
    {
      final PNodeImpl iParentNode = mContext.getDataServer().getPNodeImpl(((NodeIdentification)nodeIdentifications.next()).getIdentifier());
      final NodeList iChildrenList = iParentNode.getChildNodes();
      for (int i = 0; i < iChildrenList.getLength(); i++)
      {
        final Node iChildNode = iChildrenList.item(i);
        // Only direct TEXT_NODE children count. CDATA sections and text inside nested elements are
        // not collected.
        if(iChildNode.getNodeType() == Node.TEXT_NODE)
          iIndexedTextNodes.add(iChildNode);
      }
    }

    return iIndexedTextNodes;
  }

  /**
   * Returns an unordered {@link NodeList} of all elements carrying the
   * provided <b>aAttributeValue</b> for the provided
   * <b>aAttributeLocalName/aAttributeUri</b> pair<br/>
   * 
   * @param aAttributeUri
   *            Can be null for no namespace attributes
   * @param aAttributeLocalName
   * @param aAttributeValue
   */
  public NodeList getElementsByAttribute(final String aAttributeUri, final String aAttributeLocalName,
      final String aAttributeValue) throws XMLQueryException
  {
    // The three single-element arrays pair up by position: one namespace URI, one local name, one
    // value matcher comparing against aAttributeValue.
    final AttributeNamesAndValuesContext iContext=new AttributeNamesAndValuesContext(new String[]{aAttributeUri},
        new String[]{aAttributeLocalName},new ValueRetriever[]{new StringValueRetriever(aAttributeValue)});
    return nodeIteratorToNodeList(new NodeIdentToNodeIterator(mXqh
        .getNodeIdentifications(iContext), mContext));
  }

  /**
   * Returns an unordered {@link NodeList} of all elements carrying the
   * provided <b>aAttributeValue</b> for the provided
   * <b>aAttributeName</b>.<br/>
   *
   * @param aAttributeName
   * @param aAttributeValue
   */
  public NodeList getElementsByAttribute(final String aAttributeName, final String aAttributeValue) throws XMLQueryException
  {
      // Uses the name-only constructor form, with no namespace array. The name is passed exactly
      // as given.
      final AttributeNamesAndValuesContext iContext=new AttributeNamesAndValuesContext(new String[]{aAttributeName},
          new ValueRetriever[]{new StringValueRetriever(aAttributeValue)});
      final NodeIdentToNodeIterator iNodeIdentToNodeIterator = new NodeIdentToNodeIterator(mXqh
          .getNodeIdentifications(iContext), mContext);
      return nodeIteratorToNodeList(iNodeIdentToNodeIterator);
  }

  /**
   * Returns the elements in the document that have the given
   * <b>aAttributeName</b> without caring for its value.<br/>
   * 
   * @param aAttributeName
   * @throws XMLQueryException
   */
  final public NodeList getElementsByAttributeName(final String aAttributeName) throws XMLQueryException
  {
    // No ValueRetriever is supplied, so any value of the attribute matches.
    final AttributeNamesContext iContext = new AttributeNamesContext(new String[]{aAttributeName});
    Iterator<Node> iResultIterator=new NodeIdentToNodeIterator(mXqh.getNodeIdentifications(iContext), mContext);
    return nodeIteratorToNodeList(iResultIterator);
  }

	final public NodeList getElementsByNSName(final String aElementNSName) throws XMLQueryException
	{
	  // The NSName is split by Path into namespace URI and local name, and queried as a single
	  // DESCENDANT step. Results keep the iterator's order.
	  return nodeIteratorToNodeList(new NodeIdentToNodeIterator(mXqh
	      .getNodeIdentifications(
	          new PathContext(Collections.singletonList(
	              new PathStep(Axis.DESCENDANT, Path.extractNSUri(aElementNSName),
	                  Path.extractLocalName(aElementNSName))))), mContext));
	}

  /**
   * Iterates on all descendants of the provided element, returning all elements
   * that have the NSName <b>aElementNSName</b>.<br/>
   * This method does NOT return the provided <b>aSourceElement</b>, even if it
   * has the NSName denoted by <b>aElementNSName</b>.<br/>
   *
   * @param aElementNSName
   * @param aSourceElement
   */
  final public NodeList getElementsByNSName(final String aElementNSName,
      final Element aSourceElement) throws XMLQueryException
  {
    final PNodeListImpl iResultNodeList=new PNodeListImpl();
    // The source element must answer the node identification feature with an
    // OrdpathNodeIdentification, or this cast fails.
    final OrdpathNodeIdentification iSourceElementIdentifier=(OrdpathNodeIdentification) aSourceElement
        .getFeature(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null);
    final List<OrdpathNodeIdentification> iSourceElementIdList= new ArrayList<OrdpathNodeIdentification>(1);
    iSourceElementIdList.add(iSourceElementIdentifier);

    final PathContext iContext=new PathContext(Collections.singletonList(
        new PathStep(Axis.DESCENDANT, Path.extractNSUri(aElementNSName),
            Path.extractLocalName(aElementNSName))));

    // Combines the one-element source id list with all document-wide matches for the path step,
    // and the resulting identifications are then resolved to nodes.
    final Iterator<NodeIdentification> iDescendantIterator=new DescendantOrSelfIterator(
      iSourceElementIdList.iterator()
         , mXqh
        .getNodeIdentifications(iContext));

    final Iterator<Node> iElementsIterator = new NodeIdentToNodeIterator(iDescendantIterator, mContext);
    // Only the first returned node is compared with aSourceElement. The source is dropped when it
    // comes first, and every later node is added unchecked. An empty sequence gives an empty list.
    if(iElementsIterator.hasNext())
    {
      final Node iFirstReturnedNode=iElementsIterator.next();
      if(!iFirstReturnedNode.isSameNode(aSourceElement))
      {
        iResultNodeList.add(iFirstReturnedNode);
      }
    }
    while(iElementsIterator.hasNext())
    {
      iResultNodeList.add(iElementsIterator.next());
    }
    return iResultNodeList;
  }

  /**
   * Returns nodes that contain the given <b>aText</b>.<br/>
   *
   * @param aText
   */
  final public NodeList getElementsByTextContent(final String aText) throws XMLQueryException
  {
    // A TextContext built from aText selects the matching identifications, which are resolved to
    // nodes in iterator order.
    return nodeIteratorToNodeList(new NodeIdentToNodeIterator(mXqh
        .getNodeIdentifications(new TextContext(aText)), mContext));
  }

  /**
   * Transforms the provided <b>iNodesIterator</b> into a {@link NodeList}, and
   * returns it.
   *
   * @param iNodesIterator
   */
  public static NodeList nodeIteratorToNodeList(final Iterator<Node> iNodesIterator)
  {
    // Drains the iterator completely, so it returns only when the iterator ends. An empty iterator
    // gives an empty list, and duplicates are kept.
    final PNodeListImpl iResultNodeList=new PNodeListImpl();
    while(iNodesIterator.hasNext())
    {
      iResultNodeList.add(iNodesIterator.next());
    }
    return iResultNodeList;
  }

  final public NodeList getIndexedTextNodesParentElements()
  throws UnavailableDataException, PDOMException
  {
    final PNodeListImpl iIndexedTextNodes=new PNodeListImpl();

    // Unlike getIndexedTextNodes, this goes through the TextIndex interface with no cast and
    // returns the identified nodes themselves rather than their text children. Repeated
    // identifications are added repeatedly.
    Iterator<NodeIdentification> iNodeIdIterator = mIndexStorage.getTextIndex().getNodeIdentifications("*");
    while (iNodeIdIterator.hasNext())
    {
      iIndexedTextNodes.add(mContext.getDataServer().getPNodeImpl(iNodeIdIterator.next().getIdentifier()));
    }

    return iIndexedTextNodes;
  }
}
