/*
 * Computes occurrence statistics for an in-memory W3C DOM document by recursive depth-first walks
 * over element children, starting at the document element. The document element is counted first,
 * because each recursive helper only visits the children of the node it is given. Attribute values
 * are filled as a side effect of countAttributesNSNames, and distinct paths as a side effect of
 * countPathsNodes, so their own overrides do nothing. Tokens come from a Xerces tree walker over
 * text nodes and go through the inherited incrementTokensCounts.
 */
package com.briviza.pdom.tools;

import com.briviza.pdom.index.impl.Path;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.xerces.dom.TreeWalkerImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class DomAnalyzer extends Analyzer {

	final Document analyzedDocument;

	/**
	 * Holds the paths already seen during the current countPathsNodes run, so that pathsCounts
	 * gets each distinct path only once.
	 */
	private Set<String> walkedPaths;

	/**
	 * Instantiates an analyzer for the document passed in parameter.
	 *
	 * @param aStartupDocument the document to analyze
	 */
	public DomAnalyzer(Document aStartupDocument) {
		analyzedDocument = aStartupDocument;
	}

	@Override
	public void countElementsNSNames() {
		// The map is cleared first, so a repeated call recomputes the counts instead of adding to
		// them.
		elementNSNamesCounts.clear();

		incrementKeyCount(elementNSNamesCounts, Path.makeNSName(analyzedDocument.getDocumentElement()));
		countDescendantElements(analyzedDocument.getDocumentElement());
	}

	/**
	 * This is a pre-order walk, so the recursion depth equals the element nesting depth of the
	 * document.
	 */
	private void countDescendantElements(final Node aNode) {
		Node iCurrentChildNode = aNode.getFirstChild();
		while (iCurrentChildNode != null) {

			if (iCurrentChildNode.getNodeType() == Node.ELEMENT_NODE) {
				incrementKeyCount(elementNSNamesCounts, Path.makeNSName(iCurrentChildNode));
				countDescendantElements(iCurrentChildNode);
			}

			iCurrentChildNode = iCurrentChildNode.getNextSibling();
		}
	}

	/**
	 * Same walk as countDescendantElements; the caller counts the document element's own
	 * attributes.
	 */
	private void countDescendantAttributes(final Node aNode) {
		Node iCurrentChildNode = aNode.getFirstChild();
		while (iCurrentChildNode != null) {
			if (iCurrentChildNode.getNodeType() == Node.ELEMENT_NODE) {
				incrementAttributesCounts((org.w3c.dom.Element) iCurrentChildNode);
				countDescendantAttributes(iCurrentChildNode);
			}

			iCurrentChildNode = iCurrentChildNode.getNextSibling();
		}
	}

	/**
	 * Returns the keys of a sorted TreeMap; the set is empty until countElementsNSNames has run.
	 */
	public Set getElementsNames() {
		return elementNSNamesCounts.keySet();
	}

	/**
	 * Does nothing, because attribute values are counted by countAttributesNSNames.
	 */
	@Override
	public void countAttributesValues() {
	}

	private void incrementAttributesCounts(final Element aCountedElement) throws DOMException {
		final NamedNodeMap iElementAttributes = aCountedElement.getAttributes();
		for (int niAttributeIndex = 0; niAttributeIndex < iElementAttributes.getLength(); niAttributeIndex++) {
			// Namespace declarations are skipped. For example, on <x xmlns:a="u" a:b="v"/>, only
			// "v" and the NS name of a:b are counted, each once.
			if (!iElementAttributes.item(niAttributeIndex).getNodeName().startsWith("xmlns:") && !"xmlns".equals(iElementAttributes.item(niAttributeIndex).getNodeName())) {
				incrementKeyCount(attributesValuesCounts, iElementAttributes.item(niAttributeIndex).getNodeValue());
				incrementKeyCount(attributesNSNamesCounts, Path.makeNSName(iElementAttributes.item(niAttributeIndex)));
			}
		}
	}

	@Override
	public void countTokens(final org.apache.lucene.analysis.Analyzer aAnalyzer) {
		// The analyzer is stored in the inherited field, which incrementTokensCounts reads and a
		// later count(TOKENS) reuses.
		this.textTokenizer = aAnalyzer;

		// SHOW_TEXT limits the walk to text nodes under the document element, and the filter
		// accepts all of them.
		final TreeWalker textWalker = new TreeWalkerImpl(this.analyzedDocument.getDocumentElement(), NodeFilter.SHOW_TEXT, new NodeFilter() {
			@Override
			public short acceptNode(Node walkedNode) {
				return NodeFilter.FILTER_ACCEPT;
			}
		}, false);
		// Token counts are never cleared here, so calling this twice doubles every token count.
		for (Node currentNode = textWalker.nextNode(); currentNode != null;) {
			try {
				incrementTokensCounts(currentNode.getNodeValue());
			} catch (final IOException e) {

				// The override declares no checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
			currentNode = textWalker.nextNode();
		}

	}

	@Override
	public void countIds() {
		idsCounts.clear();
		boolean areIdMethodsSupported = true;
		try {
			// This probes for ID support. A DOMException with INVALID_STATE_ERR turns id counting
			// off and leaves idsCounts empty; other DOMException codes leave it on.
			this.analyzedDocument.getElementById("");
		} catch (final DOMException e) {
			if (e.code == DOMException.INVALID_STATE_ERR)
				areIdMethodsSupported = false;
		}

		if (areIdMethodsSupported) {
			incrementIdsCounts(this.analyzedDocument.getDocumentElement());
			countDescendantIds(this.analyzedDocument.getDocumentElement());
		}
	}

	private void countDescendantIds(final Node aNode) {
		Node iCurrentChildNode = aNode.getFirstChild();
		while (iCurrentChildNode != null) {
			if (iCurrentChildNode.getNodeType() == Node.ELEMENT_NODE) {
				incrementIdsCounts((org.w3c.dom.Element) iCurrentChildNode);
				countDescendantIds(iCurrentChildNode);
			}

			iCurrentChildNode = iCurrentChildNode.getNextSibling();
		}
	}

	private void incrementIdsCounts(final Element aCountedElement) {
		final NamedNodeMap iElementAttributes = aCountedElement.getAttributes();
		for (int niAttributeIndex = 0; niAttributeIndex < iElementAttributes.getLength(); niAttributeIndex++) {
			// Any attribute whose isId is true counts its value, so duplicate id values increment
			// the same key.
			if (((Attr) iElementAttributes.item(niAttributeIndex)).isId()) {
				incrementKeyCount(idsCounts, iElementAttributes.item(niAttributeIndex).getNodeValue());
			}
		}
	}

	@Override
	public void countAttributesNSNames() {
		// Both maps are cleared, because incrementAttributesCounts fills both of them.
		attributesValuesCounts.clear();
		attributesNSNamesCounts.clear();

		incrementAttributesCounts(this.analyzedDocument.getDocumentElement());
		countDescendantAttributes(this.analyzedDocument.getDocumentElement());

	}

	@Override
	public void countPathsNodes() {
		nodePathsCounts.clear();

		pathsCounts.clear();

		// A new set is created on each run, so paths seen in a previous run do not suppress
		// counts.
		this.walkedPaths = new HashSet<String>();

		// For <a><b/><b/></a>, nodePathsCounts ends with /a=1 and /a/b=2, while pathsCounts ends
		// with /a=1 and /a/b=1.
		incrementKeyCount(nodePathsCounts, "/" + Path.makeNSName(this.analyzedDocument.getDocumentElement()));

		incrementKeyCount(pathsCounts, "/" + Path.makeNSName(this.analyzedDocument.getDocumentElement()));

		this.walkedPaths.add("/" + Path.makeNSName(this.analyzedDocument.getDocumentElement()));
		countDescendantPathNodes("/" + Path.makeNSName(this.analyzedDocument.getDocumentElement()), this.analyzedDocument.getDocumentElement());

	}

	private void countDescendantPathNodes(final String aParentPath, final Node aNode) {
		Node iCurrentChildNode = aNode.getFirstChild();
		while (iCurrentChildNode != null) {

			if (iCurrentChildNode.getNodeType() == Node.ELEMENT_NODE) {
				final String iCurrentPath = aParentPath + "/" + Path.makeNSName(iCurrentChildNode);
				incrementKeyCount(nodePathsCounts, iCurrentPath);
				// Only the first occurrence of a path adds it to pathsCounts, with a count of 1.
				if (!this.walkedPaths.contains(iCurrentPath)) {
					incrementKeyCount(pathsCounts, iCurrentPath);
					this.walkedPaths.add(iCurrentPath);
				}
				countDescendantPathNodes(iCurrentPath, iCurrentChildNode);
			}

			iCurrentChildNode = iCurrentChildNode.getNextSibling();
		}
	}

	/**
	 * Does nothing, because pathsCounts is filled by countPathsNodes.
	 */
	@Override
	public void countPaths() {
	}
}
