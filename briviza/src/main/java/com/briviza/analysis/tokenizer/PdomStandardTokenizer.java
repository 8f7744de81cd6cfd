/*
 * Lucene tokenizer that delegates scanning to an ITokenizer chosen by PdomTokenizerFactory and
 * turns each match into a Token with text, offsets, position increment and type. Matches longer
 * than maxTokenLength are skipped, and each skip raises the next token's position increment. reset
 * rebinds the scanner to the current input.
 */
package com.briviza.analysis.tokenizer;

import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

public class PdomStandardTokenizer extends Tokenizer {
    private final ITokenizer scanner;
    private boolean replaceInvalidAcronym = false;
    private int maxTokenLength = 255;

    void setInput(Reader input) {
        this.input = input;
    }

    public void setMaxTokenLength(int length) {
        this.maxTokenLength = length;
    }

    public int getMaxTokenLength() {
        return maxTokenLength;
    }

    public PdomStandardTokenizer(Reader reader, String tokenizerClassName,
            IRuntimeConfigurationViewer iRuntimeConfiguration) {
        // input must be set before the factory call, which hands it to the new scanner.
        this.input = reader;
        this.scanner = PdomTokenizerFactory.getTokenizer(input,
                tokenizerClassName, iRuntimeConfiguration);
    }

    public Token next(Token result) throws IOException {
        assert result != null;
        // Starts at 1 and grows by one per skipped match: after one 300-char match with the
        // default limit of 255, the next token gets increment 2.
        int posIncr = 1;
        while (true) {
            int tokenType = scanner.getNextToken();
            if (tokenType == ITokenizer.YYEOF) {
                return null;
            }
            if (scanner.yylength() <= maxTokenLength) {
                result.clear();
                result.setPositionIncrement(posIncr);
                scanner.getText(result);
                final int start = scanner.yychar();
                result.setStartOffset(start);
                // The end offset is set before the trim below, so a trimmed HOST token keeps the
                // untrimmed end offset.
                result.setEndOffset(start + result.termLength());

                if (tokenType == ITokenizer.ACRONYM_DEP) {
                    if (replaceInvalidAcronym) {
                        result.setType(ITokenizer.TOKEN_TYPES[ITokenizer.HOST]);
                        // Drops the term's last character.
                        result.setTermLength(result.termLength() - 1);
                    } else {
                        result.setType(ITokenizer.TOKEN_TYPES[ITokenizer.ACRONYM]);
                    }
                } else {
                    // tokenType must be a valid index into TOKEN_TYPES.
                    result.setType(ITokenizer.TOKEN_TYPES[tokenType]);
                }
                return result;
            } else {
                posIncr++;
            }
        }
    }

    public void reset() throws IOException {
        super.reset();
        // Rebinds the scanner to input; reset(Reader) replaces input first so the scanner reads
        // the new reader.
        scanner.yyreset(input);
    }

    public void reset(Reader reader) throws IOException {
        input = reader;
        reset();
    }

    public boolean isReplaceInvalidAcronym() {
        return replaceInvalidAcronym;
    }

    public void setReplaceInvalidAcronym(boolean replaceInvalidAcronym) {
        this.replaceInvalidAcronym = replaceInvalidAcronym;
    }

}
