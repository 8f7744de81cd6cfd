package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.net.URI;

public final class StatusException extends PDOMException {
	private final Status status;
	
	public StatusException(final URI uri, final Status status, final String message) {
		// cause is null
		super(uri, ExceptionSource.CAUSE.PERSISTENCY , message);
		// the exception holds a copy of the status value
		this.status = new Status(status.getValue());
	}
	
	public Status getStatus() {
		return status;
	}
}
