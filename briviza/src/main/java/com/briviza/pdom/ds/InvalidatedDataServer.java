/*
 * Rejects all data access for a pdom: every operation, including opening, closing, probing whether
 * it is open and marking components dirty or clean, throws UnavailableDataException with the
 * context's URI and a "reserved" message. The constructor gives the base class its own handler
 * that throws the same way, so status changes made through the base class fail too.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.RuntimeConfiguration;

import java.net.URI;

final public class InvalidatedDataServer extends DataServer implements StatusHandler {

	final private URI uri;
	
	InvalidatedDataServer(final Context context,final StatusHandler statusHandler,
			final RuntimeConfiguration runtime) throws ConfigurationException {
		// Both callbacks of this handler throw, so the base class can never record a status
		// change.
		super(context,new StatusHandler() {
			@Override public void setDirty(final Object component) {
				throw new UnavailableDataException(context.getUri(),
						"The pdom is reserved. ");
			}
			@Override public void setClean(final Object component) {
				throw new UnavailableDataException(context.getUri(),
						"The pdom is reserved. ");
			}
		});
		// The URI is kept so that every later throw can name the pdom.
		uri = context.getUri();
	}

	@Override
	public void checkAvailability() throws UnavailableDataException {
		throw new UnavailableDataException(uri,
				"The pdom is reserved. ");
	}
	
	@Override
	public void setDirty(final Object component)
	{
		throw new UnavailableDataException(uri,"The pdom is reserved. ");
	}
	
	@Override
	public void setClean(final Object component)
	{
		throw new UnavailableDataException(uri,"The pdom is reserved. ");
	}

	public void open()
	{
		throw new UnavailableDataException(uri,"The pdom is reserved. ");
	}

	/**
	 * Throws rather than returning false, so even a state check fails.
	 */
	@Override
	public boolean isOpen()
	{
		throw new UnavailableDataException(uri,"The pdom is reserved. ");
	}

	@Override
	public void close()
	{
		throw new UnavailableDataException(uri,"The pdom is reserved. ");
	}
}
