package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.IStorageConfigurationViewer;
import com.briviza.pdom.configuration.StorageConfiguration;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.impl.PNameListImpl;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;
import com.briviza.pdom.repository.IContainerLocker;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.DictionaryFile;
import com.briviza.pdom.util.StringDecoder;
import com.briviza.pdom.util.StringEncoder;
import com.briviza.query.XMLQueryHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Context manager class.
 */
public final class ContextManager implements Context {

	/**
	 * May be null. A closed context then cannot be reopened, and recoverIfClosed throws
	 * UnavailableDataException instead.
	 */
	private final IContextRecoverer mRecoverer;

	/**
	 * Manager constructor.
	 * 
	 * @param uri
	 *          the Context file
	 * @param storageConfig
	 *          the Storage configuration
	 * @param runtimeConfig
	 *          the runtime configuration
	 * @param recoverer
	 *          the context recoverer used if this context has been closed, or null
	 * @param containerLocker 
	 *           ( can be null ) a counting latch preventing flush of intermediate modifications on the container
	 * @param revision
	 *          the revision
	 * @throws StatusException
	 *           Wraps a message if any
	 * @throws IOException
	 *           Wraps any I/O exception
	 * @throws PDOMException
	 *           wrapping any cause if necessary
	 */
	public ContextManager(File uri, IStorageConfigurationViewer storageConfig, IRuntimeConfigurationViewer runtimeConfig,
			IContextRecoverer recoverer, IContainerLocker containerLocker, Integer revision) throws StatusException, IOException, PDOMException {
		// ContextImpl receives this manager before mContext is assigned. Any call back into the
		// manager from inside the ContextImpl constructor would find mContext still null.
		this.mRecoverer = recoverer;
		this.mContext = new ContextImpl(uri, storageConfig, runtimeConfig, this, containerLocker, revision);
		
		// set context
		this.mContext.getDataServer().setContext( this );
		// These components are given the manager rather than the ContextImpl. That way they keep
		// reaching whatever context recoverIfClosed installs later.
		this.mContext.getStorage().setContext( this );
		
		// Index storage may be absent, so it is wired only when present.
		if( null != this.mContext.getIndexStorage() ){
			this.mContext.getIndexStorage().setContext( this );
		}
	}

