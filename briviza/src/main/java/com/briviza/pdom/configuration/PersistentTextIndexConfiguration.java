package com.briviza.pdom.configuration;

import java.util.List;

/**
 * Configuration that can be saved and retrieved in a storage.
 */
public class PersistentTextIndexConfiguration {

	/**
	 * The current text index configuration.
	 */
	private TextIndexConfiguration mTextIndexConfiguration;

	/**
	 * Constructor used to encapsulate an existing text index configuration.
	 * @param textIndexConfiguration The text index configuration to encapsulate.
	 */
	public PersistentTextIndexConfiguration(final TextIndexConfiguration textIndexConfiguration) {
		// Holds the given object, not a copy. Every setter below changes that same text index
		// configuration, so any other holder of it sees the change.
		mTextIndexConfiguration = textIndexConfiguration;
	}

	/**
	 * Returns the character case sensitiveness used for text extraction.
	 * @return Characters case sensitiveness used for text extraction.
	 */
	public boolean getCaseSensitiveness() {
		return mTextIndexConfiguration.getCaseSensitiveness();
	}
	
	/**
	 * Returns the diacritics sensitiveness used for text extraction.
	 * @return Diacritics sensitiveness used for text extraction.
	 */
	public boolean getDiacriticsSensitiveness() {
		return mTextIndexConfiguration.getDiacriticsSensitiveness();
	}

	/**
	 * Returns the index directory suffix.
	 * @return The index directory suffix.
	 */
	public String getIndexDirectorySuffix() {
		return mTextIndexConfiguration.getIndexDirectorySuffix();
	}

	/**
	 * Returns the language used for text analysis.
	 * @return The language used for text analysis.
	 */
	public String getLanguage() {
		return mTextIndexConfiguration.getLanguage();
	}

	/**
	 * Returns true if stemming is enabled.
	 * @return True if stemming is enabled.
	 */
	public boolean getStemming() {
		return mTextIndexConfiguration.getStemming();
	}

	/**
	 * Returns The list of words that should be ignored during text analysis.
	 * @return The list of words that should be ignored during text analysis.
	 */
	public List getStopList() throws ConfigurationException {
		// Raw List. The element type is not fixed at this level and comes from the wrapped
		// configuration.
		return mTextIndexConfiguration.getStopList();
	}

	/**
	 * Returns the maximum size of words kept for text analysis.
	 * @return The maximum size of words kept for text analysis.
	 */
	public int getWordMaxSize() {
		return mTextIndexConfiguration.getWordMaxSize();
	}

	/**
	 * Returns The minimum size of words kept for text analysis.
	 * @return The minimum size of words kept for text analysis.
	 */
	public int getWordMinSize() {
		return mTextIndexConfiguration.getWordMinSize();
	}

	/**
	 * Returns The regular expression describing a word.
	 * @return The regular expression describing a word.
	 */
	public String getWordRegex() {
		return mTextIndexConfiguration.getWordRegex();
	}

	/**
	 * Sets the character case sensitiveness used for text extraction.
	 * @param caseSensitiveness The new characters case sensitiveness.
	 */
	public void setCaseSensitiveness(final boolean caseSensitiveness) {
		// Case and diacritics sensitiveness are independent flags, each forwarded as given.
		mTextIndexConfiguration.setCaseSensitiveness(caseSensitiveness);
	}

	/**
	 * Sets the diacritics sensitiveness used for text extraction.
	 * @param diacriticsSensitiveness The new diacritics sensitiveness.
	 */
	public void setDiacriticsSensitiveness(final boolean diacriticsSensitiveness) {
		mTextIndexConfiguration.setDiacriticsSensitiveness(diacriticsSensitiveness);
	}

	/**
	 * Sets the index directory suffix.
	 * @param indexDirectorySuffix The new index directory suffix.
	 */
	public void setIndexDirectorySuffix(final String indexDirectorySuffix) {
		mTextIndexConfiguration.setIndexDirectorySuffix(indexDirectorySuffix);
	}

	/**
	 * Sets the language used for text analysis.
	 * @param language The new language.
	 */
	public void setLanguage(final String language) {
		mTextIndexConfiguration.setLanguage(language);
	}

	/**
	 * Sets whether the stemming is enabled.
	 * @param stemming True if stemming is enabled.
	 */
	@Deprecated
	public void setStemming(final boolean stemming) {
		// Deprecated, but it still forwards the value, so calling it still changes the wrapped
		// configuration.
		mTextIndexConfiguration.setStemming(stemming);
	}

	/**
	 * Sets The list of words that should be ignored during text analysis.
	 * @param stopList The new list of words that should be ignored during text analysis.
	 */
	public void setStopList(final List stopList) {
		// The list reference is forwarded as given. Whether it is copied depends on the wrapped
		// configuration.
		mTextIndexConfiguration.setStopList(stopList);
	}

	/**
	 * Sets the maximum size of words kept for text analysis.
	 * @param wordMaxSize The new maximum size of words kept for text analysis.
	 */
	public void setWordMaxSize(final int wordMaxSize) {
		// No check here that the maximum stays at or above the word minimum size.
		mTextIndexConfiguration.setWordMaxSize(wordMaxSize);
	}

	/**
	 * Sets the minimum size of words kept for text analysis.
	 * @param wordMinSize The new minimum size of words kept for text analysis.
	 */
	public void setWordMinSize(final int wordMinSize) {
		// No check here that the minimum stays at or below the word maximum size.
		mTextIndexConfiguration.setWordMinSize(wordMinSize);
	}

	/**
	 * Sets The regular expression describing a word.
	 * @param wordRegex The new regular expression describing a word.
	 */
	public void setWordRegex(final String wordRegex) {
		// The expression is forwarded as a string and is not compiled or validated here.
		mTextIndexConfiguration.setWordRegex(wordRegex);
	}	

	/**
	 * Builds a user-readable string describing the current text index configuration.
	 * @return A user-readable string describing the current text index configuration.
	 */
	@Override
	public String toString() {
		return mTextIndexConfiguration.toString();
	}

	/**
	 * Return true if this text index configuration matches another text index configuration.
	 * @param object The other text index configuration.
	 * @return true if this text index configuration matches the other
	 *         text index configuration passed as argument.
	 */		
	@Override
	public boolean equals(final Object object) {
		if (object instanceof PersistentTextIndexConfiguration) {
			// Equality is the wrapped configurations' equality. Null or any other type gives
			// false.
			return mTextIndexConfiguration.equals(((PersistentTextIndexConfiguration) object).mTextIndexConfiguration);
		}
		return false;
	}

	/**
	 * Returns a hash code consistent with {@link #equals(Object)}.
	 * @return The hash code of the wrapped text index configuration.
	 */
	@Override
	public int hashCode() {
		return mTextIndexConfiguration.hashCode();
	}
}
