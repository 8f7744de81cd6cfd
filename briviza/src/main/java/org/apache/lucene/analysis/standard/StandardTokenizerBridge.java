package org.apache.lucene.analysis.standard;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;

/**
 * Public door to Lucene 2.4.1's package-private JFlex scanner StandardTokenizerImpl, for
 * com.briviza.analysis.tokenizer.PdomTokenizerImpl. It only hands each call on.
 */
public class StandardTokenizerBridge {
    private final StandardTokenizerImpl scanner;

    public StandardTokenizerBridge(Reader reader) {
        scanner = new StandardTokenizerImpl(reader);
    }

    public void yyreset(Reader reader) {
        scanner.yyreset(reader);
    }

    public int getNextToken() throws IOException {
        return scanner.getNextToken();
    }

    public int yylength() {
        return scanner.yylength();
    }

    public void getText(Token t) {
        scanner.getText(t);
    }

    public int yychar() {
        return scanner.yychar();
    }
}
