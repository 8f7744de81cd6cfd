package com.briviza.pdom.configuration.enums;

/**
 * An enumeration of the supported languages, for the full-text analysis and the log messages.
 */
public enum ELanguage {
	/** English */
	ENGLISH( "en" ),
	/** French */
	FRENCH( "fr" );

	/**
	 * Each language carries its ISO 639 code, which toEnum(String) matches, which is stored in the
	 * repository index and which names the Locale of the log messages bundle.
	 */
	private String	stringValue;

	/**
	 * Creates a language with the given string representation.
	 * 
	 * @param stringValue
	 *                { String } The string representation of the language.
	 */
	private ELanguage( String stringValue ) {
		this.stringValue = stringValue;
	}

	/**
	 * Converts the given string to its enum counterpart.
	 * 
	 * @param value
	 *                { String } The string to convert.
	 * @return { ELanguage } The enum counterpart to the given string.
	 */
	public static final ELanguage toEnum( String value ) {
		// Null or unknown codes fall back to ENGLISH.
		ELanguage ret = ENGLISH;
		if ( FRENCH.toString().equals( value ) ) {
			ret = FRENCH;
		}
		return ret;
	}

	/**
	 * Provides the string representation of this.
	 * 
	 * @return { String } The string representation of this.
	 */
	@Override
	public String toString() {
		return this.stringValue;
	}
}
