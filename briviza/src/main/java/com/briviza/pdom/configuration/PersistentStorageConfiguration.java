package com.briviza.pdom.configuration;

import com.briviza.pdom.addons.revision.RevisionDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;

/**
 * Configuration that can be saved and retrieved in a storage.
 */
public class PersistentStorageConfiguration {

	/**
	 * The current configuration.
	 */
	private StorageConfiguration configuration;

	/**
	 * Read-only mode.
	 */
	public final static String READ_ONLY_MODE = "ro";

	/**
	 * Short read-only mode.
	 */
	public final static String SHORT_READ_ONLY_MODE = "r";

	/**
	 * Read-only mode.
	 */
	public final static char READ_ONLY_MODE_CHAR = 'r';

	/**
	 * Read-write mode.
	 */
	public final static String READ_WRITE_MODE = "rw";

	/**
	 * Short read-write mode.
	 */
	public final static String SHORT_READ_WRITE_MODE = "w";

	/**
	 * Read-write mode.
	 */
	public final static char READ_WRITE_MODE_CHAR = 'w';

	/**
	 * No compression.
	 */
	public final static String NO_COMPRESSION = "NO_COMPRESSION";

	/**
	 * Best speed compression (For Zip).
	 */
	public final static String BEST_SPEED = "BEST_SPEED";

	/**
	 * Best compression compression.
	 */
	public final static String BEST_COMPRESSION = "BEST_COMPRESSION";

	/**
	 * Default compression compression.
	 */
	public final static String DEFAULT_COMPRESSION = "DEFAULT";

	/**
	 * Constructor used to encapsulate an existing configuration.
	 * @param configuration The configuration to use.
	 */
	public PersistentStorageConfiguration(final StorageConfiguration configuration) {
		// Keeps the given object, not a copy, so every setter on this wrapper changes that same
		// StorageConfiguration.
		this.configuration = configuration;
	}
	
	/**
	 * Build a default persistent storage configuration.
	 * @throws ConfigurationException If the default storage configuration cannot be built.
	 */
	public PersistentStorageConfiguration() throws ConfigurationException {
		// Both failures from building the default StorageConfiguration are rethrown as a
		// ConfigurationException with the same message, keeping the original exception as the
		// cause.
		try {
			this.configuration = new StorageConfiguration();
		} catch (DOMException e) {
			throw new ConfigurationException("Could not build a default storage configuration", e);
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Could not build a default storage configuration", e);
		}
	}

	/**
	 * Constructor used to copy a persistent storage configuration.
	 * @param configuration The configuration to use.
	 */
	public PersistentStorageConfiguration(final PersistentStorageConfiguration configuration) {
		// Shares the other wrapper's StorageConfiguration rather than duplicating it. A setter
		// called on either wrapper is seen by both, and the two stay equal.
		this.configuration = configuration.configuration;
	}
	
	/**
	 * Returns the wrapped storage configuration.
	 * @return The wrapped storage configuration.
	 */
	protected StorageConfiguration getConfiguration() {
		// Returns the live wrapped object, so callers in the package or subclasses can change it
		// directly.
		return this.configuration;
	}

	/**
	 * Returns the storage charset.
	 * @return The storage charset.
	 */
	public String getCharset() {
		return this.configuration.getCharset();
	}

	/**
	 * Returns the Zip compression level.
	 * @return The Zip compression level.
	 * @throws ConfigurationException When the compression level cannot be
	 *         matched to the compression levels defined in the configuration
	 *         interface.
	 */
	public String getCompressionLevel() throws ConfigurationException {
		return this.configuration.getCompressionLevel();
	}

	/**
	 * Returns the full text index configuration.
	 * @return The full text index configuration.
	 */
	public PersistentTextIndexConfiguration getFTIndexConfiguration() {
		// Builds a new wrapper on every call. Two calls give distinct objects, so compare them
		// with equals, which compares the wrapped text index configurations.
		return new PersistentTextIndexConfiguration(this.configuration.getFTIndexConfiguration());
	}

	/**
	 * Returns the index configuration.
	 * @return The index configuration.
	 */
	public PersistentIndexConfiguration getIndexConfiguration() {
		// Builds a new wrapper on every call, just like the full text index getter.
		return new PersistentIndexConfiguration(this.configuration.getIndexConfiguration());
	}

	/**
	 * Returns true if the storage is compressed.
	 * @return True if the storage is compressed.
	 */
	public boolean getIsCompressed() {
		return this.configuration.getIsCompressed();
	}

	/**
	 * Returns true if the storage uses a full text index.
	 * @return True if the storage uses a full text index.
	 */
	public boolean getIsFullTextIndexed() {
		return this.configuration.getIsFullTextIndexed();
	}

	/**
	 * Returns true if the storage uses an index.
	 * @return True if the storage uses an index.
	 */
	public boolean getIsIndexed() {
		return this.configuration.getIsIndexed();
	}

	/**
	 * Returns true if the storage is withIdentifier.
	 * @return True if the storage is withIdentifier.
	 */
	public boolean getIsWithIdentifier() {
		return this.configuration.getIsWithIdentifier();
	}

	/**
	 * Returns true if the storage is readable and writable.
	 * @return True if the storage is readable and writable.
	 */
	public boolean getIsReadWrite() {
		return this.configuration.getIsReadWrite();
	}

	/**
	 * Returns the storage language.
	 * @return The storage language.
	 */
	public String getLanguage() {
		return this.configuration.getLanguage();
	}

