package com.briviza.pdom.jaxp;

import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.repository.IPDOMRepository;
import com.briviza.pdom.repository.IRepositoryDocument;
import com.briviza.pdom.repository.PDOMRepositoryManager;
import com.briviza.pdom.sax.SAXParserFactoryImpl;
import com.briviza.pdom.util.PrefixedProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class implements basic a DocumentBuilder. Handles tasks forwarded by
 * {@link com.briviza.pdom.jaxp.DocumentBuilderFactoryImpl} and perform the SAX
 * parsing of the input source. The created document, to which user will
 * operate and access, is stored in a {@link com.briviza.pdom.PDOM PDOM}.
 */

public class DocumentBuilderImpl extends DocumentBuilder {

    private EntityResolver mEntityResolver = null;
    private ErrorHandler mErrorHandler = null;

    /**SAX parser built by <code>SAXParserFactoryImpl</code>*/
    private final SAXParser mSAXParser;
    /**XMLReader built by <code>mSAXParser.getXMLReader()</code> */
    private final XMLReader mReader;

	private final List<PDOM> tempPdoms;
	
	private Map<IPDOMRepository, List<String>> mTempRepositories = new HashMap<IPDOMRepository, List<String>>();

    private final GenerationConfiguration iConf;

	/**
	 * This string is the custom property that allows the include ignorable
	 * whitespace features in xerces sax parser.
	 */
	public static final String XERCES_INCLUDE_IGNORABLE_WHITESPACE_FEATURE_URL = "http://apache.org/xml/features/dom/include-ignorable-whitespace";

	/**
	 * This string is the custom property that allows the sax parser <i>not</i>
	 * to ignore comments.
	 */
	public static final String XERCES_INCLUDE_COMMENTS_FEATURE_URL = "http://apache.org/xml/features/include-comments";

	/**
	 * This string is the custom property that allows the sax parser to support
	 * Schema. It's the http://www.w3.org URL of the corresponding property.
	 */
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * This string is the JAXP property, requested by Sun standard. Is is used
	 * also by Xerces to indicate to the parser that a custom schema parser is
	 * needed.
	 */
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/**
	 * This string is the JAXP property, requested by Sun standard. It allows
	 * the user to define the schema source for a custom Schema file.
	 */
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	DocumentBuilderImpl(DocumentBuilderFactory pdomDocumentBuilderFactory,
			final Map<String, Object> attributes)
			throws SAXNotRecognizedException, SAXNotSupportedException,
			ParserConfigurationException, SAXException {

		mSAXParser = SAXParserFactoryImpl.newInstance()
				.newSAXParser();

		mReader = mSAXParser.getXMLReader();
		// Harvest the default configuration.
		iConf = (GenerationConfiguration) attributes
			.get("default-configuration-file");
		attributes.remove("default-configuration-file");

		importFactoryAttributes(attributes);

		tempPdoms = new ArrayList<PDOM>(1);
	}

	/**
	 * Imports the factory configuration(stored in its attribute table)inside
	 * reader
	 * 
	 * @param attributes
	 *            with key value pairs that represents the configuration from
	 *            the factory. A <code>null</code> argument does nothing.
	 * @throws SAXException
	 *             if errors occur
	 */
	private void importFactoryAttributes(final Map<String, Object> attributes)
			throws SAXException {
		String name;
		Object value;
		if (attributes == null) {
			return;
		}
		for (Iterator<String> itr = attributes.keySet().iterator(); itr
				.hasNext();) {
			name = itr.next();
			value = attributes.get(name);

			// if a boolean attribute
			if (value instanceof java.lang.Boolean) {
				mReader.setFeature(name, ((Boolean) value).booleanValue());
				continue;
			}
			try {
				// Check JAXP schema capability
				if (JAXP_SCHEMA_LANGUAGE.equals(name)) {
					if (W3C_XML_SCHEMA.equals(value) && this.isValidating()) {
						mReader.setProperty(JAXP_SCHEMA_LANGUAGE,
								W3C_XML_SCHEMA);
					}
				} else if (JAXP_SCHEMA_SOURCE.equals(name)) {
					if (this.isValidating()) {
						String value2 = (String) attributes
								.get(JAXP_SCHEMA_LANGUAGE);
						if (value2 != null
								&& W3C_XML_SCHEMA.equals(value2)) {
							mReader.setProperty(name, value);
						} else {
							throw new SAXException(new PDOMException(
									ExceptionSource.CAUSE.JAXP,
									"'"
											+ JAXP_SCHEMA_LANGUAGE
											+ "' property should be set before setting '"
											+ JAXP_SCHEMA_SOURCE + "' property"));
						}
					}
				}
				// if not a boolean, default to a property
				else {
					mReader.setProperty(name, value);
				}

			} catch (PDOMRuntimeException prte) {
				SAXException se = new SAXException();
				se.initCause(prte.getCause());
				throw se;
			}
		}

	}

