/*
 * Reads an xconf XML file into the library's configuration objects. The root element's attributes,
 * plus its "index", "text-index" and "revisions" child elements, supply the settings. getFromFile
 * parses the file, then builds a storage configuration and a runtime configuration from the same
 * root element and merges them through ConfigurationFactory. getRuntimeConfigurationFromFile does
 * only the runtime half. Every method is static and keeps no state between calls. The first value
 * that fails validation aborts the build with a ConfigurationException, so no partly filled
 * configuration is returned.
 */
package com.briviza.pdom.tools.util;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.IRuntimeConfigurationUpdater;
import com.briviza.pdom.configuration.IStorageConfigurationUpdater;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.impl.PDOMImplementation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * A wrapper to deal with a (x)conf file. Potential operations allows : get
 * generation configuration file
 * </p>
 *
 */
public final class XConfigurationWrapper
{

	/**
	 * Root attribute whose text is passed to the storage charset unchanged; no check of the name
	 * is made here.
	 */
	private static final String CHARSET_KEY= "charset"; 
    
	/** Open mode for accessing the database. */
    public static final String MODE_KEY = "mode";
	
    /** The language key. */
    private static final String LANGUAGE_KEY = "language";
	
    /** The nodes per page key. */
    private static final String NODES_PER_PAGE_KEY = "nodes-per-page";
    
    /**The compression level key. */
    private static final String COMPRESSION_LEVEL_KEY = "compression-level";

    /** The index key. */
    public static final String INDEX_KEY = "index";
    
    /**
     * Boolean attribute read from the first "index" child element, and only when the root carries
     * an "index" attribute.
     */
    private static final String ID_INDEX_KEY = "id-index";
    
    /** The full text index key. */
    private static final String FULL_TEXT_INDEX_KEY = "text-index";

    /** The case sensitive. */
    private static final String CASE_SENSITIVE = "case-sensitive";
    
    /** The diacritics sensitive. */
    private static final String DIACRITICS_SENSITIVE = "diacritics-sensitive";
    
    /** The stemming. */
    private static final String STEMMING = "stemming";

    /** The word pattern key. */
    private static final String WORD_PATTERN_KEY = "word";	
	
    /** The word min size attr. */
    private static final String WORD_MIN_SIZE_ATTR = "size-min";
	
    /** The word max size attr. */
    private static final String WORD_MAX_SIZE_ATTR = "size-max";
    
    /** The word exclusion key. */
    private static final String WORD_EXCLUSION_KEY = "exclusion";
    
    /** The file key attr. */
    private static final String FILE_KEY_ATTR = "file";
	
    /** The Constant CACHE_SIZE_KEY. */
    public final static String CACHE_SIZE_KEY = "cache-size"; 
	
    /** The logger type key. */
    private static final String LOGGER_TYPE_KEY = "logger-type";  
	
    /** The log level key. */
    private static final String LOG_LEVEL_KEY = "log-level";
	
    /** The log language key. */
    private static final String LOG_LANGUAGE_KEY = "language";
	
    /** The thread safe key. */
    private static final String THREAD_SAFE_KEY = "thread-safe";
    
    /** The Constant READ_ONLY_MODE. */
    private static final String READ_ONLY_MODE = "ro";
    
    /** The Constant SHORT_READ_ONLY_MODE. */
    private static final String SHORT_READ_ONLY_MODE = "r";
    
    /** The Constant READ_WRITE_MODE. */
    public static final String READ_WRITE_MODE = "rw";
    
    /**
     * Name of the root's child element whose element children each describe one revision through
     * their key, startTag and endTag attributes.
     */
    public static final String REVISIONS = "revisions";
    
    public static final String REVISION = "revision";
    
    

