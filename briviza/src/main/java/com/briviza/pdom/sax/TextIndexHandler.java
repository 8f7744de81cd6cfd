/*
 * Declares one callback that receives a run of characters with an offset, a count and an Ordpath.
 */
package com.briviza.pdom.sax;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.util.Ordpath;

import java.nio.CharBuffer;

public interface TextIndexHandler {
	
	/**
	 * Failures inside an implementation reach the caller as a checked PDOMException.
	 */
	public void endCharacters(CharBuffer characters, long offset, long charsToRead, 
			Ordpath ordpath) throws PDOMException;

}
