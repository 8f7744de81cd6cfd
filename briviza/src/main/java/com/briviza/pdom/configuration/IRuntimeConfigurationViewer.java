package com.briviza.pdom.configuration;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.tokenizer.ITokenizer;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;
import com.briviza.pdom.ds.Clonable;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;

/**
 * Viewer for runtime configuration
 * <p>Useful for external tools that needs configuration state</p>
 * <p>Runtime configuration configures user behavior of the repository</p>
 * <br/>
 * @see IRuntimeConfigurationUpdater
 * @see IStorageConfigurationUpdater
 * @see IStorageConfigurationViewer
 */
public interface IRuntimeConfigurationViewer extends Clonable {
	public LocalizedLogger getLocalizedLogger();

	public ELanguage getLogLanguage();

	public String getLoggerType();

	public ELogLevel getLogLevel();

	public LocaleFormatter getLocaleFormatter();

	public boolean isReadWrite();

	public boolean isThreadSafe();

	public int getCacheSize();

	/**
	 * May be null in RuntimeConfiguration until getClone builds a default analyzer.
	 */
	public PdomAnalyzer getTextAnalyzer();

	/**
	 * RuntimeConfiguration returns a fixed pattern that no setter changes.
	 */
	public String getTraceFormat();

	public Class<ITokenizer> getFTTokenizerClass();
	
	/**
	 * The RuntimeConfiguration constructor replaces null with SPEED, but its setter stores
	 * whatever it receives.
	 */
	public EOptimisationStrategy getOptimisationStrategy();
}
