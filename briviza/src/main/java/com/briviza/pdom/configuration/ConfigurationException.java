package com.briviza.pdom.configuration;

import com.briviza.pdom.log.LocaleFormatter;

/**
 * Exception thrown when an error occurs during the configuration instantiation
 * or while loading an existing PDOM instance.
 */
public class ConfigurationException extends Exception {

	/**
	 * Constructor for exception
	 */
	public ConfigurationException(String pMessage,
			Throwable pThrowable) {
		super(pMessage, pThrowable);
	}

	/**
	 * Constructor for exception
	 */
	public ConfigurationException(String pMessage) {
		super(pMessage);
	}

	/** Related message arguments to set up the message. */
	private String[] messageArguments = null;

	/** Unique key to set up the message. */
	private String messageKey = null;

	/** Message built by the formatter. */
	private String formattedMessage;

	/**
	 * Constructor for exception with internal message arguments.
	 *
	 * @param pMessageKey is the message to format.
	 * @param pMessageArguments are the exception arguments.
	 */
	public ConfigurationException(String pMessageKey, String[] pMessageArguments) {
		// No message reaches the superclass, so getMessage returns null until format has run.
		messageKey = pMessageKey;
		messageArguments = pMessageArguments;
	}

	/** Formats the message key and arguments with the given formatter. */
	public void format(LocaleFormatter pFormatter) {

		// Updates the message with the formatter instance.
		formattedMessage = pFormatter.format(messageKey, messageArguments);

		// Clears the arguments to avoid upcoming format calls.
		messageArguments = null;

		// Clears the message keys.
		messageKey = null;
	}

	/** Tells whether there are no message arguments left to format. */
	public boolean isFormatted() {
		// Also true for exceptions built from a plain message, and for a key built with null
		// arguments, since neither sets messageArguments.
		return (messageArguments == null);
	}

	/** {@inheritDoc} */
	@Override
	public String getMessage() {

		// If message has been formatted then gets it.
		if (formattedMessage != null) {
			return formattedMessage;
		}

		// Reached before format, and always for the message-based constructors.
		return super.getMessage();
	}
}
