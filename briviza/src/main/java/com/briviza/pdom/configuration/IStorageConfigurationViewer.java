/*
 * Declares the read-only view of the storage settings, which is Clonable and which
 * IStorageConfigurationUpdater extends with its setters.
 */
package com.briviza.pdom.configuration;

import com.briviza.pdom.addons.revision.RevisionDefinition;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.ds.Clonable;

import java.util.List;

/**
 * Viewer for storage configuration
 * <p>Useful for external tools that needs configuration state</p>
 * <p>Storage configuration configures read/write stores state and logic</p>
 * <br/>
 * @see IStorageConfigurationUpdater
 */
public interface IStorageConfigurationViewer extends Clonable {
	public String getCharset();

	public int getNodesPerPage();

	public ECompressionLevel getCompressionLevel();

	/**
	 * Neither this nor isWithIdentifier has a setter in IStorageConfigurationUpdater.
	 */
	public boolean isCompressed();

	public ELanguage getLanguage();

	public boolean isIndexed();

	public boolean isFTIndexed();

	public boolean isWithIdentifier();

	public boolean getFTStemming();

	public int getFTWordMinSize();

	public int getFTWordMaxSize();

	public boolean getFTCaseSensitiveness();

	public boolean getFTDiacriticsSensitiveness();

	public List<String> getFTStopList();

	/**
	 * Read counterpart of addRevisionDefinition, which takes a key, a start tag and an end tag for
	 * each definition.
	 */
	public List<RevisionDefinition> getRevisionDefinitions();

	public boolean isSpecificRevisionsEnabled();

	public boolean isSTRIdIndexed();

	public int getSTRMaxAttributeValueLength();

	/**
	 * Gives the tokenizer as a class name string, while the runtime viewer gives a Class of
	 * ITokenizer.
	 */
	public String getFTTokenizerClassName();
}
