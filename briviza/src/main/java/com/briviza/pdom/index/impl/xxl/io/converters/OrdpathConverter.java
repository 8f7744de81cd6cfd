package com.briviza.pdom.index.impl.xxl.io.converters;

import com.briviza.pdom.util.Ordpath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.io.converters.Converter;

/**
 * Converter able to write and read an Ordpath as a length byte followed by its encoded bytes. The
 * key sizes of the index descriptors count exactly these 1 + encoded length bytes.
 *
 * @param <T> the type of the converted objects
 */
public abstract class OrdpathConverter<T> extends Converter<T> {

	/**
	 * A null Ordpath is written as a single zero length byte. Encoded ordpaths are at most
	 * Ordpath.MAX_ENCODED_ORDPATH_BYTE_COUNT (64) bytes long, so the length fits in one byte.
	 */
	protected void writeOrdpath(DataOutput output, Ordpath ordpath) throws IOException {
		if (ordpath == null) {
			output.writeByte(0);
		} else {
			final byte[] bytes = ordpath.getEncodedBytes();
			output.writeByte(bytes.length);
			output.write(bytes);
		}
	}

	/**
	 * A zero length reads back as null.
	 */
	protected Ordpath readOrdpath(DataInput input) throws IOException {
		final byte length = input.readByte();
		if (length == 0) {
			return null;
		}
		final byte[] bytes = new byte[length];
		input.readFully(bytes);
		return new Ordpath(bytes);
	}
}