	/**
	 * throws UnsupportedOperationException Documents with no name cannot be created. Please use
	 * getDOMImplementation().createDocument().
	 */
	@Override
	@Deprecated
	public Document newDocument() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Documents with no name cannot be created. Please use getDOMImplementation().createDocument(). ");
	}

	/**
	 * {@inheritDoc}
	 * Returns the new instance of the {@link com.briviza.pdom.impl.PDOMImplementation PDOMImplementation}
	 * instantiating it by <code>new PDOMImplementation()</code>
	 */
	@Override
	public DOMImplementation getDOMImplementation() {
		return new PDOMImplementation();

	}

    /**
     * {@inheritDoc}
     */
	public Document parse(InputSource source) throws SAXException {
		// some things may have been set in order to prepare the engine
		if (mEntityResolver != null) {
			mReader.setEntityResolver(mEntityResolver);
		}
		if (mErrorHandler != null) {
			mReader.setErrorHandler(mErrorHandler);
		}

		boolean testOnRepository = false;
		if (PrefixedProperties.getSystemProperty("test-on-repository") != null ){
			testOnRepository = Boolean.parseBoolean(PrefixedProperties.getSystemProperty("test-on-repository"));
		}
	    Document document = null;
	    if ( testOnRepository ){
	    	// store the source twice in a temporary repository and return the second document
			File repositoryDirectory;
			try {
				repositoryDirectory = new File(System.getProperty("java.io.tmpdir"), String.valueOf(System.currentTimeMillis()));
				repositoryDirectory.mkdirs();
				repositoryDirectory.deleteOnExit();
				IPDOMRepository repository = PDOMRepositoryManager.getInstance()
				.createRepository(repositoryDirectory.getAbsolutePath(), iConf);
				repository.open();
				List<IRepositoryDocument> inputSources = new ArrayList<IRepositoryDocument>();
				inputSources.add(new RepositoryDocument(source, "doc1"));
				inputSources.add(new RepositoryDocument(source, "doc2"));
				String containerName = "container";
				List<String> containers = new ArrayList<String>();
				containers.add(containerName);
				repository.createContainer("container", inputSources, null);
	
				mTempRepositories.put(repository, containers);
				document = repository.getDocument("doc2");
			} catch (PDOMException e) {
				throw new SAXException(e);
			} catch (CanceledActionException e) {
				throw new SAXException(e);
			}
	
		} else {
			try {
				final PDOM pdom = new PDOM();
				tempPdoms.add(pdom);
				pdom.create(source, (File) null, iConf);
				document = pdom.open();
			} catch (PDOMException e) {
				throw new SAXException(e);
			} catch (CanceledActionException e) {
				throw new SAXException(e);
			}
		}
		
		return document;
	}

    /**
	 * The input source to parse as void sax input source
	 * 
	 * @param uri
	 *            - the document URI (the URI that identifies where the document
	 *            whose parsing is requested, is located)
	 */
	public Document parse(String uri) throws SAXException {

		return parse(new InputSource(uri));
	}

    /**
	 * Parses the <i>file</i> argument through its URI.
	 * 
	 * @param file
	 *            - the file to be parsed
	 */
	public Document parse(File file) throws SAXException {
		return parse(file.toURI().toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isNamespaceAware() {
		try {
			return mReader
					.getFeature("http://xml.org/sax/features/namespaces");

		} catch (SAXException sxe) {
			// not expected, as the factory sets this feature on the reader
			throw new PDOMRuntimeException(new PDOMException(
					ExceptionSource.CAUSE.JAXP,
					"Could not access feature http://xml.org/sax/features/namespaces from reader "
							+ this.mReader + ".", sxe));
		}
	}

    /**
	 * {@inheritDoc}
	 */
	public boolean isValidating() throws PDOMRuntimeException {

		try {
			return mReader
					.getFeature("http://xml.org/sax/features/validation");
		} catch (SAXException sxe) {
			// not expected, as the factory sets this feature on the reader
			throw new PDOMRuntimeException(new PDOMException(
					ExceptionSource.CAUSE.JAXP,
					"Could not access feature http://xml.org/sax/features/validation from reader "
							+ this.mReader + ".", sxe));
		}
	}

	/*************************************************************************
	 * ACCESS METHODS *
	 ************************************************************************/
	/**
	 * {@inheritDoc}
	 */
	public void setEntityResolver(EntityResolver er) {

        mEntityResolver =  er;

	}
	/**
	 * {@inheritDoc}
	 */
	public void setErrorHandler(ErrorHandler eh) {
		if (eh == null) {
			mErrorHandler= new DefaultHandler();
		} else {
			mErrorHandler = eh;
		}
	}

	public List<PDOM> getTempPdoms() {
		return tempPdoms;
	}

	public Map<IPDOMRepository, List<String>> getTempRepositories() {
		return mTempRepositories;
	}
	
	private class RepositoryDocument implements IRepositoryDocument{

		private InputSource mInputSource;
		private String mDocumentName;
		
		public RepositoryDocument(InputSource source, String string) {
			mInputSource = source;
			mDocumentName = string;
		}

		public String getDocumentName() {
			return mDocumentName;
		}

		public InputSource getInputSource() {
			return mInputSource;
		}
		
	}
	
}
