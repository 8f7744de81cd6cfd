package com.briviza.pdom.repository.report;

import java.util.List;

/**
 * This interface holds information on a registry update.
 * 
 */
public interface IRepositoryUpdateReport {

	/**
	 * Return the reports of the operations that were successful.
	 * @return a list of reports of the operations that were successful.
	 **/
	public List<IDocumentReport> getSuccessList();
		
	/**
	 * Return the reports of the operations that encountered an error.
	 * @return a list of reports of the operations that encountered an error.
	 **/
	public List<IDocumentReport> getErrorList();	
	
	/**
	 * Return if the RepositoryUpdateReport is marked as corrupted.
	 * @return if the RepositoryUpdateReport is corrupted.
	 **/
	public boolean isCorrupted();
}
