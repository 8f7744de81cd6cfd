package com.briviza.pdom.configuration;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;

import java.net.URL;

/**
 * Factory used to create the different pieces of configuration required to build
 * a PDOM.
 * 
 */
public abstract class ConfigurationFactory {

    public static final byte TRUE_BYTE = 1;
    public static final byte FALSE_BYTE = 0;
    public static final boolean IS_READ_WRITE_MODE_DEFAULT_VALUE = true;
    public static final boolean IS_THREAD_SAFE_DEFAULT_VALUE = true;
    public static final String TRACE_FORMAT_DEFAULT_VALUE = "#{trace-id}:{target}.{method-name}({method-arguments})={result}"; //$NON-NLS-1$
    public static final ELogLevel LOG_LEVEL_DEFAULT_VALUE = ELogLevel.WARN;
    public static final ELanguage LOG_LANGUAGE_DEFAULT_VALUE = ELanguage.ENGLISH;
    public static final String LOGGER_TYPE_DEFAULT_VALUE = null;
    public static final String CHARSET_ENCODING_DEFAULT_VALUE = "UTF-8"; //$NON-NLS-1$
    public static final boolean IS_COMPRESSED_DEFAULT_VALUE = true;
    public static final ECompressionLevel COMPRESSION_LEVEL_DEFAULT_VALUE = ECompressionLevel.BEST_SPEED;
    public static final boolean IS_INDEXED_DEFAULT_VALUE = true;
    public static final boolean IS_FULL_TEXT_INDEXED_DEFAULT_VALUE = true;
    public static final int NODES_PER_PAGE_DEFAULT_VALUE = 256;
    public static final ELanguage LANGUAGE_DEFAULT_VALUE = ELanguage.ENGLISH;
    public static final boolean FT_INDEX_STEMMING_DEFAULT_VALUE = false;
    public static final int FT_INDEX_WORD_MIN_SIZE_DEFAULT_VALUE = 1;
    public static final int FT_INDEX_WORD_MAX_SIZE_DEFAULT_VALUE = 20;
    public static final boolean FT_INDEX_CASE_SENSITIVE_DEFAULT_VALUE = false;
    public static final boolean FT_INDEX_DIACRITICS_SENSITIVE_DEFAULT_VALUE = false;
    public static final boolean STR_INDEX_ID_INDEXED_DEFAULT_VALUE = false;
    public static final int STR_ATTRIBUTE_VALUE_MAX_SIZE_DEFAULT_VALUE = 32;
    /**
     * Resolved relative to the package of the PDOM class; Class.getResource gives null when the
     * schema is not on the classpath, so these fields then hold null rather than raising an error.
     */
    public static final URL STR_EXCLUSION_SCHEMA_URL = PDOM.class.getResource("resources/schemas/exclusion-schema.xsd");
    public static final URL STR_CASE_SENSITIVENESS_SCHEMA_URL = PDOM.class.getResource("resources/schemas/case-sensitiveness-schema.xsd");

    // File names
    /** Full Text Index File Name */
    public static final String FULLTEXT_INDEX_NAME = "fulltext-index"; //$NON-NLS-1$
    /** Structural Index File Name */
    public static final String STRUCTURAL_INDEX_NAME = "structural-index"; //$NON-NLS-1$
    /** Paths Tree File Name */
    public static final String PATHS_TREE_NAME = "paths-tree"; //$NON-NLS-1$
    /** Attributes and Text Dictionary File Name */
    public static final String ATTRIBUTE_VALUES_DICTIONARY_NAME = "attribute-values-dictionary";//$NON-NLS-1$
    /** Full Text Dictionary File Name */
    public static final String FULLTEXT_DICTIONARY_NAME = "ft-dictionary";//$NON-NLS-1$
    /** Namespaces Dictionary File Name */
    public static final String NS_NAMES_DICTIONARY_NAME = "ns-names-dictionary";//$NON-NLS-1$
    /** Metadata File Name */
    public static final String METADATA_NAME = "metadata"; //$NON-NLS-1$

