package com.briviza.pdom.jaxp;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class implements the JAXP DocumentBuilderFactory. When creating a
 * DocumentBuilder, the document builder factory engine configures a non-public
 * {@link com.briviza.pdom.jaxp.DocumentBuilderImpl DocumentBuilderImpl} that not
 * only encapsulates a SAX parser but also an {@link com.briviza.pdom.PDOM PDOM}
 * to store the document built from the parsed input source. The non-public
 * class prevents the user from possible undo configurations or parameters.
 * The factory is created with default settings; user settings stored as
 * attributes of this DocumentBuilderFactory overwrite the defaults.
 */
public class DocumentBuilderFactoryImpl extends DocumentBuilderFactory {
	/**
	 * Attributes hash table passed to the document builders created by this
	 * factory.
	 */
	private final Map<String, Object> mAttributes;

	private List<DocumentBuilderImpl> documentBuilders = new LinkedList<DocumentBuilderImpl>();

    /**
     * Value of this factory <code>setNamespaceAware(boolean namespaceAware)</code> property.
     */
    public static final boolean IS_NAMESPACE_AWARE = true;

    /**
     * Value of this factory <code>setValidating(boolean validating)</code> property.
     */
	public static final boolean IS_VALIDATING = false;
    /**
     * Value of this factory <code>setCoalescing(boolean coalescing)</code> property.
     */
	public static final boolean IS_COALESCING = true;

    /**
     * Value of this factory <code>setIgnoringComments(boolean ignoringComments)</code> property.
     */
	public static final boolean IS_IGNORING_COMMENTS = true;

    /**
     * Value of this factory <code>setIgnoringElementContentWhitespace(boolean whitespace)</code> property.
     */
	public static final boolean IS_IGNORING_ELEMENT_CONTENT_WHITESPACE = false;

    /**
     * Value of this factory <code>setExpandEntityReferences(boolean expandEntityRef)</code> property.
     */
	public static final boolean EXPANDS_ENTITY_REFERENCES = true;

	public static String JAXP_PROPERTY_NAME = DocumentBuilderFactory.class
			.getName();

	/**
	 * Creates a new instance of this factory with all default configurations.
	 */
	public DocumentBuilderFactoryImpl() {
		mAttributes = new Hashtable<String, Object>();
		mAttributes.put("http://xml.org/sax/features/validation", IS_VALIDATING);
		setValidating(IS_VALIDATING);
		mAttributes.put("http://xml.org/sax/features/namespaces",
				IS_NAMESPACE_AWARE);
		setNamespaceAware(IS_NAMESPACE_AWARE);
		mAttributes.put("http://xml.org/sax/features/namespace-prefixes", true);
		setIgnoringComments(IS_IGNORING_COMMENTS);
		setCoalescing(IS_COALESCING);
		setIgnoringElementContentWhitespace(IS_IGNORING_ELEMENT_CONTENT_WHITESPACE);
		setExpandEntityReferences(EXPANDS_ENTITY_REFERENCES);
	}

	/**
	 * This method is required by the factory proposed in the JAXP
	 */
	public static DocumentBuilderFactory newInstance() {
		return new DocumentBuilderFactoryImpl();
	}

	/**
	 * Creates a new instance of a java org.w3c.dom DocumentBuilder configured
	 * with <code>this</code> DocumentBuilderFactory configuration.
	 */
	public DocumentBuilder newDocumentBuilder()
			throws ParserConfigurationException {
		DocumentBuilderImpl impl;
		try {
			impl = new DocumentBuilderImpl(this, new Hashtable<String, Object>(mAttributes));

		} catch (SAXException e) {
			ParserConfigurationException pce = new ParserConfigurationException();
			pce
					.initCause(new PDOMException(ExceptionSource.CAUSE.JAXP,
							"Could not create a DocumentBuilder using this "
									+ toString() + " factory", e));
			throw pce;
		}
		return impl;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAttribute(String name, Object value)
			throws IllegalArgumentException {

		if (value == null) {
			if (mAttributes != null) {
				mAttributes.remove(name);
			}
			return;
		}

		mAttributes.put(name, value);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getAttribute(String name) throws IllegalArgumentException {

		if (mAttributes != null) {
			Object val = mAttributes.get(name);
			if (val != null) {
				return val;
			}
		}

		// Try creating a builder; if that fails, report false
		try {
			new DocumentBuilderImpl(this, new Hashtable<String, Object>(mAttributes)).newDocument();
			return null; // No value
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Not implemented: always throws an IllegalArgumentException.
	 * @param feature the requested feature
	 * @param version the requested version
	 */
    public Object getFeature(String feature, String version) throws IllegalArgumentException {
	    throw new IllegalArgumentException("Not implemented. ");
	}

	/**
	 * Not implemented: always throws an IllegalArgumentException.
	 * @param name the requested feature
	 */
	public boolean getFeature(String name) throws IllegalArgumentException {
		throw new IllegalArgumentException("Not implemented. ");
	}

	/**
	 * Not implemented: always throws a ParserConfigurationException.
	 */
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException {
		throw new ParserConfigurationException("Not implemented");
	}

}
