/*
 * French analyzer whose stop set merges caller words with Lucene's French stop list. tokenStream
 * chains PdomStandardTokenizer, StandardFilter, an optional DiacriticsFilter, PdomStopFilter, an
 * optional FrenchStemFilter and an optional LowerCaseFilter, in that order. Because stop and
 * length filtering run before stemming and lowercasing, they see unstemmed text in its original
 * case. equals and hashCode both work from the toString text.
 */
package com.briviza.analysis.fr;

import com.briviza.analysis.DiacriticsFilter;
import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.PdomStopFilter;
import com.briviza.analysis.tokenizer.PdomStandardTokenizer;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;

import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.fr.FrenchStemFilter;
import org.apache.lucene.analysis.standard.StandardFilter;

public final class PdomFrenchAnalyzer extends PdomAnalyzer {

    /**
     * When true, a FrenchStemFilter is added after stop filtering.
     */
    private boolean bmIsStemmingEnabled;

    /**
     * Handed to PdomTokenizerFactory, which reads it whenever a tokenizer class name is set.
     */
    private final IRuntimeConfigurationViewer mRuntimeConfiguration;

    public PdomFrenchAnalyzer(List<String> stopWords, int wordMinSize,
            int wordMaxSize, boolean caseSensitive, boolean stemmingEnabled,
            boolean diacriticsSensitive) {

        this(stopWords, wordMinSize, wordMaxSize, caseSensitive,
                stemmingEnabled, diacriticsSensitive, null, null);
    }

    public PdomFrenchAnalyzer(List<String> stopWords, int wordMinSize,
            int wordMaxSize, boolean caseSensitive, boolean stemmingEnabled,
            boolean diacriticsSensitive, String tokenizerClassName,
            IRuntimeConfigurationViewer iRuntimeConfiguration) {

        // A non-empty list is unioned with FRENCH_STOP_WORDS; a null or empty list uses the French
        // list alone.
        if (stopWords != null && stopWords.size() > 0) {
            mStopSet = PdomStopFilter.makeStopSet(stopWords,
                    FrenchAnalyzer.FRENCH_STOP_WORDS);
        } else {
            mStopSet = PdomStopFilter
                    .makeStopSet(FrenchAnalyzer.FRENCH_STOP_WORDS);
        }

        nmWordMinSize = wordMinSize;
        nmWordMaxSize = wordMaxSize;
        bmIsCaseSensitive = caseSensitive;
        bmIsDiacriticsSensitive = diacriticsSensitive;
        bmIsStemmingEnabled = stemmingEnabled;
        mTokenizerClassName = tokenizerClassName;
        mRuntimeConfiguration = iRuntimeConfiguration;

    }

    public final TokenStream tokenStream(String fieldName, Reader reader) {

        if (fieldName == null)
            throw new IllegalArgumentException("fieldName must not be null");
        if (reader == null)
            throw new IllegalArgumentException("reader must not be null");

        final PdomStandardTokenizer source = new PdomStandardTokenizer(reader,
                mTokenizerClassName, mRuntimeConfiguration);
        TokenStream result = new StandardFilter(source);

        if (!bmIsDiacriticsSensitive) {
            result = new DiacriticsFilter(result);
        }

        // Length bounds apply after diacritics removal but before stemming, so a word is judged by
        // its unstemmed length.
        result = new PdomStopFilter(result, mStopSet, nmWordMinSize,
                nmWordMaxSize);

        if (bmIsStemmingEnabled) {
            result = new FrenchStemFilter(result);
        }
        // Since lowercasing comes after stop filtering, "Le" survives unless the stop set holds
        // "Le" itself.
        if (!bmIsCaseSensitive) {
            result = new LowerCaseFilter(result);
        }

        return result;
    }

    /**
     * Stemming flag, tokenizer class and configuration are left out, so analyzers differing only
     * in those are equal.
     */
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("word-min-size=").append(nmWordMinSize).append("\n");
        buffer.append("word-max-size=").append(nmWordMaxSize).append("\n");
        buffer.append("case-sensitive=").append(bmIsCaseSensitive).append("\n");
        buffer.append("diacritics-sensitive=").append(
                bmIsDiacriticsSensitive).append("\n");
        buffer.append("stop-list=");
        Iterator<String> it = mStopSet.iterator();
        while (it.hasNext()) {
            buffer.append(it.next()).append("\n");
        }
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof PdomFrenchAnalyzer) {
            return (toString().equals(obj.toString())) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Derived from the same text as equals, so equal analyzers share a hash code.
     */
    public int hashCode() {
        return toString().hashCode();
    }

}
