package com.briviza.pdom.configuration;

import com.briviza.pdom.util.PrefixedProperties;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Factory Class defining Default configuration values.
 */
public abstract class DefaultConfigurationFactory {

	/**
	 * Default value for attribute characterSet. "UTF-8" is then set to the default
	 * value but can be changed, if required, with a property. "UTF-8" is the
	 * default encoding associated to an xml file and is the recommended encoding to
	 * use.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Default cache size.
	 */
	public static final int CACHE_SIZE = 300;

	/**
	 * Default cache type, "LRU cache" for Least Recently Used.
	 */
	public static final Configuration.CacheType CACHE_TYPE = RuntimeConfiguration.LRU_CACHE;

	/**
	 * Default value for IsCompressed.
	 */
	public static final boolean IS_COMPRESSED = false;

	/**
	 * Default value for IsReadWrite.
	 */
	public static final boolean IS_READ_WRITE = true;

	/**
	 * Default value for nodesPerPage.
	 */
	public static final int NODES_PER_PAGE = 256;

	/** Default value for log language. */
	public static final String LOG_LANGUAGE = RuntimeConfiguration.LOG_LANGUAGES[0];

	/** Default value for Language. */
	public static final String LANGUAGE = StorageConfiguration.LANGUAGES[0];

	/** Size of the Language Codes. */
	public static final int LANGUAGE_SIZE = 2;

	/** Default value for LoggerType. */
	public static final String LOGGER_TYPE = null;

	/**
	 * Default value for LogLevel.
	 */
	public static final int LOG_LEVEL = 4;

	/**
	 * Default value for Compression Level.
	 */
	public static final String COMPRESSION_LEVEL = "BEST_SPEED";

	/**
	 * Default value for isThreadSafe.
	 */
	public static final boolean IS_THREAD_SAFE = true;

	/**
	 * Default value for isWithIdentifier.
	 */
	public static final boolean IS_WITH_IDENTIFIER = true;

	/**
	 * Default value for isIndexed.
	 */
	public static final boolean IS_INDEXED = false;

	/**
	 * Default value for isFTIndexed.
	 */
	public static final boolean IS_FT_INDEXED = false;

	/**
	 * Default value for isIdIndexed.
	 */
	public static final boolean IS_ID_INDEXED = false;

	/**
	 * Default value for Index Directory Suffix.
	 */
	public static final String INDEX_DIRECTORY_SUFFIX = ".index";

	/**
	 * Default value for isIndexCompressed.
	 */
	public static final boolean IS_INDEX_COMPRESSED = false;

	/**
	 * Default value for word min size.
	 */
	public static final int FT_INDEX_MIN_SIZE_WORD = 1;

	/**
	 * Default value for word max size.
	 */
	public static final int FT_INDEX_MAX_SIZE_WORD = 999;

	/**
	 * Default value for FT index regex word.
	 */
	public static final String FT_INDEX_REGEX_WORD = "\\p{Alnum}*";

	/**
	 * Default value for FTIndexCaseSensitive.
	 */
	public static final boolean FT_INDEX_CASE_SENSITIVE = false;

	/**
	 * Default value for FTIndexDiacriticsSensitive.
	 */
	public static final boolean FT_INDEX_DIACRITICS_SENSITIVE = false;

	/**
	 * Default value for FTIndexStemming.
	 */
	public static final boolean FT_INDEX_STEMMING = false;

	/**
	 * Default format for traces.
	 */
	public static final String TRACE_FORMAT = "#{trace-id}:{target}.{method-name}({method-arguments})={result}";

	/**
	 * Static method intializing the default storage configuration.
	 */
	public static StorageConfiguration createStorageConfiguration()
	throws ConfigurationException {

		// If a default configuration file is defined in the JVM properties then load it
		if (PrefixedProperties.getSystemProperty("default-configuration-file") != null) {
			// The whole file is parsed, including the runtime part and the analyzer, but only the
			// storage part is kept. The property is read twice, so it must not change between the
			// two reads.
			return Configuration.getFromFile(new File(
					PrefixedProperties.getSystemProperty("default-configuration-file"))).getStorageConfiguration();
		}

		else {
			try {
				// Used when no default file is named. The constructor's
				// ParserConfigurationException is wrapped so callers only see
				// ConfigurationException.
				return new StorageConfiguration();
			}
			catch (ParserConfigurationException e) {
				throw new ConfigurationException("Could not create a default StorageConfiguration", e);
			}
		}
	}

