package com.briviza.pdom.repository;

import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.IStorageConfigurationViewer;
import com.briviza.pdom.repository.report.IRepositoryUpdateReport;
import com.briviza.pdom.util.ProcessActionListener;

import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Access point to a repository of document containers. Call open or open(runtimeConfiguration)
 * before other operations, and use isOpen to check the state. Document names are unique across the
 * whole repository, so the name lookups here take no container name. createContainer fixes a
 * container's content. addDocuments takes new documents keyed by container name and declares no
 * checked exception; missing and added documents come back in its report. commit flushes document
 * changes synchronously. close also commits in UPDATE mode, but it releases only in-memory
 * structures and leaves the files on disk. Several lookups signal absence without an exception:
 * getTimestamp returns zero, and getDocumentName(String) and nodeIdentificationToNode return null.
 */
public interface IPDOMRepository {
	// limited cache size (in term of number of containers)
	public final static int CONTAINER_CACHE_SIZE_DEFAULT_VALUE = 1;
	/**
	 * Default pMinCacheSize for setContainersCacheParameters. While fewer containers than this are
	 * managed, the smallest one is not closed. The default of 4 stays below the maximum default of
	 * 8, so the cache has room to grow before closing applies.
	 */
	public final static int CONTAINER_MIN_CACHE_SIZE_DEFAULT_VALUE = 4;
	/**
	 * Default pMaxCacheSize, the upper bound on containers the cache manages at once.
	 */
	public final static int CONTAINER_MAX_CACHE_SIZE_DEFAULT_VALUE = 8;
	/**
	 * Default pRatio, used when comparing container paths to pick the smallest one to close. The f
	 * suffix is required because the field is a float and a plain 0.75 literal is a double.
	 */
	public final static float CONTAINER_RATIO_DEFAULT_VALUE = 0.75f;

	/**
	 * @return the path (absolute) indicating where the repository is located 
	 * @throws PDOMException
	 */
	public String getPath() throws PDOMException;

	/**
	 * @return the configuration relative to persistent repository data
	 * @throws PDOMException
	 */
	public IStorageConfigurationViewer getStorageConfiguration() throws PDOMException;
	
	/**
	 * @return the configuration relative to current usage parameter
	 * @throws PDOMException
	 */
	public IRuntimeConfigurationViewer getRuntimeConfiguration() throws PDOMException;
	
	/**
	 * Open the repository in READ mode
	 * @throws PDOMException
	 */
	public void open() throws PDOMException;
	
	/**
	 * Open the repository in update or READ mode based on access mode in runtime configuration
	 * @param runtimeConfiguration the configuration with user tuning and access mode
	 * @throws PDOMException
	 */
	public void open(IRuntimeConfigurationViewer runtimeConfiguration) throws PDOMException;
	
	/**
	 * Close the current repository (commit in UPDATE mode)
	 * Only the in-memory structure are released, not the disk (files are closed)
	 * @throws PDOMException
	 */
	public void close() throws PDOMException;
	
	/**
	 * Create a new document container to store the [pDocuments] set of files.
	 * The container content cannot change anymore later (no new document can be added, 
	 * existing container documents are not updatable)
	 * @param pDocuments the list of documents inclused in the new container
	 * @param pContainerName the name that will refer the new container
	 * @throws PDOMException
	 * @throws CanceledActionException cancel operation while creating the new container
	 */
	public void createContainer(String pContainerName, List<IRepositoryDocument> pDocuments, ProcessActionListener pProcessActionListener) throws PDOMException, CanceledActionException;

	/**
	 * Add more document sets into the underlying repository. Can update several containers at the same time (all at once) 
	 * @param pContainerDocuments lists of new repository documents by container name
	 * @return the update report with missing and added documents information
	 */
	public IRepositoryUpdateReport addDocuments(Map<String, List<IRepositoryDocument>> pContainerDocuments, ProcessActionListener pProcessActionListener);
	
	/**
	 * Get the document corresponding to the unique name specified in the repository
	 * @param pDocumentName unique name of the document
	 * @return uncomplete document proxy that is returned.
	 * @throws PDOMException
	 */
	public Document getDocument(String pDocumentName) throws PDOMException;
	