	/**
	 * Not final because recoverIfClosed replaces it with the recovered context.
	 */
	private ContextImpl			mContext;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getDecompressedReadBuffer(byte[], int)
	 */
	public ByteBuffer getDecompressedReadBuffer(byte[] b, int length) {
		return mContext.getDecompressedReadBuffer(b, length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getCompressedWriteBuffer(byte[], int)
	 */
	public ByteBuffer getCompressedWriteBuffer(byte[] bytes, int dataLength) {
		return mContext.getCompressedWriteBuffer(bytes, dataLength);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#exists(java.io.File)
	 */
	public boolean exists(File file) {
		return mContext.exists(file);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#setDirty(java.lang.Object)
	 */
	public void setDirty(Object notifier) throws PDOMException {
		mContext.setDirty(notifier);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#setClean(java.lang.Object)
	 */
	public void setClean(Object notifier) throws PDOMException {
		mContext.setClean(notifier);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#flush()
	 */
	public void flush() throws IOException, PDOMException {
		mContext.flush();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#close()
	 */
	public void close() throws IOException, PDOMException {
		// The delegate is kept after closing. A later call to one of the recovering getters
		// reopens it through the recoverer, if one was given.
		mContext.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getLogger()
	 */
	public LocalizedLogger getLogger() {
		return this.mContext.getLogger();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getDataServer()
	 */
	public DataServer getDataServer() throws PDOMException {
		// Recovers before delegating, so this may swap mContext. Getters without this call, such
		// as getStorage, answer from the current context even when it is closed.
		recoverIfClosed();
		return this.mContext.getDataServer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getStorage()
	 */
	public Storage getStorage() {
		// No recovery here, so a closed context's storage is returned as is.
		return this.mContext.getStorage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isThreadSafe()
	 */
	public boolean isThreadSafe() {
		return this.mContext.isThreadSafe();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getUri()
	 */
	public URI getUri() {
		return this.mContext.getUri();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getIndexStorage()
	 */
	public IndexStorage getIndexStorage() throws PDOMException {
		recoverIfClosed();
		return this.mContext.getIndexStorage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getXmlQueryHelper(org.w3c.dom.Document)
	 */
	public XMLQueryHelper getXmlQueryHelper(Document doc) {
		return this.mContext.getXmlQueryHelper(doc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getXmlQueryHelper()
	 */
	public XMLQueryHelper getXmlQueryHelper() {
		return this.mContext.getXmlQueryHelper();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getStorageConfiguration()
	 */
	public StorageConfiguration getStorageConfiguration() {
		return this.mContext.getStorageConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getRuntimeConfiguration()
	 */
	public IRuntimeConfigurationViewer getRuntimeConfiguration() {
		return mContext.getRuntimeConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getLocaleFormatter()
	 */
	public LocaleFormatter getLocaleFormatter() {
		return this.mContext.getLocaleFormatter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isReadWrite()
	 */
	public boolean isReadWrite() {
		return this.mContext.isReadWrite();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isStructuralIndexed()
	 */
	public boolean isStructuralIndexed() {
		return this.mContext.isStructuralIndexed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isFTIndexed()
	 */
	public boolean isFTIndexed() {
		return this.mContext.isFTIndexed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isIdIndexed()
	 */
	public boolean isIdIndexed() {
		return this.mContext.isIdIndexed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getNodesPerPage()
	 */
	public int getNodesPerPage() {
		return this.mContext.getNodesPerPage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isWithNodeIdentification()
	 */
	public boolean isWithNodeIdentification() {
		return this.mContext.isWithNodeIdentification();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getCharset()
	 */
	public String getCharset() {
		return this.mContext.getCharset();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isCompressed()
	 */
	public boolean isCompressed() {
		return this.mContext.isCompressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getCompressionLevel()
	 */
	public ECompressionLevel getCompressionLevel() {
		return this.mContext.getCompressionLevel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getUtfDecoder()
	 */
	public StringDecoder getUtfDecoder() {
		return this.mContext.getUtfDecoder();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getUtfEncoder()
	 */
	public StringEncoder getUtfEncoder() {
		return this.mContext.getUtfEncoder();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isFlushInProgress()
	 */
	public boolean isFlushInProgress() {
		return this.mContext.isFlushInProgress();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getTagNamesDictionary()
	 */
	public Dictionary getTagNamesDictionary() throws PDOMException {
		recoverIfClosed();
		return this.mContext.getTagNamesDictionary();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getNSNamesDictionary()
	 */
	public Dictionary getNSNamesDictionary() throws PDOMException {
		recoverIfClosed();
		return this.mContext.getNSNamesDictionary();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#isOpen()
	 */
	public boolean isOpen() {
		// Reports the current delegate only and never recovers. recoverIfClosed relies on it to
		// decide whether to recover.
		return this.mContext.isOpen();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getDtdFragmentStorage()
	 */
	public DTDFragmentStorage getDtdFragmentStorage() {
		return this.mContext.getDtdFragmentStorage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#rename(java.lang.String)
	 */
	@Deprecated
	public boolean rename(String pName) {
		return this.mContext.rename(pName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#delete()
	 */
	public boolean delete() throws IOException, PDOMException {
		return this.mContext.delete();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#copy(java.io.File)
	 */
	public boolean copy(File newFile) throws IOException {
		return this.mContext.copy(newFile);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getPrefixUriMappings()
	 */
	public PNameListImpl getPrefixUriMappings() throws PDOMException {
		recoverIfClosed();
		return this.mContext.getPrefixUriMappings();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getFullTextTokensDictionary()
	 */
	public DictionaryFile getFullTextTokensDictionary() throws PDOMException {
		recoverIfClosed();
		return this.mContext.getFullTextTokensDictionary();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getAttributeValuesDictionary()
	 */
	public DictionaryFile getAttributeValuesDictionary() throws PDOMException {
		recoverIfClosed();
		return this.mContext.getAttributeValuesDictionary();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getDocumentCode(long)
	 */
	public int getDocumentCode(long documentOid) throws PDOMException {
		recoverIfClosed();
		return this.mContext.getDocumentCode(documentOid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#removeDocument(int)
	 */
	public void removeDocument(int documentCode) throws DOMException, PDOMException {
		// Recovery runs first, so a closed container is reopened before the document is removed.
		recoverIfClosed();
		this.mContext.removeDocument(documentCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getTimestamp()
	 */
	public long getTimestamp() {
		return mContext.getTimestamp();
	}

	/*
	 * If context is closed, changes the underlying context by calling the
	 * mRecoverer
	 * 
	 * @throws UnavailableDataException
	 */
	private void recoverIfClosed() throws PDOMException {
		// Does nothing while open. When closed, it throws if there is no recoverer, otherwise it
		// swaps in the recovered context.
		if (!this.isOpen()) {
			if (this.mRecoverer == null) {
				throw new UnavailableDataException(this.mContext.getUri(),
						"This container is closed and could not be reopened");
			} else {
				// recover the context
				mContext = this.mRecoverer.recover(this.mContext);
			}
		}
	}

	/**
	 * Get the underlying context.
	 * 
	 * @return context
	 */
	public ContextImpl getUnderlyingContext() {
		// May return a different object after a recovery, so callers should not keep the result
		// across calls.
		return mContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getFile()
	 */
	public File getFile() {
		return mContext.getFile();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#cancel()
	 */
	public void cancel() throws PDOMException {
		mContext.cancel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#lockContainer()
	 */
	public void lockContainer() {
		this.mContext.lockContainer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#unlockContainer()
	 */
	public void unlockContainer() {
		this.mContext.unlockContainer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Context#getPhysicalDefragmentionRate()
	 */
	public int getPhysicalDefragmentionRate() {
		return this.mContext.getPhysicalDefragmentionRate();
	}

	
	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#revisionEndDocument(java.lang.String)
	 */
	@Override
	public void revisionEndDocument( final String documentUri ) {		
		this.mContext.revisionEndDocument( documentUri );
	}

	
	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#revisionStartDocument()
	 */
	@Override
	public void revisionStartDocument() {
		this.mContext.revisionStartDocument();
	}
}
