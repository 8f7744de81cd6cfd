package com.briviza.pdom.configuration;

import com.briviza.analysis.PdomAnalyzerFactory;
import com.briviza.pdom.impl.PDOMImplementation;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Main class handling the configuration of an instance of PDOM.
 * <ul>
 * <li>It can be built
 * <ul>
 * <li>from DefaultConfigurationFactory</li>
 * <li>or from an xconf XML file</li>
 * </ul>
 * </li>
 * <li>It is composed of a
 * <ul>
 * <li>{@linkplain StorageConfiguration storage} configuration (size of pages,
 * compression, language, etc.)</li>
 * <li>and a {@linkplain RuntimeConfiguration runtime} configuration (cache
 * configuration, log settings).</li>
 * </ul>
 * </li>
 * </ul>
 */

public class Configuration {

	/**
	 * Single cache policy; RuntimeConfiguration.LRU_CACHE and
	 * DefaultConfigurationFactory.CACHE_TYPE both hold a value of this type.
	 */
	public static enum CacheType {

		APACHE_LRU;
	}

	private StorageConfiguration mStorageConfiguration = null;

	private RuntimeConfiguration mRuntimeConfiguration = null;

	/**
	 * Parses the xconf file, then builds storage before runtime, because the text analyzer is
	 * derived from the storage full-text settings and stored in the runtime part.
	 */
	private Configuration(File file) throws ConfigurationException, ParserConfigurationException {

		// DOM configuration initialization
		Document document;
		try {
			// A new DocumentBuilder is made for each file. Every parse failure is rethrown as a
			// ConfigurationException naming the file.
			document = PDOMImplementation.newVolatileDocumentBuilderFactoryInstance().newDocumentBuilder().parse(file);
		}
		catch (SAXException e) {
			throw new ConfigurationException("Malformed xconf file : " + file, e);
		}
		catch (ParserConfigurationException e) {
			throw new ConfigurationException("Could not parse file " + file, e);
		}
		catch (IOException e) {
			throw new ConfigurationException("Could not parse file " + file, e);
		}
		catch (FactoryConfigurationError e) {
			// FactoryConfigurationError is an Error, not an Exception, so it must be caught by
			// name to reach callers as a ConfigurationException.
			throw new ConfigurationException("Could not build a volatile DocumentBuilder " + file, e);
		}

		// configurations initialization
		mStorageConfiguration = new StorageConfiguration();
		// Storage and runtime both read the same document root element.
		mStorageConfiguration.importConfiguration(document.getDocumentElement());

		mRuntimeConfiguration = new RuntimeConfiguration(document.getDocumentElement());

		// Text analysis configuration must be set
		TextIndexConfiguration lIndexConfiguration = mStorageConfiguration.getFTIndexConfiguration();
		// Must run after both parts exist: it reads the storage full-text settings and writes the
		// result into the runtime part.
		mRuntimeConfiguration.setTextAnalyzer(PdomAnalyzerFactory.getAnalyzer(lIndexConfiguration.getStopList(),
																			  lIndexConfiguration.getWordMinSize(),
																			  lIndexConfiguration.getWordMaxSize(),
																			  lIndexConfiguration.getWordRegex(),
																			  lIndexConfiguration.getLanguage(),
																			  lIndexConfiguration.getCaseSensitiveness(),
																			  lIndexConfiguration.getStemming(),
																			  lIndexConfiguration.getDiacriticsSensitiveness()));
	}

	/**
	 * Both arguments are dereferenced right away, so neither may be null.
	 */
	private Configuration(StorageConfiguration pStorageConfiguration, RuntimeConfiguration pRuntimeConfiguration)
	throws ConfigurationException {
		mStorageConfiguration = pStorageConfiguration;
		mRuntimeConfiguration = pRuntimeConfiguration;

		// Text analysis configuration must be set
		TextIndexConfiguration lIndexConfiguration = mStorageConfiguration.getFTIndexConfiguration();
		mRuntimeConfiguration.setTextAnalyzer(PdomAnalyzerFactory.getAnalyzer(lIndexConfiguration.getStopList(),
																			  lIndexConfiguration.getWordMinSize(),
																			  lIndexConfiguration.getWordMaxSize(),
																			  lIndexConfiguration.getWordRegex(),
																			  lIndexConfiguration.getLanguage(),
																			  lIndexConfiguration.getCaseSensitiveness(),
																			  lIndexConfiguration.getStemming(),
																			  lIndexConfiguration.getDiacriticsSensitiveness()));

	}

	/**
	 * Gets the runtime configuration.
	 */
	public RuntimeConfiguration getRuntimeConfiguration() {
		return mRuntimeConfiguration;
	}

	/**
	 * Accessor to the StorageConfiguration.
	 */
	public StorageConfiguration getStorageConfiguration() {
		return mStorageConfiguration;
	}

	/**
	 * Creates a Configuration by parsing an xconf file.
	 *
	 * @param file
	 *            a file containing a valid xml configuration.
	 */
	public static Configuration getFromFile(File file) throws ConfigurationException {
		try {
			// The constructor also declares ParserConfigurationException. Wrapping it here leaves
			// callers with ConfigurationException only.
			return new Configuration(file);
		}
		catch (ParserConfigurationException e) {
			throw new ConfigurationException("Could not parse file " + file, e);
		}
	}

	/**
	 * Creates a Configuration from default values.
	 *
	 * @see DefaultConfigurationFactory
	 */
	public static Configuration getDefault() throws ConfigurationException {
		// Storage defaults may come from the file named by the default-configuration-file system
		// property. Runtime defaults never do.
		return new Configuration(DefaultConfigurationFactory.createStorageConfiguration(),
								 DefaultConfigurationFactory.createRuntimeConfiguration());
	}

	/**
	 * Returns a read only PersistentStorageConfiguration wrapping the storage
	 * configuration.
	 */
	public PersistentStorageConfiguration getPersistentReadOnlyStorageConfiguration() {
		// A new wrapper on each call, over the same StorageConfiguration. Its setters throw
		// UnsupportedOperationException.
		return new PersistentReadOnlyStorageConfiguration(mStorageConfiguration);
	}

	/**
	 * Returns a PersistentStorageConfiguration wrapping the storage configuration.
	 */
	public PersistentStorageConfiguration getPersistentStorageConfiguration() {
		return new PersistentStorageConfiguration(mStorageConfiguration);
	}

	/**
	 * Sets the given value to mStorageConfiguration.
	 *
	 * @param value
	 *            is the new storage configuration.
	 *
	 * @see #getStorageConfiguration()
	 */
	public void setStorageConfiguration(PersistentStorageConfiguration value) {
		// The text analyzer built at construction is not rebuilt from the new storage
		// configuration.
		mStorageConfiguration = value.getConfiguration();
	}

	/**
	 * Sets the given value to mRuntimeConfiguration.
	 *
	 * @param value
	 *            is the new runtime configuration.
	 */
	public void setRuntimeConfiguration(RuntimeConfiguration value) {
		mRuntimeConfiguration = value;
	}

	@Override
	public String toString() {
		// Both parts are dereferenced, so both must be non-null.
		return "#storage:\n" + mStorageConfiguration.toString() + "\n" + "#runtime:\n"
				+ mRuntimeConfiguration.toString();
	}
}
