package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.util.IVersionnable;
import com.briviza.pdom.util.PrefixedProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes one PDOM file. The preamble sits at offset 0 and the status area right after
 * it. Node pages start at the page index minimum offset. The postamble structures run from the
 * postamble offset to the end of the file. Each structure is read and written as one block, whose
 * length is its own byte count.
 */
public class Storage implements IVersionnable {

  public static final String FILE_READ_WRITE_ACCESS = "rw";
  public static final String FILE_READ_ONLY_ACCESS = "r";
  
  public static final byte SUB_VERSION = 27;
  public static final int BINARY_COMPATIBILTY_FLOOR = 27;
  public static final int BYTE_SIZE = 1;
  public static final int SHORT_SIZE = 2;
  public static final int CHAR_SIZE = 2;
  public static final int INT_SIZE = 4;
  public static final int LONG_SIZE = 8;

  private ByteBuffer mFileChannelWriteBuffer;
  private ByteBuffer mFileChannelReadBuffer;
  private static final int INITIAL_BYTE_BUFFER_SIZE = 256;

  private static final int BUFFER_INCREMENT_FACTOR = 2;
  private File mFile;
  private FileChannel mFc;
  private final boolean bmIsFileChannelModeReadWrite;
  private Context mContext;

  private final StorablePageIndex<DataPage<StorableData>> mNodePageIndex;
  protected final Preamble mPreamble;
  private static final boolean DEV_FORCE_UPDATES_ON_WRITE = false;
  public final static int MAP_GROWTH_INVERTED_RATIO = 10;
  protected final static boolean DEV_CHECK_READ_WRITE_BYTE_COUNT = false;
  private Status mStatus;
  private DTDFragmentStorage mDTDFragmentStorage;
  private DocumentsList mDocumentsList;

  /**
   * Marks the file status as significative.
   * 
   * @throws IOException
   * @throws PDOMException
   */
  public final void setSignificativeStatus() throws IOException, PDOMException {
    mStatus.setSignificative();
  }

  /**
   * Opens an existing storage file and reads its preamble, status and postamble structures.
   * 
   * @param fileName the storage file
   * @param cm the context
   * @param currentReleaseVersion the release version expected for the file; a warning is logged if it differs
   * @throws java.io.IOException
   * @throws PDOMException
   */
  public Storage(File fileName, Context cm, String currentReleaseVersion) throws IOException, PDOMException {

    try {
      mFile = fileName;
      mContext = cm;

      checkFileAccess(mContext.getRuntimeConfiguration());

      if (mContext.getLogger().isInfoEnabled()) {
        Object[] params = new Object[3];
        params[0] = mFile;
        params[1] = mFile.getAbsolutePath();
        params[2] = getRandomAccessFileModeString(mContext.isReadWrite());
        mContext.getLogger().info("Opening_file", params);
      }

      bmIsFileChannelModeReadWrite = mContext.isReadWrite();
      mFc = newFileChannel(getRandomAccessFileModeString(bmIsFileChannelModeReadWrite));
      setupBuffers();

      mPreamble = new Preamble(this);

      // The preamble always sits at offset 0. Reading it leaves the channel just past it, which is
      // where the status starts.
      setReadPosition(0);
      read(mPreamble);

      if (!mPreamble.getReleaseVersion().equals(currentReleaseVersion)) {
        Object[] params = new Object[4];
        params[0] = currentReleaseVersion;
        params[1] = mFile;
        params[2] = mFile.getAbsolutePath();
        params[3] = mPreamble.getReleaseVersion();
        mContext.getLogger().warn("Current_class_release_version", params);
      }

      setReadPosition(getReadPosition());

      // Status starts where the preamble ended. It is opened read-only when the context is not
      // read-write.
      mStatus = new Status(mFc, getReadPosition(), !mContext.isReadWrite(), mContext.getLocaleFormatter());
      mStatus.readAndCheck(mFile.toURI());

      // The file is refused with a StatusException unless the significative bit is set.
      if (!mStatus.isBitSet(Status.IS_SIGNIFICATIVE_MASK)) {
        String message = mContext.getRuntimeConfiguration().getLocaleFormatter().format("This_PDOM_file", new Object[] { mFile });
        throw new StatusException(mFile.toURI(), mStatus, message);
      }

      // Page data begins INT_SIZE bytes past the current position, the same rule the creating
      // constructor uses; e.g. position 200 gives 204.
      long nodePageIndexOffset = getReadPosition() + INT_SIZE;
      mNodePageIndex = new StorablePageIndex<DataPage<StorableData>>(mContext, nodePageIndexOffset);

      // The postamble structures follow one another from the postamble offset. Each read leaves
      // the channel at the next one, so this order must stay identical to the one in writeAmbles.
      setReadPosition(mPreamble.getPostambleOffset());

      read(mNodePageIndex);
      read((Readable) mContext.getTagNamesDictionary());
      read(mContext.getPrefixUriMappings());
      read((Readable) mContext.getNSNamesDictionary());
      // DTD fragments are present only for id-indexed files, so this test must match the one in
      // writeAmbles.
      if (mContext.isIdIndexed()) {
        mDTDFragmentStorage = new DTDFragmentStorage(mContext.getNSNamesDictionary());
        read(mDTDFragmentStorage);
      }
      mDocumentsList = new DocumentsList(mContext);
      read(mDocumentsList);

      // This is checked only after the whole postamble has been read. A failing check closes the
      // channel through the catch below.
      if (!subVersionMatches()) {
        Object[] args = new Object[] { Version.makeSubVersion(mContext.getStorageConfiguration()), new Version(getBinaryVersion()) };
        throw new PDOMException(getFile().toURI(), ExceptionSource.CAUSE.PERSISTENCY, mContext.getRuntimeConfiguration().getLocaleFormatter().format("Invalid_storage_version", args));
      }
    } catch (PDOMException | IOException | RuntimeException e) {
      // Any failure releases the channel before being rethrown.
      releaseFileChannel();
      throw e;
    }
  }

