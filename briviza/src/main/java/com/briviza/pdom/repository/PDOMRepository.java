/*
 * Stores XML documents in named containers under one repository directory, with each container
 * kept as a "<container>.pdom" file in that directory. A RepositoryIndex maps document and
 * container names to integer codes, and a ReentrantLock guards changes to it. The PDOM for each
 * container is opened on demand and kept in an LRU cache keyed by container code, and the cache's
 * capacity is recomputed from the container count whenever a container is created, first opened or
 * deleted. Most public operations require the index to be open first; they then go from a name to
 * a code, to the cached PDOM, to its storage. The class also resolves query document() URIs, both
 * single documents and whole "cont:" containers, and can rebuild every container into another
 * repository to defragment it.
 */
package com.briviza.pdom.repository;

import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.IStorageConfigurationViewer;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.ContextImpl;
import com.briviza.pdom.ds.IContextRecoverer;
import com.briviza.pdom.index.DocumentNodeIdentification;
import com.briviza.pdom.repository.report.DocumentReport;
import com.briviza.pdom.repository.report.EReportType;
import com.briviza.pdom.repository.report.ErrorCode;
import com.briviza.pdom.repository.report.IRepositoryUpdateReport;
import com.briviza.pdom.tools.NodeIdentificationToolHelper;
import com.briviza.pdom.util.DefragmentProgressController;
import com.briviza.pdom.util.LruLockCache;
import com.briviza.pdom.util.ProcessActionListener;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.util.XMLQueryHelperDOMSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Acts as its own URIResolver, so queries built on a container's helper call resolve for
 * document() lookups. As IContainerLocker it forwards per-container lock requests to the PDOM
 * cache.
 */
