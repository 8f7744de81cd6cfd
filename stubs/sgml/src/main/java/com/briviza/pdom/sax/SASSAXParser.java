/*
 * Stand-in for the SGML engine com.briviza.pdom.sax.SASSAXParser, which no registry serves, written
 * from PDOM's callers. It hands on to TagSoup 1.2.1, which reads SGML-style markup (omitted end
 * tags, unquoted attribute values, names in any case) without reading the DTD: elements whose end
 * tag is omitted close at the end tag of an ancestor, and nothing is declared.
 */
package com.briviza.pdom.sax;

import com.briviza.pdom.log.ParametrizedLog;
import com.briviza.pdom.util.ProcessActionListener;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.Schema;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SGML parser over TagSoup. Names are folded to upper case, as SGML's reference concrete syntax
 * does (NAMECASE GENERAL YES). Entities are the ISO/HTML character entities.
 */
public class SASSAXParser extends PDOMSGMLParser {

	private static final String DECLARATION_HANDLER = "http://xml.org/sax/properties/declaration-handler";

	/** Knows no element: every element may hold anything and be the root */
	private static final class SGMLSchema extends Schema {
		private static final Schema ENTITIES = new HTMLSchema();

		SGMLSchema() {
			elementType("<pcdata>", M_EMPTY, M_PCDATA, 0);
			elementType("<root>", M_ROOT, M_EMPTY, 0);
		}

		@Override
		public int getEntity(String name) {
			return ENTITIES.getEntity(name);
		}
	}

	/** TagSoup, with element and attribute names folded to upper case */
	private final XMLFilterImpl mReader = new XMLFilterImpl(new Parser()) {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			AttributesImpl upper = new AttributesImpl();
			for (int i = 0; i < atts.getLength(); i++) {
				upper.addAttribute(atts.getURI(i), atts.getLocalName(i).toUpperCase(), atts.getQName(i).toUpperCase(),
						atts.getType(i), atts.getValue(i));
			}
			super.startElement(uri, localName.toUpperCase(), qName.toUpperCase(), upper);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName.toUpperCase(), qName.toUpperCase());
		}
	};

	private Object mDeclarationHandler;

	private ParametrizedLog mLogger;

	private ProcessActionListener mProgressListener;

	public SASSAXParser() throws SAXException {
		mReader.setProperty(Parser.schemaProperty, new SGMLSchema());
		mReader.setFeature(Parser.namespacePrefixesFeature, true);
	}

	@Override
	public void setLogger(ParametrizedLog logger) {
		mLogger = logger;
	}

	@Override
	public void setProgressListener(ProcessActionListener listener) {
		mProgressListener = listener;
	}

	/**
	 * Reads the source through a byte counter when a listener is set, then reports 100.
	 */
	@Override
	public void parse(InputSource is, DefaultHandler dh) throws SAXException, IOException {
		if (mLogger != null && mLogger.isDebugEnabled()) {
			mLogger.debug("SGML parse of " + is.getSystemId() + " through TagSoup");
		}
		if (mProgressListener == null) {
			super.parse(is, dh);
			return;
		}
		InputStream in = is.getByteStream();
		if (in == null && is.getCharacterStream() == null && is.getSystemId() != null) {
			try {
				in = new URL(is.getSystemId()).openStream();
			} catch (MalformedURLException e) {
				in = new FileInputStream(is.getSystemId());
			}
		}
		InputSource counted = is;
		if (in != null) {
			final int total = in.available();
			counted = new InputSource(new FilterInputStream(in) {
				private long read;

				@Override
				public int read() throws IOException {
					int b = super.read();
					count(b < 0 ? 0 : 1);
					return b;
				}

				@Override
				public int read(byte[] bytes, int offset, int length) throws IOException {
					int n = super.read(bytes, offset, length);
					count(n);
					return n;
				}

				private void count(int n) {
					if (n > 0 && total > 0) {
						read += n;
						mProgressListener.progressStatusChanged((int) Math.min(100, read * 100 / total));
					}
				}
			});
			counted.setSystemId(is.getSystemId());
			counted.setPublicId(is.getPublicId());
			counted.setEncoding(is.getEncoding());
		}
		try {
			super.parse(counted, dh);
		} finally {
			if (counted != is) {
				in.close();
			}
		}
		mProgressListener.progressStatusChanged(100);
	}

	@Override
	@SuppressWarnings("deprecation")
	public org.xml.sax.Parser getParser() throws SAXException {
		throw new SAXNotSupportedException("No SAX1 parser");
	}

	@Override
	public XMLReader getXMLReader() {
		return mReader;
	}

	@Override
	public boolean isNamespaceAware() {
		return true;
	}

	@Override
	public boolean isValidating() {
		return false;
	}

	/**
	 * TagSoup reads no DTD, so the declaration handler is kept but never called.
	 */
	@Override
	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (DECLARATION_HANDLER.equals(name)) {
			mDeclarationHandler = value;
		} else {
			mReader.setProperty(name, value);
		}
	}

	@Override
	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (DECLARATION_HANDLER.equals(name)) {
			return mDeclarationHandler;
		}
		return mReader.getProperty(name);
	}
}
