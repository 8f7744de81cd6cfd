package com.briviza.pdom.index;

import com.briviza.pdom.PDOMException;
import com.briviza.query.NodeIdentification;
import com.briviza.query.TextStep;

import java.nio.CharBuffer;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;

/**
 * Intern full text indexes methodes.  
 */
public interface TextIndex {

	/**
	 * Index field name
	 */
	public static final String FT_INDEX_TEXT_FIELD_NAME = "text";

	/**
	 * Get and return a node identification iterator according to query.
	 * 
	 * @param query
	 * @return iterator over OrdpathNodeIdentification objects
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws PDOMException
	 */
	public Iterator<NodeIdentification> getNodeIdentifications(
			String query) throws IllegalArgumentException,
			IndexOutOfBoundsException, PDOMException;

	/**
	 * Get and return a node identification iterator according to query.
	 * 
	 * @param query
	 * @return iterator over OrdpathNodeIdentification objects
	 */
	public Iterator<NodeIdentification> getNodeIdentifications(String query,
			OrdpathNodeIdentification from, OrdpathNodeIdentification to) throws PDOMException;
	
	/**
	 * Get and return a node identification iterator according to steps.
	 * 
	 * @param steps
	 * @return iterator over OrdpathNodeIdentification objects
	 * @throws PDOMException
	 */
	public Iterator<NodeIdentification> getNodeIdentifications(
			TextStep[] steps) throws PDOMException;
	
	/**
	 * Get and return a node identification iterator according to query.
	 * 
	 * @param query
	 * @return iterator over OrdpathNodeIdentification objects
	 */
	public Iterator<NodeIdentification> getNodeIdentifications(
			TextStep[] query, OrdpathNodeIdentification from,
			OrdpathNodeIdentification to) throws PDOMException;
	
	/**
	 * A node is addressed by its oid plus its ordpath in encoded byte form.
	 */
	public void insert(final CharBuffer buffer, final long nodeOid, final byte[] nodeOrdpathBytes) throws PDOMException;
	public void insert(final String fieldValue, final long nodeOid, final byte[] nodeOrdpathBytes) throws PDOMException;
	
	/**
	 * CompleteMutationHandler passes a node oid as documentCode, the old text as fieldValue and
	 * the new text as aValue.
	 */
	public void update(final long documentCode, final long nodeOid, final byte[] nodeOrdpathBytes, final String fieldValue, final String aValue) throws PDOMException ;
	
	/**
	 * CompleteMutationHandler passes a node oid as documentCode.
	 */
	public void remove(final long documentCode, final String fieldValue) throws PDOMException;
	
	public String getIndexDirectoryPath();
	
	/**
	 * Returns the {@link Analyzer} used by the text indexer
	 */
	public Analyzer getTextAnalyzer();

}
