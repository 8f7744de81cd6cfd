package com.briviza.pdom.sax;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * SAX parser factory implementation 
 */
public class SAXParserFactoryImpl extends SAXParserFactory {

    /** Validation feature. */

    public static final String VALIDATION_FEATURE_URL = "http://xml.org/sax/features/validation";

    /** Namespace prefixes feature. */

    public static final String NAMESPACE_PREFIXES_FEATURE_URL = "http://xml.org/sax/features/namespace-prefixes";

    /** Namespaces feature. */

    public static final String NAMESPACES_FEATURE_URL = "http://xml.org/sax/features/namespaces";
  
    /** Lexical handler parameter entities property. */
    public static final String LEXICAL_HANDLER_ENTITIES_FEATURE_URL = "http://xml.org/sax/features/lexical-handler/parameter-entities";
    
    /** Declaration handler property. */
    public static final String DECLARATION_HANDLER_PROPERTY_URL = "http://xml.org/sax/properties/declaration-handler";
    
    /** Lexical handler property. */
    public static final String LEXICAL_HANDLER_PROPERTY_URL = "http://xml.org/sax/properties/lexical-handler";
    
	// The unique instance in the JVM
	private static SAXParserFactoryImpl mFactoryImpl;

    /** Namespace prefixes. */
    public static final boolean USE_NAMESPACE_PREFIXES = true;


   /**
     * Private constructor, the unique instance is obtained with getInstance().
     */
    private SAXParserFactoryImpl() {
        // Private, so the only instance is the one created in getInstance().
        super();
    }
    
    /**
     * Get the unique instance of the SAX Parser Factory in the JVM.
     * 
     * @return The SAX parser factory
     */
    public static synchronized SAXParserFactory getInstance() {
    	// The defaults are applied only when the instance is created. Later setter calls change
    	// the shared instance for every caller.
    	if(null==mFactoryImpl){
    		mFactoryImpl=new SAXParserFactoryImpl();
        	// by default, the factory is namespace-aware.
    		mFactoryImpl.setNamespaceAware(true);
    		// No validating parser
    		mFactoryImpl.setValidating(false);
    	}
    	return mFactoryImpl;
    }


    /**
     * Feature queries are not supported. Features are set on the reader in setupReader.
     */
    public boolean getFeature(String name) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public void setFeature(String name, boolean value) throws SAXNotSupportedException {
        throw new SAXNotSupportedException("Not implemented.");
    }


    /**
     * Returns a configured SAXParser, obtained from the JAXP configured
     * SAX parser factory.
     * 
     * @exception FactoryConfigurationError
     *                If an error occurred while trying to create a SAXParser
     *                instance.
     * 
     * @exception ParserConfigurationException
     *                If the XMLReader does not recognize a feature or property,
     *                or if the factory is not able to configure the parser.
     * 
     * @exception SAXException
     *                If the XMLReader doesn't support setting the appropriate
     *                SAX properties.
     */
    public  SAXParser newSAXParser() throws FactoryConfigurationError, SAXException, ParserConfigurationException {
    	// obtain SAX parser factory from JAXP
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Delegating to this class again would make newSAXParser call back into itself without
        // end, so that setup is refused.
        if (factory instanceof SAXParserFactoryImpl) {
            throw new FactoryConfigurationError("JAXP must be configured " +
                                                "so that SAXParserFactory.newInstance() returns a non-PDOM  " +
                                                "class that implements the "
                                                + SAXParserFactory.class.getName()+
                                                " interface. ");
        }
        
        // configure the factory and obtain actual parser
        factory.setNamespaceAware(isNamespaceAware());
        // This factory's settings are copied onto the delegate before it builds the parser.
        factory.setValidating(isValidating());
        SAXParser parser = factory.newSAXParser();
        
        // configure XML reader
        XMLReader reader = parser.getXMLReader();
        // The same settings are applied again on the reader, together with namespace prefixes.
        setupReader(reader);
        return parser;
    }
    
    /**
     * Configure the XMLReader created by the parser.
     * @exception SAXNotSupportedException 
     * @exception SAXNotRecognizedException 
     */
    public void setupReader(XMLReader reader) throws SAXNotSupportedException, SAXNotRecognizedException {
        // A reader that lacks one of these features throws SAXNotRecognizedException or
        // SAXNotSupportedException.
        reader.setFeature(NAMESPACES_FEATURE_URL, isNamespaceAware());
        // With namespace prefixes on, SAX reports xmlns declarations as attributes and supplies
        // qualified names.
        reader.setFeature(NAMESPACE_PREFIXES_FEATURE_URL, USE_NAMESPACE_PREFIXES);
        reader.setFeature(VALIDATION_FEATURE_URL, isValidating());
    }
}
