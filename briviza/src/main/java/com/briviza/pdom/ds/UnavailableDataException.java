/*
 * Usage-cause PDOMException, tied to a URI, for data that cannot be provided.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.net.URI;

public class UnavailableDataException extends PDOMException {

	public UnavailableDataException(URI uri, String message) {
		super(uri, ExceptionSource.CAUSE.USAGE, message );
	}
	
}
