package com.briviza.pdom.sax;

import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;

/**
 * An input source holding SGML rather than XML. PDOM matches this exact class name to parse it
 * with the SGML engine (SASSAXParserFactoryImpl), so a subclass is read as XML.
 */
public class SGMLInputSource extends InputSource {

	public SGMLInputSource() {
		super();
	}

	public SGMLInputSource(String systemId) {
		super(systemId);
	}

	public SGMLInputSource(InputStream byteStream) {
		super(byteStream);
	}

	public SGMLInputSource(Reader characterStream) {
		super(characterStream);
	}
}
