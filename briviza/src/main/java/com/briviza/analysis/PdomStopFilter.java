/*
 * Lucene token filter that passes on only tokens whose term length lies within an inclusive
 * minimum and maximum and whose exact text is not in a stop set. The static makeStopSet helpers
 * build that set from an array, or from a list merged with extra words.
 */
package com.briviza.analysis;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;


public class PdomStopFilter extends TokenFilter {

    private Set<String> mStopWords;
    private int mWordMinSize;
    private int mWordMaxSize;

    public PdomStopFilter(TokenStream input, Set<String> stopWords,
            int wordMinSize, int wordMaxSize) {

        super(input);

        mStopWords = stopWords;
        mWordMinSize = wordMinSize;
        mWordMaxSize = wordMaxSize;

    }

    /**
     * A null array yields an empty set, and duplicate words collapse to one entry.
     */
    public static final Set<String> makeStopSet(String[] stopWordsIn) {

        Set<String> stopWordsOut = null;
        if (stopWordsIn != null) {
            stopWordsOut = new HashSet<String>(stopWordsIn.length);
            for (int ix = 0; ix < stopWordsIn.length; ix++) {
                stopWordsOut.add(stopWordsIn[ix]);
            }
        } else {
            stopWordsOut = new HashSet<String>(0);
        }
        return stopWordsOut;
    }

    /**
     * stopWordsIn must not be null, since the HashSet copy constructor throws on a null
     * collection.
     */
    public static final Set<String> makeStopSet(List<String> stopWordsIn,
            String[] stopWordsThrough) {

        Set<String> stopWordsOut = new HashSet<String>(stopWordsIn);

        if (stopWordsThrough != null) {
            for (int ix = 0; ix < stopWordsThrough.length; ix++) {
                stopWordsOut.add(stopWordsThrough[ix]);
            }
        }
        return stopWordsOut;
    }

    public Token next() throws IOException {


        for (Token token = input.next(); token != null; token = input.next()) {
            String wordUp = token.termText();
            // With min 2 and max 10, "a" (length 1) is skipped, while "le" (length 2) goes on to
            // the stop check.
            if ((wordUp.length() < mWordMinSize) || (wordUp.length() > mWordMaxSize)) {
                continue;
            }
            // Matching is case-exact: "The" is not dropped by a set holding only "the".
            if (!mStopWords.contains(token.termText()))
                return token;
        }
        return null;
    }
}
