package com.briviza.query;

import com.briviza.query.context.SearchContext;

/**
 * Tells whether a search context can be answered.
 */
public interface SupportedSearchContext {

	boolean isSearchContextSupported(SearchContext ctx);
}
