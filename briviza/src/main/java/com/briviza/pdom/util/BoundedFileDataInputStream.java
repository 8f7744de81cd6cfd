package com.briviza.pdom.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A <code>DataInputStream</code> wrapping a <code>BoundedFileInputStream</code>.
 * <p>
 * This class allows to read all <code>DataInput</code> methods from a <code>File</code>
 * described with offset position and size constraint. First of all, this class is
 * basically used to indicate PDOM where elements raw content of a compound node may be read.
 * 
 */
public class BoundedFileDataInputStream extends DataInputStream {

	/**
	 * Reference to the mapped file.
	 */
	private final File mFile;

	/**
	 * Create a new data input stream from a file.
	 * 
	 * @param file
	 *            file to be accessed.
	 * @throws IOException
	 */
	public BoundedFileDataInputStream(File file) throws IOException {
		// Unbounded stream that starts at the beginning of the file.
		super(new FileInputStream(file));
		this.mFile = file;
	}

	/**
	 * Create a new data input stream from a file.
	 * 
	 * @param file
	 *            to be accessed with unbounded size.
	 * @param offsetStart
	 *            position of file input offset.
	 * @throws IOException
	 * @see BoundedFileInputStream#BoundedFileInputStream(File, long, long)
	 */
	public BoundedFileDataInputStream(File file, long offsetStart) throws IOException {
		// With an UNDEFINED size, reading is limited only by the end of the file.
		this(file, offsetStart, BoundedFileInputStream.UNDEFINED);
	}

	/**
	 * Create a new data input stream from a file.
	 * 
	 * @param file
	 *            file to be accessed.
	 * @param offsetStart
	 *            position of file input offset.
	 * @param size
	 *            allowed max size for read operation.
	 * @throws IOException
	 * @see BoundedFileInputStream#BoundedFileInputStream(File, long, long)
	 */
	public BoundedFileDataInputStream(File file, long offsetStart, long size) throws IOException {
		super(new BoundedFileInputStream(file, offsetStart, size));
		this.mFile = file;
	}

	/**
	 * Get the accessed file.
	 * 
	 * @return the correct file reference.
	 */
	public File getFile() {
		return this.mFile;
	}

	/**
	 * Get current position of the file in bytes.
	 * 
	 * @return position of the file in bytes.
	 * @throws IOException
	 */
	public long position() throws IOException {
		// DataInputStream adds no buffering of its own, so the channel position equals the bytes
		// consumed so far.
		return getChannel().position();
	}

	/**
	 * Increments the position by position of <code>n</code> bytes.
	 * 
	 * @param n
	 *            position increment
	 * @throws IOException
	 */
	public void incPosition(long n) throws IOException {
		// Skips n bytes by moving the channel. For a bounded stream the limit still applies,
		// because reads check the channel position.
		getChannel().position(position() + n);
	}

	/**
	 * Get the internal file channel.
	 * 
	 * @return the internal file channel.
	 */
	private FileChannel getChannel() {
		// The cast holds because both constructors wrap a FileInputStream, and
		// BoundedFileInputStream extends it.
		return ((FileInputStream) this.in).getChannel();
	}

}