public final class PDOMRepository implements IPDOMRepository, IContextRecoverer,
		URIResolver, IContainerLocker {

	/**
	 * getPdomFile appends this suffix and getContainerName(File) strips it, so the two stay
	 * inverse only while both use this constant.
	 */
	private final static String PDOM_EXTENSION = ".pdom";

	/**
	 * The repository counts as open exactly when this index is open (see isOpen), so
	 * checkRepositoryIsOpened depends entirely on its state.
	 */
	private RepositoryIndex mRepositoryIndex;

	/**
	 * Parent directory of every .pdom file; its URI also tags most PDOMExceptions raised here.
	 */
	private final File mRepositoryPath;

	/**
	 * Stays null after the single-argument constructor until open() supplies a SPEED default.
	 * open(config) then replaces it with a configuration completed against the stored storage
	 * settings.
	 */
	private IRuntimeConfigurationViewer mRuntimeConfiguration;

	/**
	 * Cache of the opened PDOMs, by container code
	 */
	private LruLockCache<Integer, PDOM> cache;

	/**
	 * Held around index changes (container and document creation, removal, flush) and around
	 * containsContainer.
	 */
	private final ReentrantLock mRepositoryIndexLock;

	// nombre min de cache
	private int mMinCacheSize;

	// nombre max de cache
	private int mMaxCacheSize;

	// ratio "nombre de cache / nombre de container"
	private float mRatio;

	/**
	 * the key word for document() operator resolution
	 */
	private static final String CONTAINER_RESOLVE_NAME = "cont:";

	/**
	 * Attaches to an existing repository directory. No runtime configuration is set here, so
	 * open() falls back to the SPEED default.
	 */
	PDOMRepository(final String dbFilePath) throws PDOMException {
		mRepositoryPath = new File(dbFilePath);
		createCache();
		mRepositoryIndex = new RepositoryIndex(mRepositoryPath);
		mRepositoryIndexLock = new ReentrantLock();
	}

	/**
	 * Creates a repository from a generation configuration. The storage part is written into the
	 * index and flushed at once so it persists, while the runtime part is only kept and gets
	 * completed later by open(config).
	 */
	PDOMRepository(final String dbFilePath,
			final GenerationConfiguration generationConfiguration)
			throws PDOMException {

		mRepositoryPath = new File(dbFilePath);
		createCache();
		mRepositoryIndex = new RepositoryIndex(mRepositoryPath);
		mRepositoryIndex
				.setStorageConfiguration(generationConfiguration
						.getStorageConfiguration());
		mRuntimeConfiguration = generationConfiguration
				.getRuntimeConfiguration();
		mRepositoryIndex.flush();
		mRepositoryIndexLock = new ReentrantLock();
	}

	/**
	 * Stores the default cache parameters (min 4, max 8, ratio 0.75) and starts the cache at
	 * capacity 1; computeCacheSize raises that capacity once containers are created or opened.
	 */
	private final void createCache() {
		// default cache size
		this.setContainersCacheParameters(4, 8, 0.75f);
		cache = new LruLockCache<Integer, PDOM>(1,
				new LruLockCache.CacheListener<PDOM>() {

					@Override
					public void removing(PDOM value) {
						// Called when a PDOM leaves the cache, whether by eviction or by clear(),
						// so a dropped container does not stay open. A failed close is only
						// printed and never reaches the caller.
						if (value != null && value.isOpen()) {
							try {
								value.close();
							} catch (PDOMException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	public final void createContainer(final String containerName,
			final List<IRepositoryDocument> documents,
			final ProcessActionListener progressListener) throws PDOMException,
			CanceledActionException {

		// Throws (and so adds nothing) if the name already exists or the repository is not open,
		// because containsContainer checks both. The new code is taken under the index lock before
		// any file is written.
		final Integer containerCode;
		if (containsContainer(containerName))
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The container '" + containerName
							+ "' is already present in this repository.");

		// create the entry representing the container we want to create
		try {
			mRepositoryIndexLock.lock();
			containerCode = mRepositoryIndex.createContainer(containerName);
		} finally {
			mRepositoryIndexLock.unlock();
		}

		// create then PDOM representing the container and add documents
		// directly in it
		final PDOM pdom = new PDOM(this, this, containerCode);

		final ProcessActionListener localListener;
		// A DefragmentProgressController is passed on unwrapped so that defragTo can count nodes
		// across all containers. Any other listener is wrapped to count this call's documents.
		if (progressListener == null) {
			localListener = null;
		} else if (progressListener instanceof DefragmentProgressController) {
			localListener = progressListener;
		} else {
			localListener = new ProgressController(progressListener,
					documents.size(), true);
		}

		// The report is null here, so a document name that already exists throws instead of being
		// recorded. A cancel closes and deletes the whole repository.
		addDocuments(pdom, containerName, documents, localListener, null);

		/*
		 * Do NOT close this new container, and keep it in a cache.
		 */

		addPdomInCache(pdom);

		// The new PDOM stays open in the cache, and the capacity is recomputed for the larger
		// count. For example, with the defaults and 10 containers, round(0.75*10)=8, which is
		// within the 4..8 bounds.
		cache.setSize(computeCacheSize(mRepositoryIndex.getContainerNames().size()));
	}

	/**
	 * Never throws. Each failure becomes an ERROR entry in the returned report, one entry per
	 * document affected, so callers must inspect the report.
	 */
	@Override
	public final IRepositoryUpdateReport addDocuments(
			final Map<String, List<IRepositoryDocument>> mapContainerDocuments,
			final ProcessActionListener progressListener) {

		final RepositoryUpdateReport report = new RepositoryUpdateReport();
		try {
			// If the repository is closed, every document of every container is reported as
			// REPOSITORY_NOT_OPENED and nothing is written.
			checkRepositoryIsOpened();
		} catch (final PDOMException pdomException) {
			for (final String containerName : mapContainerDocuments.keySet()) {
				for (final IRepositoryDocument document : mapContainerDocuments
						.get(containerName)) {
					report.addEntry(new DocumentReport(EReportType.ERROR,
							document.getDocumentName(), containerName,
							pdomException,
							ErrorCode.REPOSITORY_NOT_OPENED));
				}
			}

			return report;

		}

		final ProgressController progressController;
		if (progressListener == null) {
			progressController = null;
		} else {
			// One controller counts every document of every container; for example, lists of 3 and
			// 2 documents give a total of 5.
			int nbDocuments = 0;
			for (final String key : mapContainerDocuments.keySet()) {
				nbDocuments += mapContainerDocuments.get(key).size();
			}
			progressController = new ProgressController(progressListener,
					nbDocuments, false);
		}

		/*
		 * For each container, first check that it exists. Then try to add it.
		 */

		for (final String containerName : mapContainerDocuments.keySet()) {
			// Once the report is marked corrupted by an earlier container, the documents of each
			// later container are reported as PERSISTENCY_ALREADY_CORRUPTED without any write
			// being tried.
			if (report.isCorrupted()) {
				for (final IRepositoryDocument document : mapContainerDocuments
						.get(containerName)) {
					report.addEntry(new DocumentReport(EReportType.ERROR,
							document.getDocumentName(), containerName,
							RepositoryUpdateReport
									.getAlreadyCorruptedException(),
							ErrorCode.PERSISTENCY_ALREADY_CORRUPTED));
				}
			} else {
				/*
				 * Check if the container exists, then try to add the document.
				 */
				try {
					if (containsContainer(containerName)) {
						/*
						 * Get the container that will be used to add the
						 * documents.
						 */
						try {
							// Passing the report makes duplicate document names recorded entries
							// rather than exceptions. A cancellation is swallowed so the loop
							// moves on to the next container.
							addDocuments(getContainerFromContainerName(containerName),
									containerName,
									mapContainerDocuments.get(containerName),
									progressController, report);
						} catch (final CanceledActionException canceledEx) {
							/*
							 * This exception is not relevant here. We must not
							 * however return and have to continue to add next
							 * documents.
							 */
						}
					} else {
						// An unknown container is not created on the fly. Each of its documents is
						// reported as CONTAINER_DOES_NOT_EXIST.
						final PDOMException pdomException = new PDOMException(
								this.mRepositoryPath.toURI(),
								ExceptionSource.CAUSE.USAGE,
								"The container '"
										+ containerName
										+ "' does not exist in this repository. It must be created first");

						final List<IRepositoryDocument> documents = mapContainerDocuments
								.get(containerName);
						// A container key mapped to a null list adds no entries here.
						if (documents != null) {
							for (final IRepositoryDocument document : documents) {
								report.addEntry(new DocumentReport(
										EReportType.ERROR,
										document.getDocumentName(),
										containerName, pdomException,
										ErrorCode.CONTAINER_DOES_NOT_EXIST));
							}
						}
					}
				} catch (final PDOMException pdomException) {
					/*
					 * We cannot update the container, so all documents are
					 * concerned.
					 */
					for (final IRepositoryDocument document : mapContainerDocuments
							.get(containerName)) {
						// Any PDOMException while looking up or writing this container marks all
						// of its documents as INTERNAL_PROBLEM, including those already recorded
						// as duplicates.
						report.addEntry(new DocumentReport(EReportType.ERROR,
								document.getDocumentName(), containerName,
								pdomException, ErrorCode.INTERNAL_PROBLEM));
					}
				}
			}
		}


		return report;
	}

	/**
	 * Works in three steps. Under the index lock, each name is checked and inserted to obtain its
	 * document code. With the lock released, PDOM.create writes all the documents at once. Under
	 * the lock again, the index is flushed. A duplicate name is recorded and skipped when a report
	 * is given, and otherwise thrown.
	 */
	private final void addDocuments(final PDOM pdom, final String containerName,
			final List<IRepositoryDocument> documents,
			final ProcessActionListener progressController,
			final RepositoryUpdateReport report) throws PDOMException,
			CanceledActionException {
		final List<ContainerDocument> containerDocuments = new ArrayList<ContainerDocument>(
				documents.size());

		// create then entries for the documents to be inserted.
		try {
			mRepositoryIndexLock.lock();
			for (final IRepositoryDocument document : documents) {
				final String documentName = document.getDocumentName();

				if (this.mRepositoryIndex.containsDocument(documentName)) {
					final PDOMException pdomException = new PDOMException(
							mRepositoryPath.toURI(),
							ExceptionSource.CAUSE.USAGE,
							"The document '" + documentName
									+ "' is already present in the repository");
					if (report != null) {
						report.addEntry(new DocumentReport(EReportType.ERROR,
								documentName, containerName, pdomException,
								ErrorCode.DOCUMENT_ALREADY_EXISTS));
					} else
						throw pdomException;
				} else {
					final int documentCode = mRepositoryIndex.insertDocument(
							documentName, containerName);
					// A RepositoryDocument returns a null InputSource, so its in-memory DOM
					// Document is copied instead of parsing a source.
					if ((document.getInputSource() == null)
							&& (document instanceof RepositoryDocument)) {
						/*
						 * The input source is not defined. Is it defined as
						 * document Node.
						 */
						final Document inputDocument = RepositoryDocument.class
								.cast(document).getInputDocument();
						containerDocuments.add(new ContainerDocument(
								inputDocument, documentCode, documentName,
								containerName));
					} else {
						containerDocuments.add(new ContainerDocument(document
								.getInputSource(), documentCode, documentName,
								containerName));
					}
				}
			}
		} finally {
			mRepositoryIndexLock.unlock();
		}

		try {
			// The target file is built from the directory and the container name; for example,
			// directory "repo" and container "books" give "repo/books.pdom".
			pdom.create(containerDocuments, getPdomFile(mRepositoryPath,
					containerName), getGenerationConfiguration(),
					progressController, report);
		} catch (final CanceledActionException canceledActionException) {
			// close and delete the repository to avoid any issue
			close();
			PDOMRepositoryManager.getInstance().deleteRepository(getPath());

			throw canceledActionException;
		}

		try {
			mRepositoryIndexLock.lock();
			// Flushing only after the data has been written means the persisted index entries
			// refer to documents that already exist.
			mRepositoryIndex.flush();
		} finally {
			mRepositoryIndexLock.unlock();
		}
	}

	/**
	 * Take the generation configuration from runtime and storage
	 * configuration.
	 * 
	 * @return configuration built from repository's configuration
	 * @throws PDOMException
	 */
	protected final GenerationConfiguration getGenerationConfiguration()
			throws PDOMException {
		// Both getters require an open repository, so this throws when it is closed.
		return ConfigurationFactory.createGenerationConfiguration(
				getStorageConfiguration(), getRuntimeConfiguration());
	}

	private final static File getPdomFile(final File dir,
			final String containerName) {
		// For example, container "books" gives "<dir>/books.pdom".
		return new File(dir, containerName + PDOM_EXTENSION);
	}

	private final static String getContainerName(final File f) {
		final String pdomName = f.getName();
		final String suffix = PDOM_EXTENSION;
		// Cuts at the last occurrence of the suffix, so "a.pdom.pdom" gives "a.pdom". A name
		// without ".pdom" makes lastIndexOf return -1, and substring then throws.
		return pdomName.substring(0, pdomName.lastIndexOf(suffix));
	}

	@Override
	public final void close() throws PDOMException {
		// Flush the opened PDOMs, then clearing the cache closes them
		commit();
		// commit must run before clear(), because it flushes the cached PDOMs while they are still
		// open. clear() then closes each one through the cache listener, and only then is the
		// index closed. If the repository is not open, commit throws and nothing is closed.
		cache.clear();
		this.mRepositoryIndex.close();
	}

	@Override
	public final boolean containsDocument(final String documentName)
			throws PDOMException {
		checkRepositoryIsOpened();
		// Throws if the repository is not open.
		return mRepositoryIndex.containsDocument(documentName);
	}

	@Override
	public final boolean containsContainer(final String containerName)
			throws PDOMException {
		checkRepositoryIsOpened();
		try {
			mRepositoryIndexLock.lock();
			return mRepositoryIndex.containsContainer(containerName);
		} finally {
			mRepositoryIndexLock.unlock();
		}
	}

	@Override
	public final String getContainerName(final String documentName)
			throws PDOMException {
		// containsDocument also makes sure the repository is open before the index is read.
		if (!containsDocument(documentName)) {
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The requested document name '" + documentName
							+ "' is not in this repository");
		}

		return mRepositoryIndex.getContainerName(documentName);
	}

	@Override
	public final Document getDocument(final String documentName)
			throws PDOMException {
		checkRepositoryIsOpened();
		if (!containsDocument(documentName))
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The requested document name '" + documentName
							+ "' is not in this repository");

		// Goes from the name to its document code, then to the container's PDOM (opened and cached
		// on demand), then to the storage entry for that code.
		final int docCode = mRepositoryIndex.getDocumentCode(documentName);

		return getContainerFromDocumentName(documentName).getContext()
				.getStorage().getDocument(docCode);
	}

	@Override
	public final String getPath() {
		// Returns the URI path form, so separators are "/" and an existing directory ends with
		// "/". The manager is given this string when deleting the repository.
		return mRepositoryPath.toURI().getPath();
	}

	@Override
	public final IRuntimeConfigurationViewer getRuntimeConfiguration()
			throws PDOMException {
		checkRepositoryIsOpened();
		// May return null if the repository was opened through some path other than
		// open()/open(config).
		return mRuntimeConfiguration;
	}

	@Override
	public final IStorageConfigurationViewer getStorageConfiguration()
			throws PDOMException {
		checkRepositoryIsOpened();
		return mRepositoryIndex.getStorageConfiguration();
	}

	@Override
	public final void open() throws PDOMException {
		// Checked here as well so that no SPEED default is built when the repository is already
		// open.
		if (isOpen())
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"Repository is already opened.");
		if (null == mRuntimeConfiguration) {
			mRuntimeConfiguration = ConfigurationFactory
					.createRuntimeConfiguration(EOptimisationStrategy.SPEED);
		}

		open(mRuntimeConfiguration);
	}

	@Override
	public final void open(final IRuntimeConfigurationViewer runtimeConfiguration)
			throws PDOMException {
		if (isOpen()) {
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"Repository is already opened.");
		}
		// The index must be opened first, because getStorageConfiguration requires an open
		// repository and reads from the index.
		mRepositoryIndex.open();
		mRuntimeConfiguration = ConfigurationFactory
				.completeRuntimeConfiguration(getStorageConfiguration(),
						runtimeConfiguration);
	}

	@Override
	public final void removeDocument(final String documentName)
			throws PDOMException {
		checkRepositoryIsOpened();
		if (!containsDocument(documentName)) {
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The requested document name '" + documentName
							+ "' is not in this repository");
		}

		final int documentCode = mRepositoryIndex.getDocumentCode(documentName);

		// The document is removed from its container's storage before its index entry, so the
		// index keeps the name while the storage removal runs. This method does not flush the
		// index.
		getContainerFromDocumentName(documentName).removeDocument(
				documentCode);

		// remove document entry from repository index
		try {
			mRepositoryIndexLock.lock();
			mRepositoryIndex.removeDocument(documentCode);
		} finally {
			mRepositoryIndexLock.unlock();
		}
	}

	@Override
	public final long getTimestamp(final String documentName)
			throws PDOMException {
		// Check if the repository persistency is opened
		checkRepositoryIsOpened();

		// Check if the document is present in this repository
		if (!containsDocument(documentName))
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The requested document name '" + documentName
							+ "' is not in this repository");

		// Returns the timestamp of the whole container PDOM, so all documents in one container
		// report the same value.
		return getContainerFromDocumentName(documentName).getTimestamp();
	}

	@Override
	public final Source resolve(final String nodeToResolve, final String base)
			throws TransformerException {
		XMLQueryHelperDOMSource result = null;
		try {
			// Two forms are accepted: "cont:<name>" for a whole container, or a plain document
			// name.
			if (nodeToResolve == null) {
				throw new TransformerException(
						"Document name to resolve is null");
			}
			if (nodeToResolve.startsWith(CONTAINER_RESOLVE_NAME)) {
				// The container name is the text after the last ':'; for example, "cont:books"
				// gives "books" and "cont:a:b" gives "b".
				final String containerName = nodeToResolve.substring(
						nodeToResolve.lastIndexOf(":") + 1, nodeToResolve
								.length());
				// Uses the same monitor as the synchronized cache methods, so loading the
				// documents and fetching the PDOM do not interleave with other cache lookups or
				// lock calls.
				synchronized (this) {
					final List<Document> documents = getDocuments(containerName);
					final PDOM pdom = getContainerFromContainerName(containerName);
					// A non-empty container gives a source with no DOM node, carrying only the
					// .pdom file URI and the container's query helper, so the query runs over the
					// stored container. An empty container gets an empty DOM Document with the
					// same URI and helper.
					if (documents.size() > 0) {
						result = new XMLQueryHelperDOMSource(null, pdom
								.getFile().toURI().toASCIIString(), pdom
								.getXMLQueryHelper());
					} else {
						final DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						final DocumentBuilder builder = dbf
								.newDocumentBuilder();
						final Document emptyDocument = builder.newDocument();

						result = new XMLQueryHelperDOMSource(emptyDocument,
								pdom.getFile().toURI().toASCIIString(), pdom
										.getXMLQueryHelper());
					}
				}

			} else {
				// Check if the document is present in this repository
				if (!containsDocument(nodeToResolve))
					throw new TransformerException("Document name \""
							+ nodeToResolve
							+ "\" does not exists in repository '"
							+ this.mRepositoryPath + "'");
				// getDocument checks again that the repository is open and the name exists. Its
				// PDOMException is turned into a TransformerException below.
				final Document document = getDocument(nodeToResolve);
				result = new XMLQueryHelperDOMSource(document);
			}
		} catch (final PDOMException e) {
			// Both checked failures are wrapped as TransformerException, which is the only checked
			// exception URIResolver allows. The message includes the requested name and base.
			throw new TransformerException("Could not resolve('" + nodeToResolve
					+ "','" + base + "') on repository " + this.getPath() + " "
					+ this, e);
		} catch (final ParserConfigurationException e) {
			throw new TransformerException("Could not resolve('" + nodeToResolve
					+ "','" + base + "') on repository " + this.getPath() + " "
					+ this, e);
		}
		return result;
	}

	@Override
	protected final void finalize() throws Throwable {
		try {
			// If the repository is not open, close() throws from commit, but super.finalize still
			// runs.
			close();
		} finally {
			super.finalize();
		}
	}

	private final void addPdomInCache(final PDOM pdom) {
		// Lookups use the container code, so pdom.getKey() must equal that code or
		// getContainerFromContainerName will never find the entry.
		cache.put(pdom.getKey(), pdom);
	}

	private final PDOM getPdomFromCache(final Integer containerCode) {
		// A null result (never cached, or evicted) is treated as a miss by the caller.
		return cache.get(containerCode);
	}

	/**
	 * Search for and return the container named in which the given document is
	 * stored.
	 * 
	 * @return the container named name where the document is stored.
	 * @throws PDOMException
	 */
	public final PDOM getContainerFromDocumentName(final String documentName)
			throws PDOMException {
		// Two lookups: the index gives the container name, then the container gives its PDOM.
		// Throws if the document is unknown.
		return getContainerFromContainerName(getContainerName(documentName));
	}

	/**
	 * Search for and return the PDOM representing the container named given as
	 * argument..
	 * 
	 * @return the PDOM representing the container.
	 * @throws PDOMException
	 */
	private final synchronized PDOM getContainerFromContainerName(
			final String containerName) throws PDOMException {
		// add synchronized because same cache for all thread

		if (!containsContainer(containerName)) {
			// containsContainer also throws when the repository is closed, before this message can
			// be raised.
			throw new PDOMException(mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The container named '" + containerName
							+ "' is not present in repository.");
		}

		// On a cache miss, a PDOM is built for the code, opened on its .pdom file with both
		// configurations, cached, and the capacity is recomputed. A hit is reused as it is.
		final Integer containerCode = mRepositoryIndex
				.getContainerCode(containerName);

		PDOM result = getPdomFromCache(containerCode);

		if (result == null) {
			result = new PDOM(this, this, containerCode);
			result.open(getPdomFile(this.mRepositoryPath, containerName),
					getRuntimeConfiguration(), getStorageConfiguration());

			addPdomInCache(result);
			cache.setSize(computeCacheSize(mRepositoryIndex.getContainerNames().size()));
		}

		// A PDOM can still be cached after being closed; it is reopened with the configurations
		// only, since it already knows its file.
		if (!result.isOpen()) {
			result.open(getRuntimeConfiguration(), getStorageConfiguration());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final synchronized ContextImpl recover(final Context context)
			throws PDOMException {
		// The name of the Context's file, for example "books.pdom", gives the container "books".
		// The method returns the underlying context of the PDOM now cached for it, reopening or
		// reloading that PDOM as needed.
		return getContainerFromContainerName(getContainerName(context.getFile()))
				.getContext().getUnderlyingContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void commit() throws PDOMException {
		// Only PDOMs still in the cache and open are flushed. Evicted ones were closed by the
		// cache listener when they left.
		checkRepositoryIsOpened();
		PDOM pdom = null;
		for (final Map.Entry<Integer, PDOM> entry : this.cache.entrySet()) {
			pdom = entry.getValue();
			if (pdom.isOpen()) {
				pdom.flush();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final URIResolver getURIResolver() {
		// Handing out this instance sends document() resolution to resolve.
		return this;
	}

	@Override
	public final List<Document> getDocuments(final String containerName)
			throws PDOMException {

		// Also throws if the repository is not open.
		if (!this.containsContainer(containerName)) {
			throw new PDOMException(this.mRepositoryPath.toURI(),
					ExceptionSource.CAUSE.USAGE,
					"The container named '" + containerName
							+ "' is not present in repository.");
		}

		final Collection<String> documentNames = mRepositoryIndex
				.getDocumentNames(containerName);
		final List<Document> result = new ArrayList<Document>();

		// Loads every document of the container in the order of the index's name collection. An
		// empty container gives an empty list.
		for (final String documentName : documentNames) {
			result.add(getDocument(documentName));
		}

		return result;
	}

	@Override
	public final String getDocumentName(final Node node) throws PDOMException {
		checkRepositoryIsOpened();
		// The "+" prefix follows the DOM Level 3 convention for features obtained through
		// getFeature rather than by casting the node. Nodes loaded from PDOM storage carry this
		// identification.
		if (node.isSupported("+"
				+ XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null)) {
			final DocumentNodeIdentification nodeIdentification = (DocumentNodeIdentification) node
					.getFeature(
							"+"
									+ XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
							null);
			final int documentCode = nodeIdentification.getOwnerDocumentCode();
			// The code comes from the node itself, so it is checked against the index before its
			// name is looked up.
			if (!mRepositoryIndex.containsDocument(documentCode)) {
				throw new PDOMException(
						this.mRepositoryPath.toURI(),
						ExceptionSource.CAUSE.USAGE,
						"No document with code '"
								+ documentCode
								+ "' could be found in the repository.");
			}
			return mRepositoryIndex.getDocumentName(documentCode);
		}
		// A node without the identification is retried once through its owner document. A document
		// node that lacks it ends the recursion with an exception.
		if (node.getNodeType() != Node.DOCUMENT_NODE) {
			return getDocumentName(node.getOwnerDocument());
		}
		throw new PDOMException(this.mRepositoryPath.toURI(),
				ExceptionSource.CAUSE.USAGE,
				"Unable to retrieve document-name of node : "
						+ node.getNodeName());
	}

	@Override
	public final String getContainerName(final Node node) throws PDOMException {
		// Composes the node's document name with the index lookup. Throws if either step fails.
		return getContainerName(getDocumentName(node));
	}

	@Override
	public final String getDocumentName(final String documentIdentification)
			throws PDOMException {
		checkRepositoryIsOpened();

		// Only the document-code part of the identification is used. The oid and ordpath parts are
		// ignored here.
		if (NodeIdentificationToolHelper
				.checkDocumentNodeIdentification(documentIdentification)) {
			final int documentCode = NodeIdentificationToolHelper
					.splitDocumentCode(documentIdentification);
			return mRepositoryIndex.getDocumentName(documentCode);
		}
		// This exception is built without the repository URI, unlike most others in this class.
		throw new PDOMException(
				ExceptionSource.CAUSE.USAGE,
				"the given NodeIdentification '"
						+ documentIdentification
						+ "' does not match the expected format 'number:oid:ordpath'");

	}

	@Override
	public final Node nodeIdentificationToNode(final String nodeIdentification)
			throws PDOMException {
		checkRepositoryIsOpened();
		// Checks the format, then the document code, then fetches the node by oid from the
		// container's data server. The node is accepted only if its own identification string
		// equals the input, so a matching oid with a different document code or ordpath is
		// rejected.
		if (NodeIdentificationToolHelper
				.checkDocumentNodeIdentification(nodeIdentification)) {

			final int documentCode = NodeIdentificationToolHelper
					.splitDocumentCode(nodeIdentification);

			if (!this.mRepositoryIndex.containsDocument(documentCode)) {
				throw new PDOMException(mRepositoryPath.toURI(),
						ExceptionSource.CAUSE.USAGE,
						"No document with code '" + documentCode
								+ "' could be found in the repository.");
			}

			final String containerName = mRepositoryIndex
					.getContainerName(documentCode);

			final PDOM pdom = getContainerFromContainerName(containerName);

			final Context documentContext = pdom.getContext();

			final Node node = documentContext
					.getDataServer()
					.getPNodeImpl(
							NodeIdentificationToolHelper
									.splitOid(nodeIdentification).longValue());
			final DocumentNodeIdentification nodeId = (DocumentNodeIdentification) node
					.getFeature(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
							null);
			// A node without identification, or one whose identification differs, is rejected with
			// the same exception.
			if ((null != nodeId) && (nodeId.toString().equals(nodeIdentification))) {
				return node;
			}
			throw new PDOMException(ExceptionSource.CAUSE.USAGE,
					"No Node with identification '" + nodeIdentification
							+ "' could be found");
		}
		throw new PDOMException(
				ExceptionSource.CAUSE.USAGE,
				"the given NodeIdentification '"
						+ nodeIdentification
						+ "' does not match the expected format 'number:oid:ordpath'");
	}

	/**
	 * Wraps an already loaded DOM Document so defragTo can pass existing documents to
	 * createContainer. Its null input source tells addDocuments to copy the document instead of
	 * parsing a source.
	 */
	private static final class RepositoryDocument implements
			IRepositoryDocument {
		private final Document mDocument;

		private final String mDocumentName;

		public RepositoryDocument(final Document document,
				final String documentName) {
			super();
			this.mDocument = document;
			this.mDocumentName = documentName;
		}

		@Override
		public final String getDocumentName() {
			return this.mDocumentName;
		}

		@Override
		public final InputSource getInputSource() {
			return null;
		}

		public final Document getInputDocument() {
			return this.mDocument;
		}

	}

	@Override
	public final synchronized void lock(final Integer key) {
		// Synchronized on the same monitor as getContainerFromContainerName, so locking a key
		// never interleaves with a cache lookup or insertion.
		cache.lock(key);
	}

	@Override
	public final synchronized void unlock(final Integer key) {
		cache.unlock(key);
	}

	private final void checkRepositoryIsOpened() throws PDOMException {
		if (!isOpen()) {
			// Precondition for most public operations. The exception carries no repository URI.
			throw new PDOMException(
					ExceptionSource.CAUSE.USAGE,
					"Operation cannot be performed, because the persistency is not opened. Open the repository first.");
		}
	}

	@Override
	public final boolean isOpen() {
		// The open state belongs to the index alone; cached PDOMs do not affect it.
		return this.mRepositoryIndex.isOpen();
	}

	/**
	 * This method creates new repository containing new defragmented
	 * containers.
	 * 
	 * @param repositoryTo
	 *            The new PDOMRepository which will be created with the
	 *            defragmented containers. This repository must be empty (or not
	 *            existing) You do not need to open it (it will be done in this
	 *            method)
	 * @param listener
	 *            A progress listener
	 * @throws PDOMException
	 */
	public final void defragTo(final IPDOMRepository repositoryTo,
			final ProcessActionListener listener) throws PDOMException {
		// First pass: each container contributes its live node count, added minus deleted
		// identifiers, to the progress total; for example, 120 added and 20 deleted count as 100.
		// Every container is opened and cached along the way.
		long nbNodes = 0;

		// open appropriately the new repository
		if (!repositoryTo.isOpen()) {
			// open() gives the target the SPEED default if it has no runtime configuration of its
			// own.
			repositoryTo.open();
		}

		// compute node number of the repository
		for (final String containerName : this.mRepositoryIndex.getContainerNames()) {
			nbNodes += getContainerFromContainerName(containerName).getContext()
					.getStorage().getAddedIdentifiers()
					- getContainerFromContainerName(containerName).getContext()
							.getStorage().getDeletedIdentifiers();
		}

		final DefragmentProgressController progressController = new DefragmentProgressController(
				listener, nbNodes);

		try {
			// copy containers one by one in the new repository
			for (final String containerName : this.mRepositoryIndex.getContainerNames()) {

				final List<IRepositoryDocument> documents = new ArrayList<IRepositoryDocument>();
				final Collection<String> documentNames = this.mRepositoryIndex
						.getDocumentNames(containerName);
				// build the document list to add in the new repository
				for (final String documentName : documentNames) {
					// Each document is loaded as a full DOM, and the whole container's documents
					// are held in memory before the target container is written.
					documents.add(new RepositoryDocument(getDocument(documentName),
							documentName));
				}
				// The cast requires the target to be a PDOMRepository, otherwise a
				// ClassCastException is thrown. The DefragmentProgressController is passed on
				// unwrapped so one progress count spans all containers.
				try {
					// in each case, ask the full container add
					((PDOMRepository) repositoryTo).createContainer(containerName,
							documents, progressController);
				} catch (final CanceledActionException e) {
					// the new repository is already closed and deleted; the caller gets the cancellation
					throw e;
				}
			}
		} finally {
			// close the new repository
			if (repositoryTo.isOpen()) {
				// After a cancel the target is already closed, so this check skips close(), which
				// would otherwise throw from commit and hide the cancellation.
				repositoryTo.close();
			}
		}

	}

	@Override
	public boolean isContainerCorrupted(final String containerName) {
		// we just try to open the container
		try {
			// Loading every document is the test. Any PDOMException, including an unknown name or
			// a closed repository, gives true. Runtime exceptions are not caught and propagate.
			getDocuments(containerName);
		} catch (final PDOMException e) {
			return true;
		}
		return false;
	}

	@Override
	public void deleteContainer(final String containerName) throws PDOMException {
		// Opens and caches the PDOM if it is not already cached, and throws for an unknown
		// container, before its storage is deleted. The index entry is removed only after that
		// deletion.
		final PDOM pdom = getContainerFromContainerName(containerName);
		pdom.delete();
		try {
			mRepositoryIndexLock.lock();
			this.mRepositoryIndex.removeContainer(containerName);
		} finally {
			mRepositoryIndexLock.unlock();
		}

		// Capacity is recomputed for the smaller container count.
		cache.setSize(computeCacheSize(mRepositoryIndex.getContainerNames().size()));
	}

	/**
	 * get a marker for the fragmentation for only one container.
	 * 
	 * @param containerName
	 *            The name of the container
	 * @return the rate of defragmentation for this container
	 * @throws PDOMException
	 */
	private int getDefragmentationRate(final String containerName)
			throws PDOMException {
		// Opens the container if needed, so computing a rate can evict other cached PDOMs.
		final Context context = getContainerFromContainerName(containerName)
				.getContext();

		// special case : delete identifiers a non-zero value
		int defRate;
		// With deletions, the rate is the average of the live-identifier percentage and the
		// physical rate, truncated. For example, 200 added, 50 deleted and a physical rate of 85
		// give 100*150/200=75, then (75+85)/2=80. With no deletions, the physical rate is used
		// alone.
		if (context.getStorage().getDeletedIdentifiers() != 0) {
			defRate = (int) ((100 * (context.getStorage().getAddedIdentifiers()
					- context.getStorage().getDeletedIdentifiers()) / context
					.getStorage().getAddedIdentifiers() + context
					.getPhysicalDefragmentionRate()) / 2.0f);
		} else {
			defRate = context.getPhysicalDefragmentionRate();
		}

		return defRate;
	}

	/**
	 * get a marker for the fragmentation of a whole repository. This rate is 0
	 * if the fragmentation rate is the lowest value 100 if this repository is
	 * totally defragmented
	 * 
	 * @return the defragmentation rate
	 * @throws PDOMException
	 */
	public final int getDefragmentationRate() throws PDOMException {

		// Throws when the index is empty, so nbContainers is not zero when the division is
		// reached.
		if (this.mRepositoryIndex.isEmpty()) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
					"impossible to compute defragmentation rate on this empty repository "
							+ getPath());
		}

		// compute the mean these factors
		int nbContainers = 0;
		nbContainers = this.mRepositoryIndex.getContainerNames().size();
		int containersDefragLevels = 0;
		for (final String container : this.mRepositoryIndex.getContainerNames()) {
			containersDefragLevels += this.getDefragmentationRate(container);
		}

		// Truncated mean over containers; for example, rates 80, 91 and 70 give 241/3=80.33,
		// returned as 80.
		return (int) (containersDefragLevels / (float) nbContainers);
	}

	@Override
	public void setContainersCacheParameters(int minCacheSize, int maxCacheSize,
			float ratio) {
		// Only stores the values. The cache capacity changes on the next recompute, which happens
		// on create, on first open of a container, or on delete. No check ensures min is not above
		// max.
		this.mMinCacheSize = minCacheSize;
		this.mMaxCacheSize = maxCacheSize;
		this.mRatio = ratio;
	}

	/**
	 * 
	 * @param containerCounts
	 *            nombre de container dans le repository
	 * @return la taille du cache adaptée au nombre de container
	 */
	private int computeCacheSize(int containerCounts) {
		// With the defaults min 4, max 8, ratio 0.75: 3 containers give 3, since counts up to the
		// minimum cache every container.
		if (containerCounts <= this.mMinCacheSize)
			return containerCounts;

		// 6 containers give round(4.5)=5, 5 containers give round(3.75)=4, and 20 containers give
		// 15, which is capped to 8 below.
		int computedCacheSize = Math.round(this.mRatio
				* (float) containerCounts);

		if (computedCacheSize <= this.mMinCacheSize)
			computedCacheSize = this.mMinCacheSize;
		else if (computedCacheSize >= this.mMaxCacheSize)
			computedCacheSize = this.mMaxCacheSize;

		return computedCacheSize;
	}

}
