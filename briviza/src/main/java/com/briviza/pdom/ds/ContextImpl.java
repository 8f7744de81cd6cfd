/*
 * Ties one storage file to its configuration and runtime services. The constructor builds the
 * charset encoder and decoder, the name dictionaries and the prefix/URI list, and an index storage
 * when any indexing is configured. It then opens or creates the Storage, depending on whether the
 * file exists with content, picks a data server and attaches a cache. setDirty and setClean turn
 * each component object into a status bit on the storage's Status. flush and close drive the data
 * server, index storage and storage in a fixed order. The (de)compression helpers share one static
 * buffer and lock across every instance.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.addons.revision.RevisionException;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.IStorageConfigurationViewer;
import com.briviza.pdom.configuration.StorageConfiguration;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.ds.cache.CacheFactory;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.impl.PNameListImpl;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;
import com.briviza.pdom.query.XMLQueryHelperFactory;
import com.briviza.pdom.repository.IContainerLocker;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.DictionaryFile;
import com.briviza.pdom.util.FileUtils;
import com.briviza.pdom.util.ShortCachedDictionary;
import com.briviza.pdom.util.StringDecoder;
import com.briviza.pdom.util.StringEncoder;
import com.briviza.query.XMLQueryHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public final class ContextImpl implements Context {
	/**
	 * Chosen by initDataServer; close sets it to null, so a second close skips the shutdown steps.
	 */
	private DataServer dataServer;
	private Storage storage;
	private final XMLQueryHelperFactory xmlQueryHelperFactory;
	private IndexStorage indexStorage;
	private IStorageConfigurationViewer storageConfiguration;
	private IRuntimeConfigurationViewer runtimeConfiguration;
	/**
	 * Starts true; once close sets it false, getIndexStorage throws instead of returning.
	 */
	private boolean isOpen = true;
	/**
	 * Static, so all instances decompress through this one Inflater; it is created on first use
	 * and only touched while holding mCompressorLock.
	 */
	private static Inflater decompresser = null;
	/**
	 * Per instance, built on first compression with this storage's configured level, but used
	 * under the same static lock as the Inflater.
	 */
	private Deflater compresser = null;
	/**
	 * Lazy instantiate a buffer for (de)compressing data
	 */
	private static byte[] mTempCompressionData;
	/**
	 * We use one (de)compression buffer shared by all storages
	 */
	private static int[] mCompressorLock = new int[0];
	/**
	 * setDirty and setClean map this dictionary and nsNamesDictionary to the same dictionary
	 * status bit.
	 */
	private Dictionary tagNamesDictionary;
	private Dictionary nsNamesDictionary;
	/**
	 * True while flush or close is running; read through isFlushInProgress.
	 */
	private boolean isFlushInProgress;
	private PNameListImpl prefixUriMappings;
	/**
	 * Starting size of the shared buffer, 32 KiB.
	 */
	private static final int DECOMPRESSION_BUFFER_INITIAL_SIZE = 32*1024;
	/**
	 * Each time (de)compression does not finish, the buffer doubles: 32768, then 65536, then
	 * 131072. The grown array stays in the static field for later calls.
	 */
	private static final int DECOMPRESSION_BUFFER_GROW_RATIO = 2;
	private StringDecoder utfDecoder;
	private StringEncoder utfEncoder;
	/**
	 * May be null; lockContainer and unlockContainer then do nothing.
	 */
	private final IContainerLocker mContainerLocker;
	private ContextManager mContextManager;
	/**
	 * Used as the lock key; getKey throws AssertionError if it is null.
	 */
	private final Integer mContainerCode;

	/**
	 * The order matters: the encoder and decoder are built first because both dictionaries and the
	 * index dictionaries take them, and the index storage exists before the Storage branch decides
	 * whether to call open or create on it.
	 */
	ContextImpl(File file, 
					   IStorageConfigurationViewer storageConfiguration,
					   IRuntimeConfigurationViewer runtimeConfiguration,
					   ContextManager cm,
					   IContainerLocker containerLockManager,
					   Integer containerCode) throws StatusException, IOException, PDOMException {
		try {
			this.storageConfiguration = storageConfiguration;
			this.runtimeConfiguration = runtimeConfiguration;
			this.mContextManager = cm;
			this.mContainerLocker = containerLockManager;
			this.mContainerCode = containerCode;
			// Charset.forName throws unchecked exceptions for an unknown or illegal name; the
			// PDOMException catch below does not handle them.
			Charset charset = Charset.forName(this.storageConfiguration.getCharset());
			utfDecoder = new StringDecoder(charset.newDecoder());
			utfEncoder = new StringEncoder(charset.newEncoder());
			tagNamesDictionary = new ShortCachedDictionary(utfEncoder, utfDecoder, this.mContextManager, true);
			prefixUriMappings = new PNameListImpl(this.mContextManager);
			nsNamesDictionary = new ShortCachedDictionary(utfEncoder, utfDecoder, this.mContextManager, true);
			xmlQueryHelperFactory = new XMLQueryHelperFactory(cm);
			// Index storage is built only for structural, full-text or string-ID indexing;
			// otherwise indexStorage stays null.
			if (this.storageConfiguration.isIndexed() || this.storageConfiguration.isFTIndexed() || getStorageConfiguration().isSTRIdIndexed()) {
				indexStorage = new IndexStorage(file, this, this);
				indexStorage.initFullTextTokensDictionary(true, this.utfEncoder, this.utfDecoder, this.mContextManager, this.storageConfiguration.getFTWordMaxSize());
				indexStorage.initAttributeValuesDictionary(true, this.utfEncoder, this.utfDecoder, this.mContextManager, this.storageConfiguration.getSTRMaxAttributeValueLength());
			}
			// exists treats a zero-length file as absent, so an empty file takes the same path as
			// a missing one. The existing-file branch passes the release version to Storage and
			// calls indexStorage.open; the other branch uses the two-argument constructor and
			// indexStorage.create.
			if (exists(file)) {
				this.storage = new Storage(file, this, PDOM.getReleaseVersion());
				if (getIndexStorage() != null) {
					indexStorage.open();
				}
				initDataServer(this.runtimeConfiguration.isThreadSafe());
			} else {
				this.storage = new Storage(file, this);
				if (getIndexStorage() != null) {
					indexStorage.create();
				}
				initDataServer(this.runtimeConfiguration.isThreadSafe());
			}
			// Both branches have set dataServer by now; the cache is sized from the runtime
			// configuration and given the storage.
			dataServer.setCache(CacheFactory.getInstance().getCache(this.runtimeConfiguration.getCacheSize(), storage));
			this.isOpen = true;
		} catch (PDOMException e) {
			if (null != this.storage) {
				this.storage.releaseFileChannel();
			}
			throw e;
		} 
	}

	/**
	 * Inflates the first length bytes of data into a new ByteBuffer sized exactly to the output.
	 * Every context serializes on the static lock because the buffer and the Inflater are static.
	 */
	@Override
	public ByteBuffer getDecompressedReadBuffer(byte[] data, int length) {
		ByteBuffer out_bb = null;
		
		synchronized (mCompressorLock) {
			/**
			 * Lazy create a memory buffer specific for (de)compression
			 */
			if (mTempCompressionData == null) {
				mTempCompressionData = new byte[DECOMPRESSION_BUFFER_INITIAL_SIZE];
			}
			if (null == decompresser) {
				decompresser = new Inflater();
			}
			
			decompresser.setInput(data, 0, length);
			int outputOffset = 0; 
			try {
				// When the output does not fit, the loop doubles the buffer, keeps the bytes
				// already produced and continues at outputOffset. For 81920 output bytes: 32768,
				// then growing to 65536 fills it, then growing to 131072 ends at 81920.
				outputOffset = decompresser.inflate(mTempCompressionData);
				while (!decompresser.finished()) {
					// need to grow!
					byte[] biggerTarget = new byte[mTempCompressionData.length * DECOMPRESSION_BUFFER_GROW_RATIO];
					System.arraycopy(mTempCompressionData, 0, biggerTarget, 0, outputOffset);
					mTempCompressionData = biggerTarget;
					// then keep inflating to the new big guy.
					outputOffset += decompresser.inflate(mTempCompressionData, outputOffset, mTempCompressionData.length - outputOffset);
				}
			} catch (DataFormatException e) {
				// The shared Inflater is made ready for the next call, from any context.
				decompresser.reset();
				// The DataFormatException is wrapped in an AssertionError, which is an Error, so
				// callers catching Exception do not catch it.
				AssertionError ae = new AssertionError("Error decompressing " + mTempCompressionData.length + " bytes using decompresser " + compresser);
				ae.initCause(e);
				throw ae;
			}
			// Reset so the next call, possibly from another context, starts with fresh Inflater
			// state.
			decompresser.reset();	
			
			if (getRuntimeConfiguration().getLocalizedLogger().isDebugEnabled()) {
				getRuntimeConfiguration().getLocalizedLogger().debug("Decompressed " + length + " bytes into " + outputOffset);
			}
			// The exact bytes are copied out because the shared buffer is reused by the next
			// caller once the lock is released; the returned ByteBuffer does not wrap it.
			byte[] out = new byte[outputOffset];
			System.arraycopy(mTempCompressionData, 0, out, 0, outputOffset);
			
			out_bb = ByteBuffer.wrap(out);
		}
	    return out_bb;
	}
	
	/**
	 * Deflates the first length bytes of data into a new exact-size ByteBuffer, using the same
	 * shared buffer, doubling loop and lock as decompression.
	 */
	@Override
	public ByteBuffer getCompressedWriteBuffer(byte[] data, int length) {
		ByteBuffer out_bb = null;
		
		synchronized (mCompressorLock) {
			/**
			 * Lazy create a memory buffer specific for (de)compression
			 */
			if (mTempCompressionData == null) {
				mTempCompressionData = new byte[DECOMPRESSION_BUFFER_INITIAL_SIZE];
			}
			if (null == compresser) {
				compresser = new Deflater(this.storageConfiguration.getCompressionLevel().toInt());
			}

			compresser.setInput(data, 0, length);
			// finish marks all input as supplied, so deflate emits the complete stream and
			// finished() can become true to end the loop.
			compresser.finish();
			int outputOffset = compresser.deflate(mTempCompressionData);
			while (!compresser.finished()) {
				// need to grow!
				byte[] biggerTarget = new byte[mTempCompressionData.length * DECOMPRESSION_BUFFER_GROW_RATIO];
				System.arraycopy(mTempCompressionData, 0, biggerTarget, 0, outputOffset);
				mTempCompressionData = biggerTarget;
				// then keep deflating to the new big guy.
				outputOffset += compresser.deflate(mTempCompressionData, outputOffset, mTempCompressionData.length - outputOffset);
			}
			// Deflater.reset clears the stream state but keeps the compression level, so the
			// instance can be reused.
			compresser.reset();
			
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Compressed " + length + " bytes into " + outputOffset);
			}
			// Same exact-size copy as in decompression, for the same reason.
			byte[] out = new byte[outputOffset];
			System.arraycopy(mTempCompressionData, 0, out, 0, outputOffset);
			
			out_bb = ByteBuffer.wrap(out);
		}
	    return out_bb;
	}
	
	/**
	 * A thread-safe runtime configuration gives a SynchronizedDataServer, otherwise an
	 * AsynchronizedDataServer; both receive this context twice.
	 */
	private final void initDataServer(boolean threadSafe) throws PDOMException {
		if (!threadSafe) {
			dataServer = new AsynchronizedDataServer(this, this);
		} else {
			dataServer = new SynchronizedDataServer(this, this);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#exists(java.io.File)
	 */
	@Override
	public synchronized boolean exists(File file) {
		// False for null, for a missing file and for a zero-length file.
		return file != null && file.exists() && file.length() != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#setDirty(java.lang.Object)
	 */
	@Override
	public void setDirty(Object target) throws PDOMException {
		// Does nothing until a storage with a Status exists. The target is matched by reference
		// against each component in turn; an unmatched target throws IllegalArgumentException
		// after the timestamp bit has already been set.
		if (storage != null && storage.getStatus() != null) {
			try {
				(storage.getStatus()).set(Status.IS_TIMESTAMP_DIRTY_MASK);
				// Every dirty target sets the timestamp bit first. The index targets also set the
				// metadata bit, which setClean clears only for the "metadata" target.
				if (target == indexStorage) {
					(storage.getStatus()).set(Status.IS_STRUCTURAL_INDEX_DIRTY_MASK);
					(storage.getStatus()).set(Status.IS_METADATA_DIRTY_MASK);
				} else {
					// The text index is matched only when full-text indexing is on; otherwise the
					// target falls through to the later checks.
					if (storageConfiguration.isFTIndexed() && target == indexStorage.getTextIndex()) {
						(storage.getStatus()).set(Status.IS_TEXT_INDEX_DIRTY_MASK);
						(storage.getStatus()).set(Status.IS_METADATA_DIRTY_MASK);
					} else {
						if (target == tagNamesDictionary) {
							(storage.getStatus()).set(Status.IS_DICTIONARY_DIRTY_MASK);
						} else {
							if (target == nsNamesDictionary) {
								(storage.getStatus()).set(Status.IS_DICTIONARY_DIRTY_MASK);
							} else {
								if (target == storage.getPageIndex()) {
									(storage.getStatus()).set(Status.IS_PAGE_INDEX_DIRTY_MASK);
								} else {
									if (target == prefixUriMappings) {
										(storage.getStatus()).set(Status.IS_NAMELIST_DIRTY_MASK);
									} else {
										// The data server is matched with equals rather than by
										// reference.
										if (dataServer.equals(target)) {
											(storage.getStatus()).set(Status.IS_NODE_PAGE_DIRTY_MASK);
										} else {
											if (target == indexStorage.getFullTextTokensDictionary()) {
												(storage.getStatus()).set(Status.IS_DICTIONARY_DIRTY_MASK);
											} else {
												if (target == indexStorage.getAttributeValuesDictionary()) {
													(storage.getStatus()).set(Status.IS_DICTIONARY_DIRTY_MASK);
												} else {
													throw new IllegalArgumentException("The status handler target (" + target.toString() + " is not allowed");
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// The IOException from Status becomes a PERSISTENCY PDOMException whose message
				// names the target.
				throw new PDOMException(getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not set the status of " + target.toString() + " to dirty.");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#setClean(java.lang.Object)
	 */
	@Override
	public void setClean(Object target) throws PDOMException {
		// Clears the bit that setDirty set for the same target. The timestamp bit is never cleared
		// here. The four dictionaries share one bit, so cleaning any one of them clears it for
		// all.
		if (storage != null && storage.getStatus() != null) {
			try {
				if (target == indexStorage) {
					(storage.getStatus()).reset(Status.IS_STRUCTURAL_INDEX_DIRTY_MASK);
				} else {
					if (storageConfiguration.isFTIndexed() && target == indexStorage.getTextIndex()) {
						(storage.getStatus()).reset(Status.IS_TEXT_INDEX_DIRTY_MASK);
					} else {
						if (target == tagNamesDictionary) {
							(storage.getStatus()).reset(Status.IS_DICTIONARY_DIRTY_MASK);
						} else {
							if (target == nsNamesDictionary) {
								(storage.getStatus()).reset(Status.IS_DICTIONARY_DIRTY_MASK);
							} else {
								if (target == storage.getPageIndex()) {
									(storage.getStatus()).reset(Status.IS_PAGE_INDEX_DIRTY_MASK);
								} else {
									if (target == prefixUriMappings) {
										(storage.getStatus()).reset(Status.IS_NAMELIST_DIRTY_MASK);
									} else {
										if (dataServer.equals(target)) {
											(storage.getStatus()).reset(Status.IS_NODE_PAGE_DIRTY_MASK);
										} else {
											if (target == indexStorage.getFullTextTokensDictionary()) {
												(storage.getStatus()).reset(Status.IS_DICTIONARY_DIRTY_MASK);
											} else {
												if (target == indexStorage.getAttributeValuesDictionary()) {
													(storage.getStatus()).reset(Status.IS_DICTIONARY_DIRTY_MASK);
												} else {
													// Compared by reference, so only the interned
													// literal "metadata" matches; a string with the same
													// text built at runtime falls through to the
													// exception.
													if ("metadata" == target) {
														(storage.getStatus()).reset(Status.IS_METADATA_DIRTY_MASK);
													} else {
														throw new IllegalArgumentException("The status handler target (" + target.getClass() + " is now allowed");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				throw new PDOMException(getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not set the status of " + target.getClass() + " to clean.");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#flush()
	 */
	@Override
	public synchronized void flush() throws IOException, PDOMException {
		// Flushes the data server first, then the index storage when structural or full-text
		// indexing is on, and the storage last; the flag stays true for the whole sequence.
		this.isFlushInProgress = true;
		dataServer.flush();
		if (storageConfiguration.isIndexed() || storageConfiguration.isFTIndexed()) {
			indexStorage.flush();
		}
		storage.flush();
		this.isFlushInProgress = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#close()
	 */
	@Override
	public void close() throws IOException, PDOMException {
		// The shutdown steps run only while a data server exists. The storage is closed after the
		// data server, and dataServer is then nulled.
		if (dataServer != null) {
			this.isFlushInProgress = true;
			if (dataServer.isOpen()) {
				dataServer.close();
			}
			if (getLogger().isInfoEnabled()) {
				Object[] args = { getFile(), getFile().getCanonicalPath() };
				getLogger().info("Closing_the_storage", args);
			}
			storage.close();
			this.isFlushInProgress = false;
			dataServer = null;
		}
		// Always runs, even on a repeat call. After this, the dictionary and mapping getters
		// return null, while getFile still works because storage is kept.
		this.isOpen = false;
		this.nsNamesDictionary = null;
		this.tagNamesDictionary = null;
		this.prefixUriMappings = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getLogger()
	 */
	@Override
	public LocalizedLogger getLogger() {
		// Reads the logger from the runtime configuration on every call.
		return getRuntimeConfiguration().getLocalizedLogger();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getDataServer()
	 */
	@Override
	public DataServer getDataServer() {
		return dataServer;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getStorage()
	 */
	@Override
	public Storage getStorage() {
		return storage;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isThreadSafe()
	 */
	@Override
	public boolean isThreadSafe() {
		return getRuntimeConfiguration().isThreadSafe();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getUri()
	 */
	@Override
	public URI getUri() {
		// Derived from the storage's file.
		return this.getFile().toURI();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getIndexStorage()
	 */
	@Override
	public IndexStorage getIndexStorage() throws UnavailableDataException {
		// Throws after close; while open, returns null when no indexing was configured.
		if (!isOpen) {
			throw new UnavailableDataException(getUri(), "The pdom is not opened.");
		}
		return indexStorage;
	}

	/**
	 * 
	 * @return the current xml query helper
	 * @see com.briviza.pdom.ds.Context#getXmlQueryHelper()
	 */
	@Override
	public XMLQueryHelper getXmlQueryHelper(Document doc) {
		// Returns null unless some indexing is configured. The cast requires doc to be a
		// PDocumentImpl or null.
		return (storageConfiguration.isIndexed() || storageConfiguration.isFTIndexed() || getStorageConfiguration().isSTRIdIndexed()) ?
				this.xmlQueryHelperFactory.getXmlQueryHelperInstance((PDocumentImpl) doc) : null;
	}
	
	@Override
	public XMLQueryHelper getXmlQueryHelper() {
		// Passes a null document to the helper factory.
		return getXmlQueryHelper(null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getStorageConfiguration()
	 */
	@Override
	public StorageConfiguration getStorageConfiguration() {
		// Returns null when the viewer is not a StorageConfiguration; isIdIndexed and the revision
		// methods call straight through this result.
		return (storageConfiguration instanceof StorageConfiguration)?((StorageConfiguration)(storageConfiguration)):null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getRuntimeConfiguration()
	 */
	@Override
	public IRuntimeConfigurationViewer getRuntimeConfiguration() {
		return runtimeConfiguration;
	}

	@Override
	public LocaleFormatter getLocaleFormatter() {
		// Falls back to the formatter held by PDOMException when no runtime configuration is set.
		return (getRuntimeConfiguration() != null) ? getRuntimeConfiguration().getLocaleFormatter() : PDOMException.getLocaleFormatter();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isReadWrite()
	 */
	@Override
	public boolean isReadWrite() {
		return getRuntimeConfiguration().isReadWrite();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isStructuralIndexed()
	 */
	@Override
	public boolean isStructuralIndexed() {
		return storageConfiguration.isIndexed();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isFTIndexed()
	 */
	@Override
	public boolean isFTIndexed() {
		return storageConfiguration.isFTIndexed();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isIdIndexed()
	 */
	@Override
	public boolean isIdIndexed() {
		// Reads through the concrete StorageConfiguration, not the viewer interface.
		return getStorageConfiguration().isSTRIdIndexed();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getNodesPerPage()
	 */
	@Override
	public int getNodesPerPage() {
		return storageConfiguration.getNodesPerPage();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isWithNodeIdentification()
	 */
	@Override
	public boolean isWithNodeIdentification() {
		return storageConfiguration.isWithIdentifier();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getCharset()
	 */
	@Override
	public String getCharset() {
		return storageConfiguration.getCharset();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isCompressed()
	 */
	@Override
	public boolean isCompressed() {
		return storageConfiguration.isCompressed(); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getCompressionLevel()
	 */
	@Override
	public ECompressionLevel getCompressionLevel() {
		return storageConfiguration.getCompressionLevel(); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getUtfDecoder()
	 */
	@Override
	public StringDecoder getUtfDecoder() {
		return utfDecoder;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getUtfEncoder()
	 */
	@Override
	public StringEncoder getUtfEncoder() {
		return utfEncoder;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isFlushInProgress()
	 */
	@Override
	public boolean isFlushInProgress() {
		return isFlushInProgress;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getTagNamesDictionary()
	 */
	@Override
	public Dictionary getTagNamesDictionary() {
		return tagNamesDictionary;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getNSNamesDictionary()
	 */
	@Override
	public Dictionary getNSNamesDictionary() {
		return nsNamesDictionary;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#isOpen()
	 */
	@Override
	public boolean isOpen() {
		return isOpen;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getDtdFragmentStorage()
	 */
	@Override
	public DTDFragmentStorage getDtdFragmentStorage() {
		// Delegates to the storage, so the storage must be set.
		return this.storage.getDTDFragmentStorage();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#rename(java.lang.String)
	 */
	@Override
	@Deprecated
	public boolean rename(String name) {
		// The new file goes in the same parent directory. The index storage is renamed first when
		// indexing is on, and the storage is renamed only if that succeeded and the new name is
		// free; otherwise the result is false.
		File newFile = new File(getFile().getParent(), name);
		boolean result = true;
		if (storageConfiguration.isIndexed() || storageConfiguration.isFTIndexed() || getStorageConfiguration().isSTRIdIndexed()) {
			result = indexStorage.rename(name);
		}
		if (!newFile.exists() && result) {
			return storage.rename(newFile);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#delete()
	 */
	@Override
	public synchronized boolean delete() throws IOException, PDOMException {
		// The storage is deleted first; because of &&, the index storage delete is skipped once
		// the storage delete fails.
		boolean result = storage.delete();
		if (this.indexStorage != null) {
			result = result && this.indexStorage.delete();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#copy(java.io.File)
	 */
	@Override
	public boolean copy(File file) throws IOException {
		// When file is an existing directory, the copy goes inside it under the current file name.
		// The method refuses to overwrite, copies the index first and stops if that fails, then
		// copies the data file.
		File copy = (file.exists() && file.isDirectory()) ? new File(file, getFile().getName()) : file;
		if (copy.exists()) {
			return false;
		}
		if ((storageConfiguration.isIndexed() || storageConfiguration.isFTIndexed())) {
			if (!indexStorage.copy(copy)) {
				return false;
			}
		}
		FileUtils.copy(getFile(), copy);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getPrefixUriMappings()
	 */
	@Override
	public PNameListImpl getPrefixUriMappings() {
		return prefixUriMappings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getDocumentCode(long)
	 */
	@Override
	public int getDocumentCode(long nodeId) throws PDOMException {
		return storage.getDocumentCode(nodeId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#removeDocument(int)
	 */
	@Override
	public void removeDocument(int documentCode) throws DOMException, PDOMException {
		// Index entries are removed first, because they are found through the document the storage
		// still returns for documentCode.
		if (this.isStructuralIndexed() || this.isFTIndexed()) {
			this.indexStorage.removeDocument(storage.getDocument(documentCode));
		}
		storage.removeDocument(documentCode);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getTimestamp()
	 */
	@Override
	public long getTimestamp() {
		return storage.getTimestamp();
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#getFile()
	 */
	@Override
	public File getFile() {
		// Goes through the storage, which close does not null.
		return getStorage().getFile();
	}

	/**
	 * Releases the file channel and the index streams without flushing; an IOException becomes a
	 * USAGE PDOMException with the cause attached.
	 */
	@Override
	public void cancel() throws PDOMException {
		try {
			this.storage.releaseFileChannel();
			if (this.indexStorage != null) {
				this.indexStorage.releaseStreams();
			}
		} catch (IOException e) {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "cancel can not be performed", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#lockContainer()
	 */
	@Override
	public void lockContainer() {
		// Locks only when a locker is present and the runtime is thread-safe; otherwise this is a
		// no-op. unlockContainer follows the same rule and key, so calls must be paired.
		if (null != mContainerLocker && isThreadSafe()) {
			mContainerLocker.lock(getKey());
		}
	}

	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Context#unlockContainer()
	 */
	@Override
	public void unlockContainer() {
		if (null != mContainerLocker && isThreadSafe()) {
			mContainerLocker.unlock(getKey());
		}
	}
	
	@Override
	public DictionaryFile getFullTextTokensDictionary() throws PDOMException {
		// When the index storage holds no dictionary yet, it is initialized here with false as the
		// first argument, where the constructor passed true.
		DictionaryFile dictionary = this.indexStorage.getFullTextTokensDictionary();
		if (dictionary == null) {
			dictionary = this.indexStorage.initFullTextTokensDictionary(false, utfEncoder, utfDecoder, mContextManager, this.storageConfiguration.getFTWordMaxSize());
		}
		return dictionary;
	}
	
	@Override
	public DictionaryFile getAttributeValuesDictionary() throws PDOMException {
		// Same lazy initialization as the full-text dictionary, using the maximum attribute value
		// length.
		DictionaryFile dictionary = this.indexStorage.getAttributeValuesDictionary();
		if (dictionary == null) {
			dictionary = this.indexStorage.initAttributeValuesDictionary(false, utfEncoder, utfDecoder, mContextManager, this.storageConfiguration.getSTRMaxAttributeValueLength());
		}
		return dictionary;
	}

	/**
	 * 
	 * @return the key used to track the execution context in locks (lock and unlock)
	 * 
	 */
	private final Integer getKey() {
		if (null == mContainerCode) {
			throw new AssertionError("container code is null !!!");
		}
		return mContainerCode;
	}

	@Override
	public int getPhysicalDefragmentionRate() {
		// Total page size as a percentage of the span from the minimum offset to the postamble
		// offset. With 600 bytes of pages over an 800-byte span the result is 75; the int cast
		// truncates, so 74.9 becomes 74.
		return (int) (100.0 * (((double)storage.getPageIndex().getTotalPagesSize())/(storage.getPageIndex().getPostambleOffset() - storage.getPageIndex().getMinOffset())));
	}

	@Override
	public void revisionEndDocument(String elementName) {
		try {
			getStorageConfiguration().revisionEndDocument(elementName);
		} catch (RevisionException e) {
			// A RevisionException is not rethrown; each of its messages is logged at warn level
			// instead.
			Iterator messages = e.getMessages();
			while (messages.hasNext()) {
				getLogger().warn(messages.next());
			}
		}
	}

	@Override
	public void revisionStartDocument() {
		// Delegates to the concrete storage configuration, which must be a StorageConfiguration.
		getStorageConfiguration().revisionStartDocument();
	}
}