  /**
   * Creates a new storage file, that is, when the node page index is not created yet.
   * If the given file is null, a temporary file is used.
   * 
   * @param file
   * @param cm
   * @throws StatusException
   * @throws IOException
   * @throws PDOMException
   */
  public Storage(File file, Context cm) throws StatusException, IOException, PDOMException {
    mContext = cm;
    mPreamble = new Preamble(this);
    if (mContext.getStorageConfiguration().isSTRIdIndexed()) {
      mDTDFragmentStorage = new DTDFragmentStorage(mContext.getNSNamesDictionary());
    }

    // A null file gets a temporary file, so mFile is never null after this.
    if (null == file) {
      mFile = PDOM.createTempFile(null);
      Object[] params = new Object[1];
      params[0] = mFile.getAbsolutePath();
      mContext.getLogger().info("The_file_given_for_pdom_storage_is_null", params);
    } else {
      mFile = file;
    }

    checkFileAccess(mContext.getRuntimeConfiguration());
    if (mContext.getLogger().isInfoEnabled()) {
      Object[] params = new Object[2];
      params[0] = mFile;
      params[1] = mFile.getCanonicalPath();
      mContext.getLogger().info("Creating_file", params);
    }

    // A new file is always opened read-write, whatever the context says.
    bmIsFileChannelModeReadWrite = true;
    mFc = newFileChannel(FILE_READ_WRITE_ACCESS);
    try {
      setupBuffers();

      // mStatus is still null here, so writing the preamble does not reset it.
      writePreamble();
    } catch (PDOMException | IOException | RuntimeException e) {
      releaseFileChannel();
      throw e;
    }

    // Status goes right after the preamble and page data INT_SIZE bytes later, matching the
    // opening constructor.
    mNodePageIndex = new StorablePageIndex<DataPage<StorableData>>(cm, getReadPosition() + INT_SIZE);
    mStatus = new Status(mFc, getReadPosition(), false, mContext.getLocaleFormatter());
    // Later writes start at the first page offset, so they cannot overwrite the preamble or the
    // status.
    setPosition(mNodePageIndex.getMinOffset());
    mDocumentsList = new DocumentsList(mContext);
  }

