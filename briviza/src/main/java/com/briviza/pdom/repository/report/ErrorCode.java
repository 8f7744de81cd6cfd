package com.briviza.pdom.repository.report;

/**
 * The error encountered by a document operation, as held by an {@link IDocumentReport}.
 */
public enum ErrorCode {
	/** Nothing failed. */
	NO_ERROR,
	/** An unexpected problem, see {@link IDocumentReport#getException()}. */
	INTERNAL_PROBLEM,
	/** The container file was corrupted by this operation. */
	PERSISTENCY_CORRUPTED,
	/** The container file was corrupted by an earlier operation, so nothing was tried. */
	PERSISTENCY_ALREADY_CORRUPTED,
	/** The repository is not opened. */
	REPOSITORY_NOT_OPENED,
	/** The named container does not exist. */
	CONTAINER_DOES_NOT_EXIST,
	/** A document of that name already exists in the repository. */
	DOCUMENT_ALREADY_EXISTS
}
