/*
 * Abstract base for the project's Lucene analyzers, holding settings that subclasses fill in their
 * constructors and read when they build a filter chain. The String and CharBuffer overloads of
 * tokenStream both wrap their input as a Reader and pass it to the subclass's Reader-based
 * tokenStream. getClone copies through super.clone() and turns CloneNotSupportedException into a
 * PDOMException with a usage cause.
 */
package com.briviza.analysis;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Clonable;

import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public abstract class PdomAnalyzer extends Analyzer implements Clonable {

    /**
     * Stop words that PdomStopFilter matches against the exact term text.
     */
    protected Set<String> mStopSet;
    /**
     * Inclusive length bounds; PdomStopFilter drops shorter or longer terms.
     */
    protected int nmWordMinSize;
    protected int nmWordMaxSize;
    protected boolean bmIsCaseSensitive;
    protected boolean bmIsDiacriticsSensitive;
    protected String mTokenizerClassName;

    public TokenStream tokenStream(String fieldName, String text) {
        return tokenStream(fieldName, new StringReader(text));
    }

    /**
     * Reads from the buffer's current position and advances it, so the buffer yields its text once
     * unless rewound.
     */
    public TokenStream tokenStream(String fieldName, final CharBuffer buffer) {
        return tokenStream(fieldName, new Reader() {
            public int read() {
                if (!buffer.hasRemaining())
                    return -1;
                return buffer.get();
            }

            public int read(char[] chars, int offset, int length) {
                if (!buffer.hasRemaining())
                    return -1;
                // Copies at most length chars: with 3 remaining and length 8, it reads 3 and
                // returns 3.
                if (buffer.remaining() >= length) {
                    buffer.get(chars, offset, length);
                    return length;
                } else {
                    int remaining = buffer.remaining();
                    buffer.get(chars, offset, buffer.remaining());
                    return remaining;
                }
            }

            public void close() {
            }
        });
    }

    public PdomAnalyzer getClone() throws PDOMException {
        try {
            return PdomAnalyzer.class.cast(super.clone());
        } catch (CloneNotSupportedException cnse) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Cannot clone pdom analyzer");
        }
    }
}
