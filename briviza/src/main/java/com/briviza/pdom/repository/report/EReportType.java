package com.briviza.pdom.repository.report;

/**
 * The outcome of a document operation, as held by an {@link IDocumentReport}.
 */
public enum EReportType {
	/** The document was stored. */
	SUCCESS,
	/** The document was not stored, see {@link IDocumentReport#getErrorCode()}. */
	ERROR
}
