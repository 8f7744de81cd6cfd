package com.briviza.pdom.configuration.enums;

/**
 * An enumeration of the possible log levels.
 */
public enum ELogLevel {
	/** All messages */
	ALL( "ALL", 0 ),
	/** TRACE messages */
	TRACE( "TRACE", 1 ),
	/** DEBUG messages */
	DEBUG( "DEBUG", 2 ),
	/** INFO messages */
	INFO( "INFO", 3 ),
	/** WARNING messages */
	WARN( "WARN", 4 ),
	/** ERROR messages */
	ERROR( "ERROR", 5 ),
	/** FATAL messages */
	FATAL( "FATAL", 6 ),
	/** No messages */
	OFF( "OFF", 7 );

	/**
	 * Levels are numbered from 0 (ALL) to 7 (OFF) in declaration order, and toEnum(int) relies on
	 * the numbers being distinct.
	 */
	private String	stringValue;
	private int		intValue;

	/**
	 * Creates an enumeration with the given string representation and integer representation.
	 * 
	 * @param stringValue
	 *                { String } The string representation of the level.
	 * @param intValue
	 *                { int } The integer representation of the level.
	 */
	private ELogLevel( String stringValue, int intValue ) {
		this.stringValue = stringValue;
		this.intValue = intValue;
	}

	/**
	 * Converts the given string to the appropriate enumeration.
	 * 
	 * @param value
	 *                { String } The string to convert.
	 * @return { ELogLevel } The enumeration counterpart of the given string.
	 */
	public static final ELogLevel toEnum( String value ) {
		// Null, unknown or differently cased names such as "warn" fall back to ALL, the most
		// permissive level, not to OFF.
		ELogLevel ret = ALL;
		if ( TRACE.toString().equals( value ) ) {
			ret = TRACE;
		}
		else if ( DEBUG.toString().equals( value ) ) {
			ret = DEBUG;
		}
		else if ( INFO.toString().equals( value ) ) {
			ret = INFO;
		}
		else if ( WARN.toString().equals( value ) ) {
			ret = WARN;
		}
		else if ( ERROR.toString().equals( value ) ) {
			ret = ERROR;
		}
		else if ( FATAL.toString().equals( value ) ) {
			ret = FATAL;
		}
		else if ( OFF.toString().equals( value ) ) {
			ret = OFF;
		}
		return ret;
	}

	/**
	 * Converts the given integer to the appropriate enumeration.
	 * 
	 * @param value
	 *                { int } The integer to convert.
	 * @return { ELogLevel } The enumeration counterpart of the given integer.
	 */
	public static final ELogLevel toEnum( int value ) {
		// Anything outside 1 to 7, for example -1 or 8, yields ALL, which is also the result for 0
		// itself.
		ELogLevel ret = ALL;
		if ( TRACE.toInt() == value ) {
			ret = TRACE;
		}
		else if ( DEBUG.toInt() == value ) {
			ret = DEBUG;
		}
		else if ( INFO.toInt() == value ) {
			ret = INFO;
		}
		else if ( WARN.toInt() == value ) {
			ret = WARN;
		}
		else if ( ERROR.toInt() == value ) {
			ret = ERROR;
		}
		else if ( FATAL.toInt() == value ) {
			ret = FATAL;
		}
		else if ( OFF.toInt() == value ) {
			ret = OFF;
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
		// toEnum(String) matches this string, so it must stay equal to the declared text for names
		// to round-trip.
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
