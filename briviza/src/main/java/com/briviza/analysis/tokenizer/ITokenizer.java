/*
 * Contract for the scanners behind PdomStandardTokenizer. yyreset binds a reader, and getNextToken
 * returns a type code or YYEOF at end. yylength, yychar and getText describe the current match.
 * Type codes index TOKEN_TYPES, except ACRONYM_DEP, which the tokenizer remaps.
 */
package com.briviza.analysis.tokenizer;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public interface ITokenizer {

    public final static int ACRONYM_DEP = 8;

    public final static String[] TOKEN_TYPES = StandardTokenizer.TOKEN_TYPES;

    public static final int YYEOF = -1;

    public static final int ALPHANUM = 0;

    public static final int APOSTROPHE = 1;

    public static final int ACRONYM = 2;

    public static final int COMPANY = 3;

    public static final int EMAIL = 4;

    public static final int HOST = 5;

    public static final int NUM = 6;

    public static final int CJ = 7;

    public void yyreset(Reader reader);

    public int getNextToken() throws IOException;

    public int yylength();

    public void getText(Token t);

    public int yychar();
}
