package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.impl.PElementImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.PathsTree;
import com.briviza.pdom.index.TextIndex;
import com.briviza.pdom.index.impl.IndexStorageConfiguration;
import com.briviza.pdom.index.impl.PathsTreeImpl;
import com.briviza.pdom.index.impl.btree.FTIndex.BTreeTextIndex;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.BoundedFileDataInputStream;
import com.briviza.pdom.util.DictionaryFile;
import com.briviza.pdom.util.FileUtils;
import com.briviza.pdom.util.IVersionnable;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.StringDecoder;
import com.briviza.pdom.util.StringEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import xxl.core.comparators.ComparableComparator;

/**
 * <p>
 * This class manages the storage of the various indexes :
 * <ol type="a">
 * <li>the structural index</li>
 * <li>the full text index (BTree based)
 * </ol>
 * It should be the only one to manipulate fields relative to indexes.
 * It manages also the meta data, which associates with each index name the byte counts of their data.
 * From the meta data it's possible to determine the position of each component in the index file and delegate the setup to each
 * index component.
 * </p>
 */
public final class IndexStorage implements Persistent, StatusHandler, IVersionnable {

    /** The prefix character sequence to use for all XXL related system properties used to configure the XXL code */
    public static final String XXL_PROPERTIES_PREFIX = "xxl.";

    /** The name of a system property in XXL which provides the size of the cache size, as a number of cached elements */
    public static final String BUFFERS_CACHE_SIZE_PROPERTY_NAME = "buffers-cache-size";

    /** The instance provided by default when creating new BTrees and needing to order keys */
    public static final ComparableComparator DEFAULT_COMPARATOR_INSTANCE = new ComparableComparator();

    public static final byte SUB_VERSION = 24;

    /**
     * Lowest binary sub version the indexes are still compatible with.
     */
    private static final int BINARY_COMPATIBILTY_FLOOR = 24;

    /** An object managing the structural index BTree */
    private StructuralIndex mStructuralIndex;

    /** The dedicated directory for indexes */
    private final File mIndexDirectory;

    /** The (long and lame) prefix of the index files */
    private final String mFilePrefix;

    /** The parent Context */
    private Context mContext;

    /** The index which stores the storage structural overhead */
    private PathsTreeImpl mPaths;

    /** The full text index BTree */
    private BTreeTextIndex mTextIndex;

    /** A stream on the meta data of the structural index */
    private DataInputStream mStructuralIndexMetaDataInputStream;

    /** A stream on the meta data of the paths tree */
    private DataInputStream mPathsMetaDataInputStream;

    /* Some flags to react on the status of the indexes so as to flush them on modification */
    private boolean bmArePathsDirty;
    private boolean bmIsStructuralIndexDirty;
    private boolean bmIsFullTextIndexDirty;

    /** This instance will report the status to the ContextManager's status */
    private final StatusHandler mStatusHandler;

    /** The on-disk management of the attribute values. */
    protected DictionaryFile mAttributeValuesDictionary;

    /** The on-disk management of the FT's tokens. */
    protected DictionaryFile mFullTextTokensDictionary;

    /**
     * Constructor used by {@link ContextManager} to instantiate the indexes. The index instances themselves are created later.
     * 
     * @param storageFile the XML file that is to be handled by PDOM.
     * @param handler will handle the status of the storage underlying this {@link Context}: modifications of the indexes are reported
     *            to it.
     * @param context the related {@link Context}
     */
    IndexStorage(final File storageFile, final StatusHandler handler, final Context context) {
        mStatusHandler = handler;
        mContext = context;
        // For example, /data/doc.xml gives the directory /data/doc.xml.index.
        mIndexDirectory = new File(storageFile.getAbsolutePath() + ".index");
        mFilePrefix = getFilePrefix(storageFile);
    }

