package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class StringUtils {

	public static final String ANY_CHARACTER_REGEXP = ".";

	public static final String ANY_CHARACTER_SET_REGEXP = ANY_CHARACTER_REGEXP + "*";
	
	/**
	 * Converts a String representing a PDOM pattern string into a regular expression <code>Pattern</code> instance.
	 * @param string The argument <code>String</code> to convert.
	 * @return A <code>Pattern</code> instance that corresponds to the given argument <code>String</code> pattern.
	 */
	public static final Pattern convertStringToPattern(String string) throws PDOMException {
		
		// The pattern is split on a literal backslash. Each slice after the first starts with the
		// escaped character, which stays escaped; the rest of the slice gets wildcard conversion.
		// For example, a\*b* becomes a\*b.*.
		String[] splitSlices = string.split(Pattern.quote("\\").toString());
		StringBuilder regexp = new StringBuilder(replaceWildcards(splitSlices[0]));
		for (int index = 1; index < splitSlices.length; index++) {
			if (splitSlices[index].isEmpty()) {
				regexp.append("\\\\");
				regexp.append(replaceWildcards(splitSlices[++index]));
				continue;
			}
			regexp.append("\\" + splitSlices[index].substring(0, 1));
			regexp.append(replaceWildcards(splitSlices[index].substring(1)));
		}
		
		Pattern pattern = null;
		try {
			pattern = Pattern.compile(regexp.toString());
			
		} catch (PatternSyntaxException e) {
		
			throw new PDOMException(
					ExceptionSource.CAUSE.USAGE,
					e.getMessage(),
					e
				);
			
		}
		
		return pattern;
		
	}

	/**
	 * These characters are escaped so they match literally in the resulting regex.
	 */
	private static final String[] ESCAPED_CHARACTERS = { "[", "]", "(", ")", "{", "}", "$", "^", "|", "+" };

	private static final String replaceWildcards(String string) {
		
		// ? matches one character and * matches any run. The replacements contain none of the
		// escaped characters, so the loop below leaves them untouched.
		string = string.replace(".", "\\.").replace("?", ANY_CHARACTER_REGEXP).replace("*", ANY_CHARACTER_SET_REGEXP);

		/*
		 * For now we do not support sending intrinsic pattern as available in Java regular expressions
		 */
		for (String escapedCharacter : ESCAPED_CHARACTERS) {
			
			string = string.replace(escapedCharacter, "\\" + escapedCharacter);
			
		}
		
		return string;
	}

}