	/**
	 * Check if the document is present in the repository
	 * @param pDocumentName unique name of the document
	 * @return true if document is present, false else
	 * @throws PDOMException
	 */
	public boolean containsDocument(String pDocumentName) throws PDOMException;

	/**
	 * Check if the container is present in the repository
	 * @param pContainerName container name
	 * @return true if exists
	 * @throws PDOMException
	 */
	public boolean containsContainer(String pContainerName) throws PDOMException;
	
	/**
	 * Provide the name of the container where the document with name is stored in the repository
	 * @param pDocumentName unique name of the document
	 * @return the container name
	 * @throws PDOMException
	 */
	public String getContainerName(String pDocumentName) throws PDOMException;
	
	/**
	 * Provide the name of the container where the [pNode] is defined
	 * @param pNode the node to look at
	 * @return the container name
	 * @throws PDOMException
	 */
	public String getContainerName(Node pNode) throws PDOMException;

	/**
	 * Remove the document from the repository.<br/> 
	 * If the document is among the last stored, the consequence is the capability to reuse implicitly its space.
	 * Otherwise, steal from the container is required unfortunately.
	 * @param pDocumentName id of the document to remove
	 * @throws PDOMException
	 */
	public void removeDocument(String pDocumentName) throws PDOMException;
	
	/**
	 * Provides when a document has been set for the last time (including document addition or last document container creation)
	 * @param pDocumentName document to look for
	 * @return zero if document unexistent, else the last document timestamp
	 * @throws PDOMException
	 */
	public long getTimestamp(String pDocumentName) throws PDOMException;
	
	/**
	 * Flush on disk synchronously all document changes (i.e. case providing change document or document addition on the fly)
	 * @throws PDOMException
	 */
	public void commit() throws PDOMException;
	
	/**
	 * @return a URI resolver dedicated to resolve systemid based on repository names
	 */
	public URIResolver getURIResolver();
	
	/**
	 * @param pContainerName id of the document container
	 * @return The document hosted in the container 
	 */
	public List<Document> getDocuments(String pContainerName) throws PDOMException;
	
	/**
	 * Provide the document name where the provided node is defined
	 * @param pNode node to look for
	 * @return document name
	 * @throws PDOMException
	 */
	public String getDocumentName(Node pNode) throws PDOMException;

	/**
	 * Provide the complete name of the document containing the provided name. Should be called when 
	 * a node with name not containing any document name information and in the context of a single document
	 * @param pNodeName the name of the node to search
	 * @return the document name or null if document not found
	 * @throws PDOMException
	 */
	public String getDocumentName(String pNodeName) throws PDOMException;
	
	/**
	 * Provide the node whose name is pNodeName
	 * @param pNodeName node name
	 * @return the node or null if [pNodeName] does not correspond to a document node in the current repository
	 * @throws PDOMException
	 */
	public Node nodeIdentificationToNode(String pNodeName) throws PDOMException;
	
	/**
	 * @return true if the repository is open and available, false else
	 */
	public boolean isOpen();

	/**
	 * Check if a container represented by [pContainerName] is corrupted.
	 * @param pContainerName the id of the container.
	 * @return true if container is corrupted (some infos could be lost)
	 * @throws PDOMException
	 */
	public boolean isContainerCorrupted(String pContainerName) throws PDOMException;
	
	/**
	 * Delete the selected [pContainerName] container.
	 * @param pContainerName the id of the container.
	 * @throws PDOMException
	 */
	public void deleteContainer(String pContainerName) throws PDOMException;
	
	/**
	 * Adapt the current containers cache for the current smart heap policy
	 * @param pMinCacheSize minimum number of managed container to be able to close the smallest one
	 * @param pMaxCacheSize maximum number of containers managed by the cache
	 * @param pRatio the ratio to use for comparing containers paths and get the smallest one to close
	 */
	public void setContainersCacheParameters(int pMinCacheSize, int pMaxCacheSize, float pRatio);
}
