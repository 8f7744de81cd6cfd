package com.briviza.pdom;

import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.IStorageConfigurationViewer;
import com.briviza.pdom.ds.ContextManager;
import com.briviza.pdom.ds.IContextRecoverer;
import com.briviza.pdom.ds.Status;
import com.briviza.pdom.ds.StatusException;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.ParametrizedLog;
import com.briviza.pdom.repository.ContainerDocument;
import com.briviza.pdom.repository.IContainerLocker;
import com.briviza.pdom.repository.ProgressController;
import com.briviza.pdom.repository.RepositoryUpdateReport;
import com.briviza.pdom.repository.report.DocumentReport;
import com.briviza.pdom.repository.report.EReportType;
import com.briviza.pdom.repository.report.ErrorCode;
import com.briviza.pdom.sax.PDOMHandler;
import com.briviza.pdom.sax.PDOMSGMLParser;
import com.briviza.pdom.sax.SASSAXParserFactoryImpl;
import com.briviza.pdom.sax.SAXParserFactoryImpl;
import com.briviza.pdom.sax.SasProgressListener;
import com.briviza.pdom.util.CancelHandler;
import com.briviza.pdom.util.ILockCacheValue;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.ProcessActionListener;
import com.briviza.pdom.util.ProgressHandler;
import com.briviza.query.XMLQueryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PDOM implements ILockCacheValue<Integer> {
    /**
     * This is null until the first successful open or create. close() does not clear it, so the
     * file and configurations stay reachable after closing.
     */
    private ContextManager mLastUsedContext;

    /**
     * Whether accessing a non-opened storage throws an exception instead of only logging an error.
     */
    private final boolean THROW_EXCEPTION_ON_NON_OPENED_STORAGE_ACCESS = !PrefixedProperties.isSystemPropertyFalse("throw-exception-on-non-opened-storage"); //$NON-NLS-1$

    /**
     * The base package for the classes of PDOM.
     */
    public static final String PDOM_PACKAGE_NAME = PDOM.class.getPackage().getName();
    /**
     * The property name prefix to use to parametrize PDOM.
     */
    public static final String PROPERTIES_PREFIX = "pdom."; //$NON-NLS-1$
    /**
     * The name of the property to set for changing the temp directory.
     */
    public static final String TEMP_DIR_PROPERTY_NAME = "temp.dir"; //$NON-NLS-1$
    /**
     * The name of the property to set for changing the default configuration file.
     */
    public static final String DEFAULT_CONFIGURATION_FILE_PROPERTY_NAME = "default-configuration-file"; //$NON-NLS-1$
    /**
     * The name of the property to set for changing the default suffix of temporary files.
     */
    public static final String DEFAULT_FILE_SUFFIX_PROPERTY_NAME = "default-file-suffix"; //$NON-NLS-1$
    /**
     * The default suffix of the temporary files.
     */
    public static final String DEFAULT_FILE_SUFFIX = ".pdom"; //$NON-NLS-1$

    /**
     * The version returned when no information is available.
     */
    public static final int INVALID_VERSION = -1;

    public static final String SET_DELETION_WARNINGS_TO_INFO_LEVEL = "set-deletion-warnings-to-info-level";

    /**
     * To use status in low level storage functionalities.
     */
    public static final String USE_STATUS_PROPERTY_NAME = "use-status";

    /**
     * The package release version.
     */
    private static String RELEASE_VERSION;
    private static final String UNKNOWN_RELEASE_VERSION = "-1";

    /**
     * To switch on/off debugging information.
     */
    public static final boolean DEBUG = false;

    /**
     * If storage cannot be opened, can record status. null if not.
     */
    protected Status mLastFailedOpenStatus = null;

    /**
     * Context recoverer set at construction.
     */
    private final IContextRecoverer mContextRecoverer;

    /**
     * Container locker set at construction.
     */
    private final IContainerLocker mContainerLocker;

    /**
     * Container code set at construction.
     */
    private final Integer mContainerCode;

    /**
     * The document code used by default.
     */
    private static final int DEFAULT_DOCUMENT_CODE = 0;

    /**
     * The document name used by default.
     */
    private static final String DEFAULT_DOCUMENT_NAME = "document-name";

    /**
     * The container name used by default.
     */
    private static final String DEFAULT_CONTAINER_NAME = "container-name";

    static {
        // Falls back to "-1" when the manifest gives no Specification-Version for this package.
        if (PDOM.class.getPackage().getSpecificationVersion() == null) {
            Logger.getAnonymousLogger().warning("No version for package "//$NON-NLS-1$
                    + PDOM.class.getPackage()
                    + " could be found in the MANIFEST.MF file. The version number \"" + UNKNOWN_RELEASE_VERSION //$NON-NLS-1$
                    + "\" will be used. "); //$NON-NLS-1$
            RELEASE_VERSION = UNKNOWN_RELEASE_VERSION;
        } else {
            RELEASE_VERSION = PDOM.class.getPackage().getSpecificationVersion();
        }
    }

    /**
     * The status of the last opened storage. <br>
     * Not reliable when status monitoring if off.
     *
     * @return the storage last status
     */
    public final Status getLastStatus() {
        // Before any context exists, or after a failed open, this returns the status recorded by a
        // failed open, or null.
        if (mLastUsedContext == null || mLastFailedOpenStatus != null) {
            return mLastFailedOpenStatus;
        }
        return mLastUsedContext.getStorage().getStatus();
    }

    /**
     * The default constructor. Note that PDOM is stateful with only one document at a time.
     */
    public PDOM() {
        // Without a container code, getKey throws AssertionError, so this instance cannot be used
        // as a keyed cache value.
        this(null, null, null);
    }

    /**
     * Creates a PDOM with the given recoverer, locker and container code. Note that PDOM is stateful with only one
     * document at a time.
     *
     * @param pContextRecoverer
     *            Recoverer to use to recover when corrupted
     * @param pContainerLocker
     *            the container locker
     * @param pContainerCode
     *            the container code
     */
    public PDOM(IContextRecoverer pContextRecoverer, IContainerLocker pContainerLocker, Integer pContainerCode) {
        mContextRecoverer = pContextRecoverer;
        mContainerLocker = pContainerLocker;
        mContainerCode = pContainerCode;
    }

    /**
     * Creates a pdom file using the default configuration parameters.
     *
     * @param pInputSource
     *            the input SAX XML source to parse
     * @param pFile
     *            the file location where the (parsed) document is stored
     * @throws PDOMException
     *             exception raised if SAX parser raises one
     */
    public final void create(InputSource pInputSource, File pFile) throws PDOMException {
        create(pInputSource, pFile, ConfigurationFactory.createGenerationConfiguration());
    }

    /**
     * Creates a pdom file
     *
     * @param pInputSource
     *            the input SAX XML source to parse
     * @param pFile
     *            the file location where the (parsed) document is stored
     * @param pConfiguration
     *            the configuration to use
     * @throws PDOMException
     *             exception raised if SAX parser raises one
     */
    public final void create(InputSource pInputSource, File pFile, GenerationConfiguration pConfiguration)
            throws PDOMException {
        try {
            // Single-document creation uses document code 0 and placeholder document and container
            // names.
            create(pInputSource, pFile, pConfiguration, DEFAULT_DOCUMENT_CODE, DEFAULT_DOCUMENT_NAME,
                    DEFAULT_CONTAINER_NAME);
        } catch (CanceledActionException cae) {
            // Should not happen, the canceled exception is possible only through a cancelHandler
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Cancel is impossible in this use case");
        }
    }

    /**
     * Creates a pdom file
     *
     * @param pInputSource
     *            the input SAX XML source to parse
     * @param pFile
     *            the file location where the (parsed) document is stored
     * @param pConfiguration
     *            the configuration to use
     * @throws PDOMException
     *             exception raised if SAX parser raises one
     */
    private final void create(InputSource pInputSource, File pFile, GenerationConfiguration pConfiguration,
            int pDocCode, String pDocName, String pContainerName) throws PDOMException, CanceledActionException {
        // One entry, with no listener and no report, so any failure is thrown rather than
        // recorded.
        List<ContainerDocument> inputList = new ArrayList<ContainerDocument>(1);
        inputList.add(new ContainerDocument(pInputSource, pDocCode, pDocName, pContainerName));
        create(inputList, pFile, pConfiguration, null, null);
    }

    /**
     * Creates a pdom file. The parametrization is done through the pdom configuration, the generation configuration and
     * the to-be-parsed document.<br/>
     * <br/>
     * The configurations can be <code>null</code>, but the document cannot.<br/>
     *
     * @param pInputList
     *            the input SAX XML source to parse
     * @param pFile
     *            the file location where the (parsed) document is stored; if <code>null</code>, a temporary file is
     *            created, which can be retrieved through getFile
     * @param pConfiguration
     *            The configuration to use
     * @param progressListener
     *            Report the current progression, and enables cancel if it is a progress controller
     * @param report
     *            The report to use, if given, do not throw any exception, but at end, specify error into this report if
     *            needed. Also, the object is not closed when the report is corrupted
     * @throws PDOMException
     *             exception raised if SAX parser raises one
     */
    public final void create(List<ContainerDocument> pInputList, File pFile, GenerationConfiguration pConfiguration,
            ProcessActionListener progressListener, RepositoryUpdateReport report)
            throws PDOMException, CanceledActionException {
        SAXParser saxParser = null;

        GenerationConfiguration configuration = null;
        try {
            // Step 1: open file
            if (pConfiguration == null) {
                // Generation works on getClone() of the configuration, never on the caller's
                // object itself.
                configuration = ConfigurationFactory.createGenerationConfiguration().getClone();
            } else {
                configuration = pConfiguration.getClone();
            }
            // Create temp file if none precised
            File file = null;
            if (pFile != null) {
                file = pFile;
            } else {
                // get first document for trace
                file = createTempFile(pInputList.isEmpty() ? null : pInputList.get(0).getDocName());
            }

            openFile(file, configuration.getStorageConfiguration(), configuration.getRuntimeConfiguration());
        } catch (PDOMException e) {
            // If report given, just give it and do not do any other operation
            if (report != null) {
                for (ContainerDocument containerDocument : pInputList) {
                    report.addEntry(new DocumentReport(EReportType.ERROR, containerDocument.getDocName(),
                            containerDocument.getContainerName(), e, ErrorCode.INTERNAL_PROBLEM));
                }
                return;
            }
            throw e;
        }
        InputSource savedInputSource = null;
        Document doc = null;

        for (ContainerDocument containerDocument : pInputList) {
            // Once the report is corrupted, the remaining entries are recorded as already
            // corrupted and never parsed.
            if ((report != null) && (report.isCorrupted())) {
                // nothing else to do, file already corrupted
                report.addEntry(new DocumentReport(EReportType.ERROR, containerDocument.getDocName(),
                        containerDocument.getContainerName(), RepositoryUpdateReport.getAlreadyCorruptedException(),
                        ErrorCode.PERSISTENCY_ALREADY_CORRUPTED));
                continue;
            }
            InputSource inputSource = containerDocument.getInputSource();
            if (inputSource == null) {
                doc = containerDocument.getInputDocument();
                // This throw sits outside the try below, so it escapes even when a report is
                // given. The loop stops there without reaching close().
                if (doc == null) {
                    throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
                            "Could not create pdom file " + mLastUsedContext.getFile() + " from input source "
                                    + inputSource + ". Underlying InputSource or Document is null");
                }
            }
            try {
                // Step 2/: prepare parsing

                ProgressHandler progressHandler = null;
                // =========>>>>> Input and its parsing
                if (inputSource != null) {
                    saxParser = getSaxParser(inputSource);
                    // The class is matched by its exact name, so a subclass of SGMLInputSource
                    // takes the XML path. The cast below relies on getSAXParserFactory using the
                    // same test to pick the SGML factory.
                    if ("com.briviza.pdom.sax.SGMLInputSource".equals(inputSource.getClass().getName())) {
                        // Set the SGML parser's logger
                        ((PDOMSGMLParser) saxParser).setLogger(getPdomLogger());
                        // Set its progress listener
                        if (progressListener != null) {
                            ((PDOMSGMLParser) saxParser).setProgressListener(new SasProgressListener(progressListener));
                        }
                    } else {
                        // if the input has a system id, re-open it as a file stream, keeping the system id
                        try {
                            String inputIdentifier = inputSource.getSystemId();
                            if (inputIdentifier != null) {
                                try {
                                    try {
                                        // The system id is first read as a URI, such as
                                        // "file:/data/a.xml". A malformed URI, or one File(URI)
                                        // rejects (not absolute, or not a "file" scheme), is
                                        // retried as a plain path, such as "data/a.xml".
                                        savedInputSource = new InputSource(
                                                new FileInputStream(new File(new URI(inputIdentifier))));
                                    } catch (URISyntaxException | IllegalArgumentException e) {
                                        savedInputSource = new InputSource(new FileInputStream(new File(inputIdentifier)));
                                    }
                                    // The system id is copied back onto the reopened source so the
                                    // parser still has the document's original location.
                                    savedInputSource.setSystemId(inputIdentifier);
                                    inputSource = savedInputSource;
                                } catch (IOException e) {
                                    // keep the original input source
                                }
                            }

                            // ==<<< Creating handlers
                            if (progressListener != null) {
                                progressHandler = new ProgressHandler(progressListener, inputSource);
                            }
                        } catch (IOException e) {
                            throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
                                    "Could not create pdom file " + mLastUsedContext.getFile() + " from input source "
                                            + inputSource,
                                    e);
                        }
                    }
                }
                try {
                    // Create cancel handler if progression monitor on PDOM and progress with cancel is being used
                    CancelHandler cancelHandler = null;
                    if (progressListener != null) {
                        // Cancelling is possible only when the listener is a ProgressController.
                        // Without a listener, no cancel handler exists, and that is what the
                        // public create overloads rely on.
                        if (progressListener instanceof ProgressController) {
                            cancelHandler = new CancelHandler(progressListener);
                        }
                    }
                    PDOMHandler pdomHandler = new PDOMHandler(mLastUsedContext, containerDocument.getDocCode(),
                            progressHandler, cancelHandler);
                    // setting parsing properties
                    if (inputSource != null) {
                        saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", pdomHandler); //$NON-NLS-1$
                        // The declaration handler is registered only for indexed generation or
                        // SGML input; otherwise DTD declarations are not passed to the
                        // PDOMHandler.
                        if (configuration.isIndexed()
                                || "com.briviza.pdom.sax.SGMLInputSource".equals(inputSource.getClass().getName())) {
                            // For SGMLParser, we need to handle declarations for DTD automatically
                            saxParser.setProperty("http://xml.org/sax/properties/declaration-handler", pdomHandler); //$NON-NLS-1$
                        }
                        // Step 3: parse document
                        saxParser.parse(inputSource, pdomHandler);
                    } else {
                        // A Document input bypasses SAX entirely; the progress listener is handed
                        // straight to the DOM walker.
                        new DOMParser().parse(doc, pdomHandler, progressListener);
                    }
                    // Document successfully inserted into the pdom file
                    if (report != null) {
                        report.addEntry(new DocumentReport(EReportType.SUCCESS, containerDocument.getDocName(),
                                containerDocument.getContainerName()));
                    }
                } catch (IOException e) {
                    throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
                            "Could not create pdom file " + mLastUsedContext.getFile() + " from input source "
                                    + inputSource,
                            e);
                } catch (SAXException e) {
                    // The handler can only signal a cancel by wrapping it in a SAXException. It is
                    // unwrapped here so callers see a CanceledActionException rather than a
                    // persistency failure.
                    if (e.getException() instanceof CanceledActionException) {
                        throw (CanceledActionException) e.getException();
                    } else if (e.getException() instanceof PDOMException) {
                        // The inner cause category is kept, because the report handling below
                        // decides between corrupted and internal problem from it.
                        throw new PDOMException(((PDOMException) e.getException()).getPdomCause(),
                                "Could not create pdom file " + mLastUsedContext.getFile() + " from input source "
                                        + inputSource,
                                e);
                    } else {
                        throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
                                "Could not create pdom file " + mLastUsedContext.getFile() + " from input source "
                                        + inputSource,
                                e);
                    }
                }
            } catch (PDOMException e) {
                if (report != null) {
                    // A PERSISTENCY cause marks the whole report as corrupted. Every later
                    // document is then skipped at the top of the loop, and the file is left open
                    // at the end. Any other cause only fails this document, and the loop moves on
                    // to the next one.
                    if (e.getPdomCause().equals(ExceptionSource.CAUSE.PERSISTENCY)) {
                        report.addEntry(new DocumentReport(EReportType.ERROR, containerDocument.getDocName(),
                                containerDocument.getContainerName(), e, ErrorCode.PERSISTENCY_CORRUPTED));
                        report.setCorrupted(true);
                        continue;
                    }
                    report.addEntry(new DocumentReport(EReportType.ERROR, containerDocument.getDocName(),
                            containerDocument.getContainerName(), e, ErrorCode.INTERNAL_PROBLEM));
                    continue;
                }
                throw e;
            }
        }
        // An empty container has no document whose end marks the file significant, so it is done
        // here; the dirty page index makes close() write the (empty) postamble.
        if (pInputList.isEmpty()) {
            try {
                mLastUsedContext.getStorage().setSignificativeStatus();
            } catch (IOException e) {
                throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not create pdom file " + mLastUsedContext.getFile(), e);
            }
            mLastUsedContext.setDirty(mLastUsedContext.getStorage().getPageIndex());
        }
        // Step 4 : close the file
        if (report != null) {
            // A corrupted file is deliberately left open, as the report contract states, so the
            // caller can inspect it.
            if (!report.isCorrupted()) {
                close();
            }
        } else {
            close();
        }
    }

    /**
     * Given the input, get a SAX parser
     *
     * @param pSource
     *            an XML document content holder
     * @return a SAX parser
     * @throws PDOMException
     *             Raised if a configuration problem occurs
     */
    private static final SAXParser getSaxParser(InputSource pSource) throws PDOMException {
        // An SGML source gets the SGML factory and any other source gets the XML one.
        // Configuration failures are USAGE errors, and parser creation failures are JAXP errors.
        SAXParserFactory saxParserFactory = getSAXParserFactory(pSource);
        try {
            return saxParserFactory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Could not build an XML parser", e);
        } catch (SAXException e) {
            throw new PDOMException(ExceptionSource.CAUSE.JAXP, e.getMessage(), e);
        }
    }

    /**
     * SAXParserFactory to be used by PDOM based on the target InputSource: the SGML factory for SGML input sources,
     * the XML one otherwise.
     *
     * @param source
     *            the input source to parse
     * @return the parser factory
     */
    private static SAXParserFactory getSAXParserFactory(InputSource source) {
        SAXParserFactory factory = null;

        if ("com.briviza.pdom.sax.SGMLInputSource".equals(source.getClass().getName())) {
            factory = SASSAXParserFactoryImpl.newInstance();
        } else {
            factory = SAXParserFactoryImpl.getInstance();
        }

        return factory;
    }

    /**
     * Checks if the pdom file currently used exists.
     *
     * @return <code>true</code> if it exists
     */
    public final boolean exists() {
        // This is false when nothing was ever opened, and otherwise reflects the file on disk,
        // even when it is closed.
        return mLastUsedContext != null && mLastUsedContext.exists(mLastUsedContext.getFile());
    }

    /**
     * Get the underlying PDOM file. Useful when pdom is init using a temp file name
     *
     * @return the current PDOM file
     * @throws PDOMException
     *             if pdom has not been opened previously
     */
    public final File getFile() throws PDOMException {
        if (mLastUsedContext != null) {
            return mLastUsedContext.getFile();
        }
        throw new PDOMException(ExceptionSource.CAUSE.USAGE, "No previously opened PDOM.");
    }

    /**
     * Deletes the underlying pdom file.<br />
     * This operation first closes the underlying pdom file if it is open.
     *
     * @return true if deleted, false otherwise
     * @throws PDOMException
     *             if the file is not found, chained with the java.io.FileNotFoundException
     */
    public final boolean delete() throws PDOMException {
        /*
         * Step 1 : close the container
         */
        if (isOpen()) {
            close();
        }
        if (mLastUsedContext != null) {
            if (getPdomLogger().isInfoEnabled()) {
                Object arg[] = { mLastUsedContext.getFile(), mLastUsedContext.getFile().getAbsolutePath() };
                getPdomLogger().info("Deleting_the_pdom_file", arg);
            }
            try {
                // A missing file is a USAGE error, while any other I/O failure just reports false.
                return mLastUsedContext.delete();
            } catch (FileNotFoundException fnfe) {
                throw new PDOMException(ExceptionSource.CAUSE.USAGE, fnfe.getMessage(), fnfe);
            } catch (IOException ioe) {
                return false;
            }
        }
        // When nothing was ever opened, exists() is false, so the result is true.
        return !exists();
    }

    /**
     * Renames the underlying pdom file.
     *
     * @param pNewFileName
     *            the new file name
     * @return true if renamed, false otherwise
     * @throws PDOMException
     *             if closing the file fails
     */
    @Deprecated
    public final boolean rename(String pNewFileName) throws PDOMException, IllegalArgumentException {
        // Step 1 : Check parameter
        if (pNewFileName == null || pNewFileName.length() == 0) {
            // The name is checked before anything is closed, so a bad argument leaves the storage
            // open.
            throw new IllegalArgumentException(getPdomLocaleFormatter()//
                    .format("The_new_file_name_cannot_be_null_or_empty", LocaleFormatter.NO_ARGUMENT));
        }
        // Step 2 : close the file
        if (isOpen()) {
            close();
        }
        if (mLastUsedContext != null) {
            String newFileName = pNewFileName;
            if (getPdomLogger().isInfoEnabled()) {
                Object arg[] = { mLastUsedContext.getFile(), mLastUsedContext.getFile().getAbsolutePath(), newFileName };
                getPdomLogger().info("Renaming_the_pdom_file", arg);
            }
            return mLastUsedContext.rename(newFileName);
        }
        return false;
    }

    /**
     * Copies the underlying pdom file into the appropriate directory and with the given file name.
     *
     * @param pDestinationFile
     *            the destination file object
     * @return <code>true</code> is the copy succeeded, <code>false</code> otherwise
     * @throws FileNotFoundException
     *             if a file involved in the copy cannot be found
     * @throws PDOMException
     *             if closing the file fails
     */
    public final boolean copy(File pDestinationFile) throws PDOMException, FileNotFoundException {
        // Step 1 : close the file
        if (isOpen()) {
            close();
        }
        if (mLastUsedContext != null) {
            if (getPdomLogger().isInfoEnabled()) {
                Object[] arg = { mLastUsedContext.getFile(), mLastUsedContext.getFile().getAbsolutePath(),
                        pDestinationFile, pDestinationFile.getAbsolutePath() };
                getPdomLogger().info("Copying_the_pdom_file", arg);
            }
            try {
                return mLastUsedContext.copy(pDestinationFile);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be rethrown rather than turned into false.
                throw fnfe;
            } catch (IOException ioe) {
                return false;
            }
        }
        return false;
    }

    /**
     * Open + =======> getOpenedDocument.
     *
     * @return the root document.
     * @throws PDOMException
     *             Exception opening pdom
     */
    public Document open() throws PDOMException {
        // If nothing was ever opened, this passes null, and the next overload throws a USAGE error
        // before using it.
        return open(getStorageConfiguration());
    }

    /**
     * Open + =======> getOpenedDocument.
     *
     * @param pStorageConfiguration
     *            the PDOM storage configuration
     * @return the root document.
     * @throws PDOMException
     *             Exception opening pdom
     */
    public final Document open(IStorageConfigurationViewer pStorageConfiguration) throws PDOMException {
        if (mLastUsedContext == null) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "No PDOM was previously opened.");
        }
        return open(mLastUsedContext.getRuntimeConfiguration(), pStorageConfiguration);
    }

    /**
     * Open + =======>getOpenedDocument.
     *
     * @param pRuntimeConfiguration
     *            the PDOM runtime configuration
     * @param pStorageConfiguration
     *            the PDOM storage configuration
     * @return the root document.
     * @throws PDOMException
     *             Exception opening pdom
     */
    public final Document open(IRuntimeConfigurationViewer pRuntimeConfiguration,
            IStorageConfigurationViewer pStorageConfiguration) throws PDOMException {
        if (mLastUsedContext == null) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "No PDOM was previously opened.");
        }
        // Closing first forces a real reopen, so the given configurations take effect even when
        // this file is already open.
        if (isOpen()) {
            close();
        }
        return open(mLastUsedContext.getFile(), pRuntimeConfiguration, pStorageConfiguration);
    }

    /**
     * Open + =======>getOpenedDocument.
     *
     * @param pFile
     *            the file to open
     * @param pStorageConfiguration
     *            the PDOM storage configuration
     * @return the root document or null
     * @throws PDOMException
     *             Exception opening pdom
     */
    public Document open(File pFile, IStorageConfigurationViewer pStorageConfiguration) throws PDOMException {
        if (mLastUsedContext != null) {
            return open(pFile, mLastUsedContext.getRuntimeConfiguration(), pStorageConfiguration);
        }
        return open(pFile, ConfigurationFactory.createRuntimeConfiguration(null), pStorageConfiguration);
    }

    /**
     * Open + =======>getOpenedDocument.
     *
     * @param pFile
     *            the file to open
     * @param pRuntimeConfiguration
     *            the PDOM runtime configuration
     * @param pStorageConfiguration
     *            the PDOM storage configuration
     * @return the root document or null
     * @throws PDOMException
     *             Exception opening pdom
     */
    public final Document open(File pFile, IRuntimeConfigurationViewer pRuntimeConfiguration,
            IStorageConfigurationViewer pStorageConfiguration) throws PDOMException {
        // Opening never creates a file. A missing or null file is a USAGE error, chained with a
        // FileNotFoundException carrying the same message.
        if ((pFile == null) || (!pFile.exists())) {
            Object[] arg = { pFile, pFile == null ? null : pFile.getAbsolutePath() };
            String e = getPdomLocaleFormatter().format("The_pdom_file_does_not_exist", arg);
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, e, new FileNotFoundException(e));
        }
        IStorageConfigurationViewer storageCopy;
        // A GenerationConfiguration passed as a storage viewer is unwrapped to its storage part
        // before being cloned.
        if (pStorageConfiguration instanceof GenerationConfiguration) {
            storageCopy = GenerationConfiguration.class.cast(pStorageConfiguration).getStorageConfiguration();
        } else {
            storageCopy = pStorageConfiguration;
        }
        storageCopy = (IStorageConfigurationViewer) storageCopy.getClone();

        IRuntimeConfigurationViewer runtimeConfigurationCopy;
        if (pRuntimeConfiguration == null) {
            runtimeConfigurationCopy = ConfigurationFactory.createRuntimeConfiguration(null);
        } else if (pRuntimeConfiguration instanceof GenerationConfiguration) {
            runtimeConfigurationCopy = GenerationConfiguration.class.cast(pRuntimeConfiguration)
                    .getRuntimeConfiguration();
        } else {
            runtimeConfigurationCopy = pRuntimeConfiguration;
        }
        // The runtime configuration is completed from the storage configuration before it is used
        // to open.
        runtimeConfigurationCopy = ConfigurationFactory.completeRuntimeConfiguration(storageCopy,
                runtimeConfigurationCopy);

        // An existing context is reused only when it is for the same file and still open. In that
        // case the new storage and runtime configurations are ignored and the already opened
        // document is returned.
        if ((mLastUsedContext != null) && (!pFile.equals(mLastUsedContext.getFile()))) {
            openFile(pFile, storageCopy, runtimeConfigurationCopy);
        } else if (!isOpen()) {
            openFile(pFile, storageCopy, runtimeConfigurationCopy);
        }
        return getOpenedDocument();
    }

    /**
     * Closes the current storage if open, then opens the given file through a new {@link ContextManager}.
     *
     * @param pFile
     *            the PDOM file object
     * @param pStorageConfiguration
     *            the PDOM storage configuration
     * @param pRuntimeConfiguration
     *            the PDOM runtime configuration
     * @throws PDOMException
     *             if the storage cannot be opened; on a StatusException the failed open status is recorded
     */
    private void openFile(File pFile, IStorageConfigurationViewer pStorageConfiguration,
            IRuntimeConfigurationViewer pRuntimeConfiguration) throws PDOMException {
        // Exceptions and context-less logs follow the runtime configuration given last.
        PDOMException.initLog(pRuntimeConfiguration);
        // close if open, and only if open
        if (isOpen()) {
            // The previous storage is closed before it is replaced. close() throws when nothing is
            // open, hence the guard.
            close();
        }
        try {
            mLastUsedContext = new ContextManager(pFile, pStorageConfiguration, pRuntimeConfiguration,
                    mContextRecoverer, mContainerLocker, mContainerCode);
        } catch (StatusException se) {
            // The failed status is kept so getLastStatus can report why opening failed. A
            // successful open clears it below.
            mLastFailedOpenStatus = se.getStatus();
            throw se;
        } catch (FileNotFoundException e) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, e.getMessage(), e);
        } catch (IOException e) {
            throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not create the PDOM file " + pFile, e); //$NON-NLS-1$
        }
        mLastFailedOpenStatus = null;
    }

    /**
     * Closes the opened storage.
     *
     * @throws PDOMException
     *             if the PDOM is not open or closing fails
     */
    public final void close() throws PDOMException {
        if (isOpen()) {
            try {
                mLastUsedContext.close();
                if (getPdomLogger().isInfoEnabled()) {
                    // The log runs after the context is closed. If getCanonicalPath throws, that
                    // IOException is reported as a closing failure even though the storage is
                    // already closed.
                    Object arg[] = { mLastUsedContext.getFile(), mLastUsedContext.getFile().getCanonicalPath() };
                    getPdomLogger().info("Closing_pdom", arg);
                }
            } catch (IOException e) {
                throw new PDOMException(mLastUsedContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
                        "Failed closing the PDOM file");
            }
        } else {
            // Closing twice, or before any open, is a USAGE error, so callers guard calls with
            // isOpen().
            throw new PDOMException((mLastUsedContext == null) ? null : mLastUsedContext.getUri(),
                    ExceptionSource.CAUSE.USAGE, "The PDOM is already closed");
        }
    }

    /**
     * Tells if the underlying data structure is ready for operations.
     *
     * @return true if is open and operations can be done on the data (a previously opened file did not generate
     *         exceptions)
     */
    public final boolean isOpen() {
        return mLastUsedContext != null && mLastUsedContext.isOpen();
    }

    /**
     * Gets the direct access to the root document node.
     *
     * @return the root node, null if not open
     * @throws PDOMException
     *             if not open and access to a non-opened storage throws
     */
    public final Document getOpenedDocument() throws PDOMException {
        if (isOpen()) {
            return (Document) mLastUsedContext.getDataServer().getNode(//
                    mLastUsedContext.getDataServer().getPNodeImpl(0L, 0L, Node.DOCUMENT_NODE));
        } else {
            warnIsNotOpen();
            return null;
        }
    }

    private final void warnIsNotOpen() throws PDOMException {
        String msg = getPdomLocaleFormatter().format("The_PDOM_is_not_open", LocaleFormatter.NO_ARGUMENT);
        if ((mLastUsedContext != null) && (mLastUsedContext.getFile() != null)) {
            Object arg[] = { mLastUsedContext.getFile() };
            msg += getPdomLocaleFormatter().format("You_may_want_to_use", arg);
        }
        // Throwing is the default and is switched off only when the
        // "throw-exception-on-non-opened-storage" property is explicitly false. Otherwise the
        // message is only logged, and callers fall through to their null return.
        if (THROW_EXCEPTION_ON_NON_OPENED_STORAGE_ACCESS) {
            throw new UnavailableDataException((mLastUsedContext == null) ? null : mLastUsedContext.getUri(), //
                    msg);
        } else {
            getPdomLogger().error(msg);
        }
    }

    /**
     * Flushes the pending changes to the file when the storage is read-write.
     *
     * @throws PDOMException
     *             if flushing fails
     */
    public final void flush() throws PDOMException {
        if (!isOpen()) {
            warnIsNotOpen();
            return;
        }
        // Read-only storage has nothing to write, so flush does nothing.
        if (mLastUsedContext.isReadWrite()) {
            try {
                mLastUsedContext.flush();
            } catch (IOException e) {
                throw new PDOMException(mLastUsedContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
                        "Error flushing pdom " + this.toString(), e);
            }
        }
    }

    /**
     * @return the helper for performing requests, null if not open
     * @throws PDOMException
     *             if not open and access to a non-opened storage throws
     */
    public final XMLQueryHelper getXMLQueryHelper() throws PDOMException {
        if (!isOpen()) {
            warnIsNotOpen();
            return null;
        }
        return mLastUsedContext.getXmlQueryHelper();
    }

    /**
     * Get the storage configuration for the last opened configuration. If not PDOM has openned, no storage
     * configuration is returned.
     *
     * @return the PDOM storage configuration or null.
     */
    public final IStorageConfigurationViewer getStorageConfiguration() {
        if (mLastUsedContext != null) {
            return mLastUsedContext.getStorageConfiguration();
        }
        return null;
    }

    /**
     * Get the runtime configuration for the last open. If not PDOM has been open, return a null configuration.
     *
     * @return the PDOM runtime configuration
     */
    public final IRuntimeConfigurationViewer getRuntimeConfiguration() {
        if (mLastUsedContext != null) {
            return mLastUsedContext.getRuntimeConfiguration();
        }
        return null;
    }

    /**
     * Create a new temporary file in the directory referred to the temp.dir system property, if any. Otherwise, creates
     * the file in java default temporary directory.
     * <p/>
     * Note that this file is NOT deleted on exit.
     *
     * @param hint
     *            a hint to build the file name
     * @return a file object pointed at by the underlying abstract pathname
     * @throws PDOMException
     *             when the file cannot be built
     */
    public static File createTempFile(String hint) throws PDOMException {
        String hintStr;
        File file = null;
        String tempDirectoryName = PrefixedProperties.getSystemProperty(TEMP_DIR_PROPERTY_NAME);

        // With no hint, the current time in milliseconds is used as the prefix.
        if (hint == null) {
            hintStr = String.valueOf(System.currentTimeMillis());
        } else {
            // Both kinds of separator are normalized first, so "a/b\c.xml" keeps only "c.xml" on
            // any platform.
            hintStr = hint.replace('/', File.separatorChar).replace('\\', File.separatorChar);
            // keep only the last path element
            if (hintStr.indexOf(File.separator) != -1) {
                hintStr = hintStr.substring(hintStr.lastIndexOf(File.separator) + 1);
            }
            // strip file extension if any
            if (hintStr.indexOf(".") != -1) {
                // The cut keeps the last dot, so "dir/report.xml" gives the prefix "report.".
                // File.createTempFile rejects prefixes shorter than three characters, so "a.x"
                // becomes "a." and then "a._".
                hintStr = hintStr.substring(0, hintStr.lastIndexOf(".") + 1);
            }

            // minLength of temporary files is 3 by default so complete
            // with _ if needed
            while (hintStr.length() < 3) {
                hintStr += "_";
            }
        }
        try {
            if (tempDirectoryName == null) {
                // The file is created on disk immediately and is not registered for deletion on
                // exit.
                file = File.createTempFile(hintStr, getDefaultTempFileSuffix());
            } else {
                file = File.createTempFile(hintStr, getDefaultTempFileSuffix(), new File(tempDirectoryName));
            }
        } catch (IOException ioe) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Could not build a temporary file using hint="
                    + hintStr + ", suffix=" + getDefaultTempFileSuffix() + ", temp-directory-name=" + tempDirectoryName);
        }
        return file;
    }

    /**
     * Returns the default suffix to be used when building temporary files' names.
     *
     * @return the configured suffix, or {@link #DEFAULT_FILE_SUFFIX} if none has been configured through the
     *         appropriate property
     */
    private static final String getDefaultTempFileSuffix() {
        String result = PrefixedProperties.getSystemProperty(DEFAULT_FILE_SUFFIX_PROPERTY_NAME);

        if (result != null) {
            return result;
        }
        return DEFAULT_FILE_SUFFIX;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("release-version="); //$NON-NLS-1$
        result.append(getReleaseVersion());
        if (mLastUsedContext == null) {
            result.append("\nfile=undefined\nis-open=false"); //$NON-NLS-1$
        } else {
            // Falls back to the plain path when the canonical path cannot be resolved.
            try {
                result.append("\nfile="); //$NON-NLS-1$
                result.append(mLastUsedContext.getFile().getCanonicalPath());
            } catch (IOException e) {
                result.append("\nfile=").append(mLastUsedContext.getFile());
            }
            if (isOpen()) {
                Status status = mLastUsedContext.getStorage().getStatus();
                result.append("\nis-open=true"); //$NON-NLS-1$
                result.append("\nstatus=") //$NON-NLS-1$
                        .append(status.getValue()).append(" ").append(status.toString());
                {
                    result.append("\nstorage=") //$NON-NLS-1$
                            .append(mLastUsedContext.toString());
                }
            } else {
                result.append("\nis-open=false"); //$NON-NLS-1$
            }
        }
        return result.toString();
    }

    /**
     * The package release version.
     *
     * @return the release version
     */
    public static String getReleaseVersion() {
        return RELEASE_VERSION;
    }

    /**
     * Get the file's release version, it is meant to be known while there is documents stored in the pdom file.
     *
     * @return the file's release, null if not open
     * @throws PDOMException
     *             if not open and access to a non-opened storage throws
     */
    public final String getFileReleaseVersion() throws PDOMException {
        if (!isOpen()) {
            warnIsNotOpen();
            return null;
        }
        return mLastUsedContext.getStorage().getFileReleaseVersion();
    }

    /**
     * The context of use.
     *
     * @return the context of use.
     */
    public final ContextManager getContext() {
        return mLastUsedContext;
    }

    /**
     * Before any context exists, the formatter shared by PDOMException is used.
     */
    private final LocaleFormatter getPdomLocaleFormatter() {
        if (mLastUsedContext != null) {
            return mLastUsedContext.getLocaleFormatter();
        }
        return PDOMException.getLocaleFormatter();
    }

    /**
     * Before any context exists, the logger shared by PDOMException is used.
     */
    private final ParametrizedLog getPdomLogger() {
        if (mLastUsedContext != null) {
            return mLastUsedContext.getLogger();
        }
        return PDOMException.getLocalizedLogger();
    }

    /**
     * Needs a context from an earlier open or create.
     */
    public void removeDocument(int pDocCode) throws DOMException, PDOMException {
        mLastUsedContext.removeDocument(pDocCode);
    }

    @Override
    public Integer getKey() {
        // The cache key is the container code. It must have been given at construction.
        if (mContainerCode == null) {
            throw new AssertionError("mContainerCode is null !!!");
        }
        return mContainerCode;
    }

    public long getTimestamp() throws PDOMException {
        if (!isOpen()) {
            warnIsNotOpen();
        }
        return mLastUsedContext.getTimestamp();
    }

}
