/*
 * Reports which search contexts can be answered, using two flags fixed at construction rather than
 * querying the store. Attribute and path contexts need the index flag and text contexts the
 * full-text flag; each then defers to the matching handler's static check.
 */
package com.briviza.pdom.query;

import com.briviza.query.SupportedSearchContext;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.ElementAttributeContext;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.SearchContext;
import com.briviza.query.context.TextContext;

public class SupportedSearchContextImpl implements SupportedSearchContext {
	private boolean mIndex;
	private boolean mFTIndex;

	public SupportedSearchContextImpl(boolean index, boolean ftIndex) {
		mIndex = index;
		mFTIndex = ftIndex;
	}

	@Override
	public boolean isSearchContextSupported(SearchContext ctx) {
		boolean result = false;
		// Element attribute contexts are left out of the attribute branch and, like any other
		// unlisted type, yield false.
		if ((ctx instanceof AttributeNamesContext)
				|| (ctx instanceof AttributeNamesAndValuesContext && !(ctx instanceof ElementAttributeContext))) {
			if (mIndex) {
				result = AttributeContextHandler.isSearchContextSupported(ctx.getRestrictions());
			}
		} else if (ctx instanceof PathContext) {
			if (mIndex) {
				result = PathContextHandler.isSearchContextSupported(ctx);
			}
		} else if (ctx instanceof TextContext) {
			if (mFTIndex) {
				result = TextContextHandler.isSearchContextSupported((TextContext) ctx);
			}
		}
		return result;
	}
}
