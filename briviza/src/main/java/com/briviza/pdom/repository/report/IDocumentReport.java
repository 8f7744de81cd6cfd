package com.briviza.pdom.repository.report;

import com.briviza.pdom.PDOMException;

/**
 * This interface holds information regarding the status of a document.
 * 
 *
 */
public interface IDocumentReport {
	
	/**
	 * Returns what happened to the document creation.
	 * @return the update status of the document.
	 **/
	public EReportType getUpdateStatus();
	
	/**
	 * Returns the exception caused during create or update operations.
	 * @return the exception encountered when an error occur, {@code null} if there were no exception.
	 **/
	public PDOMException getException();
	
	/**
	 * Returns an {@link ErrorCode} which gives information regarding the error encountered during create, update or remove operations.
	 * If no error occurs, it returns an {@link ErrorCode#NO_ERROR}
	 * @return the code of the error encountered, {@link ErrorCode#NO_ERROR} if there were no error.
	 **/
	public ErrorCode getErrorCode();
	
	/**
	 * Return the document name.
	 * @return the name of the document.
	 **/
	public String getDocumentName();
	
	/**
	 * Return the name of the container which contains the document.
	 * @return the name of the container which contains the document.
	 **/
	public String getContainerName();

}
