package com.briviza.pdom.configuration;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.PdomAnalyzerFactory;
import com.briviza.analysis.tokenizer.ITokenizer;
import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;
import com.briviza.pdom.log.LoggerFactory;

import java.util.Collections;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * Runtime configuration of the library
 */
public final class RuntimeConfiguration implements
		IRuntimeConfigurationUpdater {

	/** is repository in read/write mode ? **/
	private boolean mIsReadWrite;

	/** is repository thread safe ? **/
	private boolean mIsThreadSafe;

	/** repository cache size in pages **/
	private int mCacheSize;

	/** default text analyzer **/
	private PdomAnalyzer mTextAnalyzer;

	/** logger **/
	private String mLoggerName;
	private String mLoggerType;
	private ELogLevel mLogLevel;
	private ELanguage mLogLanguage;
	private LocaleFormatter mLocaleFormatter;
	/**
	 * The log given to setLogger, or null. It takes the configured level, and is kept when the
	 * level, type or language changes.
	 */
	private Log mLog;
	/** Rebuilt from level, log (or name) and formatter by setLogLevel, setLoggerType and setLogger. */
	private LocalizedLogger mLocalizedLogger;

	/** ftTokenizerClass class **/
	private Class<ITokenizer> mFTTokenizerClass;
	
	/** optimization strategy **/
	private EOptimisationStrategy mConfigurationProfile;

	/**
	 * default constructor with profile {@link EOptimisationStrategy#SPEED} 
	 */
	RuntimeConfiguration() {
		// The profile must be set before init, because init reads the cache size from it.
		mConfigurationProfile = EOptimisationStrategy.SPEED;
		init();
	}

	/**
	 * constructor
	 * 
	 * @param pConfigurationProfile
	 *            configuration profile
	 */
	public RuntimeConfiguration(final EOptimisationStrategy pConfigurationProfile) {
		// A null profile falls back to SPEED, so init never dereferences null.
		if ( pConfigurationProfile == null ) {
			mConfigurationProfile = EOptimisationStrategy.SPEED;
		} else {
			mConfigurationProfile = pConfigurationProfile;
		}
		init();
	}

	/**
	 * initialize runtime configuration with default values
	 */
	private final void init() {
		mIsReadWrite = true;
		mIsThreadSafe = true;
		// Read from the profile only here. Later setOptimisationStrategy calls leave the cache
		// size unchanged.
		mCacheSize = mConfigurationProfile.getNodePageCacheSize();
		mTextAnalyzer = null; // will be initialized later
		// Every instance uses this class name, so all share one logger name.
		mLoggerName = getClass().getName();
		mLoggerType = ConfigurationFactory.LOGGER_TYPE_DEFAULT_VALUE;
		mLogLevel = ConfigurationFactory.LOG_LEVEL_DEFAULT_VALUE;
		mLogLanguage = ConfigurationFactory.LOG_LANGUAGE_DEFAULT_VALUE;

		// The enum's toString text becomes the locale language.
		mLocaleFormatter = new LocaleFormatter(new Locale(
				mLogLanguage.toString()));

		// Must run last, because level, name and formatter all feed the new logger.
		setLocalizedLogger();
	}

	private final void setLocalizedLogger() {
		try {
			mLocalizedLogger = new LocalizedLogger(mLog != null ? LoggerFactory.newLog(mLogLevel, mLog)
					: LoggerFactory.newLog(mLogLevel, mLoggerName), mLocaleFormatter);
		} catch (final ConfigurationException e) {
			// Constructors and the level and type setters declare no checked exception, so the
			// failure is rethrown as an AssertionError with its cause attached.
			final AssertionError error = new AssertionError(
					"An error occurs while initializing logger of runtime configuration");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * get cache size
	 * 
	 * @return cache size
	 */
	@Override
	public int getCacheSize() {
		return mCacheSize;
	}

	/**
	 * get locale formatter
	 * 
	 * @return locale formatter
	 */
	@Override
	public LocaleFormatter getLocaleFormatter() {
		return mLocaleFormatter;
	}

	/**
	 * get localizedlogger
	 * 
	 * @return localizedlogger
	 */
	@Override
	public LocalizedLogger getLocalizedLogger() {
		return mLocalizedLogger;
	}

	/**
	 * get log language
	 * 
	 * @return log language
	 */
	@Override
	public ELanguage getLogLanguage() {
		return mLogLanguage;
	}

	/**
	 * get log level
	 * 
	 * @return log level
	 */
	@Override
	public ELogLevel getLogLevel() {
		return mLogLevel;
	}

	/**
	 * get logger type
	 * 
	 * @return logger type
	 */
	@Override
	public String getLoggerType() {
		return mLoggerType;
	}

	/**
	 * get trace format for debug messages
	 * 
	 * @return trace format
	 */
	@Override
	public String getTraceFormat() {
		// This text appears in toString, so it takes part in equals.
		return "#{trace-id}:{target}.{method-name}({method-arguments})={result}";
	}

	/**
	 * is read write ?
	 * 
	 * @return true if read write
	 */
	@Override
	public boolean isReadWrite() {
		return mIsReadWrite;
	}

	/**
	 * is thread safe ?
	 * 
	 * @return true if thread safe
	 */
	@Override
	public boolean isThreadSafe() {
		return mIsThreadSafe;
	}

	/**
	 * get default text analyzer
	 * 
	 * @return text analyzer
	 */
	@Override
	public PdomAnalyzer getTextAnalyzer() {
		return mTextAnalyzer;
	}

	/**
	 * get {@link ITokenizer} class
	 * 
	 * @return {@link ITokenizer} class
	 */
	@Override
	public Class<ITokenizer> getFTTokenizerClass() {
		return mFTTokenizerClass;
	}

	/**
	 * set cache size
	 * 
	 * @param pCacheSize
	 *            cache size
	 */
	@Override
	public void setCacheSize(final int pCacheSize) {
		// Zero and negatives are rejected. Any positive value is accepted.
		if (pCacheSize <= 0) {
			throw new IllegalArgumentException("Invalid repository cache size : " + pCacheSize);
		}
		mCacheSize = pCacheSize;
	}

	/**
	 * set log language
	 * 
	 * @param pLanguage
	 *            log language
	 */
	@Override
	public void setLogLanguage(final ELanguage pLanguage) {
		mLogLanguage = pLanguage;
		mLocaleFormatter = new LocaleFormatter(new Locale(mLogLanguage
				.toString()));
		// The current logger (maybe one given to setLogger) is kept and now formats with the new
		// formatter.
		mLocalizedLogger = new LocalizedLogger(mLocalizedLogger, mLocaleFormatter);
	}

	/**
	 * set logger
	 * 
	 * @param pLogger
	 *            logger
	 */
	@Override
	public void setLogger(final Object pLogger) throws ConfigurationException {
		// A null argument fails this check and then throws NullPointerException at getClass below.
		final Log log;
		if (pLogger instanceof Logger) {
			log = LoggerFactory.newJdkLogger(pLogger);
		} else if (pLogger.getClass().getName().equals(
				"org.apache.log4j.Logger")) {
			// log4j is matched by exact class name, so no compile-time dependency is needed, but
			// subclasses of that logger fall through to the error.
			log = LoggerFactory.newLog4JLogger(pLogger);
		} else if (pLogger instanceof Log) {
			log = Log.class.cast(pLogger);
		} else {
			throw new ConfigurationException("Unknown logger class type : "
					+ pLogger.getClass().getName() + ". " + "Accepted classes are "
							+ Logger.class.getName() + ", "
							+ "org.apache.log4j.Logger" + ", "
							+ Log.class.getName());
		}
		// The configured level is set on the given log; a log the level cannot be set on is refused.
		mLog = LoggerFactory.newLog(mLogLevel, log);
		mLocalizedLogger = new LocalizedLogger(mLog, mLocaleFormatter);
	}

	/**
	 * set logger type
	 * 
	 * @param pLoggerType
	 *            logger type
	 */
	@Override
	public void setLoggerType(final String pLoggerType) {
		mLoggerType = pLoggerType;
		setLocalizedLogger();
	}

	/**
	 * set mode (read-write or read only)
	 * 
	 * @param pIsReadWrite
	 *            read write mode
	 */
	@Override
	public void setReadWrite(final boolean pIsReadWrite) {
		mIsReadWrite = pIsReadWrite;
	}

	/**
	 * set thread safety
	 * 
	 * @param pIsThreadSafe
	 *            thread safe ?
	 */
	@Override
	public void setThreadSafe(final boolean pIsThreadSafe) {
		mIsThreadSafe = pIsThreadSafe;
	}

	/**
	 * set log level
	 * 
	 * @param level
	 *            log level
	 */
	@Override
	public void setLogLevel(final ELogLevel level) {
		mLogLevel = level;
		setLocalizedLogger();
	}

	/**
	 * set default text analyzer
	 * 
	 * @param pTextAnalyzer
	 *            default text analyzer
	 */
	@Override
	public void setTextAnalyzer(final PdomAnalyzer pTextAnalyzer) {
		mTextAnalyzer = pTextAnalyzer;
	}

	/**
	 * Set {@link ITokenizer} class
	 * 
	 * @param ftTokenizerClass
	 *            {@link ITokenizer} class
	 */
	@Override
	public void setFTTokenizerClass(final Class<ITokenizer> ftTokenizerClass) {
		mFTTokenizerClass = ftTokenizerClass;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RuntimeConfiguration :").append("\n");
		builder.append("read-write=").append(isReadWrite()).append("\n");
		builder.append("thread-safe=").append(isThreadSafe()).append("\n");
		builder.append("cache size=").append(getCacheSize()).append("\n");
		builder.append("pdom-analyzer=").append(getTextAnalyzer()).append("\n");
		builder.append("logger-name=").append(mLoggerName).append("\n");
		builder.append("logger-type=").append(getLoggerType()).append("\n");
		builder.append("log-level=").append(getLogLevel()).append("\n");
		builder.append("log-language=").append(getLogLanguage()).append("\n");
		builder.append("localized-logger=").append(
				getLocalizedLogger().toString()).append("\n");
		builder.append("locale-formatter=").append(
				getLocaleFormatter().toString()).append("\n");
		builder.append("trace-format=").append(getTraceFormat()).append("\n");
		return builder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object object) {
		if (!(object instanceof RuntimeConfiguration)) {
			return false;
		}
		// Equality compares toString output, so the optimisation strategy and tokenizer class are
		// ignored. The analyzer, logger and formatter compare only by their own toString.
		return toString().equals(object.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RuntimeConfiguration getClone() throws PDOMException {
		RuntimeConfiguration _clone = null;
		try {
			// A shallow copy: the logger and formatter remain shared with the original. Only the
			// analyzer is given its own copy below, or a default one on the clone alone.
			_clone = RuntimeConfiguration.class.cast(clone());
			_clone.mTextAnalyzer = ( mTextAnalyzer == null )
					? PdomAnalyzerFactory.getAnalyzer( Collections.<String>emptyList(), 1, 20, ConfigurationFactory.LANGUAGE_DEFAULT_VALUE, false, false, false)
					: mTextAnalyzer.getClone();
			_clone.mFTTokenizerClass       = getFTTokenizerClass();
			_clone.setOptimisationStrategy( getOptimisationStrategy() );
		} catch (final CloneNotSupportedException e) {
			// The runtime type refused cloning, which is reported as a usage error.
			throw new PDOMException(ExceptionSource.CAUSE.USAGE,
					"Cannot clone runtime configuration");
		}
		return _clone;
	}

	//======== OPTIMIZATION STRATEGY  ========
	
	/**
	 * defines optimisation strategy
	 * @param pConfigurationProfile optimisation strategy 
	 */
	@Override
	public void setOptimisationStrategy(final EOptimisationStrategy pConfigurationProfile) {
		// Null is stored as given, unlike the constructor. The cache size derived from the earlier
		// profile is not recomputed.
		mConfigurationProfile = pConfigurationProfile;
	}
	
	/**
	 * get optimisation strategy
	 * @return optimisation strategy
	 */
	@Override
	public EOptimisationStrategy getOptimisationStrategy() {
		return mConfigurationProfile;
	}

}
