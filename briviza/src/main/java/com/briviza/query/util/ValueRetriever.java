package com.briviza.query.util;

/**
 * Gives a value searched for.
 */
public interface ValueRetriever {

	String getValue();
}
