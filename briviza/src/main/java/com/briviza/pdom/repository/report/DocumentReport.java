/*
 * Holds the outcome of one document operation: the report type, document and container names, an
 * optional exception and an error code. Every value is set by a constructor, and there are no
 * setters, so the getters return what was given there.
 */
package com.briviza.pdom.repository.report;

import com.briviza.pdom.PDOMException;

/**
 * This class hold information regarding the status of a document.
 * 
 *
 */
public final class DocumentReport implements IDocumentReport {
	

	private EReportType mType;

	private String mDocumentName;
	
	private String mContainerName;
	
	private PDOMException mException;
	
	private ErrorCode mErrorCode;


	/**
	 * Builds an error-free report with a null exception and ErrorCode.NO_ERROR, the values the
	 * interface documents for the no-error case.
	 */
	public DocumentReport(EReportType type, String documentName, String containerName) {
		this(type, documentName, containerName, null, ErrorCode.NO_ERROR);
	}		
	
	public DocumentReport(EReportType type, String documentName, String containerName, PDOMException exception, ErrorCode errorCode) {
		this.mType = type;
		this.mDocumentName = documentName;
		this.mContainerName = containerName;
		this.mException=exception;
		this.mErrorCode=errorCode;
	}	
	@Override
	public EReportType getUpdateStatus() {
		return mType;
	}

	@Override
	public String getDocumentName() {
		return mDocumentName;
	}

	@Override
	public String getContainerName() {
		return mContainerName;
	}

	@Override
	public final PDOMException getException() {
		return mException; 		
	}
	@Override
	public ErrorCode getErrorCode() {
		return mErrorCode;
	}

}
