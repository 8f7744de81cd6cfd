package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.log.LocaleFormatter;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The internal status of the PDOM. This allows to know the status of the
 * file, and if it was properly closed.
 * 
 */
public final class Status{

	/** Constant indicating that the status of the PDOM is invalid. */
	public static final int INVALID= 0;

	/** Number of bytes used to represent the status */
	public static final int SIZE= Integer.SIZE / Byte.SIZE;

	// Masks for setting/resetting bits:
	/** Indicates if this status is significative of the state of the file */
	public static final int IS_SIGNIFICATIVE_MASK= 1;
	/** Indicates if this there exists node pages on the hard drive that are not the same as in memory */
	public static final int IS_NODE_PAGE_DIRTY_MASK= 2;
	/** Indicates if the page index is dirty */
	public static final int IS_PAGE_INDEX_DIRTY_MASK= 4;
	/** Indicates if the node names dictionnary is dirty */
	public static final int IS_DICTIONARY_DIRTY_MASK= 8;
	/** Indicates if the structural index is dirty */
	public static final int IS_STRUCTURAL_INDEX_DIRTY_MASK= 8*2;
	/** Indicates if the text index is dirty */
	public static final int IS_TEXT_INDEX_DIRTY_MASK= 8*2*2;
	/** Indicates if the meta-data is dirty */
	public static final int IS_METADATA_DIRTY_MASK= 8*8*2;
	/** Indicates if the name list is dirty */
	public static final int IS_NAMELIST_DIRTY_MASK= 8*8;
	/** Indicates if the timestamp is dirty */
	public static final int IS_TIMESTAMP_DIRTY_MASK= 64*4;

	/**
	 * Bit flags stored as one 4-byte int at a fixed file offset. Masks are distinct single bits:
	 * 1, 2, 4, 8, 16, 32, 64 (name list), 128 (meta-data) and 256. Dirty bits only change while
	 * IS_SIGNIFICATIVE_MASK is set.
	 */
	private int value = INVALID;

	private final FileChannel pdomFileChannel;
	private final long statusStorageOffset;
	private final boolean isReadOnly;
	private final ByteBuffer channelBuffer;
	private final LocaleFormatter messageFormatter;


	/** Constructs a brand-new status associated to the given storage information.
	 *  @param pdomFileChannel The PDOM file where the status is stored.
	 *  @param statusStorageOffset The absolute offset in the PDOM file.
	 */
	Status(final FileChannel pdomFileChannel, final long statusStorageOffset, final boolean isReadOnly, final LocaleFormatter messageFormatter){
		this.pdomFileChannel = pdomFileChannel;
		this.statusStorageOffset = statusStorageOffset;
		this.isReadOnly = isReadOnly;
		this.messageFormatter = messageFormatter;
		// Scratch buffer sized for exactly one int, reused by read() and write().
		channelBuffer = ByteBuffer.allocate(SIZE);
	}

	/**
	 * Status not bound to a file: the channel and formatter are null, and it is not read-only.
	 */
	Status(int value){
		this(null, 0, false, null);
		this.value = value;
	}
 
	/** Returns the raw integer value of the status. */
	public synchronized int getValue() {
		return value;
	}