    /**
     * Creates the instances of the various indexes managed by this instance. It also reads their meta data if the metadata file is found.
     * 
     * @param handler
     * @param readWrite Whether this instance is ReadWrite or not
     * @param configuration a class consolidating the params of the storage system in place
     * @throws IOException When reading the metadata file
     * @throws PDOMException
     */
    private void initIndexes(final StatusHandler handler, final boolean readWrite,
    /*                    */final IndexStorageConfiguration configuration) throws IOException, PDOMException {

        DataInputStream ftIndexInputStream = null;

        /* Reading the metadata in input stream as bytes */
        if ((mContext.isStructuralIndexed() || mContext.isFTIndexed())
        /*     */&& (!readWrite || getMetaDataFile().exists())) {

            final File metaDataFile = getMetaDataFile();
            final BoundedFileDataInputStream disks = new BoundedFileDataInputStream(metaDataFile);

            try {
                // The metadata file is a sequence of sections, each a UTF name, an int byte count,
                // then the data. Sections may come in any order, and an unknown name aborts with
                // NoSuchElementException.
                while (disks.available() > 0) {
                    final String name = disks.readUTF();
                    final int size = disks.readInt();

                    if (name.equals("paths-tree")) {
                        byte[] bytes = new byte[size];
                        disks.readFully(bytes);
                        // The section is copied into memory so the file can be closed below.
                        // open() later consumes and releases these streams.
                        mPathsMetaDataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    } else if (name.equals("structural-index")) {
                        byte[] bytes = new byte[size];
                        disks.readFully(bytes);
                        mStructuralIndexMetaDataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    } else if (name.equals("fulltext-index")) {
                        byte[] bytes = new byte[size];
                        disks.readFully(bytes);
                        // The full-text section isn't kept in a field; it goes straight into the
                        // text index constructor below.
                        ftIndexInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    } else if (name.equals("attribute-values-dictionary")) {
                        // The dictionaries read straight from the file stream, not from a copy, so
                        // open must consume exactly its own section; otherwise the next name and
                        // size are read from the wrong position.
                        mContext.getAttributeValuesDictionary().open(disks);
                    } else if (name.equals("ft-dictionary")) {
                        mContext.getFullTextTokensDictionary().open(disks);
                    } else if (name.equals("ns-names-dictionary")) {
                        byte[] bytes = new byte[size];
                        disks.readFully(bytes);
                        ((Readable) mContext.getNSNamesDictionary()).read(ByteBuffer.wrap(bytes));
                    } else {
                        throw new NoSuchElementException(name);
                    }
                }
            } finally {
                disks.close();
            }
        }

        /*
         * Common path prefix of the index files
         */
        final String filePrefix = mIndexDirectory.getCanonicalPath() + File.separator;
        /*
         * Setting up the structural index and paths information (ie the meta storage)
         */
        if (mContext.isStructuralIndexed()) {
            // The paths tree and the structural index are created together. delete and copy check
            // that both are non-null.
            mStructuralIndex = new StructuralIndex(filePrefix, readWrite, handler,
            /*                            */configuration.getStructuralIndexConfiguration(), this);
            // setup the meta data index
            mPaths = new PathsTreeImpl(handler);
        }
        /*
         * Setting up the full text index
         */
        if (mContext.isFTIndexed()) {
            if (mContext.getLogger().isDebugEnabled()) {
                mContext.getLogger().debug("Setting up full text indexes in " + mIndexDirectory);
            }
            mTextIndex = new BTreeTextIndex(filePrefix, readWrite, handler,
            /*                        */configuration.getTextIndexConfiguration(), this, ftIndexInputStream);
        }
    }

    /**
     * This method returns the base file name (without path information) that prefixes the index files.
     * 
     * @return the file name prefix (without path) of the index files
     */
    public final String getPrefix() {
        return mFilePrefix;
    }