	/**
	 * <p>
	 * Extract a general IGenerationConfiguration From a given xconf file.
	 * 
	 * @param aXConfFile
	 *            The xconf file
	 * @return The general configuration
	 * @throws ConfigurationException
	 *             Throw if something wrong occurs
	 */
	public static final GenerationConfiguration getFromFile(File aXConfFile)
			throws ConfigurationException
	{

		// Stays null only if an exception leaves the try block, and every caught exception is
		// rethrown, so a normal return always carries the factory's result.
		GenerationConfiguration iConfiguration = null;
		try
		{
			// A new factory and builder are made for each call and the whole file is read into a
			// DOM tree; only its root element is used afterwards.
			Element iXConfConfigurationElement = PDOMImplementation
					.newVolatileDocumentBuilderFactoryInstance()
					.newDocumentBuilder().parse(aXConfFile)
					.getDocumentElement();

			// Storage is built before runtime, so an invalid storage attribute throws before any
			// runtime attribute is examined.
			IStorageConfigurationUpdater storage = getStorageConfiguration(iXConfConfigurationElement);
			IRuntimeConfigurationUpdater runtime = getRuntimeConfiguration(iXConfConfigurationElement);

			iConfiguration = ConfigurationFactory
					.createGenerationConfiguration(storage, runtime);
		}
		catch (SAXException e)
		{
			// Parse errors, I/O errors and builder setup failures are all rethrown as
			// ConfigurationException with the file appended to the message and the original kept
			// as the cause.
			throw new ConfigurationException("Malformed xconf file : "
					+ aXConfFile, e);
		}
		catch (ParserConfigurationException e)
		{
			throw new ConfigurationException("Could not parse file "
					+ aXConfFile, e);
		}
		catch (IOException e)
		{
			throw new ConfigurationException("Could not parse file "
					+ aXConfFile, e);
		}
        catch (FactoryConfigurationError e)
        {
            // FactoryConfigurationError is an Error, not an Exception, so it needs its own catch
            // clause to be converted here.
            throw new ConfigurationException("Could not build a volatile DocumentBuilder "
                    + aXConfFile, e);
        }

		return iConfiguration;
	}

	/**
	 * <p>
	 * Extract a runtime configuration from a given xconf file.
	 * 
	 * @param aXConfFile
	 *            The xconf file
	 * @return The runtime configuration
	 * @throws ConfigurationException
	 *             Throw if something wrong occurs
	 * @throws PDOMException
	 */
	public static final IRuntimeConfigurationUpdater getRuntimeConfigurationFromFile(
			File aXConfFile) throws ConfigurationException, PDOMException
	{
		try
		{
			Element iXConfConfigurationElement = PDOMImplementation
					.newVolatileDocumentBuilderFactoryInstance()
					.newDocumentBuilder().parse(aXConfFile)
					.getDocumentElement();

			// Storage attributes in the same file are neither read nor validated on this path, so
			// a bad compression level, for example, does not make this call fail.
			return getRuntimeConfiguration(iXConfConfigurationElement);
		}
		catch (SAXException e)
		{
			throw new ConfigurationException("Malformed xconf file : "
					+ aXConfFile, e);
		}
		catch (ParserConfigurationException e)
		{
			throw new ConfigurationException("Could not parse file "
					+ aXConfFile, e);
		}
		catch (IOException e)
		{
			throw new ConfigurationException("Could not parse file "
					+ aXConfFile, e);
		}
        catch (FactoryConfigurationError e)
        {
            throw new ConfigurationException("Could not build a volatile DocumentBuilder "
                    + aXConfFile, e);
        }

	}