	/**
	 * Returns the number of nodes per page.
	 * @return The number of nodes per page.
	 * @throws ConfigurationException When the number of nodes per page cannot
	 *         be converted to an integer.
	 */
	public int getNodesPerPage() throws ConfigurationException {
		// Throws when the stored value does not convert to an int; the error comes from the
		// wrapped configuration.
		return this.configuration.getNodesPerPage();
	}

	/**
	 * Updates the persistent storage configuration from another persistent
	 * storage configuration.
	 * @param configuration The configuration to import.
	 * @throws ConfigurationException If any error occurs while importing the properties from the configuration. 
	 */
	public void importConfiguration(final PersistentStorageConfiguration configuration) throws ConfigurationException {
		// Reads the other wrapper's inner configuration directly, so a null argument throws
		// NullPointerException before anything is imported.
		this.configuration.importConfiguration(configuration.configuration);
	}

	/**
	 * Updates the persistent storage configuration from properties.
	 * @param properties The properties to use.
	 */
	public void importProperties(final Properties properties) {
		// The properties are handed to the wrapped configuration unchanged.
		this.configuration.importProperties(properties);
	}

	/**
	 * Sets the storage charset.
	 * @param charset The storage charset.
	 */
	public void setCharset(final String charset) {
		this.configuration.setCharset(charset);				
	}

	/**
	 * Sets the Zip compression level.
	 * @param compressionLevel The Zip compression level
	 * @throws ConfigurationException If the current Zip compression level is
	 *         inconsistent.
	 */
	public void setCompressionLevel(final String compressionLevel) throws ConfigurationException {
		this.configuration.setCompressionLevel(compressionLevel);
	}

	/**
	 * Sets if the storage is compressed.
	 * @param isCompressed If the storage is compressed.
	 */
	public void setIsCompressed(final boolean isCompressed) {
		this.configuration.setIsCompressed(isCompressed);
	}

	/**
	 * Sets if the storage uses a full text index.
	 * @param isFullTextIndexed If the storage uses a full text index.
	 */
	public void setIsFTIndexed(final boolean isFullTextIndexed) {
		this.configuration.setIsFTIndexed(isFullTextIndexed);
	}

	/**
	 * Sets if the storage uses an index.
	 * @param isIndexed If the storage uses an index.
	 */
	public void setIsIndexed(final boolean isIndexed) {
		this.configuration.setIsIndexed(isIndexed);
	}

	/**
	 * Sets if the storage is withIdentifier.
	 * @param isWithIdentifier If the storage is withIdentifier.
	 */
	public void setIsWithIdentifier(final boolean isWithIdentifier) {
		this.configuration.setIsWithIdentifier(isWithIdentifier);
	}

	/**
	 * Sets if the storage is readable and writable.
	 * @param isReadWrite If the storage is readable and writable.
	 */
	public void setIsReadWrite(final boolean isReadWrite) {
		this.configuration.setIsReadWrite(isReadWrite);
	}

	/**
	 * Sets if the storage is readable and writable.
	 * @param mode The storage mode character.
	 */
	public void setIsReadWrite(final char mode) throws ConfigurationException {
		// Takes a single mode character, as in READ_ONLY_MODE_CHAR or READ_WRITE_MODE_CHAR. The
		// wrapped configuration decides which characters it accepts.
		this.configuration.setIsReadWrite(mode);
	}

	/**
	 * Sets the storage language.
	 * @param language The storage language.
	 */
	public void setLanguage(final String language) throws ConfigurationException {
		this.configuration.setLanguage(language);
	}

	/**
	 * Sets the number of nodes per page.
	 * @param nodesPerPage The number of nodes per page.
	 */
	public void setNodesPerPage(final int nodesPerPage) {
		this.configuration.setNodesPerPage(nodesPerPage);
	}
	
	/**
	 * Builds a user-readable string describing the current persistent storage
	 * configuration.
	 * @return A user-readable string describing the current persistent storage
	 *         configuration.
	 */
	@Override
	public String toString() {
		return this.configuration.toString();
	}

	/**
	 * Return true if this persistent storage configuration matches another
	 * persistent storage configuration.
	 * @param object The other persistent storage configuration.
	 * @return true if this persistent storage configuration matches the other
	 *         persistent storage configuration passed as argument.
	 */		
	@Override
	public boolean equals(final Object object) {
		if (object instanceof PersistentStorageConfiguration) {
			// Equality is the wrapped configurations' equality. Null or any other type gives
			// false.
			return this.configuration.equals(((PersistentStorageConfiguration) object).configuration);
		}
		return false;
	}

	/**
	 * Returns a hash code consistent with equals.
	 * @return The hash code of the wrapped configuration.
	 */
	@Override
	public int hashCode() {
		return this.configuration.hashCode();
	}

	public void write(final ByteBuffer buffer) throws UnsupportedEncodingException {
		// The byte layout written into the buffer is set by the wrapped configuration. This
		// wrapper adds nothing to it.
		this.configuration.write(buffer);	
	}
	
	public void addRevisionDefinition(String name, String type, String expr){
		// The three strings are forwarded as given; no check happens at this level.
		this.configuration.addRevisionDefinition(name, type, expr);
	}
	
	public List<RevisionDefinition> getRevisionDefinitions(){
		// Returns whatever list the wrapped configuration returns; this method makes no copy.
		return configuration.getRevisionDefinitions();
	}
}