    /**
     * This method deduces the <strong>meta data</strong> file: it lies in the index directory and its name is the file prefix followed
     * by "metadata".
     * 
     * @return the File reference of the associated meta data file, whether it exists or not.
     */
    private File getMetaDataFile() {
        // For example, /data/doc.xml gives /data/doc.xml.index/doc.xml.index.metadata.
        return new File(mIndexDirectory, mFilePrefix + "metadata");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException, LSException, ClassCastException,
    /**/FactoryConfigurationError, PDOMException {
        /*
         * Call the flush() to insure that all of the statuses will be set to clean.
         */
        flush();

        mAttributeValuesDictionary = null;
        mFullTextTokensDictionary = null;

        if (mContext.isStructuralIndexed()) mStructuralIndex.close();
        if (mContext.isFTIndexed()) getBTreeTextIndex().close();
    }

    @Override
    public void create() throws IOException, PDOMException {

        /*
         * Checking the index storage directory, which must be absent or empty, and creating it if needed
         */
        if (mContext.isStructuralIndexed() || mContext.isFTIndexed()) {
            // The directory must be absent or empty, so files left from earlier indexes never mix
            // with the new ones.
            if (mIndexDirectory.exists()) {
                if (!mIndexDirectory.isDirectory()) {
                    throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Unable to create the " + mIndexDirectory
                    /*                                                                                      */+ " index base directory because a file with that name exists.");
                }
                if (mIndexDirectory.listFiles().length > 0) {
                    throw new PDOMException(ExceptionSource.CAUSE.USAGE, "The index directory " + mIndexDirectory
                    /*                                              */+ " (" + mIndexDirectory.getCanonicalPath() + ") exists "
                    /*                                              */+ "and contains files. Please delete them before creating "
                    /*                                              */+ "the PDOM indexes. ");
                }
            } else {
                mIndexDirectory.mkdirs();
            }
        }

        /*
         * Setting up the structural index and BTree index instances
         */
        initIndexes(this, true, IndexStorageConfiguration.newCreateConfiguration());

        /*
         * Creating the underlying BTree instances' files
         */
        if (mContext.isStructuralIndexed()) mStructuralIndex.create();
        if (mContext.isFTIndexed()) getBTreeTextIndex().create();
    }

    /**
     * Deletes the index files, including the meta data file, when the storage is structurally indexed. If some files could not be
     * deleted, a warning (or an info message, depending on the "set-deletion-warnings-to-info-level" system property) is logged.
     * 
     * @return true iff the deletion is complete
     */
    @Override
    public synchronized boolean delete()
    /**        */throws IOException, PDOMException {

        boolean bmDeletionIsComplete = true;

        // Only structurally indexed storages delete files here. A full-text-only storage reports a
        // complete deletion without touching the disk.
        if (mContext.isStructuralIndexed()) {
            // If the deletion went wrong
            if (!deleteStructuralIndexFiles()) {
                bmDeletionIsComplete = false;
                final String warnMessage = "Could not delete some or all of the PDOM temporary index files "
                /*                  */+ mIndexDirectory + " (" + mIndexDirectory.getCanonicalPath()
                /*                  */+ "). " + "\nTrying to request a deletion when the VM exits. ";
                if (PrefixedProperties.isSystemPropertyTrue("set-deletion-warnings-to-info-level")) {
                    if (mContext.getLogger().isInfoEnabled()) {
                        mContext.getLogger().info(warnMessage);
                    }
                } else {
                    mContext.getLogger().warn(warnMessage);
                }
            }
        }
        return bmDeletionIsComplete;
    }

    /**
     * Deletes the structural index files, the full text index files, the meta data file and the index directory. If the directory
     * cannot be deleted, its deletion is requested when the VM exits.
     * 
     * @throws PDOMException if one error occurs
     * @return true iff all of the files were successfully deleted
     */
    private boolean deleteStructuralIndexFiles() throws PDOMException {
        boolean bmMayDeleteTheleftFiles = true;
        // The text index getter loads the text index first if it wasn't loaded yet. The result
        // reflects only the metadata file and the directory, not the index files themselves.
        if (mStructuralIndex != null && mPaths != null) mStructuralIndex.delete();
        if (null != getBTreeTextIndex()) getBTreeTextIndex().delete();

        getMetaDataFile().delete();

        bmMayDeleteTheleftFiles = bmMayDeleteTheleftFiles & !getMetaDataFile().exists();

        if (mIndexDirectory != null && mIndexDirectory.exists()) {

            // File.delete fails on a non-empty directory, so one index file left behind keeps the
            // directory. deleteOnExit likewise only succeeds if the directory is empty at exit.
            mIndexDirectory.delete();
            // If the directory still exists, request its deletion when the VM exits
            if (mIndexDirectory.exists()) {
                mIndexDirectory.deleteOnExit();
                bmMayDeleteTheleftFiles = false;
            }
        }
        return bmMayDeleteTheleftFiles;
    }

