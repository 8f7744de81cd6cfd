package com.briviza.pdom;

import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;
import com.briviza.pdom.log.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.logging.impl.Jdk14Logger;

/**
 * All non DOM (W3c interface) exceptions thrown by PDOM packages, implementations and main interfaces inherit this class.
 * 
 */
public class PDOMException extends Exception implements ExceptionSource, FunctionalCause
{

	/**
	 * If true, exceptions built with a cause are logged
	 */
	static public boolean DEV_LOG_EXCEPTIONS = true;

	/*
	 * Use this logger when you need/want to log.
	 */
	private static LocalizedLogger logger;

	/*
	 * Use this formatter to format messages (add arguments to the message)
	 */
	private static LocaleFormatter formatter;

	/*
	 * Initialize logger and formatter to default values. Called when a getter method finds them missing. Logger initialized with ConfigurationFactory
	 * default values, falls back to a Jdk14Logger if the logger cannot be built.
	 */
	public static void initLog()
	{
		// The formatter is set up first because both logger branches below wrap it. Each part is
		// built only while still null, so a formatter or logger already supplied through a viewer
		// is kept.
		if (formatter == null)
			formatter = new LocaleFormatter(new Locale(ConfigurationFactory.LOG_LANGUAGE_DEFAULT_VALUE.toString()));
		if (logger == null)
			try
			{
				logger = new LocalizedLogger(LoggerFactory.newLog(ConfigurationFactory.LOG_LEVEL_DEFAULT_VALUE, PDOMException.class.toString()), formatter);
			}
			catch (ConfigurationException e)
			{
				final Jdk14Logger log2 = new Jdk14Logger(PDOMException.class.toString());
				// The class's own logger could not be built, so the failure is reported through
				// the JDK anonymous logger before the fallback logger is used.
				Logger.getAnonymousLogger().severe(
						"Could not build logger (" + e.getMessage() + ") : " + getStackTraceString(e) + "\nUsing a " + Jdk14Logger.class.toString()
								+ " logger. ");
				logger = new LocalizedLogger(log2, formatter);
			}
	}

	/*
	 * Initialize logger and formatter from another runtime configuration viewer
	 */
	public static void initLog(IRuntimeConfigurationViewer viewer)
	{
		// Both parts are replaced unconditionally. The viewer must not be null.
		formatter = viewer.getLocaleFormatter();
		logger = viewer.getLocalizedLogger();
	}

	public static LocalizedLogger getLocalizedLogger()
	{
		if (logger == null)
			initLog();
		return logger;
	}

	public static LocaleFormatter getLocaleFormatter()
	{
		if (formatter == null)
			initLog();
		return formatter;
	}

	private final CAUSE cause;
	private final FUNCTIONAL_CAUSE functionalCause;
	private final URI pdomUri;

	public PDOMException(URI pdomUri, CAUSE cause, String message)
	{
		this(pdomUri, cause, null, message, null);
	}

	public PDOMException(CAUSE cause, String message)
	{
		this(null, cause, message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public PDOMException(URI pdomUri, CAUSE cause, FUNCTIONAL_CAUSE functionalCause, String message, Throwable e)
	{
		super(message, e);
		this.pdomUri = pdomUri;
		this.cause = cause;
		this.functionalCause = functionalCause;
		// The flag is read when the exception is built, so changing it affects only exceptions
		// built afterwards. Only exceptions carrying a throwable are logged, and they are logged
		// even if the caller later catches them.
		if (DEV_LOG_EXCEPTIONS)
		{
			if (logger == null)
				initLog();
			if (null != e)
			{
				// Without this branch, a throwable with no message would log "(null)" after the
				// message.
				if (e.getMessage() == null)
					logger.error(message + "\n" + getStackTraceString(e));
				else
					logger.error(message + "(" + e.getMessage() + ")\n" + getStackTraceString(e));
			}
		}
	}

	/**
	 * @param cause
	 * @param message
	 * @param e
	 */
	public PDOMException(CAUSE cause, String message, Throwable e)
	{
		this(null, cause, null, message, e);
	}

	/**
	 * @param pdomUri
	 * @param message
	 * @param e
	 */
	public PDOMException(URI pdomUri, CAUSE cause, String message, Throwable e)
	{
		this(pdomUri, cause, null, message, e);
	}

	/**
	 * @param message
	 */
	public PDOMException(URI pdomUri, CAUSE cause, FUNCTIONAL_CAUSE functionalCause, String message)
	{
		this(pdomUri, cause, functionalCause, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public final ExceptionSource.CAUSE getPdomCause()
	{
		return cause;
	}

	/**
	 * {@inheritDoc}
	 */
	public final URI getPdomUri()
	{
		return pdomUri;
	}

	@Override
	public final String toString()
	{
		// With cause PERSISTENCY and a URI this gives "PERSISTENCY <uri> <class name>: <message>".
		// Without a URI that part is dropped.
		if (pdomUri != null)
			return cause + " " + pdomUri.toString() + " " + super.toString();
		else
			return cause + " " + super.toString();
	}

	/**
	 * @param e
	 * @return the printed stack trace of the given throwable
	 */
	static public String getStackTraceString(Throwable e)
	{
		// e must not be null. The full trace, including any cause chain, is captured as
		// printStackTrace prints it.
		final StringWriter ww = new StringWriter();
		final PrintWriter ww2 = new PrintWriter(ww);
		e.printStackTrace(ww2);
		return ww.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.FunctionalCause#getFunctionalCause()
	 */
	public FUNCTIONAL_CAUSE getFunctionalCause()
	{
		return functionalCause;
	}

}
