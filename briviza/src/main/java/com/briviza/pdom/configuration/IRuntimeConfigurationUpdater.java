package com.briviza.pdom.configuration;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.tokenizer.ITokenizer;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;

/**
 * Updater for {@link IRuntimeConfigurationViewer}
 */
public interface IRuntimeConfigurationUpdater extends
		IRuntimeConfigurationViewer {

	// modifiers for repository
	void setReadWrite(boolean pIsReadWrite);

	void setThreadSafe(boolean pIsThreadSafe);

	/**
	 * In RuntimeConfiguration, zero or negative sizes raise IllegalArgumentException. The default
	 * comes from the optimisation strategy's node page cache size.
	 */
	void setCacheSize(int pCacheSize);

	// modifiers for logger
	void setLogLanguage(ELanguage pLanguage);

	void setLoggerType(String pLoggerType);

	/**
	 * Accepts a JDK Logger, an org.apache.log4j.Logger or a commons-logging Log. Any other type
	 * raises ConfigurationException.
	 */
	void setLogger(Object pLogger) throws ConfigurationException;

	// modifiers for analyzer
	void setTextAnalyzer(PdomAnalyzer pTextAnalyzer);

	// modifiers for logger level
	void setLogLevel(ELogLevel level);

	// modifiers for tokenizer class
	void setFTTokenizerClass(Class<ITokenizer> ftTokenizerClass);
	
	/**
	 * define optimization strategy of the repository
	 * @param strategy optimization strategy
	 */
	public void setOptimisationStrategy(EOptimisationStrategy strategy);

}
