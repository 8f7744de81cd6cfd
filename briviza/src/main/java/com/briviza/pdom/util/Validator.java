/*
 * Static helpers for XML qualified names of the form prefix:localname: they split a name at its
 * first colon, join a prefix and local name, and check a name's shape and characters.
 * validateNamespacePrefix combines these checks and throws a DOMException, with a message from the
 * PDOMException locale formatter, at the first rule that fails. The two string helpers at the end
 * treat null and the empty string alike.
 */
package com.briviza.pdom.util;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.log.LocaleFormatter;

import javax.xml.XMLConstants;

import org.w3c.dom.DOMException;

/**
 * This class is used to validate the inputs and also to perform transformations on the inputs
 */
public class Validator {
    
	/**
	 * Any of these anywhere in a local name makes it invalid, including a space; the colon is not
	 * listed because it separates the prefix.
	 */
	public static final char[] invalidChars = new char[] {
		
		'{', '}',
		'~',
		'\'',
		'!', '@', '#', '$', '%', '^', '&', '*', '(', ')',
		'+',
		'=',
		'[', ']',
		'\\',
		'/',
		';',
		'`',
		'<', '>', ',', '"',			
		' '			
		
	};
    
    public Validator() {
        super();
    }

	public static final boolean isValidQualifiedName(String qualifiedName) {
		return isValidNamespaceLocalnameComposition(qualifiedName);
	}
	
	public static final boolean isValidNamespaceLocalnameComposition(String qualifiedName) {
		
		// True with no colon or exactly one: "a", "a:b" and ":b" pass, "a:b:c" fails.
		return 	(qualifiedName.indexOf(':') == INDEX_NOT_FOUND)																						/* Has no prefix */
				||																																	/* Or do ... */
				((qualifiedName.indexOf(':') != INDEX_NOT_FOUND) && (qualifiedName.substring(qualifiedName.indexOf(':') + 1).indexOf(':') == INDEX_NOT_FOUND))	/* Has only one prefix */
				;
		
	}
	/**
	 *  Checks that the sequence contains none of the invalid characters.
	 */
	public static final boolean isValidCharacterSequence(String sequence) {					

		final int c = invalidChars.length;
			
		// Scans once per listed character and stops at the first one found.
		for (int i = 0; i < c; i++) { if ((sequence.indexOf(invalidChars[i])) != INDEX_NOT_FOUND) { return false; } }
		
		return true;
		
	}
	
	public static final String getPrefixFromQualifiedName(String qualifiedName) {
		
		int colonIndex = qualifiedName.indexOf(':');
		
		// An unprefixed name yields EMPTY_PREFIX, which is null rather than an empty string; "a:b"
		// yields "a".
		if (colonIndex == INDEX_NOT_FOUND) {
			
			return EMPTY_PREFIX;
			
		}
		
		return qualifiedName.substring(0, colonIndex);
		
	}	
	
	public static final String getLocalNameFromQualifiedName(String qualifiedName) {
		
		int colonIndex = qualifiedName.indexOf(':');
		
		if (colonIndex == INDEX_NOT_FOUND) {
			
			return qualifiedName;
			
		}
		
		// Everything after the first colon: "a:b" gives "b".
		return qualifiedName.substring(colonIndex + 1);
		
	}	
	
	public static final String getQualifiedNameFromPrefixAndLocalName(String prefix, String localname) {

		// A null or empty prefix yields the bare local name, so no leading colon appears.
		return (prefix == null || prefix.length() == 0) ? localname : (prefix + ':' + localname);
		
	}

	public static final boolean isNamespaceUriEmpty(String namespaceUri) {
		return ((namespaceUri == null) || ("".equals(namespaceUri)));
	}

	/**
	 * Checks and throws exception if an attempt is made to use reserved namespace prefix.<br>
	 * "xmlns" and "xml" are reserved and can be used only for its corresponding ns uri.
	 * 
	 * @param namespaceUri
	 * @param qualifiedName
	 * @throws DOMException
	 */
	public static final void validateNamespacePrefix(String namespaceUri, String qualifiedName) throws DOMException {
		
		LocaleFormatter localeFormatter = PDOMException.getLocaleFormatter();
		
		// Matches only the whole name "xmlns", not a name that merely uses xmlns as prefix.
		if ("xmlns".equals(qualifiedName) && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceUri)) {

			String message = localeFormatter.format("The_qualified_name_element_prefix", new Object[] {namespaceUri});

			throw
				new DOMException(
						DOMException.NAMESPACE_ERR, 
						message
				);
			
		}
		
		if ("xml".equals(getPrefixFromQualifiedName(qualifiedName)) && !XMLConstants.XML_NS_URI.equals(namespaceUri)) {

			String message = localeFormatter.format("The_qualified_name_element_prefix_is_xml", new Object[] {namespaceUri});

			throw
				new DOMException(
						DOMException.NAMESPACE_ERR, 
						message
				);
			
		}
		
		// The prefix getter returns null for a name without a colon, so this rejects a null
		// namespace only for prefixed names: (null, "a:b") throws, (null, "b") passes.
		if (namespaceUri == null && getPrefixFromQualifiedName(qualifiedName) != null) {

			String message = localeFormatter.format("The_qualified_uri_is_null", new Object[] {qualifiedName});

			throw
				new DOMException(
						DOMException.NAMESPACE_ERR, 
						message
				);
			
		}
		
		checkIsValidNamespaceLocalnameComposition(qualifiedName);
		
		// Only the part after the first colon is checked for invalid characters; the prefix is
		// not.
		if (!isValidCharacterSequence(getLocalNameFromQualifiedName(qualifiedName))) {
			
			String message = localeFormatter.format("The_localname_character_sequence", new Object[] {qualifiedName});

			throw
				new DOMException(
						DOMException.INVALID_CHARACTER_ERR, 
						message
				);
			
		}
		
	}

	public static void checkIsValidNamespaceLocalnameComposition(String qualifiedName) {
		/*
		 *  Qualified name must contain only one colon
		 */
		if (!isValidNamespaceLocalnameComposition(qualifiedName)) {
			
			String message = PDOMException.getLocaleFormatter().format("Invalid_qualified_name_composition", new Object[] {qualifiedName});

			throw
				new DOMException(
						DOMException.NAMESPACE_ERR, 
						message
				);
			
		}
	}

	/**
	 * Null and the empty string count as equal: (null, "") is true, (null, "x") is false.
	 */
	public static boolean areEqualOrNull(String string1, String string2) {
		
		if (string1 == null) {
			
			return string2 == null || string2.length() == 0;
		}
		else if (string2 == null) {
			
			return string1.length() == 0;
		}
		
		return string1.equals(string2);
		
	}
	
	public static boolean isEmptyOrNull(String string) {

		return string == null || string.length() == 0;
	}
	
	private static final int INDEX_NOT_FOUND = -1;
	
	/**
	 * Null, so callers test for a missing prefix against null.
	 */
	public static final String EMPTY_PREFIX
			= null
			;	
	
}
