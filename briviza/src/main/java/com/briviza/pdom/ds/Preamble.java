/*
 * Serializes the storage header: a 4-byte total size, a variable-length binary version, the
 * postamble offset, a length-prefixed UTF-8 release version, a timestamp and, when the version's
 * top byte exceeds the floor 12, counters of added and deleted identifiers. read checks the
 * version twice: readBinaryVersion rejects a first sub-version below 12, then subVersionMatches
 * requires the second byte to be at least 27. getByteCount and write apply the same top-byte test
 * as read, so the size written first matches the bytes that follow.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.util.IVersionnable;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * The storage information class.
 *
 */
public final class Preamble implements Readable, Writable, IVersionnable{

	// Static:
	/** This class sub-version  */
	public static final byte SUB_VERSION = 13;

	/** Number of bytes used to store this Storable version  */
	public static final int STORAGE_VERSION_SIZE = 4;

	private static final boolean DEV_DISPLAY_STORAGE_VERSION= false;

	// Instance:
	protected int binaryVersion;
	private long postambleOffset;
	private String releaseVersion;
	private long mTimestamp;

	private final Storage mStorage;
	private long addedIdentifiers;
	private long deletedIdentifiers;

	/** The byte count of the postamble offset  */
	private static final int POSTAMBLE_OFFSET_SIZE = 8;
	/**
	 * Four bytes for the leading total size.
	 */
	private static final int PREAMBLE_SIZE_SIZE = Integer.SIZE / 8;

	/**
	 * Two bytes, written as a short, for the UTF-8 length of the release version.
	 */
	private static final int RELEASE_VERSION_LENGTH_SIZE = Short.SIZE / 8;

	/** Current minimum version of the binary */
	static final int BINARY_COMPATIBILTY_FLOOR = 12;

	/** Builds a preamble for the given storage, with the current release and binary versions.
	 */
	public Preamble(Storage storage) {
		mStorage = storage;
		releaseVersion = PDOM.getReleaseVersion();
		binaryVersion = new Version().intValue();

	}

	/**
	 * Builds the version whose first sub-version is SUB_VERSION (13), which readBinaryVersion
	 * reports as the expected version when it rejects a file.
	 */
	public static final Version subVersion(){
		return new Version(new byte[] { Preamble.SUB_VERSION, 0, 0, 0 });
	}



