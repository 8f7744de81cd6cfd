/*
 * Declares the write side of the storage settings read through IStorageConfigurationViewer,
 * grouped into body storage, text search, full-text search, revisions, structural search and
 * tokenizer. Four methods declare PDOMException: addRevisionDefinition and the three that take an
 * InputStream.
 */
package com.briviza.pdom.configuration;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;

import java.io.InputStream;

/**
 * Updater for {@link IStorageConfigurationViewer}
 */
public interface IStorageConfigurationUpdater extends
		IStorageConfigurationViewer {

	// modifiers for body storage
	void setCharset(String charset);

	void setNodesPerPage(int pNodesPerPage);

	void setCompressionLevel(ECompressionLevel level);

	// modifiers for text search
	void setLanguage(ELanguage mLanguage);

	void setIndexed(boolean pIndexed);

	// modifiers for full-text search
	void setFTIndexed(boolean indexed);

	void setFTStemming(boolean stemming);

	void setFTWordMinSize(int minWordSize);

	void setFTWordMaxSize(int maxWordSize);

	void setFTCaseSensitiveness(boolean caseSensitiveWords);

	void setFTDiacriticsSensitiveness(boolean diacriticsSensitiveWords);

	/**
	 * Takes the stop list as a stream, while the viewer returns it as a List of String.
	 */
	void setFTStopList(InputStream mStopListInputStream) throws PDOMException;

	// modifiers for revision support
	void addRevisionDefinition(String revisionKey, String startTag, String endTag)
			throws PDOMException;

	void setSpecificRevisionsEnabled(boolean enabled);

	// modifiers for structural search
	void setSTRIdIndexed(boolean isIdIndexed);

	/**
	 * Neither this nor the attribute value sensitiveness setter below has a matching getter in the
	 * viewer.
	 */
	void setSTRExclusions(InputStream inputStream) throws PDOMException;

	void setSTRAttributeValueCaseSensitiveness(
			InputStream attrValueSensitiveness) throws PDOMException;

	void setSTRMaxAttributeValueLength(int pMaxAttributeValueLength);

	//modifiers for tokenizer
	void setFTTokenizerClassName(String className);
}
