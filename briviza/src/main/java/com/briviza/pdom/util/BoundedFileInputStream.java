package com.briviza.pdom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wrap a <code>FileInputStream</code> allowing to position and bound readable
 * stream.
 * <p>
 * Note that if read operation attempt to read after predefined
 * <code>endPosition</code>, <code>-1</code> is returned. <code>-1</code>
 * indicates end of stream meaning that nothing can be read by the input stream.
 * <p>
 * Basically, this class is used by PDOM to allow keeping track of elements
 * starting and ending position within compound tag from DOM storage.
 * 
 */
public class BoundedFileInputStream extends FileInputStream {

	/**
	 * Indicate undefined start position or undefined size.
	 */
	public static final long UNDEFINED = -1;

	/**
	 * Predefined maximum offset position from where <code>EOF</code> must be
	 * thrown. If define as <code>UNDEFINED</code>, end of file only depend on
	 * file size.
	 */
	private final long mOffMax;

	/**
	 * Create a bounded file input stream.
	 * 
	 * @param file
	 *            file to be read.
	 * @param offsetStart
	 *            position of file input offset.
	 * @param size
	 *            allowed max size for read operation or <code>UNDEFINED</code>
	 *            for unbounded max size.
	 * @throws IOException
	 */
	public BoundedFileInputStream(File file, long offsetStart, long size) throws IOException {
		super(file);

		// An offset of zero or less leaves the stream at the start of the file.
		if (offsetStart > 0) {
			this.getChannel().position(offsetStart);
		}

		if (size >= 0) {
			// mOffMax is an absolute file offset. Example: start 100 and size 50 stop reading at
			// offset 150. A size of 0 ends the stream at once.
			this.mOffMax = offsetStart + size;
		} else {
			this.mOffMax = UNDEFINED;
		}
	}

	public int read() throws IOException {
		if (this.mOffMax != UNDEFINED) {
			if (getChannel().position() >= this.mOffMax) {
				return -1; // EOF
			}
		}
		return super.read();
	}

	public int read(byte b[], int off, int len) throws IOException {
		int len2 = len;

		if (this.mOffMax != UNDEFINED) {
			final long offset = getChannel().position();

			// The read is clamped to the bound. Example: position 140, len 20, limit 150 gives 10
			// bytes.
			if ((offset + len2) > this.mOffMax) {
				len2 = (int) (this.mOffMax - offset);
				if (len2 <= 0) {
					return -1; // EOF
				}
			}
		}
		return super.read(b, off, len2);
	}

	/**
	 * Goes through the bounded read so that the limit also applies to this overload.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int available() throws IOException {
		final int ret;

		if (this.mOffMax == UNDEFINED) {
			ret = super.available();
		} else {
			final long offset = getChannel().position();
			if (offset >= this.mOffMax) {
				ret = 0;
			} else {
				// Never reports more than the bytes left before the bound.
				ret = (int) Math.min(this.mOffMax - offset, super.available());
			}
		}

		return ret;
	}

}
