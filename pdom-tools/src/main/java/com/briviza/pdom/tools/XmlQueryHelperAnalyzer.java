/*
 * Computes statistics over a document store by running queries through the XMLQueryHelper and
 * counting the matches into count maps inherited from Analyzer. The two reference setters must run
 * before the counting methods that iterate their sets, which are null until then. Qualified names
 * are split into namespace URI and local name with Path helpers before they become path steps or
 * attribute contexts. countPaths walks the tree depth-first with child steps, while
 * countPathsNodes rebuilds each element's path from its DOM parents. Any XMLQueryException is
 * rethrown as an AnalysisRuntimeException.
 */
package com.briviza.pdom.tools;

import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.Dictionary;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.PathStep;
import com.briviza.query.XMLQueryException;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.TextContext;
import com.briviza.query.util.StringValueRetriever;
import com.briviza.query.util.ValueRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlQueryHelperAnalyzer extends Analyzer {

	/**
	 * Both collaborators are kept for the life of the analyzer; the dictionary supplies the
	 * indexed qualified names that the attribute counters enumerate.
	 */
	public XmlQueryHelperAnalyzer(XMLQueryHelper aXmlQueryHelper,
			Dictionary aNSNamesDictionary) {
		xmlQueryHelper = aXmlQueryHelper;
		nsNamesDictionary = aNSNamesDictionary;
	}

	/**
	 * Sorted copy of the element names to look for; countElementsNSNames and countPaths iterate
	 * it.
	 */
	private Set<String> referenceElementNSNames = null;

	/**
	 * Sorted attribute values in escaped form; each counter unescapes a value again before using
	 * it as a count key.
	 */
	private Set<String> referenceEscapedAttributeValues = null;

	private final Dictionary nsNamesDictionary;

	private final XMLQueryHelper xmlQueryHelper;

	@Override
	public void countAttributesValues() {

		Iterator<String> iAttributeValuesIterator = referenceEscapedAttributeValues
				.iterator();
		try {
			while (iAttributeValuesIterator.hasNext()) {
				String iAttributeValue = iAttributeValuesIterator.next();
				// The dictionary scan starts at index 1 and ends at the first null or empty name,
				// so every value is paired with every name up to that point.
				short iNameIndex = 1;
				String iAttributeNSName = nsNamesDictionary.getName(iNameIndex);
				while (iAttributeNSName != null
						&& ! "".equals(iAttributeNSName)) {
					AttributeNamesAndValuesContext iContext = new AttributeNamesAndValuesContext(
							new String[] { Path
									.extractNSUri(iAttributeNSName) },
							new String[] { Path
									.extractLocalName(iAttributeNSName) },
							new ValueRetriever[] { new StringValueRetriever(
									iAttributeValue) });
					Iterator<NodeIdentification> iElementIdentifiers = xmlQueryHelper
							.getNodeIdentifications(iContext);
					// The iterator is drained only to count matches; the identifications
					// themselves are not used.
					int iElementCount = 0;
					while (iElementIdentifiers.hasNext()) {
						iElementCount++;
						iElementIdentifiers.next();
					}

					// Counts for one value from all names go under the same unescaped key, so a
					// value matched on 2 elements under one name and 3 under another is
					// incremented by both.
					incrementKeyCount(attributesValuesCounts,
							unescapeAttributeValue(iAttributeValue),
							iElementCount);
					iNameIndex++;
					iAttributeNSName = nsNamesDictionary.getName(iNameIndex);
				}
			}
		} catch (XMLQueryException ex) {
			throw new AnalysisRuntimeException(ex);
		}
	}

	@Override
	public void countElementsNSNames() {
		try {
			for (String iElementNSName : referenceElementNSNames) {
				// A single descendant-or-self step finds elements with this name at any depth.
				Iterator<NodeIdentification> iElementNodeIds = xmlQueryHelper
						.getNodeIdentifications(new PathContext(
								Collections
										.singletonList(new PathStep(
												Axis.DESCENDANT_OR_SELF,
												Path.extractNSUri(iElementNSName),
												Path.extractLocalName(iElementNSName)))));
				int iElementCount = 0;
				while (iElementNodeIds.hasNext()) {
					iElementCount++;
					iElementNodeIds.next();
				}
				incrementKeyCount(elementNSNamesCounts, iElementNSName,
						iElementCount);
			}
		} catch (XMLQueryException ex) {
			throw new AnalysisRuntimeException(ex);
		}
	}

	public void setReferenceElementNSNames(
			Set<String> referenceElementsNames) {
		// Copying into a TreeSet gives a sorted order and keeps the field apart from the caller's
		// set.
		referenceElementNSNames = new TreeSet<String>(referenceElementsNames);
	}

	public void setReferenceAttributeEscapedValues(
			Collection<String> referenceAttributeUnescapedValues) {
		referenceEscapedAttributeValues = new TreeSet<String>();
		for (String iUnescapedAttributeValue : referenceAttributeUnescapedValues) {
			// Values are stored escaped because the query contexts receive them in that form.
			String iEscapedAttributeValue = escapeAttributeValue(iUnescapedAttributeValue);
			if (!iEscapedAttributeValue.equals(iUnescapedAttributeValue))
				Analysis.LOGGER.fine("escaping "
						+ iUnescapedAttributeValue + " into "
						+ iEscapedAttributeValue);
			referenceEscapedAttributeValues.add(iEscapedAttributeValue);
		}
	}

	public static String escapeAttributeValue(String unescapedAttributeValue) {
		// Backslashes are doubled first so that the backslashes added before * and ? are not
		// doubled again; for example a*b\c becomes a*b\\c and then a\*b\\c.
		return unescapedAttributeValue.replaceAll("\\\\", "\\\\\\\\")
				.replaceAll("\\*", "\\\\*")
				.replaceAll("\\?", "\\\\?");
	}

	public static String unescapeAttributeValue(String escapedAttributeValue) {
		// Replacements run in reverse order: for example a\\\* has no \? and its \* becomes *,
		// giving a\\*, and the final \\ becomes \, giving a\*.
		return escapedAttributeValue.replaceAll("\\\\\\?", "?")
				.replaceAll("\\\\\\*", "*")
				.replaceAll("\\\\\\\\", "\\\\");
	}

	@Override
	public void countTokens(org.apache.lucene.analysis.Analyzer aTextTokenizer) {
		// Oids of text nodes already tokenized, so a text node reached again through a repeated
		// element is counted only once.
		Set<Long> countedTexts = new TreeSet<Long>();
		textTokenizer = aTextTokenizer;
		try {
			Iterator<Node> iElements;
			try {
				iElements = getNextElementsIterator();
			} catch (XMLQueryException e) {
				throw new AnalysisRuntimeException(e);
			}
			while (iElements.hasNext()) {
				Element indexedElement = (Element) iElements.next();
				NodeList elementChildren = indexedElement.getChildNodes();
				for (int childIndex = 0; childIndex < elementChildren
						.getLength(); childIndex++) {
					Node elementChild = elementChildren.item(childIndex);
					if (elementChild.getNodeType() == Node.TEXT_NODE) {
						// The persistent feature yields the stored node, whose oid identifies the
						// text node whichever Node object wraps it.
						Long textOid = ((PNodeImpl) elementChild.getFeature(
								PDOMImplementation.PERSISTENT_FEATURE,
								null)).getOid();
						if (! countedTexts.contains(textOid)) {
							countedTexts.add(textOid);
							incrementTokensCounts(elementChild.getNodeValue());
						}
					}
				}
			}
		} catch (IOException ioe) {
			throw new AnalysisRuntimeException(ioe);
		}
	}

	private Iterator<Node> getNextElementsIterator() throws XMLQueryException {
		// All matches are copied into a list, so the query iterator is fully consumed before the
		// caller starts reading DOM children.
		List<Node> aggregatedList = new ArrayList<Node>();
		Iterator<Node> elementsIterator = null;

		TextContext iContext = new TextContext("*");
		elementsIterator = xmlQueryHelper.nodeIdentificationToNode(xmlQueryHelper
				.getNodeIdentifications(iContext));
		Analysis.LOGGER.fine("Adding Elements found with text query *");
		while (elementsIterator.hasNext()) {
			aggregatedList.add(elementsIterator.next());
		}

		return aggregatedList.iterator();
	}

	@Override
	public void countIds() {
		Iterator<String> iAttributeValuesIterator = referenceEscapedAttributeValues
				.iterator();
		try {
			while (iAttributeValuesIterator.hasNext()) {
				String iAttributeValue = iAttributeValuesIterator.next();
				// A single empty name and no namespace array are passed here, and results go to
				// idsCounts rather than attributesValuesCounts.
				AttributeNamesAndValuesContext iContext = new AttributeNamesAndValuesContext(new String[] { "" }, new ValueRetriever[] { new StringValueRetriever(
						iAttributeValue) });
				Iterator<NodeIdentification> iElementIdentifiers = xmlQueryHelper
						.getNodeIdentifications(iContext);
				int iElementCount = 0;
				while (iElementIdentifiers.hasNext()) {
					iElementCount++;
					iElementIdentifiers.next();
				}

				incrementKeyCount(idsCounts,
						unescapeAttributeValue(iAttributeValue),
						iElementCount);
			}
		} catch (XMLQueryException ex) {
			throw new AnalysisRuntimeException(ex);
		}
	}

	@Override
	public void countAttributesNSNames() {
		// we need to analyse all names because the uniqueness of the
		// attribute's name relies on the namespace:uri pair (and not just name)
		short iNameIndex = 0;
		String iAttributeNSName = nsNamesDictionary.getName(iNameIndex);
		try {
			while (iAttributeNSName != Dictionary.NAME_NOT_FOUND) {
				// Only dictionary names starting with "{" are queried as attribute names; others
				// are skipped but still advance the index.
				if (iAttributeNSName.startsWith("{")) {
					String iAttributeName = Path
							.extractLocalName(iAttributeNSName);
					String iAttributeURI = Path.extractNSUri(iAttributeNSName);
					AttributeNamesContext iContext = new AttributeNamesContext(
							new String[] { iAttributeURI },
							new String[] { iAttributeName });
					Iterator<NodeIdentification> iElementIdentifiers = xmlQueryHelper
							.getNodeIdentifications(iContext);
					int iElementCount = 0;
					while (iElementIdentifiers.hasNext()) {
						iElementCount++;
						iElementIdentifiers.next();
					}
					incrementKeyCount(attributesNSNamesCounts,
							iAttributeNSName, iElementCount);
				}
				iNameIndex++;
				iAttributeNSName = nsNamesDictionary.getName(iNameIndex);
			}
		} catch (XMLQueryException ex) {
			throw new AnalysisRuntimeException(ex);
		}
	}

	@Override
	public void countPathsNodes() {
		// A descendant-or-self step with * for both URI and local name selects elements at any
		// depth.
		PathContext iDescendantContext = new PathContext(
				Collections.singletonList(new PathStep(
						Axis.DESCENDANT_OR_SELF, "*", "*")));
		Iterator<Node> iElements;
		try {
			iElements = xmlQueryHelper.nodeIdentificationToNode(xmlQueryHelper
					.getNodeIdentifications(iDescendantContext));
		} catch (XMLQueryException e) {
			throw new AnalysisRuntimeException(e);
		}

		while (iElements.hasNext()) {
			// Each element adds one to the key of its full path, so three sibling elements of the
			// same name give that path a count of 3.
			incrementKeyCount(nodePathsCounts, getFullPath(iElements.next()));
		}
	}

	private static String getFullPath(Node aNode) {
		// Recursion stops at the document element, so the node must be that element or one of its
		// descendants; a root R with child C yields "/R/C" in NS-name form.
		if (aNode.isSameNode(aNode.getOwnerDocument().getDocumentElement())) {
			return "/" + Path.makeNSName(aNode);
		} else {
			return getFullPath(aNode.getParentNode()) + "/"
					+ Path.makeNSName(aNode);
		}
	}

	@Override
	public void countPaths() {
		try {
			// Counting starts from the empty path, so the first level tried is the children of the
			// document.
			countChildPaths("", new ArrayList<PathStep>(0));
		} catch (XMLQueryException e) {
			throw new AnalysisRuntimeException(e);
		}
	}

	private void countChildPaths(String aParentPath,
			List<PathStep> aParentPathSteps) throws XMLQueryException {
		// Every reference name is tried as a child of the current path; for example "/R" is
		// counted if R matches at the top level, and then "/R/C" is tried for each name C.
		for (String iPossibleChildElementNsName : referenceElementNSNames) {
			List<PathStep> iChildFullPathSteps = new ArrayList<PathStep>(
					aParentPathSteps);
			PathStep iAdditionalChildStep = new PathStep(Axis.CHILD,
					Path.extractNSUri(iPossibleChildElementNsName),
					Path.extractLocalName(iPossibleChildElementNsName));
			iChildFullPathSteps.add(iAdditionalChildStep);
			PathContext iChildPathContext = new PathContext(
					iChildFullPathSteps);
			// Only the existence of a match matters here, so each distinct path is counted once no
			// matter how many elements it has.
			if (xmlQueryHelper.getNodeIdentifications(iChildPathContext)
					.hasNext()) {
				String iChildElementFullPath = aParentPath + "/"
						+ iPossibleChildElementNsName;
				incrementKeyCount(pathsCounts, iChildElementFullPath);
				List<PathStep> iChildSteps = new ArrayList<PathStep>(
						aParentPathSteps);
				iChildSteps.add(iAdditionalChildStep);
				// Depth-first recursion extends the path only along steps that matched, which
				// bounds the search by the actual document tree.
				countChildPaths(iChildElementFullPath, iChildSteps);
			}
		}
	}
}