    /**
     * <p>
     * Renames the index directory after the new name, then renames the files it contains by replacing the old file prefix with the new
     * one. Stops at the first failure.
     * </p>
     * 
     * @param newName the new name of the underlying {@link ContextManager}'s URI.
     * @return true iff the index directory and <strong>all</strong> of the index files have been successfully renamed
     */
    @Deprecated
    public boolean rename(final String newName) {

        boolean bmHasBeenRenamedProperly = true;

        if (mIndexDirectory != null) {

            // The new directory stays next to the old one. The final fields keep the old directory
            // and prefix afterwards.
            final File newIndexDirectory = new File(mIndexDirectory.getParent(), newName + ".index");

            bmHasBeenRenamedProperly = bmHasBeenRenamedProperly && mIndexDirectory.renameTo(newIndexDirectory);

            // Renaming all of the files of the moved index directory
            if (bmHasBeenRenamedProperly) {
                final File[] oldFiles = newIndexDirectory.listFiles();

                final String oldPrefix = mFilePrefix;
                final String newPrefix = getFilePrefix(new File(newName));

                for (final File f : oldFiles) {
                    // Stops at the first failure, and files already renamed aren't restored.
                    if (!bmHasBeenRenamedProperly) return bmHasBeenRenamedProperly;

                    if (null != oldPrefix && null != newPrefix) {
                        // String.replace swaps every occurrence. With prefix doc.xml.index. and
                        // newName new.xml, doc.xml.index.metadata becomes new.xml.index.metadata.
                        final File newFile = new File(newIndexDirectory, f.getName().replace(oldPrefix, newPrefix));
                        bmHasBeenRenamedProperly = bmHasBeenRenamedProperly && f.renameTo(newFile);
                    } else {
                        bmHasBeenRenamedProperly = bmHasBeenRenamedProperly
                        /*                       */&& f.renameTo(new File(newIndexDirectory, f.getName()));
                    }
                }
            }
        }
        return bmHasBeenRenamedProperly;
    }

    /**
     * <p>
     * Creates a working copy of the whole indexes next to the given file, replacing the file prefix with the one of the given file.
     * </p>
     * 
     * @param dstFile the storage file the copied indexes belong to
     * @return false if the destination index directory could not be created, otherwise true iff all of the index files have been
     *         successfully copied
     * @throws IOException whenever a copy of any of the files fail
     */
    public boolean copy(final File dstFile) throws IOException {

        boolean bmHasBeenCopiedProperly = true;

        if (mIndexDirectory != null) {

            final File newIndexDirectory = new File(dstFile.getAbsolutePath() + ".index");
            // mkdirs returns false when the directory already exists, so copying onto an existing
            // index directory fails at once.
            if (!newIndexDirectory.mkdirs()) return false;

            // Without a structural index nothing is copied, and the empty directory counts as
            // success.
            if (mStructuralIndex != null && mPaths != null) {
                final String newPrefix = getFilePrefix(dstFile);

                bmHasBeenCopiedProperly = bmHasBeenCopiedProperly
                /*                 */&& FileUtils.copyDirectoryContents(mIndexDirectory, newIndexDirectory, mFilePrefix, newPrefix);
            }
        }

        return bmHasBeenCopiedProperly;
    }

    /**
     * This method deduces the index file prefix given an XML storage file. If the name of the storage file is XXX.xml, the index
     * directory is XXX.xml.index and the prefix is "XXX.xml.index.".
     * 
     * @param storageFile the base storage's file object
     * @return the storage's file prefix for the indexes
     */
    private static final String getFilePrefix(final File storageFile) {
        final String dirname = storageFile.getAbsolutePath() + ".index";
        // Only the part after the last separator is kept. For example, /data/doc.xml gives
        // /data/doc.xml.index, so the prefix is doc.xml.index.
        return dirname.substring(dirname.lastIndexOf(File.separator) + 1) + ".";
    }

    /**
     * This method will check if the indexes / BTree structures files on disk have been previously created.
     * 
     * @return true if the indexes exist
     */
    @Override
    public boolean exists() {
        boolean bIndexExists = false;
        // A storage with only a full-text index always reports false here.
        if (mStructuralIndex != null) {
            bIndexExists |= mStructuralIndex.exists();
            bIndexExists |= getMetaDataFile().exists();
        }
        return bIndexExists;
    }

