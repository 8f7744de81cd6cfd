/*
 * Picks a concrete analyzer by language. ENGLISH builds a PdomStandardAnalyzer, which takes no
 * stemming flag, so stemmingEnabled is dropped. FRENCH builds a PdomFrenchAnalyzer with every
 * setting passed on. Any other language returns null, and a null language makes the switch throw
 * NullPointerException. The shorter overload passes a null tokenizer class name and configuration,
 * which makes PdomTokenizerFactory fall back to PdomTokenizerImpl.
 */
package com.briviza.analysis;

import com.briviza.analysis.fr.PdomFrenchAnalyzer;
import com.briviza.analysis.standard.PdomStandardAnalyzer;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.enums.ELanguage;

import java.util.List;

public final class PdomAnalyzerFactory {

    public static final PdomAnalyzer getAnalyzer(List<String> stopWords,
            int wordMinSize, int wordMaxSize, ELanguage language,
            boolean caseSensitive, boolean stemmingEnabled,
            boolean diacriticsSensitive, String tokenizerClassName,
            IRuntimeConfigurationViewer iRuntimeConfiguration) {

        PdomAnalyzer analyzer = null;
        switch (language) {
        case ENGLISH:
            analyzer = new PdomStandardAnalyzer(stopWords, wordMinSize,
                    wordMaxSize, caseSensitive, diacriticsSensitive,
                    tokenizerClassName, iRuntimeConfiguration);
            break;
        case FRENCH:
            analyzer = new PdomFrenchAnalyzer(stopWords, wordMinSize,
                    wordMaxSize, caseSensitive, stemmingEnabled,
                    diacriticsSensitive, tokenizerClassName,
                    iRuntimeConfiguration);
            break;
        // Callers must handle a null result for unsupported languages.
        default:
        }
        return analyzer;
    }

    public static final PdomAnalyzer getAnalyzer(List<String> stopWords,
            int wordMinSize, int wordMaxSize, ELanguage language,
            boolean caseSensitive, boolean stemmingEnabled,
            boolean diacriticsSensitive) {

        return getAnalyzer(stopWords, wordMinSize, wordMaxSize, language,
                caseSensitive, stemmingEnabled, diacriticsSensitive, null, null);

    }

}
