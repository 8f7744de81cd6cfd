package com.briviza.pdom.log;

import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.enums.ELogLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * This is a facade class that wraps the apache.commons.logging library. External classes can create an instance of
 * the commons logger and access special features, too.
 */
public final class LoggerFactory extends LogFactory {
	
	
	/** Inner apache.commons.logging factory. */
	private static LogFactory mLogFactory;
	/**
	 * Use this method to get an instance of the commons logging library. First
	 * time called it starts up the logger factory.
	 * @param logLevel the level required or desired for the logging
	 * @param loggerKey the key used to reference this logger
	 * @return the required Log instance
	 */
	public static Log newLog(final ELogLevel logLevel, final String loggerKey) throws ConfigurationException {
		if (mLogFactory == null) {
			setFactory();
		}
		return newLog(logLevel, mLogFactory.getInstance(loggerKey));
	}

	/**
	 * Gives the required level to a log of one of the commons logging types (a JDK, simple or Log4J log).
	 * @param logLevel the level required or desired for the logging
	 * @param log the log, as built by this factory or given by the caller
	 * @return the given log
	 * @throws ConfigurationException if the level cannot be set on this type of log
	 */
	public static Log newLog(final ELogLevel logLevel, final Log log) throws ConfigurationException {
		// gives a level of logger to log
		Object logInstance = log;
		String logType = (logInstance.getClass()).getName();

		// instanceof, so that the JDK logs built by newJdkLogger are recognized too
		if (logInstance instanceof Jdk14Logger) {
			Logger logger = ((Jdk14Logger) logInstance).getLogger();
			switch (logLevel) {
			case TRACE:
				logger.setLevel(Level.FINEST);
				break;
			case DEBUG:
				logger.setLevel(Level.FINE);
				break;
			case INFO:
				logger.setLevel(Level.INFO);
				break;
			case WARN:
				logger.setLevel(Level.WARNING);
				break;
			case ERROR:
				logger.setLevel(Level.SEVERE);
				break;
			case FATAL:
				logger.setLevel(Level.SEVERE);
				break;
			case ALL:
				logger.setLevel(Level.ALL);
				break;
			case OFF:
				logger.setLevel(Level.OFF);
				break;
			}

		} else if (SimpleLog.class.getName().equals(logType)) {
			SimpleLog simpleLog = (SimpleLog) logInstance;
			simpleLog.setLevel(logLevel.toInt());

		} else if ("org.apache.commons.logging.impl.Log4JLogger".equals(logType)) {
			// Log4J logger here
			switch (logLevel) {
			case TRACE:
				setLog4JLevel(logInstance, "DEBUG");
				break;
			case DEBUG:
				setLog4JLevel(logInstance, "DEBUG");
				break;
			case INFO:
				setLog4JLevel(logInstance, "INFO");
				break;
			case WARN:
				setLog4JLevel(logInstance, "WARN");
				break;
			case ERROR:
				setLog4JLevel(logInstance, "ERROR");
				break;
			case FATAL:
				setLog4JLevel(logInstance, "FATAL");
				break;
			case ALL:
				setLog4JLevel(logInstance, "ALL");
				break;
			case OFF:
				setLog4JLevel(logInstance, "OFF");
				break;
			}

		} else {
			throw new ConfigurationException(
					"Could not recognize logging class "
							+ logType + " : log level can not be set to "
							+ logLevel);
		}

		return log;
	}

	/*************************************************************************
	 * ATTRIBUTES. The below abstract methods have no meaning and are not
	 * implemented. They do nothing or return null*
	 ************************************************************************/
	@Deprecated
	public Object getAttribute(String name) {
		return null;
	}

	@Deprecated
	public String[] getAttributeNames() {
		return null;
	}
	
	@Deprecated
	public void release() {
	}

	@Deprecated
	public void removeAttribute(String name) {
	}

	@Deprecated
	public void setAttribute(String name, Object value) {
	}

	/*************************************************************************
	 * LOCAL METHODS.
	 *************************************************************************/
	private static void setFactory() throws LogConfigurationException {

		mLogFactory = LogFactory.newFactory(
				"org.apache.commons.logging.impl.LogFactoryImpl",
				Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Not implemented: always returns <code>null</code>.
	 * 
	 * @param theclass
	 *            the class the log would be associated with
	 * @return <code>null</code>
	 */
	
	@Deprecated
	public Log getInstance(Class theclass) throws LogConfigurationException {
		return null;
	}

	/**
	 * Not implemented: always returns <code>null</code>.
	 * 
	 * @param logName
	 *            the name of the log
	 * @return <code>null</code>
	 * @throws LogConfigurationException
	 */
	@Deprecated
	public Log getInstance(String logName) throws LogConfigurationException {
		return null;
	}

	public static Log newJdkLogger(Object logger){
		return new JDKLogger(logger);	
	}
	
	public static Log newLog4JLogger(Object log4jLogger) throws ConfigurationException{
		try {
			return (Log) Class.forName("org.apache.commons.logging.impl.Log4JLogger").getConstructor(Class.forName("org.apache.log4j.Logger")).newInstance(log4jLogger);
		} catch (Exception ex) {
			throw new ConfigurationException("Could not get the log4j logger", ex);
		}	
	}


	private static void setLog4JLevel(Object logInstance, String level) throws ConfigurationException {
		try {
			Object log4jLogger = logInstance.getClass().getMethod("getLogger").invoke(logInstance);
			log4jLogger.getClass().getMethod("setLevel", Class.forName("org.apache.log4j.Level")).invoke(log4jLogger, Class.forName("org.apache.log4j.Level").getField(level).get(null));
		}catch (Exception ex) {
			throw new ConfigurationException("Could not set the Log4J level "+level+" on the log4J logger " + logInstance, ex);
		}
	}

	private static class JDKLogger extends Jdk14Logger implements Log {
		public JDKLogger(Object logger){
			super(((Logger) logger).getName() != null ? ((Logger) logger).getName() : LoggerFactory.class.getName());
			this.logger = (Logger) logger;
		}
	}

}