  /**
   * @param modeString
   * @return the fc
   * @throws FileNotFoundException
   */
  protected FileChannel newFileChannel(String modeString) throws FileNotFoundException {
    RandomAccessFile raf = new RandomAccessFile(mFile, modeString);
    return raf.getChannel();
  }

  /**
   * Both buffers start at 256 bytes and only grow, by doubling in ensureCapacity. All reads and
   * writes of this instance share them.
   */
  private final void setupBuffers() {
    mFileChannelWriteBuffer = ByteBuffer.allocate(INITIAL_BYTE_BUFFER_SIZE);
    mFileChannelReadBuffer = ByteBuffer.allocate(INITIAL_BYTE_BUFFER_SIZE);

    mFileChannelWriteBuffer.rewind();
    mFileChannelReadBuffer.rewind();
  }

  /**
   * @return true if the file is physicaly deleted
   */
  public final synchronized boolean delete() throws IOException {
    // Returns true whenever the file no longer exists after the attempt, including when it never
    // existed. On failure the file is scheduled for deletion at JVM exit. A system property moves
    // the message from warning to info level.
    boolean result = true;
    mFile.delete();

    if (mFile.exists()) {
      result = false;

      Object[] params = new Object[2];
      params[0] = mFile;
      params[1] = mFile.getCanonicalPath();

      if (PrefixedProperties.isSystemPropertyTrue("set-deletion-warnings-to-info-level")) {
        if (mContext.getLogger().isInfoEnabled()) {
          mContext.getLogger().info("Could_not_delete_the_PDOM_file", params);
        }
      } else {
        mContext.getLogger().warn("Could_not_delete_the_PDOM_file", params);
      }

      mFile.deleteOnExit();
    }

    return result;
  }

  /**
   * @param readWriteAccess
   * @return the proper string corresponding to java readwrite file access mode
   */
  public final static String getRandomAccessFileModeString(boolean readWriteAccess) {
    String result;

    if (readWriteAccess) {
      result = FILE_READ_WRITE_ACCESS;
    } else {
      result = FILE_READ_ONLY_ACCESS;
    }

    return result;
  }

  /**
   * Tests validity of the provided file in context of the current class
   * 
   * @throws PDOMException
   */
  private final void checkFileAccess(IRuntimeConfigurationViewer rcv) throws PDOMException {

    // Only an existing file that cannot be written is rejected, and only when read-write access is
    // asked for. A missing file passes.
    if (mFile.exists()) {
      if (mFile.canWrite() == false && mContext.isReadWrite()) {
        Object[] params = new Object[2];
        params[0] = mFile;
        params[1] = mFile.getAbsolutePath();
        String message = rcv.getLocaleFormatter().format("A_read_write_access_has_been_required", params);
        throw new PDOMException(mFile.toURI(), ExceptionSource.CAUSE.USAGE, message);
      }
    }
  }

  final File getFile() {
    return mFile;
  }

  public final long getPostambleOffset() {
    return mPreamble.getPostambleOffset();
  }

  /**
   * @return the binaryVersion
   */
  public final int getBinaryVersion() {
    return mPreamble.getBinaryVersion();
  }

  public final PageIndex getPageIndex() {
    return mNodePageIndex;
  }

  public final Status getStatus() {
    return mStatus;
  }

