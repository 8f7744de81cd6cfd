package com.briviza.pdom.sax;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Factory that builds the parser class named below by reflection. A single instance is shared in
 * the class loader.
 */
public final class SASSAXParserFactoryImpl extends SAXParserFactory {
	/** SGML input source class name. */
	public static final String SGML_INPUT_SOURCE_CLASSNAME = "com.briviza.pdom.sax.SGMLInputSource";

	/** The SAS SAX Parser class name. */
	private final static String SAS_PARSER_CLASSNAME = "com.briviza.pdom.sax.SASSAXParser";

	// The unique instance in the JVM
	private static SASSAXParserFactoryImpl mFactoryImpl;

	/**
	 * Private constructor, the unique instance is obtained with newInstance().
	 */
	private SASSAXParserFactoryImpl() {
		super();
	}

	public SAXParser newSAXParser() throws SAXException {

		// Create an instance.

		try {

			// Parser class

			Class<?> parserClass = Class.forName(SAS_PARSER_CLASSNAME);

			// Create and return the parser

			return (SAXParser) parserClass.newInstance();

		} catch (Exception e) {
			// Any failure to load or instantiate the parser class is reported as a SAXException
			// that wraps a PDOMException.
			throw new SAXException(new PDOMException(ExceptionSource.CAUSE.JAXP, "Could not create a " + SAS_PARSER_CLASSNAME, e));
		}

	}

	/**
	 * Feature queries are not supported by this factory.
	 */
	public boolean getFeature(String name) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not implemented.");
	}

	public void setFeature(String name, boolean value) throws SAXNotSupportedException {
		throw new SAXNotSupportedException("Not implemented.");
	}

	/**
	 * Get the unique instance of the SAS SAX Parser Factory in the JVM.
	 * 
	 * @return The SAX parser factory
	 */
	public static synchronized SAXParserFactory newInstance() {
		// Synchronized so that concurrent first calls cannot create two instances.
		if (null == mFactoryImpl) {
			mFactoryImpl = new SASSAXParserFactoryImpl();
		}
		return mFactoryImpl;
	}

}