	/**
	 * <p>
	 * Load storage configuration from xconf file.
	 * 
	 * @param aXConfConfiguration
	 *            the xconf configuration
	 * @return the storage configuration
	 * @throws ConfigurationException
	 *             the configuration exception
	 */
	public static final IStorageConfigurationUpdater getStorageConfiguration(
			Element aXConfConfiguration) throws ConfigurationException
	{

		// Attributes absent from the root leave the factory's defaults untouched; each present one
		// is validated, then applied in turn.
		IStorageConfigurationUpdater storage = ConfigurationFactory
				.createStorageConfiguration();
		
		// Reused by both the "index" and "text-index" checks and holds the raw attribute text for
		// the error message.
		String currentValue = null;			
		
		if (isAttributePresent(aXConfConfiguration,CHARSET_KEY))
        {
            storage.setCharset(aXConfConfiguration.getAttribute(CHARSET_KEY));
        }	
		
		if (isAttributePresent(aXConfConfiguration, LANGUAGE_KEY))
		{
			String iLanguage = aXConfConfiguration.getAttribute(LANGUAGE_KEY);
			// The match is exact and case-sensitive against the enum's toString, and only the
			// English and French constants are accepted; any other text, including an empty
			// attribute, throws.
			if (iLanguage.equals(ELanguage.ENGLISH.toString()))
			{
				storage.setLanguage(ELanguage.ENGLISH);
			}
			else if (iLanguage.equals(ELanguage.FRENCH.toString()))
			{
				storage.setLanguage(ELanguage.FRENCH);
			}
			else
			{
				throw new ConfigurationException(
						PDOMException.getLocaleFormatter().format(
								"The_given_language_is_not_supported",
								new String[] { iLanguage }));
			}
		}

		if (isAttributePresent(aXConfConfiguration, NODES_PER_PAGE_KEY))
		{
            int iNbNodesPerPage = 0;

            try {
            // parseInt accepts signs, so "-3" passes through to setNodesPerPage unchecked here,
            // while "12a" becomes a ConfigurationException reading "Wrong value for nodes-per-page
            // : 12a" with the NumberFormatException as cause.
            iNbNodesPerPage = Integer.parseInt(aXConfConfiguration
                            .getAttribute(NODES_PER_PAGE_KEY));
            } catch (NumberFormatException ne) {
                throw new ConfigurationException("Wrong value for "
                        + NODES_PER_PAGE_KEY + " : "
                        + aXConfConfiguration.getAttribute(NODES_PER_PAGE_KEY),ne);
            }
			storage.setNodesPerPage(iNbNodesPerPage);
		}
		
		if (isAttributePresent(aXConfConfiguration, COMPRESSION_LEVEL_KEY))
		{
			String iCompressionLevel = aXConfConfiguration.getAttribute(COMPRESSION_LEVEL_KEY);
			
			// The value must equal the toString of one of the four compression constants; the
			// constant is on the left of equals, and every other text falls through to the
			// exception.
			if(ECompressionLevel.NO_COMPRESSION.toString().equals(iCompressionLevel))
			{
				storage.setCompressionLevel(ECompressionLevel.NO_COMPRESSION);
			}
			else if(ECompressionLevel.BEST_COMPRESSION.toString().equals(iCompressionLevel))
			{
				storage.setCompressionLevel(ECompressionLevel.BEST_COMPRESSION);
			}
			else if(ECompressionLevel.BEST_SPEED.toString().equals(iCompressionLevel))
			{
				storage.setCompressionLevel(ECompressionLevel.BEST_SPEED);
			}
			else if(ECompressionLevel.DEFAULT_COMPRESSION.toString().equals(iCompressionLevel))
			{
				storage.setCompressionLevel(ECompressionLevel.DEFAULT_COMPRESSION);
			}
			else
			{
				throw new ConfigurationException(
						PDOMException.getLocaleFormatter().format(
								"The_supported_compression_level_configuration_parameter",
								new String[] { iCompressionLevel }));
			}
		}

		/* Indexation configuration */
		
		if (isAttributePresent(aXConfConfiguration, INDEX_KEY))
		{
			// Unlike the parseBoolean attributes below, this one is strict: only exactly "true" or
			// "false" is accepted, so "True" or "yes" throws.
			currentValue = aXConfConfiguration.getAttribute(INDEX_KEY);
			if (Boolean.TRUE.toString().equals(currentValue))
			{
				storage.setIndexed(true);
			}
			else if (Boolean.FALSE.toString().equals(currentValue))
			{
				storage.setIndexed(false);
			}
			else
			{
				throw new ConfigurationException(
						PDOMException.getLocaleFormatter().format(
								"The_supported_indexation_configuration_parameter",
								new String[] { currentValue }));
			}
			
			// The root attribute and a child element share the name "index"; the child is looked
			// up even when indexing is set to false.
			Element iIndexConfiguration = getFirstElementChildNode(aXConfConfiguration, INDEX_KEY);
			if (iIndexConfiguration != null 
					&& isAttributePresent(iIndexConfiguration, ID_INDEX_KEY))
			{
				// parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
				// silently gives false instead of an error.
				storage.setSTRIdIndexed(Boolean.parseBoolean(iIndexConfiguration.getAttribute(ID_INDEX_KEY)));
			}
		}
		
		 if (isAttributePresent(aXConfConfiguration, FULL_TEXT_INDEX_KEY))
	        {
	            // Same strict true/false rule as "index"; the child element of the same name is
	            // read only when this attribute is present.
	            currentValue = aXConfConfiguration
	                    .getAttribute(FULL_TEXT_INDEX_KEY);
	            if (Boolean.TRUE.toString().equals(currentValue))
	            {
	                storage.setFTIndexed(true);
	            }
	            else if (Boolean.FALSE.toString().equals(currentValue))
	            {
	                storage.setFTIndexed(false);
	            }
	            else
	            {
					throw new ConfigurationException(
							PDOMException.getLocaleFormatter().format(
									"The_supported_full-text_indexation_configuration_parameter",
									new String[] { currentValue }));
				}
			
			Element iFullTextIndexConfiguration = getFirstElementChildNode(
                    aXConfConfiguration, FULL_TEXT_INDEX_KEY);
			if (iFullTextIndexConfiguration != null)
			{

                // Each of the three sensitivity and stemming flags is applied only when present,
                // and uses the lenient parseBoolean rule.
                if (isAttributePresent(iFullTextIndexConfiguration,
                        CASE_SENSITIVE)) {
					storage.setFTCaseSensitiveness(Boolean
                                    .parseBoolean(iFullTextIndexConfiguration
                                            .getAttribute(CASE_SENSITIVE)));
                }

                if (isAttributePresent(iFullTextIndexConfiguration,
                        DIACRITICS_SENSITIVE)) {
                    storage.setFTDiacriticsSensitiveness(Boolean
                                    .parseBoolean(iFullTextIndexConfiguration
                                            .getAttribute(DIACRITICS_SENSITIVE)));
                }

                if (isAttributePresent(iFullTextIndexConfiguration, STEMMING)) {
                    storage.setFTStemming(Boolean
                                    .parseBoolean(iFullTextIndexConfiguration
                                            .getAttribute(STEMMING)));
                }

                // Only element children are returned, which is what makes the Element cast in the
                // loop below hold for every entry.
                List<Node> iChildConfigurations = getElementChildrenNodes(iFullTextIndexConfiguration);
				for (int niChildIndex = 0; niChildIndex < iChildConfigurations
						.size(); niChildIndex++)
				{
					Element iTextIndexSpecConfiguration = (Element) iChildConfigurations
							.get(niChildIndex);

					String iTextIndexSpecName = iTextIndexSpecConfiguration
							.getNodeName();
					
					// The loop checks every child, so a later "word" element overwrites the sizes
					// set by an earlier one; children with other names are skipped.
					if (WORD_PATTERN_KEY.equals(iTextIndexSpecName))
					{
						// Both size attributes are expected here: a missing one reads as an empty
						// string, which parseInt rejects with a NumberFormatException that this
						// method does not wrap.
						storage.setFTWordMinSize(Integer
								.parseInt(iTextIndexSpecConfiguration
										.getAttribute(WORD_MIN_SIZE_ATTR)));
						storage.setFTWordMaxSize(Integer
								.parseInt(iTextIndexSpecConfiguration
										.getAttribute(WORD_MAX_SIZE_ATTR)));
					}
					 // An "exclusion" element without a file attribute is passed over with no
					 // error.
					 if (WORD_EXCLUSION_KEY.equals(iTextIndexSpecName) && 
							 isAttributePresent(iTextIndexSpecConfiguration, FILE_KEY_ATTR))
				    {
				    	String fileName = iTextIndexSpecConfiguration.getAttribute(FILE_KEY_ATTR);
				    	try {
				    	if (!new File(fileName).exists() && fileName.startsWith("tests"))
				    	{
				    		// Fall back to the path with its leading "tests" replaced by "../.."
				    		fileName = "../.." + fileName.substring("tests".length());
				    	}
						// The stream opened here is handed to storage and is not closed in this
						// method. When the named file is missing and starts with "tests", that
						// prefix is replaced by "../..", so "tests/data/stop.txt"
						// becomes "../../data/stop.txt".
						storage.setFTStopList(new FileInputStream(fileName));
				    	} catch (FileNotFoundException fnfe) {
				    			// The message shows the path actually tried, which after the
				    			// "tests" fallback is the rewritten one.
				    			throw new ConfigurationException("Unable to load stop list for " +
		                                "FTIndexConfiguration : " + fileName);
				    		} catch (PDOMException e) {
				    				throw new ConfigurationException("Unable to load stop list for " +
		                                "FTIndexConfiguration : " + fileName);
						}
				    }
				}
			}
		}
	
		 // Read regardless of the index settings; a root with no "revisions" child adds no
		 // revision definitions.
		 Element iRevisionConfiguration = getFirstElementChildNode(
	                aXConfConfiguration, REVISIONS);
		 
		 if (null != iRevisionConfiguration)
		 {
		     // Every element child counts as a revision whatever its name, and each is added in
		     // document order.
		     List<Node> iRevisionElements = getElementChildrenNodes(iRevisionConfiguration); 
		     for(Node iRevisionNode : iRevisionElements)
		     {
                // A missing attribute reads as an empty string under the DOM getAttribute
                // contract, so the definition is still passed on and any rejection comes from
                // addRevisionDefinition.
                String iRevisionKey = Element.class.cast(iRevisionNode).getAttribute("key");
                String iRevisionStartTag = Element.class.cast(iRevisionNode).getAttribute("startTag");
                String iRevisionEndTag = Element.class.cast(iRevisionNode).getAttribute("endTag");
		         try
		         {
		             storage.addRevisionDefinition(iRevisionKey, iRevisionStartTag, iRevisionEndTag);
		         }
		         catch(PDOMException pe)
		         {
		             // The first rejected definition aborts the whole storage build.
		             throw new ConfigurationException("Unable to load revision definition");
		         }
		     }
		 }
		
		return storage;

	}

