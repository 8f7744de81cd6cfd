package com.briviza.pdom;

/**
 * Thrown when a long action (parse, defragmentation...) stops because its progress listener requested a cancel.
 * Unchecked, and not a PDOMException, so it goes through the PDOMException handlers up to the caller.
 */
@SuppressWarnings("serial")
public class CanceledActionException extends RuntimeException {

	public CanceledActionException(final String message) {
		super(message);
	}

}
