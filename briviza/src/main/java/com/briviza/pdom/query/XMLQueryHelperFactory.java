/*
 * Builds the query helper for a reference document, choosing the logging variant when the runtime
 * configuration's logger has debug enabled and XMLQueryHelperImpl otherwise.
 */
package com.briviza.pdom.query;

import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.query.XMLQueryHelper;

public class XMLQueryHelperFactory {

	private Context mContext;

	public XMLQueryHelperFactory(Context aContext) {
		this.mContext = aContext;
	}

	public XMLQueryHelper getXmlQueryHelperInstance(PDocumentImpl aReferenceDocument) {
		if (mContext.getRuntimeConfiguration().getLocalizedLogger().isDebugEnabled())
			return new LoggingXmlQueryHelperImpl(mContext.getRuntimeConfiguration(), mContext,
					aReferenceDocument);
		else
			return new XMLQueryHelperImpl(mContext, aReferenceDocument);
	}

}