	/**
	 * Static method intializing the default RuntimeConfiguration.
	 */
	public static RuntimeConfiguration createRuntimeConfiguration()
	throws ConfigurationException {
		// Always built from defaults. The default-configuration-file property does not affect it.
		return new RuntimeConfiguration();
	}

	/**
	 * Sets the default values for the StorageConfiguration, then imports the
	 * system properties.
	 *
	 * @see StorageConfiguration
	 */
	public static void setDefaultValues(StorageConfiguration pConfig)
	throws ConfigurationException {
		// The constants are applied first so that importProperties at the end can override them. A
		// matching JVM system property wins over any value set here.
		pConfig.setCharset(DefaultConfigurationFactory.ENCODING);

		pConfig.setIsCompressed(IS_COMPRESSED);
		pConfig.setCompressionLevel(COMPRESSION_LEVEL);
		pConfig.setIsWithIdentifier(IS_WITH_IDENTIFIER);

		pConfig.setIsIndexed(IS_INDEXED);
		pConfig.setIsFTIndexed(IS_FT_INDEXED);

		pConfig.setIsReadWrite(IS_READ_WRITE);

		pConfig.setNodesPerPage(NODES_PER_PAGE);

		pConfig.setLanguage(LANGUAGE);

		// Only importable properties with a non-null value are written. All other attributes keep
		// the defaults set above.
		pConfig.importProperties(System.getProperties());
	}

	/**
	 * Sets the default values for a IndexConfiguration :<br>
	 *      - total indexation<br>
	 *      - IS_ID_INDEXED<br>
	 *      - INDEX_DIRECTORY_SUFFIX<br>
	 *
	 * @see IndexConfiguration
	 */
	static public void setDefaultValues(IndexConfiguration pConfig) {
		// Total indexation is on by default. Id indexes stay off because IS_ID_INDEXED is false.
		pConfig.setTotalIndexation(true);
		pConfig.setIsIdIndexed(IS_ID_INDEXED);
		pConfig.setIndexDirectorySuffix(INDEX_DIRECTORY_SUFFIX);
	}

	/**
	 * Sets the default values for a TextIndexConfiguration :<br>
	 * <ul>
	 * <li>LANGUAGE</li>
	 * <li>INDEX_DIRECTORY_SUFFIX</li>
	 * <li>FT_INDEX_MAX_SIZE_WORD</li>
	 * <li>FT_INDEX_MIN_SIZE_WORD</li>
	 * <li>FT_INDEX_REGEX_WORD</li>
	 * <li>FT_INDEX_CASE_SENSITIVE</li>
	 * <li>FT_INDEX_DIACRITICS_SENSITIVE</li>
	 * <li>FT_INDEX_STEMMING</li>
	 * </ul>
	 *
	 * @see TextIndexConfiguration
	 */
	static public void setDefaultValues(TextIndexConfiguration pConfig) {
		// Default words are 1 to 999 characters long and match \p{Alnum}*. Matching ignores case
		// and diacritics, and stemming is off.
		pConfig.setLanguage(LANGUAGE);
		pConfig.setIndexDirectorySuffix(INDEX_DIRECTORY_SUFFIX);
		// The maximum is set before the minimum. With the defaults 999 and 1, min never exceeds
		// max.
		pConfig.setWordMaxSize(FT_INDEX_MAX_SIZE_WORD);
		pConfig.setWordMinSize(FT_INDEX_MIN_SIZE_WORD);
		pConfig.setWordRegex(FT_INDEX_REGEX_WORD);

		pConfig.setCaseSensitiveness(FT_INDEX_CASE_SENSITIVE);
		pConfig.setDiacriticsSensitiveness(FT_INDEX_DIACRITICS_SENSITIVE);
		pConfig.setStemming(FT_INDEX_STEMMING);
	}
}