	/**
	 * <p>
	 * Load runtime configuration from xconf file.
	 * 
	 * @param aXConfConfiguration
	 *            the xconf configuration
	 * @return the runtime configuration
	 * @throws ConfigurationException
	 *             the configuration exception
	 */
	private static final IRuntimeConfigurationUpdater getRuntimeConfiguration(
			Element aXConfConfiguration) throws ConfigurationException
	{

		// Like the storage half, only attributes present on the root change the defaults this
		// object starts with.
		IRuntimeConfigurationUpdater runtime = ConfigurationFactory
				.createRuntimeConfiguration(null);
		
		if (isAttributePresent(aXConfConfiguration, CACHE_SIZE_KEY))
		{
            try {
                // Same wrapping as nodes-per-page: a non-numeric value such as "big" becomes a
                // ConfigurationException naming cache-size, and a numeric one is passed on without
                // a range check.
                runtime.setCacheSize(Integer
                        .parseInt(aXConfConfiguration.getAttribute(CACHE_SIZE_KEY)));
            } catch (NumberFormatException ne) {
                throw new ConfigurationException("Wrong value for "
                        + CACHE_SIZE_KEY + " : "
                        + aXConfConfiguration.getAttribute(CACHE_SIZE_KEY),ne);
            }
		}		
		
		if (isAttributePresent(aXConfConfiguration, LOGGER_TYPE_KEY))
        {
			// Stored as given; this method places no constraint on the logger type string.
			runtime.setLoggerType(aXConfConfiguration.getAttribute(LOGGER_TYPE_KEY));
        }        
		
		if (isAttributePresent(aXConfConfiguration, LOG_LEVEL_KEY))
		{
			String iLogLevelType= aXConfConfiguration.getAttribute(LOG_LEVEL_KEY);
			// Compared case-sensitively against the toString of each of the eight log level
			// constants; text matching none of them throws.
			if (iLogLevelType.equals(ELogLevel.ALL.toString())) {
				runtime.setLogLevel(ELogLevel.ALL);
			} else if (iLogLevelType.equals(ELogLevel.DEBUG.toString())) {
				runtime.setLogLevel(ELogLevel.DEBUG);
			} else if (iLogLevelType.equals(ELogLevel.ERROR.toString())) {
				runtime.setLogLevel(ELogLevel.ERROR);
			} else if (iLogLevelType.equals(ELogLevel.FATAL.toString())) {
				runtime.setLogLevel(ELogLevel.FATAL);
			} else if (iLogLevelType.equals(ELogLevel.INFO.toString())) {
				runtime.setLogLevel(ELogLevel.INFO);
			} else if (iLogLevelType.equals(ELogLevel.OFF.toString())) {
				runtime.setLogLevel(ELogLevel.OFF);
			} else if (iLogLevelType.equals(ELogLevel.TRACE.toString())) {
				runtime.setLogLevel(ELogLevel.TRACE);
			} else if (iLogLevelType.equals(ELogLevel.WARN.toString())) {
				runtime.setLogLevel(ELogLevel.WARN);
			} else {
				throw new ConfigurationException(
						PDOMException.getLocaleFormatter().format(
								"The_given_log_level_type_is_not_supported",
								new String[] { iLogLevelType }));
			}			
		}
		
		// This reads the same "language" attribute as the storage language in
		// getStorageConfiguration, so one value sets both and must be the English or French code
		// ("en" or "fr") in both places.
		if (isAttributePresent(aXConfConfiguration, LOG_LANGUAGE_KEY))
        {
			// An unsupported value here throws as well, so a single bad "language" attribute can
			// fail both the storage and the runtime build.
			String iLogLanguageType = aXConfConfiguration.getAttribute(LOG_LANGUAGE_KEY);
            if (iLogLanguageType.equals(ELanguage.ENGLISH.toString())) {
                runtime.setLogLanguage(ELanguage.ENGLISH);
            } else if (iLogLanguageType
                    .equals(ELanguage.FRENCH.toString())) {
                runtime.setLogLanguage(ELanguage.FRENCH);
            } else {
					throw new ConfigurationException(
							PDOMException.getLocaleFormatter().format(
									"The_given_log_language_type_is_not_supported",
									new String[] { iLogLanguageType }));
            }
        }		

		if (isAttributePresent(aXConfConfiguration, THREAD_SAFE_KEY))
		{
			// Lenient parse: any text other than "true" in some letter case turns thread safety
			// off.
			runtime.setThreadSafe(Boolean.parseBoolean(aXConfConfiguration.getAttribute(THREAD_SAFE_KEY)));
		}
		
		if (isAttributePresent(aXConfConfiguration, MODE_KEY))
        {
            // Any mode text is accepted; see isReadWrite for how it maps onto a boolean.
            runtime.setReadWrite(isReadWrite(aXConfConfiguration.getAttribute(MODE_KEY)));
        }

		return runtime;
	}

	
	private static boolean isAttributePresent(Element aConfigurationElement,
			String aAttributeName)
	{
        // Presence is what decides whether a setting is applied, because getAttribute returns an
        // empty string rather than null for a missing attribute.
        return aConfigurationElement.hasAttribute(aAttributeName);
	}

	
	private static final Element getFirstElementChildNode(
			Element aParentElement, String aChildElementName)
	{

		// Only direct children are scanned, so a matching element nested deeper is not found.
		NodeList iNodeList = aParentElement.getChildNodes();

		for (int iElementIndex = 0; iElementIndex < iNodeList.getLength(); iElementIndex++)
		{
			if (iNodeList.item(iElementIndex).getNodeType() == Node.ELEMENT_NODE)
			{
				// The first match in document order wins, and null is returned when none matches;
				// getNodeName includes any namespace prefix, so "x:index" does not match "index".
				if (iNodeList.item(iElementIndex).getNodeName().equals(
						aChildElementName))
				{
					return (Element) iNodeList.item(iElementIndex);
				}
			}
		}
		return null;
	}

	
	/**
	 * Text, comment and other non-element nodes are dropped; the result is a new list in document
	 * order, empty when the parent has no element children.
	 */
	private static final List<Node> getElementChildrenNodes(
			Element aParentElement)
	{
		NodeList iNodeList = aParentElement.getChildNodes();

		List<Node> iElementNodeList = new ArrayList<Node>();

		for (int iElementIndex = 0; iElementIndex < iNodeList.getLength(); iElementIndex++)
		{
			if (iNodeList.item(iElementIndex).getNodeType() == Node.ELEMENT_NODE)
			{
				iElementNodeList.add(iNodeList.item(iElementIndex));
			}
		}
		return iElementNodeList;
	}
	
	
	/**
	 * Only "ro" and "r" mean read-only, both matched case-sensitively; every other value,
	 * including "rw", "RO" and an empty string, yields true.
	 */
	private static boolean isReadWrite(String aReadWriteString) {
		return !(READ_ONLY_MODE.equals(aReadWriteString) || SHORT_READ_ONLY_MODE.equals(aReadWriteString));
	}
}