	/**
	 * Sets the value of one or several bits, according to the given mask (bitwise 'or'). Nothing is done unless
	 * IS_SIGNIFICATIVE_MASK is already set.
	 * @param mask The mask of bits to set.
	 * @throws IOException When a problem occurs with the writing on disk.
	 * @throws PDOMException When the PDOM is read-only.
	 */
	void set(final int mask) throws IOException, PDOMException {
		// The read-only check comes before the significance test, so a read-only status rejects
		// set() even when nothing would change.
		if(isReadOnly){
			final String message = messageFormatter.format("The_PDOM_is_read-only", LocaleFormatter.NO_ARGUMENT);
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, message);
		}
		if((value&IS_SIGNIFICATIVE_MASK)!=0){
			synchronized(this){
				final int oldValue= value;
				// The file is written only when a bit actually flips. Setting bits that are
				// already set costs no disk I/O.
				value|= mask;
				if(value!=oldValue)
					write();
			}
		}
	}

	/**
	 * Resets the value of one or several bits, according to the given mask (bitwise 'and').
	 * @param mask The mask of bits to reset.
	 * @throws IOException
	 * @throws PDOMException 
	 */
	synchronized void reset(final int mask) throws IOException, PDOMException {
		if((value&IS_SIGNIFICATIVE_MASK)!=0){
			final int oldValue=value;
			value&= ~mask;
			if(value!=oldValue){
				// The old value is restored before throwing, so memory keeps matching the file.
				if(isReadOnly){
					value = oldValue;
					final String message = messageFormatter.format("The_PDOM_is_read-only", LocaleFormatter.NO_ARGUMENT);
					throw new PDOMException(ExceptionSource.CAUSE.USAGE, message);
				}
				write();
			}
		}
	}

	/**
	 * Puts back the status in the IS_SIGNIFICATIVE_MASK state, i.e. status
	 * resets to the right status for a PDOM.
	 * @throws IOException
	 * @throws PDOMException 
	 */
	synchronized void reset() throws IOException, PDOMException {
		final int oldValue=value;
		// Keeps bit 1 only. All dirty bits are cleared and the significance bit is left as it was.
		value&= IS_SIGNIFICATIVE_MASK;
		if(value!=oldValue){
			if(isReadOnly){
				value = oldValue;
				final String message = messageFormatter.format("The_PDOM_is_read-only", LocaleFormatter.NO_ARGUMENT);
				throw new PDOMException(ExceptionSource.CAUSE.USAGE, message);
			}
			write();
		}
	}

	/**
	 * Sets the IS_SIGNIFICATIVE_MASK to true and writes the status.
	 * @throws IOException
	 * @throws PDOMException 
	 */
	synchronized void setSignificative() throws IOException, PDOMException {
		if(isReadOnly){
			final String message = messageFormatter.format("The_PDOM_is_read-only", LocaleFormatter.NO_ARGUMENT);
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, message);
		}
		// Unlike set(), this writes even if the bit was already set.
		value|= IS_SIGNIFICATIVE_MASK;
		write();
	}

	/**
	 * Reads the status from the PDOM disk file.
	 * @throws IOException When a problem occurs with the access on disk.
	 */
	private synchronized void read() throws IOException{
		channelBuffer.rewind();
		// The shared channel position is saved and restored, so other readers of the channel are
		// unaffected.
		final long oldPosition=pdomFileChannel.position();
		pdomFileChannel.position(statusStorageOffset);
		while(channelBuffer.hasRemaining()){
			final int bytesRead = pdomFileChannel.read(channelBuffer);
			if(bytesRead<0 || pdomFileChannel.position()==pdomFileChannel.size())
				break;
		}
		pdomFileChannel.position(oldPosition);
		// Absolute getInt(0) ignores the buffer position left by the read loop.
		value = channelBuffer.getInt(0);
	}

	/**
	 * Writes the status to the PDOM disk file.
	 * 
	 * @throws IOException
	 */
	private synchronized void write() throws IOException{
		channelBuffer.rewind();
		channelBuffer.putInt(0, value);
		channelBuffer.rewind();

		while(channelBuffer.hasRemaining()){
			// The positional write does not move the channel position. After a partial write, the
			// offset continues from the bytes already written.
			pdomFileChannel.write(channelBuffer, statusStorageOffset + channelBuffer.position());
			// Forcing after each write puts the flag on disk before returning, so a later open can
			// detect an unclean close.
			pdomFileChannel.force(true);
		}
	}

	/**
	 * Reads the status from disk and checks it is not dirty.
	 * @param pdomUri The URI of the file.
	 * @throws IOException When a problem occurs with the access on disk.
	 * @throws StatusException When the status is dirty.
	 */
	synchronized void readAndCheck(final URI pdomUri) throws StatusException, IOException{
		read();
		// A dirty status on disk means at least one structure was left unflushed.
		if(isDirty()){
			final Object[] messageArgs = { Integer.valueOf(value), toString() };
			final String message = messageFormatter.format("The_PDOM_file_status", messageArgs);
			throw new StatusException(pdomUri, this, message);
		}
	}

	public synchronized String toString(){
		return new StringBuffer("is-significative=").append(isBitSet(IS_SIGNIFICATIVE_MASK))
			.append(" is-node-page-dirty=").append(isBitSet(IS_NODE_PAGE_DIRTY_MASK))
			.append(" is-page-index-dirty=").append(isBitSet(IS_PAGE_INDEX_DIRTY_MASK))
			.append(" is-dictionary-dirty=").append(isBitSet(IS_DICTIONARY_DIRTY_MASK))
			.append(" is-name-list-dirty=").append(isBitSet(IS_NAMELIST_DIRTY_MASK))
			.append(" is-structural-index-dirty=").append(isBitSet(IS_STRUCTURAL_INDEX_DIRTY_MASK))
			.append(" is-text-index-dirty=").append(isBitSet(IS_TEXT_INDEX_DIRTY_MASK))
			.append(" is-metadata-dirty=").append(isBitSet(IS_METADATA_DIRTY_MASK))
			.append(" is-timestamp-dirty=").append(isBitSet(IS_TIMESTAMP_DIRTY_MASK))
			.toString();
	}

	/**
	 * Tells if the PDOM is dirty (IS_SIGNIFICATIVE_MASK set together with at least one other bit).
	 */
	public synchronized boolean isDirty(){
		// Examples: 1 is clean, 0 is not significative and so not dirty, and 1|4 = 5 is dirty.
		return isBitSet(IS_SIGNIFICATIVE_MASK) && value!=IS_SIGNIFICATIVE_MASK;
	}

	/**
	 * Tells if the specified (mask) bit are set in the status (bitwise 'and').
	 * @param mask The mask of bits to check is set in the status.
	 * @return True if the bit is set in the status, false otherwise.
	 */
	public synchronized boolean isBitSet(final int mask){
		return (value&mask)!=0;
	}
}
