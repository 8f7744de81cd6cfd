package com.briviza.query;

/**
 * Thrown by the query helper when a query cannot be answered.
 */
public class XMLQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLQueryException(String message) {
		super(message);
	}

	public XMLQueryException(Throwable cause) {
		super(cause);
	}

	public XMLQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
