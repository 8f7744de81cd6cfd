/*
 * Wraps the stream a PdomAnalyzer builds for the text under field "text", optionally adding Porter
 * stemming, and hands its tokens out one at a time.
 */
package com.briviza.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class StemmableTokenStream extends TokenStream
{
	TokenStream mTokenStream; 
	
	public StemmableTokenStream(PdomAnalyzer pAnalyzer, String pText, boolean withStemming) {
		TokenStream lResultStream;
		
		lResultStream = pAnalyzer.tokenStream("text", pText);
		if (withStemming) {
			mTokenStream = new PorterStemFilter(lResultStream); 
		} else {
			mTokenStream = lResultStream;
		}
	}

	@Override
	public Token next() throws IOException
	{
		// Delegates directly, so null marks the end of the wrapped stream.
		return mTokenStream.next();
	}
}
