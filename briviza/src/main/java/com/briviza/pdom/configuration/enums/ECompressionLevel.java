package com.briviza.pdom.configuration.enums;

import java.util.zip.Deflater;

/**
 * An enumeration of the possible compression levels.
 */
public enum ECompressionLevel {
	/** "default" compression (implementation defined) */
	DEFAULT_COMPRESSION( "DEFAULT_COMPRESSION", Deflater.DEFAULT_COMPRESSION ),
	/** "no" compression */
	NO_COMPRESSION( "NO_COMPRESSION", Deflater.NO_COMPRESSION ),
	/** "best speed" compression (though likely to be the worst compression) */
	BEST_SPEED( "BEST_SPEED", Deflater.BEST_SPEED ),
	/** "best compression" compression (though likely to be the slowest) */
	BEST_COMPRESSION( "BEST_COMPRESSION", Deflater.BEST_COMPRESSION );

	/**
	 * Each level carries the name that toEnum(String) matches and the Deflater level that
	 * toEnum(int) matches.
	 */
	private String	stringValue;
	private int		intValue;

	/**
	 * Creates a compression level with the given string representation and
	 * integer representation.
	 * 
	 * @param stringValue
	 *                { String } The string representation of the level.
	 * @param intValue
	 *                { int } The integer representation of the level.
	 */
	private ECompressionLevel( String stringValue, int intValue ) {
		this.stringValue = stringValue;
		this.intValue = intValue;
	}

	/**
	 * Converts the given string to its enum counterpart.
	 * 
	 * @param value
	 *                { String } The string to convert.
	 * @return { ECompressionLevel } The enum counterpart to the given string.
	 */
	public static final ECompressionLevel toEnum( String value ) {
		// Matching is exact and case-sensitive against toString(), so null, "best_speed" or any
		// unknown name falls back to DEFAULT_COMPRESSION rather than failing.
		ECompressionLevel ret = DEFAULT_COMPRESSION;
		if ( NO_COMPRESSION.toString().equals( value ) ) {
			ret = NO_COMPRESSION;
		}
		else if ( BEST_SPEED.toString().equals( value ) ) {
			ret = BEST_SPEED;
		}
		else if ( BEST_COMPRESSION.toString().equals( value ) ) {
			ret = BEST_COMPRESSION;
		}
		return ret;
	}

	/**
	 * Converts the given integer to its enum counterpart.
	 * 
	 * @param value
	 *                { int } The integer to convert.
	 * @return { ECompressionLevel } The enum counterpart to the given integer.
	 */
	public static final ECompressionLevel toEnum( int value ) {
		// Only 0, 1 and 9 select a specific level. Every other int, including Deflater levels 2 to
		// 8 such as 5, yields DEFAULT_COMPRESSION.
		ECompressionLevel ret = DEFAULT_COMPRESSION;
		if ( NO_COMPRESSION.toInt() == value ) {
			ret = NO_COMPRESSION;
		}
		else if ( BEST_SPEED.toInt() == value ) {
			ret = BEST_SPEED;
		}
		else if ( BEST_COMPRESSION.toInt() == value ) {
			ret = BEST_COMPRESSION;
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
		// toEnum(String) compares against this value, so changing a string here changes which
		// inputs parse.
		return this.stringValue;
	}

	/**
	 * Provides the integer representation of this.
	 * 
	 * @return { int } The integer representation of this.
	 */
	public int toInt() {
		return this.intValue;
	}
}
