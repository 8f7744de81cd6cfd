package com.briviza.analysis.tokenizer;

import java.io.Reader;

import org.apache.lucene.analysis.standard.StandardTokenizerBridge;

/**
 * Default scanner: Lucene's standard grammar, whose type codes ITokenizer shares.
 */
public class PdomTokenizerImpl extends StandardTokenizerBridge implements ITokenizer {

    public PdomTokenizerImpl(Reader reader) {
        super(reader);
    }
}
