/*
 * Bundles a storage part and a runtime part behind both updater interfaces, so one object can be
 * configured and queried as either. Nearly all methods forward to one of the two parts: revision,
 * charset, compression, full-text, language, paging and attribute-value settings go to the storage
 * part, while cache, logging, read-write, thread-safety, analyzer, tokenizer class and
 * optimisation strategy go to the runtime part. Both parts are held by reference, so changes made
 * here and changes made on the parts are seen by each other. getClone copies both parts and, when
 * no analyzer is set, builds one from the copied storage settings;
 * ConfigurationFactory.completeRuntimeConfiguration relies on this.
 */
package com.briviza.pdom.configuration;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.PdomAnalyzerFactory;
import com.briviza.analysis.tokenizer.ITokenizer;
import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.addons.revision.RevisionDefinition;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;

import java.io.InputStream;
import java.util.List;

/**
 * Defines the configuration to be used for generating a PDOM. Once created,
 * this configuration compounds the required storage configuration and runtime
 * configuration to build a PDOM with the desired properties.
 * */
public final class GenerationConfiguration
    implements IStorageConfigurationUpdater, IRuntimeConfigurationUpdater {

    /** This configuration's storage configuration part. */
    private IStorageConfigurationUpdater mStorage;
    /** This configuration's runtime configuration part. */
    private IRuntimeConfigurationUpdater mRuntime;

    /**
     * Constructor to be used internally by the configuration factory.
     * 
     * @see {@link ConfigurationFactory}
     * @param pStorage The {@link IStorageConfigurationUpdater} to use.
     * @param pRuntime The {@link IRuntimeConfigurationUpdater} to use.
     */
    GenerationConfiguration(final IStorageConfigurationViewer pStorage,
                            final IRuntimeConfigurationViewer pRuntime) {
        // The viewers are cast to their updater types so that setters can be forwarded. A viewer
        // that is not also an updater makes this constructor throw ClassCastException, while null
        // passes the cast and only fails at the first forwarded call.
        this.mStorage = (IStorageConfigurationUpdater) pStorage;
        this.mRuntime = (IRuntimeConfigurationUpdater) pRuntime;
    }

    /**
     * Returns this configuration's storage configuration part as an
     * {@link IStorageConfigurationViewer}.
     * 
     * @return This configuration's {@link IStorageConfigurationViewer} part.
     */
    public IStorageConfigurationViewer getStorageConfiguration() {
        // Returns the live storage part, not a copy, typed only as a viewer; the object behind it
        // is still the updater that the setters here write to.
        return this.mStorage;
    }

    /**
     * Returns this configuration's runtime configuration part as an
     * {@link IRuntimeConfigurationViewer}.
     * 
     * @return This configuration's {@link IRuntimeConfigurationViewer} part.
     */
    public IRuntimeConfigurationViewer getRuntimeConfiguration() {
        // Returns the live runtime part, which after setRuntimeConfiguration is the replacement
        // object.
        return this.mRuntime;
    }

    /**
     * Sets this configuration's runtime configuration part.
     * 
     * @param pRuntime The {@link IRuntimeConfigurationUpdater} to use.
     */
    public void setRuntimeConfiguration(IRuntimeConfigurationUpdater pRuntime) {
        // Only the runtime part can be replaced; the storage part has no setter and stays the one
        // given to the constructor. Later runtime setters and getters here act on the new object.
        this.mRuntime = pRuntime;
    }

    @Override
    public void addRevisionDefinition(String pRevisionKey,
                                      String pRevisionStartTag,
                                      String pRevisionEndTag) throws PDOMException {
        // Forwarded as is; any PDOMException raised by the storage part reaches the caller
        // unchanged.
        this.mStorage.addRevisionDefinition(pRevisionKey, pRevisionStartTag,
                                            pRevisionEndTag);

    }

    @Override
    public void setCharset(String pCharset) {
        // This object keeps no copy of the value, so the matching getter reads back whatever the
        // storage part holds.
        this.mStorage.setCharset(pCharset);

    }

    @Override
    public void setCompressionLevel(final ECompressionLevel pCompressionLevel) {
        this.mStorage.setCompressionLevel(pCompressionLevel);

    }

    @Override
    public void setFTCaseSensitiveness(final boolean pFTCaseSensitiveness) {
        this.mStorage.setFTCaseSensitiveness(pFTCaseSensitiveness);
    }

    @Override
    public void setFTDiacriticsSensitiveness(final boolean pFTDiacriticsSensitiveness) {
        this.mStorage.setFTDiacriticsSensitiveness(pFTDiacriticsSensitiveness);
    }

    @Override
    public void setFTStemming(final boolean pFTStemming) {
        this.mStorage.setFTStemming(pFTStemming);

    }

    @Override
    public void setFTWordMaxSize(int pFTWordMaxSize) {
        this.mStorage.setFTWordMaxSize(pFTWordMaxSize);

    }

    @Override
    public void setFTWordMinSize(int pFTWordMinSize) {
        this.mStorage.setFTWordMinSize(pFTWordMinSize);

    }

    @Override
    public void setFTIndexed(final boolean pIsFTIndexed) {
        this.mStorage.setFTIndexed(pIsFTIndexed);

    }

    @Override
    public void setIndexed(boolean pIsIndexed) {
        this.mStorage.setIndexed(pIsIndexed);

    }

    @Override
    public void setLanguage(final ELanguage pLanguage) {
        this.mStorage.setLanguage(pLanguage);

    }

    @Override
    public void setNodesPerPage(int pNodesPerPage) {
        this.mStorage.setNodesPerPage(pNodesPerPage);

    }

    @Override
    public void setSpecificRevisionsEnabled(boolean pSpecificRevisionsEnabled) {
        this.mStorage.setSpecificRevisionsEnabled(pSpecificRevisionsEnabled);

    }

    @Override
    public String getCharset() {
        return this.mStorage.getCharset();
    }

    @Override
    public ECompressionLevel getCompressionLevel() {
        return this.mStorage.getCompressionLevel();
    }

    @Override
    public boolean getFTCaseSensitiveness() {
        return this.mStorage.getFTCaseSensitiveness();
    }

    @Override
    public boolean getFTDiacriticsSensitiveness() {
        return this.mStorage.getFTDiacriticsSensitiveness();
    }

    @Override
    public boolean getFTStemming() {
        return this.mStorage.getFTStemming();
    }

    @Override
    public List<String> getFTStopList() {
        // Whatever list the storage part returns is passed straight through; getClone also reads
        // this list, from the copied storage part, to build the analyzer.
        return this.mStorage.getFTStopList();
    }

    @Override
    public int getFTWordMaxSize() {
        return this.mStorage.getFTWordMaxSize();
    }

    @Override
    public int getFTWordMinSize() {
        return this.mStorage.getFTWordMinSize();
    }

    @Override
    public ELanguage getLanguage() {
        return this.mStorage.getLanguage();
    }

    @Override
    public int getNodesPerPage() {
        return this.mStorage.getNodesPerPage();
    }

    @Override
    public List<RevisionDefinition> getRevisionDefinitions() {
        // Each entry is a RevisionDefinition, whose equality and hash depend only on its key,
        // ignoring case.
        return this.mStorage.getRevisionDefinitions();
    }

    @Override
    public boolean isCompressed() {
        return this.mStorage.isCompressed();
    }

    @Override
    public boolean isFTIndexed() {
        return this.mStorage.isFTIndexed();
    }

    @Override
    public boolean isIndexed() {
        return this.mStorage.isIndexed();
    }

    @Override
    public boolean isSpecificRevisionsEnabled() {
        return this.mStorage.isSpecificRevisionsEnabled();
    }

    @Override
    public boolean isWithIdentifier() {
        // Read-only here: this class forwards no setter for this value.
        return this.mStorage.isWithIdentifier();
    }

    // Runtime configuration delegation
    @Override
    public void setCacheSize(int pCacheSize) {
        // Runtime delegation starts here; these calls reach whichever runtime part is current,
        // including one installed by setRuntimeConfiguration.
        this.mRuntime.setCacheSize(pCacheSize);

    }

    @Override
    public void setLogLanguage(final ELanguage pLogLanguage) {
        this.mRuntime.setLogLanguage(pLogLanguage);

    }

    @Override
    public void setLogLevel(ELogLevel pLevel) {
        this.mRuntime.setLogLevel(pLevel);

    }

    @Override
    public void setLogger(final Object pLogger) throws ConfigurationException {
        // A ConfigurationException from the runtime part propagates unchanged.
        this.mRuntime.setLogger(pLogger);

    }

    @Override
    public void setLoggerType(final String pLoggerType) {
        this.mRuntime.setLoggerType(pLoggerType);

    }

    @Override
    public void setReadWrite(boolean pIsReadWrite) {
        this.mRuntime.setReadWrite(pIsReadWrite);

    }

    @Override
    public void setTextAnalyzer(PdomAnalyzer pAnalyser) {
        // An analyzer set here stops getClone from building one from the storage settings, because
        // getClone builds only when this runtime part reports none.
        this.mRuntime.setTextAnalyzer(pAnalyser);

    }

    @Override
    public void setThreadSafe(boolean pIsThreadSafe) {
        this.mRuntime.setThreadSafe(pIsThreadSafe);

    }

    @Override
    public int getCacheSize() {
        return this.mRuntime.getCacheSize();
    }

    @Override
    public LocaleFormatter getLocaleFormatter() {
        return this.mRuntime.getLocaleFormatter();
    }

    @Override
    public LocalizedLogger getLocalizedLogger() {
        return this.mRuntime.getLocalizedLogger();
    }

    @Override
    public ELanguage getLogLanguage() {
        return this.mRuntime.getLogLanguage();
    }

    @Override
    public ELogLevel getLogLevel() {
        return this.mRuntime.getLogLevel();
    }

    @Override
    public String getLoggerType() {
        return this.mRuntime.getLoggerType();
    }

    @Override
    public PdomAnalyzer getTextAnalyzer() {
        // May be null; getClone treats null as no analyzer set and gives its copy a built one.
        return this.mRuntime.getTextAnalyzer();
    }

    @Override
    public String getTraceFormat() {
        return this.mRuntime.getTraceFormat();
    }

    @Override
    public boolean isReadWrite() {
        return this.mRuntime.isReadWrite();
    }

    @Override
    public boolean isThreadSafe() {
        return this.mRuntime.isThreadSafe();
    }

    @Override
    public boolean equals(final Object pGenerationConfiguration) {
        final boolean lRetVal;
        // Only another GenerationConfiguration can be equal; passing a storage or runtime part
        // directly gives false even when it holds the same settings.
        if (pGenerationConfiguration instanceof GenerationConfiguration) {
            final GenerationConfiguration lGenerationConfiguration = GenerationConfiguration.class.cast(pGenerationConfiguration);
            // Both parts must match by their own equals, so how exact this comparison is depends
            // on the parts.
            lRetVal = this.mStorage.equals(lGenerationConfiguration.getStorageConfiguration()) &&
                      this.mRuntime.equals(lGenerationConfiguration.getRuntimeConfiguration());
        } else {
            lRetVal = false;
        }
        return lRetVal;
    }

    @Override
    public int hashCode() {
        // Combines the part hashes in the same pairing that equals compares. For example, a
        // storage hash of 2 and a runtime hash of 5 give 31 * 2 + 5 = 67; overflow simply wraps.
        return 31 * this.mStorage.hashCode() + this.mRuntime.hashCode();
    }

    @Override
    public GenerationConfiguration getClone() throws PDOMException {
        GenerationConfiguration lConfiguration;
        try {
            // super.clone gives a shallow copy whose two fields still point at this object's
            // parts, so both are replaced with their own clones next; otherwise settings changed
            // on the copy would leak back into this configuration.
            lConfiguration = GenerationConfiguration.class.cast(super.clone());
            lConfiguration.mStorage = IStorageConfigurationUpdater.class.cast(this.mStorage.getClone());
            lConfiguration.mRuntime = (IRuntimeConfigurationUpdater) this.mRuntime.getClone();
            // Build a text analyzer from the storage settings when none was set
            if (null == this.mRuntime.getTextAnalyzer()) {
                // This sets the analyzer on the copy's runtime part only, and hands that runtime
                // part to the factory.
                lConfiguration.mRuntime.setTextAnalyzer(PdomAnalyzerFactory.getAnalyzer(lConfiguration.mStorage.getFTStopList(),
                                                                              lConfiguration.mStorage.getFTWordMinSize(),
                                                                              lConfiguration.mStorage.getFTWordMaxSize(),
                                                                              lConfiguration.mStorage.getLanguage(),
                                                                              lConfiguration.mStorage.getFTCaseSensitiveness(),
                                                                              lConfiguration.mStorage.getFTStemming(),
                                                                              lConfiguration.mStorage.getFTDiacriticsSensitiveness(),
                                                                              lConfiguration.mStorage.getFTTokenizerClassName(),
                                                                              lConfiguration.mRuntime));
            }
            // The copy always carries a runtime part of its own;
            // ConfigurationFactory.completeRuntimeConfiguration keeps only that part.
            return lConfiguration;
        } catch (CloneNotSupportedException e) {
            // A refusal from Object.clone is reported as a usage PDOMException, so callers deal
            // with a single exception type.
            throw new PDOMException(ExceptionSource.CAUSE.USAGE,
                                    "Cannot clone generation configuration");//$NON-NLS-1$
        }
    }

    @Override
    public void setSTRExclusions(InputStream pFileStream) throws PDOMException {
        // The stream itself is forwarded; reading it and raising any PDOMException happen in the
        // storage part.
        this.mStorage.setSTRExclusions(pFileStream);

    }

    @Override
    public void setFTStopList(InputStream pFileStream) throws PDOMException {
        this.mStorage.setFTStopList(pFileStream);

    }

    @Override
    public void setSTRAttributeValueCaseSensitiveness(InputStream pFileStream) throws PDOMException {
        this.mStorage.setSTRAttributeValueCaseSensitiveness(pFileStream);
    }

    @Override
    public void setSTRMaxAttributeValueLength(final int pMaxAttributeValueLength) {
        // Like the other STR settings, attribute-value length and ID indexing belong to the
        // storage part.
        this.mStorage.setSTRMaxAttributeValueLength(pMaxAttributeValueLength);
    }

    @Override
    public int getSTRMaxAttributeValueLength() {
        return this.mStorage.getSTRMaxAttributeValueLength();
    }

    @Override
    public void setSTRIdIndexed(boolean pIsIdIndexed) {
        this.mStorage.setSTRIdIndexed(pIsIdIndexed);
    }

    @Override
    public boolean isSTRIdIndexed() {
        return this.mStorage.isSTRIdIndexed();
    }

    @Override
    public void setFTTokenizerClassName(final String pTokenizerClassName) {
        // The tokenizer name lives in the storage part, while the tokenizer class below lives in
        // the runtime part. getClone passes only the name to the analyzer factory.
        this.mStorage.setFTTokenizerClassName(pTokenizerClassName);
    }

    @Override
    public String getFTTokenizerClassName() {
        return this.mStorage.getFTTokenizerClassName();
    }

    @Override
    public void setFTTokenizerClass(
                                    Class<ITokenizer> pTokenizerClass) {
        // Stored in the runtime part, unlike the class name above, so replacing the runtime part
        // with setRuntimeConfiguration drops this value.
        this.mRuntime.setFTTokenizerClass(pTokenizerClass);
    }

    @Override
    public Class<ITokenizer> getFTTokenizerClass() {
        return this.mRuntime.getFTTokenizerClass();
    }

    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();
        // Storage part first, then the runtime part, separated by a newline; each part is rendered
        // by its own toString.
        lBuilder.append(this.mStorage);
        lBuilder.append("\n");
        lBuilder.append(this.mRuntime);
        return lBuilder.toString();
    }

    @Override
    public void setOptimisationStrategy(EOptimisationStrategy pOptimisationStrategy) {
        // The strategy is kept by the runtime part; ConfigurationFactory picks SPEED when it has
        // to create that part itself.
        this.mRuntime.setOptimisationStrategy(pOptimisationStrategy);
    }

    @Override
    public EOptimisationStrategy getOptimisationStrategy() {
        return this.mRuntime.getOptimisationStrategy();
    }
}