  public final synchronized void write(Writable w, long position) throws PDOMException {

    try {
      setPosition(position);
      write(w);
    } catch (IOException e) {
      throw new PDOMException(mFile.toURI(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write object " + w.getClass() + " at position " + position, e);
    }
  }

  public final synchronized void write(Writable w) throws IOException, PDOMException {

    // Writes w at the current channel position, which then ends byteCount bytes further on, so
    // successive writes lay structures end to end.
    long initialPosition = getPosition();
    int byteCount = w.getByteCount();

    if (mContext.getLogger().isDebugEnabled()) {
      Object[] args = new Object[3];
      args[0] = w.getClass().getName() + (w instanceof CompressingDataPage ? " (" + ((CompressingDataPage) w).targetDataPage.getClass().getName() + ")" : "");
      args[1] = initialPosition;
      args[2] = byteCount;
      mContext.getLogger().debug("Writing_starting_at", args);
    }

    mFileChannelWriteBuffer = ensureCapacity(byteCount, mFileChannelWriteBuffer);
    mFileChannelWriteBuffer.rewind();
    // The limit is byteCount, so w must put exactly that many bytes. The loop below drains
    // whatever the channel did not take in one call.
    mFileChannelWriteBuffer.limit(byteCount);

    w.write(mFileChannelWriteBuffer);
    mFileChannelWriteBuffer.rewind();

    while (mFileChannelWriteBuffer.hasRemaining()) {
      mFc.write(mFileChannelWriteBuffer);
    }

    // Called once the bytes are handed to the channel. They reach the disk only through
    // forceUpdates.
    w.notifyFlushed();
  }

  public final long getPosition() throws IOException {
    return mFc.position();
  }

  private final long getReadPosition() throws IOException {
    return getPosition();
  }

  public final void setPosition(long position) throws IOException {
    mFc.position(position);
  }

  private final void setReadPosition(long position) throws IOException {
    setPosition(position);
  }

  /**
   * Reallocates a bytebuffer if needed to the cap specified.
   * 
   * @param cap
   * @param b
   * @return the given buffer, or a new larger one if its capacity is below cap
   */
  private static ByteBuffer ensureCapacity(int cap, ByteBuffer b) {
    // Grows by doubling from the current capacity; e.g. capacity 256 and cap 600 give 512, then
    // 1024. The new buffer starts empty and old contents are not copied, which suits callers that
    // refill it at once.
    int l = b.capacity();
    if (l < cap) {
      while (l < cap) {
        l = l * BUFFER_INCREMENT_FACTOR;
      }
      b = ByteBuffer.allocate(l);
    }
    return b;
  }

  /**
   * @param r
   * @param position
   * @throws IOException
   * @throws PDOMException
   */
  final synchronized void read(Readable r, long position) throws IOException, PDOMException {
    setReadPosition(position);
    read(r);
  }

  /**
   * @param r
   * @throws IOException
   * @throws PDOMException
   */
  final void read(Readable r) throws IOException, PDOMException {
    // The first INT_SIZE bytes hold the byte count and are part of the block. They are peeked, the
    // position is put back, and then the whole block is read, including them. E.g. at offset 1000
    // with a count of 48, bytes 1000 to 1047 are read and the channel ends at 1048.
    long initialPosition = getReadPosition();

    /*
     * peek the size of the storable byte count to fully read the storable fields
     */
    mFileChannelReadBuffer.rewind();
    mFileChannelReadBuffer.limit(Storage.INT_SIZE);
    mFc.read(mFileChannelReadBuffer);

    setReadPosition(initialPosition);

    // Rewound so that readByteCount sees the peeked bytes from index 0.
    mFileChannelReadBuffer.rewind();
    int byteCount = r.readByteCount(mFileChannelReadBuffer);
    // A block the file cannot hold is not PDOM data; growing the buffer for it would not end.
    if (byteCount < 0 || byteCount > mFc.size() - initialPosition) {
      throw new PDOMException(mFile.toURI(), ExceptionSource.CAUSE.PERSISTENCY, mContext.getRuntimeConfiguration().getLocaleFormatter().format("Not_a_PDOM_file", new Object[] { mFile, initialPosition }));
    }

    if (mContext.getLogger().isDebugEnabled()) {
      Object[] args = new Object[3];
      args[0] = r.getClass().getName() + (r instanceof CompressingDataPage ? " (" + ((CompressingDataPage) r).targetDataPage.getClass().getName() + ")" : "");
      args[1] = initialPosition;
      args[2] = byteCount;
      mContext.getLogger().debug("Reading_starting_at", args);
    }

    // Must grow before limit(byteCount), which fails when the limit exceeds the capacity.
    mFileChannelReadBuffer = ensureCapacity(byteCount, mFileChannelReadBuffer);

    mFileChannelReadBuffer.limit(byteCount);
    mFileChannelReadBuffer.rewind();
    mFc.read(mFileChannelReadBuffer);

    mFileChannelReadBuffer.rewind();
    r.read(mFileChannelReadBuffer);
  }

  /**
   * @param position
   * @throws IOException
   * @throws PDOMException
   */
  private final void writeAmbles(long position) throws IOException, PDOMException {

    /*
     * Writes the postamble structures at the given offset, truncates the file
     * after them and rewrites the preamble with the new postamble offset
     */

    write(mNodePageIndex, position);
    write((Writable) mContext.getTagNamesDictionary());
    write(mContext.getPrefixUriMappings());
    write((Writable) mContext.getNSNamesDictionary());
    if (mContext.isIdIndexed()) {
      write(mDTDFragmentStorage);
    }
    write(mDocumentsList);
    // Truncating removes leftover bytes when the new postamble is shorter than the previous one.
    mFc.truncate(mFc.position());
    // The preamble is rewritten last, so it points at the new postamble only once that postamble
    // is fully written.
    mPreamble.setPostambleOffset(position);
    writePreamble();
  }

  /**
   * @throws PDOMException
   * @throws IOException
   */
  private void writePreamble() throws PDOMException, IOException {
    write(mPreamble, 0);

    // Null only while the creating constructor writes the first preamble.
    if (null != mStatus) {
      mStatus.reset(INITIAL_BYTE_BUFFER_SIZE);
    }
  }

  /**
   * gets the index, heap and node data written to disk if they have changed mFc is closed appropriately all channels are deactivated so the resources are
   * freed
   * 
   * 
   * @throws java.io.IOException
   * @throws PDOMException
   */
  public final void close() throws IOException, PDOMException {

    // Without a data server nothing is written and the channel stays open; only the in-memory
    // structures are dropped.
    if (mContext.getDataServer() != null) {
      synchronized (mContext.getDataServer()) {
        // The postamble is rewritten only for a read-write channel with a dirty status.
        if (bmIsFileChannelModeReadWrite && mStatus.isDirty()) {
          writeAmbles(mNodePageIndex.getPostambleOffset());
        }
        if (mContext.isStructuralIndexed() || mContext.isFTIndexed() || mContext.isIdIndexed()) {
          mContext.getIndexStorage().close();
        }

        // The status is reset only after the data has been forced to disk.
        if (mContext.isReadWrite()) {
          forceUpdates();
          mStatus.reset();
        }
        mStatus.readAndCheck(mFile.toURI());
        releaseFileChannel();
      }
    }
    // From here on the buffers are null, so this instance can no longer read or write.
    mFileChannelWriteBuffer = null;
    mFileChannelReadBuffer = null;
    mNodePageIndex.empty();

    mDocumentsList = null;
    mDTDFragmentStorage = null;
  }

  /**
   * Forces the file channel content to disk, then requests a garbage collection.
   * 
   * @throws IOException
   */
  private final void forceUpdates() throws IOException {
    // force(true) also writes file metadata, not only content.
    mFc.force(true);
    System.gc();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("file=").append(mFile).append(" file-release-version=").append(getFileReleaseVersion()).append(" initial-byte-buffer-size=").append(INITIAL_BYTE_BUFFER_SIZE);
    return sb.toString();
  }

  /**
   * @return the release version stored in the file
   */
  public final String getFileReleaseVersion() {
    return mPreamble.getReleaseVersion();
  }

  /**
   * @return the bmIsFileChannelModeReadWrite
   */
  public final boolean getIsFileChannelReadWrite() {
    return this.bmIsFileChannelModeReadWrite;
  }

  /**
   * @return the context
   */
  public final Context getContext() {
    return this.mContext;
  }

  /**
   * @throws PDOMException
   * @throws IOException
   */
  public synchronized void flush() throws IOException, PDOMException {

    // Nothing is written while the status is clean. The order ambles, force, reset keeps the
    // status dirty until the data is on disk.
    if (mStatus.isDirty()) {

      if (mContext.getLogger().isDebugEnabled()) {
        mContext.getLogger().debug("Write ambles at " + mNodePageIndex.getPostambleOffset());
      }

      writeAmbles(mNodePageIndex.getPostambleOffset());

      if (mContext.getLogger().isDebugEnabled()) {
        mContext.getLogger().debug("Force update - Call GC");
      }

      forceUpdates();

      if (mContext.getLogger().isDebugEnabled()) {
        mContext.getLogger().debug("Reset status");
      }

      mStatus.reset();
    }
  }

  /**
   * Set the context.
   */
  void setContext(ContextManager context) {
    // The page index and the documents list keep their own context reference, so both are switched
    // too.
    mContext = context;
    mNodePageIndex.setContext(context);
    mDocumentsList.setContext(context);
  }

  /**
   * @return the DTD fragment storage
   */
  public DTDFragmentStorage getDTDFragmentStorage() {
    return this.mDTDFragmentStorage;
  }

  /**
   * @return the documentsList
   */
  public DocumentsList getDocumentsList() {
    return this.mDocumentsList;
  }

  /**
   * Fails for an unknown code and for a document whose state is not OK. The root node is fetched
   * with the document oid.
   */
  public Document getDocument(int documentCode) throws PDOMException {
    // Search for the document
    PDOMDocument document = mDocumentsList.getDocumentByCode(documentCode);
    if (document == null) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Document '" + documentCode + "' does not exist in this persistency");
    }
    // Check document state
    if (document.getState() != PDOMDocument.State.OK) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Document '" + documentCode + "' is in invalid state for consultation : " + document.getState().name());
    }
    // Get root node
    return (Document) mContext.getDataServer().getPNodeImpl(document.getDocumentOid(), document.getDocumentOid(), Node.DOCUMENT_NODE);
  }

