package com.briviza.pdom.query;

import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PDocumentImpl;

/**
 * Base of the handlers answering one kind of search context.
 */
public abstract class ContextHandler {

	protected final Context mContext;

	/**
	 * The reference document bounding the searches, or null to search the whole storage.
	 */
	protected final PDocumentImpl mDocument;

	protected ContextHandler(Context context, PDocumentImpl document) {
		mContext = context;
		mDocument = document;
	}
}
