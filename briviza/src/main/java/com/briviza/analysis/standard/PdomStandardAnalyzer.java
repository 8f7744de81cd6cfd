/*
 * English analyzer whose stop set merges caller words with the StandardAnalyzer stop list.
 * tokenStream chains PdomStandardTokenizer, StandardFilter, an optional DiacriticsFilter, an
 * optional LowerCaseFilter and finally PdomStopFilter. Unlike the French analyzer, stop and length
 * checks therefore see lowercased text when case-insensitive. There is no stemming. toString,
 * equals and hashCode follow the same settings-text scheme as the French analyzer.
 */
package com.briviza.analysis.standard;

import com.briviza.analysis.DiacriticsFilter;
import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.PdomStopFilter;
import com.briviza.analysis.tokenizer.PdomStandardTokenizer;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;

import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardFilter;

public final class PdomStandardAnalyzer extends PdomAnalyzer {

    /**
     * Handed to PdomTokenizerFactory, which reads it whenever a tokenizer class name is set.
     */
    private final IRuntimeConfigurationViewer mRuntimeConfiguration;

    public PdomStandardAnalyzer(List<String> stopWords, int wordMinSize,
            int wordMaxSize, boolean caseSensitive, boolean diacriticsSensitive) {
        this(stopWords, wordMinSize, wordMaxSize, caseSensitive,
                diacriticsSensitive, null, null);
    }

    public PdomStandardAnalyzer(List<String> stopWords, int wordMinSize,
            int wordMaxSize, boolean caseSensitive,
            boolean diacriticsSensitive, String tokenizerClassName,
            IRuntimeConfigurationViewer iRuntimeConfiguration) {

        // A non-empty list is unioned with STOP_WORDS; a null or empty list uses the standard list
        // alone.
        if (stopWords != null && stopWords.size() > 0) {
            mStopSet = PdomStopFilter.makeStopSet(stopWords,
                    StandardAnalyzer.STOP_WORDS);
        } else {
            mStopSet = PdomStopFilter.makeStopSet(StandardAnalyzer.STOP_WORDS);
        }

        nmWordMinSize = wordMinSize;
        nmWordMaxSize = wordMaxSize;
        bmIsCaseSensitive = caseSensitive;
        bmIsDiacriticsSensitive = diacriticsSensitive;
        mTokenizerClassName = tokenizerClassName;
        mRuntimeConfiguration = iRuntimeConfiguration;

    }

    /**
     * fieldName is not used, so every field gets the same chain.
     */
    public TokenStream tokenStream(final String fieldName, final Reader reader) {
        TokenStream tokeniser = new PdomStandardTokenizer(reader,
                mTokenizerClassName, mRuntimeConfiguration);

        tokeniser = new StandardFilter(tokeniser);

        if (!bmIsDiacriticsSensitive) {
            tokeniser = new DiacriticsFilter(tokeniser);
        }
        // Lowercasing before stop filtering lets "The" become "the" and match a lowercase stop
        // word.
        if (!bmIsCaseSensitive) {
            tokeniser = new LowerCaseFilter(tokeniser);
        }

        // Placed last, so length bounds count characters after diacritics removal and lowercasing.
        return new PdomStopFilter(tokeniser, mStopSet, nmWordMinSize,
                nmWordMaxSize);

    }

    /**
     * Behaves like the inherited String overload, wrapping the text in a StringReader.
     */
    public TokenStream tokenStream(String fieldName, String text) {
        return tokenStream(fieldName, new StringReader(text));
    }

    /**
     * Leaves out the tokenizer class and configuration, so analyzers differing only in those
     * compare equal.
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
        if (obj instanceof PdomStandardAnalyzer) {
            return (toString().equals(obj.toString())) ? true : false;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return toString().hashCode();
    }

}
