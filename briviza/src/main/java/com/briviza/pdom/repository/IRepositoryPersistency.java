package com.briviza.pdom.repository;

import com.briviza.pdom.ds.Clonable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Master interface for an object to be saved and restored persistently
 *
 */
public interface IRepositoryPersistency extends Clonable {
	/**
	 * Save object content verifying interface with the provided [pOutput] stream
	 * @param pOutput to write in order to store object
	 */
	void writeToOutput(DataOutput pOutput) throws IOException;
	
	/**
	 * Load from [pInput] stream the object following Persistency interface
	 * @param pInput to stream to set object
	 */
	void readFromInput(DataInput pInput) throws IOException;	
}