    // Property keys
    public static final String NODES_PER_PAGE_KEY = "nodes-per-page"; //$NON-NLS-1$
    public static final String CACHE_SIZE_KEY = "cache-size"; //$NON-NLS-1$
    public static final String LOG_LANGUAGE_KEY = "language"; //$NON-NLS-1$
    public static final String INDEX_DIRECTORY_SUFFIX = ".index";//$NON-NLS-1$

    /**
     * Returns a new storage configuration updater.
     * 
     * @return an implementation of {@link IStorageConfigurationUpdater}
     */
    public static final IStorageConfigurationUpdater createStorageConfiguration() {
        // Each call gives a new, independent configuration.
        return new StorageConfiguration();
    }

    /**
     * Returns a new runtime configuration updater.
     * 
     * @return an implementation of {@link IRuntimeConfigurationUpdater}
     */
    public static final IRuntimeConfigurationUpdater createRuntimeConfiguration(final EOptimisationStrategy pOptimisationStrategy) {
        return new RuntimeConfiguration(pOptimisationStrategy);
    }

    /**
     * Returns a new generation configuration updater.
     * 
     * @return an implementation of {@link GenerationConfiguration}
     */
    public static final GenerationConfiguration createGenerationConfiguration() {
        // Both parts are created new: a default storage part and a runtime part optimised for
        // speed.
        return createGenerationConfiguration(null, null);
    }

    /**
     * Returns a new generation configuration updater composed of the provided
     * pieces of configuration.
     * 
     * @param pStorageConfigurationViewer The storage configuration viewer, or
     *            null to create a new one.
     * @param pRuntimeConfigurationViewer The runtime configuration viewer, or
     *            null to create a new one optimised for speed.
     * @return an implementation of {@link GenerationConfiguration}
     */
    public static final GenerationConfiguration createGenerationConfiguration(final IStorageConfigurationViewer pStorageConfigurationViewer,
                                                                              final IRuntimeConfigurationViewer pRuntimeConfigurationViewer) {
        // Null parts are filled in independently, so a caller may supply either part alone.
        IStorageConfigurationViewer lStorageConfigurationViewer = pStorageConfigurationViewer;
        IRuntimeConfigurationViewer lRuntimeConfigurationViewer = pRuntimeConfigurationViewer;
        if (null == lRuntimeConfigurationViewer) {
            lRuntimeConfigurationViewer = createRuntimeConfiguration(EOptimisationStrategy.SPEED);
        }
        if (null == lStorageConfigurationViewer) {
            lStorageConfigurationViewer = createStorageConfiguration();
        }
        // The constructor casts each viewer to its updater interface, so a viewer that is not also
        // an updater throws ClassCastException here.
        return new GenerationConfiguration(lStorageConfigurationViewer, lRuntimeConfigurationViewer);
    }

    /**
     * Returns a clone of the runtime configuration, completed with a text
     * analyzer built from the storage configuration if none was set.
     * 
     * @param pStorageConfigurationViewer The storage configuration viewer.
     * @param pRuntimeConfigurationViewer The runtime configuration viewer.
     * @return an implementation of {@link IRuntimeConfigurationViewer} that was
     *         just completed.
     * @throws PDOMException if the configuration cannot be cloned
     */
    public static final IRuntimeConfigurationViewer completeRuntimeConfiguration(final IStorageConfigurationViewer pStorageConfigurationViewer,
                                                                                 final IRuntimeConfigurationViewer pRuntimeConfigurationViewer) throws PDOMException {
        // The completion happens inside getClone: when the given runtime has no text analyzer, one
        // built from the storage's full-text settings is set on the given runtime object itself
        // before it is cloned, so the caller's object changes too. Only the runtime clone is
        // returned; the storage clone made on the way is dropped.
        return new GenerationConfiguration(pStorageConfigurationViewer,
                                           pRuntimeConfigurationViewer).getClone().getRuntimeConfiguration();
    }
}
