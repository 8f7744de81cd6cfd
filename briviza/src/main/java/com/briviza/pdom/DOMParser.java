package com.briviza.pdom;

import com.briviza.pdom.sax.PDOMHandler;
import com.briviza.pdom.util.ProcessActionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Replays a W3C DOM into a {@link PDOMHandler} as the namespace-aware parser of
 * SAXParserFactoryImpl (namespace-prefixes on) reports the same document: xmlns attributes are
 * plain attributes with neither URI nor local name and open prefix mappings, CDATA sections are
 * marked, entity references are expanded. The document type gives its notations, unparsed
 * entities and ID attributes (Attr.isId) as DTD declarations. The listener, if any, is told 1 per
 * node.
 */
public class DOMParser {

	public DOMParser() {
	}

	public void parse(Document document, PDOMHandler handler, ProcessActionListener listener) throws SAXException {
		replay(document, handler, listener);
	}

	private static void replay(Node node, PDOMHandler handler, ProcessActionListener listener) throws SAXException {
		if (listener != null) {
			listener.progressStatusChanged(1);
		}
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			handler.startDocument();
			replayChildren(node, handler, listener);
			handler.endDocument();
			break;
		case Node.DOCUMENT_TYPE_NODE:
			DocumentType type = (DocumentType) node;
			handler.startDTD(type.getName(), type.getPublicId(), type.getSystemId());
			NamedNodeMap notations = type.getNotations();
			for (int i = 0; notations != null && i < notations.getLength(); i++) {
				Notation notation = (Notation) notations.item(i);
				handler.notationDecl(notation.getNodeName(), notation.getPublicId(), notation.getSystemId());
			}
			NamedNodeMap entities = type.getEntities();
			for (int i = 0; entities != null && i < entities.getLength(); i++) {
				Entity entity = (Entity) entities.item(i);
				if (entity.getNotationName() != null) {
					handler.unparsedEntityDecl(entity.getNodeName(), entity.getPublicId(), entity.getSystemId(),
							entity.getNotationName());
				}
			}
			try {
				declareIds(node.getOwnerDocument(), handler, new HashSet<String>());
			} catch (DOMException e) {
				// this DOM cannot tell ID attributes: none is declared
			}
			handler.endDTD();
			break;
		case Node.ELEMENT_NODE:
			AttributesImpl attributes = new AttributesImpl();
			List<String> prefixes = new ArrayList<String>();
			NamedNodeMap map = node.getAttributes();
			for (int i = 0; i < map.getLength(); i++) {
				Attr attr = (Attr) map.item(i);
				String qName = attr.getName();
				if (qName.equals("xmlns") || qName.startsWith("xmlns:")) {
					String prefix = qName.length() > 5 ? qName.substring(6) : "";
					handler.startPrefixMapping(prefix, attr.getValue());
					prefixes.add(prefix);
					attributes.addAttribute("", "", qName, "CDATA", attr.getValue());
				} else {
					attributes.addAttribute(uri(attr), localName(attr), qName, "CDATA", attr.getValue());
				}
			}
			handler.startElement(uri(node), localName(node), node.getNodeName(), attributes);
			replayChildren(node, handler, listener);
			handler.endElement(uri(node), localName(node), node.getNodeName());
			for (String prefix : prefixes) {
				handler.endPrefixMapping(prefix);
			}
			break;
		case Node.TEXT_NODE:
			char[] text = node.getNodeValue().toCharArray();
			handler.characters(text, 0, text.length);
			break;
		case Node.CDATA_SECTION_NODE:
			char[] data = node.getNodeValue().toCharArray();
			handler.startCDATA();
			handler.characters(data, 0, data.length);
			handler.endCDATA();
			break;
		case Node.COMMENT_NODE:
			char[] comment = node.getNodeValue().toCharArray();
			handler.comment(comment, 0, comment.length);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			ProcessingInstruction pi = (ProcessingInstruction) node;
			handler.processingInstruction(pi.getTarget(), pi.getData());
			break;
		case Node.ENTITY_REFERENCE_NODE:
			replayChildren(node, handler, listener);
			break;
		default:
		}
	}

	private static void replayChildren(Node node, PDOMHandler handler, ProcessActionListener listener)
			throws SAXException {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			replay(child, handler, listener);
		}
	}

	/**
	 * Declares each element/attribute name pair whose attribute is an ID once, as a DTD would.
	 */
	private static void declareIds(Node node, PDOMHandler handler, Set<String> declared) throws SAXException {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap map = node.getAttributes();
			for (int i = 0; i < map.getLength(); i++) {
				Attr attr = (Attr) map.item(i);
				if (attr.isId() && declared.add(node.getNodeName() + ' ' + attr.getName())) {
					handler.attributeDecl(node.getNodeName(), attr.getName(), "ID", "#IMPLIED", null);
				}
			}
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			declareIds(child, handler, declared);
		}
	}

	private static String uri(Node node) {
		return node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
	}

	/**
	 * A DOM built without namespaces has no local names: the parser's one is the name after the
	 * prefix.
	 */
	private static String localName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		return node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
	}
}
