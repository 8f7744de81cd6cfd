package com.briviza.query.util;

import com.briviza.query.XMLQueryHelper;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A DOM source that also carries the query helper of its document, for an engine able to use the
 * indexes. Other engines (Saxon) read it as a plain DOMSource.
 */
public class XMLQueryHelperDOMSource extends DOMSource {

	private final XMLQueryHelper mXMLQueryHelper;

	/**
	 * The system id is the document URI, and the helper the one the document gives as its
	 * {@link XMLQueryHelper#XML_QUERY_HELPER_FEATURE_NAME} feature (null if none).
	 */
	public XMLQueryHelperDOMSource(Node node) {
		this(node, documentOf(node).getDocumentURI(), helperOf(documentOf(node)));
	}

	public XMLQueryHelperDOMSource(Node node, String systemId, XMLQueryHelper helper) {
		super(node, systemId);
		mXMLQueryHelper = helper;
	}

	public XMLQueryHelper getXMLQueryHelper() {
		return mXMLQueryHelper;
	}

	private static Document documentOf(Node node) {
		return (node instanceof Document) ? (Document) node : node.getOwnerDocument();
	}

	private static XMLQueryHelper helperOf(Document document) {
		final String feature = "+" + XMLQueryHelper.XML_QUERY_HELPER_FEATURE_NAME;
		return document.isSupported(feature, null) ? (XMLQueryHelper) document.getFeature(feature, null) : null;
	}
}