  /**
   * Same checks as getDocument, looked up by root node oid.
   */
  public int getDocumentCode(long rootNodeOid) throws PDOMException {
    // Search for the document
    PDOMDocument document = mDocumentsList.getDocument(rootNodeOid);
    if (document == null) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Document with oid '" + rootNodeOid + "' does not exist in this persistency");
    }
    // Check document state
    if (document.getState() != PDOMDocument.State.OK) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Document '" + document.getDocumentCode() + "' is in invalid state for consultation : "
          + document.getState().name());
    }
    return document.getDocumentCode();
  }

  /**
   * Adds the document to this storage.
   * 
   * @exception PDOMException
   */
  public void addDocument(PDOMDocument document) throws PDOMException {
    mDocumentsList.addDocument(document);
  }

  /**
   * Updates current persisted document with the given one.
   */
  public void updateDocument(PDOMDocument document) {
    mDocumentsList.updateDocument(document);
  }

  /**
   * An unknown code is reported as a PDOMException.
   */
  public void removeDocument(int documentCode) throws DOMException, PDOMException {
    PDOMDocument documentRemoved = mDocumentsList.removeDocument(documentCode);
    if (documentRemoved == null) {
      throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Document '" + documentCode + "' does not exist in this persistency");
    }
    // The documents list is written with the postamble, which only a dirty status rewrites.
    mContext.setDirty(mNodePageIndex);
  }

  protected void releaseFileChannel() throws IOException {
    // Can be called repeatedly; the field ends up null either way.
    if (null != mFc && mFc.isOpen()) {
      mFc.close();
    }
    mFc = null;
  }

  public long getTimestamp() {
    return mPreamble.getTimestamp();
  }

  /**
   * @param targetFile
   * @return true if the file has been renamed
   */
  @Deprecated
  public boolean rename(File targetFile) {
    boolean result;

    // mFile takes the target only when renameTo succeeds.
    result = mFile.renameTo(targetFile);
    if (result) {
      mFile = targetFile;
    }

    return result;
  }

  public long getAddedIdentifiers() {
    return mPreamble.getAddedIdentifiers();
  }

  public long getDeletedIdentifiers() {
    return mPreamble.getDeletedIdentifiers();
  }

  public void setAddedIdentifiers(int value) {
    mPreamble.setAddedIdentifiers(value);
  }

  public void setDeletedIdentifiers(int value) {
    mPreamble.setDeletedIdentifiers(value);
  }

  /**
   * @return true if the sub-version stored in the binary version is at least 13
   */
  @Override
  public boolean subVersionMatches() {
    // Bits 8 to 15 of the binary version hold the sub-version; e.g. 0x0D00 gives 13 and passes,
    // 0x0C05 gives 12 and fails.
    return ((mPreamble.getBinaryVersion() >>> 8) & 0xFF) >= 13;
  }
}