	private int getReleaseVersionSize() {
		try {
			// Counts UTF-8 bytes, not characters, so a non-ASCII character adds more than one to
			// the length.
			return releaseVersion.getBytes("UTF-8").length;
		}  catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this case is turned into an error rather
			// than a checked exception.
			final AssertionError error_ = new AssertionError("Could not encode the file release version (" + releaseVersion + ")");
			error_.initCause(e);
			throw error_;
		}
	}



	@Override
	public int readByteCount(ByteBuffer buffer) {
		return buffer.getInt();
	}



	@Override
	public void read(ByteBuffer buffer) throws UnsupportedEncodingException, IllegalArgumentException, PDOMException {
		// Consumes the leading size so that the buffer stands at the version.
		readByteCount(buffer);
				// TODO check true bytecount
		// Version:
		binaryVersion= readBinaryVersion(buffer);
		if (!subVersionMatches()) {
			final Object[] messageArgs = { Version.makeSubVersion(mStorage), new Version(binaryVersion) };
			final LocaleFormatter messageFormatter = mStorage.getContext().getRuntimeConfiguration().getLocaleFormatter();
			final String message = messageFormatter.format("Invalid_storage_version", messageArgs);
			throw new PDOMException(mStorage.getFile().toURI(), ExceptionSource.CAUSE.PERSISTENCY, message);
		}

		// Postamble offset:
		postambleOffset= buffer.getLong();

		// Release version:
		final byte[] releaseVersionBuffer = new byte[buffer.getShort()];
		buffer.get(releaseVersionBuffer);
		releaseVersion= new String(releaseVersionBuffer, "UTF-8");
		mTimestamp = buffer.getLong();

		// Takes the top byte, e.g. 0x0D1B0000 >>> 24 gives 13, which is above 12, so both counters
		// are read; a top byte of 12 reads none.
		final int storageSubVersion = (binaryVersion >>> 24) & 0xFF;
		if (storageSubVersion > BINARY_COMPATIBILTY_FLOOR) {
			addedIdentifiers = buffer.getLong();
			deletedIdentifiers = buffer.getLong();
		}
		else {
			// Older layouts carry no counters, so they restart at zero.
			mStorage.getContext().getLogger().warn("defragmentation data are disabled in this repository; sub-version " + Preamble.SUB_VERSION
								+ " or upper of this class " + Preamble.class.getName() + " (signifing V3.1 of PDOM) and a defragmentation are needed to enable them.");
			addedIdentifiers = 0;
			deletedIdentifiers = 0;
		}
	}



	/** Read the storage version at the current buffer position.
	 *
	 * @param buffer
	 * @return The storage version (can be management by a variable length number decoder).
	 */
	public static int readBinaryVersion(final ByteBuffer buffer) throws IllegalArgumentException, PDOMException{
		// Version:
		int binaryVersion= VariableLengthNumber.readInt(buffer);

		Version expectedVersion = subVersion();
		Version readVersion = new Version(binaryVersion);
		
		// The current binary version (or one of the previous) should be able to read it:
		if (readVersion.subVersions[0] < BINARY_COMPATIBILTY_FLOOR) { // < 12
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Invalid preamble version. Current version is " + expectedVersion + ", read version is " + readVersion + ".");
		}
		
		return binaryVersion;
	}

	@Override
	public int getByteCount() {
		// For release "3.1" this is 4 + version bytes + 8 + 2 + 3 + 8 = 25 plus the version bytes,
		// and 16 more when the counters are stored.
		final int result = PREAMBLE_SIZE_SIZE
									+ VariableLengthNumber.getByteCount(binaryVersion)
									+ POSTAMBLE_OFFSET_SIZE
									+ RELEASE_VERSION_LENGTH_SIZE
									+ getReleaseVersionSize()
									+ Long.SIZE / Byte.SIZE;
		final int storageSubVersion = (binaryVersion >>> 24) & 0xFF;
		return storageSubVersion > BINARY_COMPATIBILTY_FLOOR ? result + (2 * (Long.SIZE / Byte.SIZE)) : result;
	}



	@Override
	public void write(ByteBuffer buffer) throws IOException {
		// Writes the size first, computed with the same top-byte rule that decides below whether
		// the counters follow.
		buffer.putInt(getByteCount());
		// Version:
		VariableLengthNumber.write(buffer, binaryVersion);

		// Postamble offset:
		buffer.putLong(postambleOffset);

		// Release version:
		buffer.putShort((short) getReleaseVersionSize());
		buffer.put(releaseVersion.getBytes("UTF-8"));
		// The timestamp is refreshed on every write, so getTimestamp returns the time of the last
		// write or the value read from the file.
		mTimestamp = System.currentTimeMillis();
		buffer.putLong(mTimestamp);

		final int storageSubVersion = (binaryVersion >>> 24) & 0xFF;
		if (storageSubVersion > BINARY_COMPATIBILTY_FLOOR ){
			buffer.putLong(addedIdentifiers);
			buffer.putLong(deletedIdentifiers);
		}
		else {
			// Older layouts have no room for the counters, so nothing more is written.
			mStorage.getContext().getLogger().warn("data of defragmentation are disabled; to use them work with sub-version " +Preamble.SUB_VERSION
								+ " (and upper) of this class " + Preamble.class.getName() + " (signifing V3.1 of PDOM).");
		}
	}



	@Override
	public void setHasChanged() {
		// Nothing to do.
	}



	@Override
	public void notifyFlushed() {
		// Nothing to do.
	}

	/** Gets the binary version from the file that is read by the implementation.
	 *
	 *  @return The binary version from the file that is read by the implementation.
	 */
	public int getBinaryVersion(){
		return binaryVersion;
	}

	public long getPostambleOffset() {
		return postambleOffset;
	}

	public void setPostambleOffset(long postambleOffset) {
		this.postambleOffset = postambleOffset;
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}



	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder("preamble:");
		// The total size is recomputed by getByteCount rather than read from a stored field.
		buffer.append("\ntotal-size=" + getByteCount());
		buffer.append("\nversion=" + getBinaryVersion());
		buffer.append("\npostamble-offset=" + getPostambleOffset());
		buffer.append("\nrelease-version=" + getReleaseVersion());
		return buffer.toString();
	}


	public long getTimestamp(){
		return mTimestamp;
	}
	
	public long getDeletedIdentifiers()  {
		return deletedIdentifiers;
	}

	public long getAddedIdentifiers() {
		return addedIdentifiers;
	}
	
	/**
	 * Adds to the counter instead of replacing it: two calls with 1, starting from 0, leave 2.
	 */
	public void setAddedIdentifiers(long addedIdentifiers) {
		this.addedIdentifiers += addedIdentifiers;
	}
	
	/**
	 * Adds to the counter in the same way as setAddedIdentifiers.
	 */
	public void setDeletedIdentifiers(long deletedIdentifiers) {
		this.deletedIdentifiers += deletedIdentifiers;
	}



	@Override
	public boolean subVersionMatches() {
		// Takes the second byte, e.g. (0x0D1B0000 >>> 16) & 0xFF gives 27, which passes; 26 would
		// make read throw.
		final int subVersion = (binaryVersion >>> 16) & 0xFF;
		return subVersion >= 27;
	}

}