    /**
     * {@inheritDoc}.
     * 
     * The underlying text/structural indexes and the meta data are written to disk only when the metadata file doesn't exist yet or
     * when the storage is dirty.
     * 
     * @throws IOException for any system error during the flush phase
     * @throws LSException
     * @throws ClassCastException
     * @throws PDOMException
     */
    @Override
    public void flush() throws IOException, LSException, ClassCastException, FactoryConfigurationError, PDOMException {

        // Nothing is written unless there is no metadata file yet or the storage reports itself
        // dirty. The clean report at the end runs either way.
        if ((mContext.isStructuralIndexed() || mContext.isFTIndexed())
        /*     */&& (!getMetaDataFile().exists() || mContext.getStorage().getStatus().isDirty())) {

            final boolean bmLoggerDebugEnabled = mContext.getLogger().isDebugEnabled();
            mContext.getLogger().debug("Flushing indexes and metadata at " + mIndexDirectory.getCanonicalPath() + ". ");

            // The sections go to a temporary file first. It is copied over the metadata file only
            // once every section is written and the stream is closed, so the metadata file is
            // replaced in a single copy.
            final File tempMetaData = File.createTempFile("metadata", null);
            final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempMetaData)));
            boolean bmAllSectionsWritten = false;

            try {
                /*
                 * Flushing all of the index related informations
                 */
                if (mContext.isStructuralIndexed()) {

                    /*
                     * Flushing the namespace names dictionary
                     */
                    final ByteBuffer bb = ByteBuffer.allocate(((Writable) mContext.getNSNamesDictionary()).getByteCount());
                    ((Writable) mContext.getNSNamesDictionary()).write(bb);

                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write the ns names dictionary in the metadata file");
                    }
                    dos.writeUTF("ns-names-dictionary");
                    // The declared size is the limit, but the whole backing array is written. Both
                    // must equal getByteCount so that the next section starts where the reader
                    // expects it.
                    dos.writeInt(bb.limit());
                    dos.write(bb.array());
                    dos.flush();

                    /*
                     * Flushing path tree bytes in the metadata
                     */
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write metadata - Paths");
                    }
                    mPaths.writeMetaData(new DataOutputStream(baos));
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write the path tree in the metadata file");
                    }
                    dos.writeUTF("paths-tree");
                    dos.writeInt(baos.size());
                    dos.write(baos.toByteArray());
                    dos.flush();
                    // Reset so that the structural index section doesn't also carry the paths tree
                    // bytes.
                    baos.reset();

                    // all the data present in attributes values
                    // dictionary in memory must be copied in the View
                    mContext.getAttributeValuesDictionary().mapIntoMemory();
                    /*
                     * Writing the attribute values dictionary
                     */
                    final ByteBuffer attributeValuesBuffer =
                            ByteBuffer.allocate(mContext.getAttributeValuesDictionary().getByteCount());
                    mContext.getAttributeValuesDictionary().write(attributeValuesBuffer);

                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write the attribute-values dictionary " + "in the metadata file");
                    }
                    dos.writeUTF("attribute-values-dictionary");
                    dos.writeInt(attributeValuesBuffer.limit());
                    dos.write(attributeValuesBuffer.array());
                    dos.flush();
                    // The reference is dropped once written. getAttributeValuesDictionary returns
                    // null until the dictionary is initialised again.
                    mAttributeValuesDictionary = null;

                    /*
                     * Flushing the structural index
                     */
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Flush structural index");
                    }
                    // The index is flushed before its metadata is taken, so the metadata describes
                    // the flushed state.
                    mStructuralIndex.flush();
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write metadata - structural index");
                    }
                    mStructuralIndex.writeMetaData(new DataOutputStream(baos));
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write the structural index BTree's metadata");
                    }
                    dos.writeUTF("structural-index");
                    dos.writeInt(baos.size());
                    dos.write(baos.toByteArray());
                    dos.flush();
                    baos.reset();
                }
                /*
                 * Flushing the full text index and its dictionary
                 */
                if (mContext.isFTIndexed()) {

                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Flush BTree index");
                    }
                    // Flushed before its metadata is written, in the same order as the structural
                    // index.
                    getBTreeTextIndex().flush();
                    final ByteArrayOutputStream tmpBaos = new ByteArrayOutputStream();
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write metedata - BTree index");
                    }
                    getBTreeTextIndex().writeMetaData(new DataOutputStream(tmpBaos));
                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write the text index BTree's metadata");
                    }
                    dos.writeUTF("fulltext-index");
                    dos.writeInt(tmpBaos.size());
                    dos.write(tmpBaos.toByteArray());
                    dos.flush();
                    tmpBaos.reset();

                    // all the data present in tokens dictionary
                    // in memory must be copied in the View
                    mContext.getFullTextTokensDictionary().mapIntoMemory();
                    /*
                     * Writing the tokens dictionary
                     */
                    final ByteBuffer tokensBuffer = ByteBuffer.allocate(mContext.getFullTextTokensDictionary().getByteCount());
                    mContext.getFullTextTokensDictionary().write(tokensBuffer);

                    if (bmLoggerDebugEnabled) {
                        mContext.getLogger().debug("Write the text index dictionary " + "in the metadata file");
                    }
                    dos.writeUTF("ft-dictionary");
                    dos.writeInt(tokensBuffer.limit());
                    dos.write(tokensBuffer.array());
                    dos.flush();
                    // Dropped once written, as for the attribute values dictionary.
                    mFullTextTokensDictionary = null;
                }

                if (bmLoggerDebugEnabled) {
                    mContext.getLogger().debug("Flush metadata file");
                }

                dos.flush();
                bmAllSectionsWritten = true;
                // The metadata is marked clean on the parent handler only after every section has
                // been written without an exception.
                mStatusHandler.setClean("metadata");

            } finally {
                dos.close();

                /*
                 * Replacing the actual metadata file with the temporary one written above.
                 */
                if (bmAllSectionsWritten) FileUtils.copy(tempMetaData, getMetaDataFile());
                // A temporary file that can't be deleted is reported as an error even though the
                // copy has already happened.
                if (!tempMetaData.delete()) {
                    throw new PDOMException(ExceptionSource.CAUSE.USAGE,
                    /*                   */"Could not delete '" + tempMetaData.getAbsolutePath() + "'");
                }
            }
        }

        // Reports this instance as clean once the paths and the structural index are clean
        if (!this.bmArePathsDirty && !this.bmIsStructuralIndexDirty) {
            mStatusHandler.setClean(this);
        }
    }

    @Override
    public void open()
    /* */throws PDOMException {

        try {
            // If the specific integer representing the binary content of an index is invalid
            if (!subVersionMatches()) {
                final Object[] msgParams = { Version.makeSubVersion(this),
                /*                        */new Version(mContext.getStorage().getBinaryVersion()) };
                throw new PDOMException(
                /*                  */mContext.getUri(),
                /*                  */ExceptionSource.CAUSE.PERSISTENCY,
                /*                  */mContext.getRuntimeConfiguration().getLocaleFormatter().format("Invalid_storage_version", msgParams));
            }

            // Creating and setting up (read or read/write) the structural index BTree and text BTree instances
            initIndexes(this, mContext.isReadWrite(), IndexStorageConfiguration.newOpenConfiguration(
            /**/mContext.getRuntimeConfiguration().getOptimisationStrategy()));

            if (mContext.isStructuralIndexed()) {

                // read the meta data of the structural index
                mStructuralIndex.readMetaData(mStructuralIndexMetaDataInputStream);
                mStructuralIndexMetaDataInputStream.close();
                mStructuralIndexMetaDataInputStream = null;

                mStructuralIndex.open();

                mPaths.readMetaData(mPathsMetaDataInputStream);
                mPathsMetaDataInputStream.close();
                mPathsMetaDataInputStream = null;
            }
        } catch (final IOException e) {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not open indexes", e);
        }
    }

    /**
     * Returns the full text index of this instance.
     * 
     * @return the FT index of this instance
     * @throws PDOMException
     */
    public TextIndex getTextIndex() throws PDOMException {
        return getBTreeTextIndex();
    }

    /**
     * Returns the full text index, and loads it if it is full text indexed and not loaded yet.
     * 
     * @return the FT index of this instance, null if it's null
     * @throws PDOMException
     */
    private BTreeTextIndex getBTreeTextIndex() throws PDOMException {
        // Loading is lazy and done under this instance's lock, so concurrent first calls load
        // once. The getter returns null without full text, since the field is only set in that
        // case.
        synchronized (this) {
            if (mContext.isFTIndexed() && !mTextIndex.hasBeenLoaded()) {
                mTextIndex.load();
            }
        }
        return mTextIndex;
    }

    public StructuralIndex getStructuralIndex() {
        return mStructuralIndex;
    }

    public PathsTree getPathsTree() {
        return mPaths;
    }

    @Override
    public void setDirty(Object dirtyObject) throws PDOMException {
        // First sending the dirty status to the parent handler, then updating the local flags
        if (dirtyObject.equals(getBTreeTextIndex())) {
            mStatusHandler.setDirty(getBTreeTextIndex());
        } else {
            mStatusHandler.setDirty(this);
        }

        // The parent has already been notified when an unknown object makes this call throw.
        updateIndexDirtyStatus(dirtyObject, true);
    }

    @Override
    public void setClean(Object cleanedObject) throws PDOMException {
        updateIndexDirtyStatus(cleanedObject, false);
        // The text index is reported clean whenever its flag is false, also on calls about the
        // paths tree or the structural index.
        if (!bmIsFullTextIndexDirty && mContext.isFTIndexed()) {
            mStatusHandler.setClean(getBTreeTextIndex());
        }
    }

    private void updateIndexDirtyStatus(Object dirtyObject, boolean isDirty) throws PDOMException, AssertionError {

        if (dirtyObject.equals(getBTreeTextIndex())) {
            bmIsFullTextIndexDirty = isDirty;
        } else if (dirtyObject == mPaths) {
            bmArePathsDirty = isDirty;
        } else if (dirtyObject == mStructuralIndex) {
            bmIsStructuralIndexDirty = isDirty;
        } else {
            // Only the text index, the paths tree and the structural index are accepted. The first
            // is matched by equals, the others by identity.
            throw new AssertionError("Can't set the status to " + isDirty + " for the unknown target object : " + dirtyObject);
        }
    }

    public boolean isCompressed()
    /* */{
        return mContext.isStructuralIndexed() && mContext.isCompressed();
    }

    /**
     * Accessor for the full text stemming configuration value
     * 
     * @return the stemming setting of the storage configuration
     */
    public boolean getFTStemming() {
        return mContext.getStorageConfiguration().getFTStemming();
    }

    public Context getContext() {
        return mContext;
    }

    void setContext(final ContextManager contextManager) {
        mContext = contextManager;
    }

    /**
     * Indexes are stored outside the database and thus they need to be updated when the document is edited.<br>
     * This removes all the back references to a specific document.
     * 
     * @param document
     * @throws DOMException
     * @throws PDOMException
     */
    public void removeDocument(Document document) throws DOMException, PDOMException {
        if (mContext.isFTIndexed() || mContext.isStructuralIndexed()) {

            /* Walking the document to remove the index links to it. */
            TreeWalker walker = ((DocumentTraversal) mContext.getDataServer().getVolatileDocument()).createTreeWalker(document,
                    NodeFilter.SHOW_ALL, null, false);

            // The walk starts at the given node. DOM tree walkers don't visit attributes, so only
            // the document, its children and their descendants are counted.
            for (Node node = walker.getCurrentNode(); node != null; node = walker.nextNode()) {
                if (node instanceof PDocumentImpl) {
                    mContext.getStorage().setDeletedIdentifiers(mContext.isStructuralIndexed() ? 2 : 1);
                } else {
                    mContext.getStorage().setDeletedIdentifiers(
                            node instanceof PElementImpl && mContext.isStructuralIndexed() ? 2 : 1);
                }
                // Text nodes are deindexed only with full text, and elements only with the
                // structural index. Other node types are only counted.
                if ((mContext.isFTIndexed() && node.getNodeType() == Node.TEXT_NODE)
                        || (mContext.isStructuralIndexed() && node.getNodeType() == Node.ELEMENT_NODE)) {
                    PNodeImpl.class.cast(node).deindex();
                }
            }
        }
    }

    /**
     * This method closes the full text index and the structural index, releasing their streams on disk.
     * 
     * @throws PDOMException
     */
    public void releaseStreams() throws PDOMException {
        // Both indexes must exist. The text index getter returns null without full text, and the
        // structural field stays null without structural indexing.
        getBTreeTextIndex().close();
        mStructuralIndex.close();
    }

    /**
     * Gets a stream positioned on the specified section of the metadata file.
     * 
     * @param dataStreamName the sub stream name
     * @return a stream positioned at the start of the requested section, or null if the section or the metadata file isn't found.
     *         The returned object must be closed by the caller once used.
     * @throws PDOMException
     */
    public BoundedFileDataInputStream getMetadataInputStream(String dataStreamName) throws PDOMException {
        if ((mContext.isStructuralIndexed() || mContext.isFTIndexed()) && getMetaDataFile().exists()) {
            try {
                final File metaDataFile = getMetaDataFile();
                BoundedFileDataInputStream disks = new BoundedFileDataInputStream(metaDataFile);
                boolean bmFound = false;

                try {
                    // Other sections are skipped by their declared size. A match is returned
                    // positioned on its first data byte, and the caller must close it.
                    while (disks.available() > 0) {
                        final String name = disks.readUTF();
                        final int size = disks.readInt();

                        if (name.equals(dataStreamName)) {
                            bmFound = true;
                            return disks;
                        }
                        disks.skip(size);
                    }
                    return null;
                } finally {
                    if (!bmFound) disks.close();
                }

            } catch (IOException e) {
                throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not read the metadata file", e);
            }

        } else {
            return null;
        }
    }

    /**
     * Compares the LSB of the storage binary version with the compatibility floor.
     * 
     * @return whether or not the storage version is compliant with the index version
     */
    @Override
    public boolean subVersionMatches() {
        // >>> binds tighter than &, so this keeps the low byte of the binary version. For example,
        // 0x0118 gives 0x18 = 24, which meets the floor of 24.
        return (mContext.getStorage().getBinaryVersion() >>> 0 & 0xFF) >= BINARY_COMPATIBILTY_FLOOR;
    }

    /**
     * This method returns the instance managing the dictionary of attributes values.
     * 
     * @return a String based {@link DictionaryFile} instance.
     */
    public DictionaryFile getAttributeValuesDictionary() {
        return mAttributeValuesDictionary;
    }

    /**
     * This method returns the instance managing the dictionary of document tokens, mostly for the full text related indexes.
     * 
     * @return a String based {@link DictionaryFile} instance.
     */
    public DictionaryFile getFullTextTokensDictionary() {
        return mFullTextTokensDictionary;
    }

    /**
     * Creates the attribute values dictionary and, unless the flag is set, opens it from the metadata file.
     * 
     * @return the link to the internal Data String Dictionary structure
     * @throws PDOMException
     */
    public synchronized DictionaryFile initAttributeValuesDictionary(boolean bmWriteMode, StringEncoder encoder,
            StringDecoder decoding, Context context, int maxStringLen) throws PDOMException {

        mAttributeValuesDictionary = new DictionaryFile(encoder, decoding, context);
        mAttributeValuesDictionary.setMaxStringLen(maxStringLen);
        if (!bmWriteMode) {
            // In read mode this section must exist, since the returned stream is passed to open
            // and close.
            BoundedFileDataInputStream disks = getMetadataInputStream("attribute-values-dictionary");
            try {
                mAttributeValuesDictionary.open(disks);
            } finally {
                try {
                    disks.close();
                } catch (IOException e) {
                    throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not close the metadata file properly", e);
                }
            }
        }
        return mAttributeValuesDictionary;
    }

    /**
     * Creates the full text tokens dictionary and, unless the flag is set, opens it from the metadata file.
     * 
     * @return the link to the internal Data String Dictionary structure
     * @throws PDOMException
     */
    public synchronized DictionaryFile initFullTextTokensDictionary(boolean bmWriteMode, StringEncoder encoder,
            StringDecoder decoding, Context context, int maxStringLen) throws PDOMException {

        mFullTextTokensDictionary = new DictionaryFile(encoder, decoding, context);
        mFullTextTokensDictionary.setMaxStringLen(maxStringLen);
        if (!bmWriteMode) {
            // In read mode this section must exist, since the returned stream is passed to open
            // and close.
            BoundedFileDataInputStream disks = getMetadataInputStream("ft-dictionary");
            try {
                mFullTextTokensDictionary.open(disks);
            } finally {
                try {
                    disks.close();
                } catch (IOException e) {
                    throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not close the metadata file properly", e);
                }
            }
        }
        return mFullTextTokensDictionary;
    }
}
