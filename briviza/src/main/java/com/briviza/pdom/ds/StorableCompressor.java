package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A class that does nothing else than apply compression to read/write methods of a "Storable" data structure.
 * The provided data structure should already implement methods such as setHasChanged(...) or notifyFlushed(...)
 * if needed, as this class only implements compression-related methods.
 * 
 */
public final class StorableCompressor<T_Storable extends Readable & Writable> implements Readable, Writable {

	private final T_Storable storable;
	private final Context context;
	private ByteBuffer compressedWriteByteBuffer;
	private int byteCount;

	public StorableCompressor(final T_Storable storable, final Context context){
		this.storable = storable;
		this.context = context;
		compressedWriteByteBuffer = null;
	}

	/**
	 * Serializes the wrapped object into a temporary array and compresses it. The result is cached
	 * until write(), setHasChanged() or resetByteCount().
	 */
	@Override
	public int getByteCount() throws PDOMException {
		if(compressedWriteByteBuffer==null){
			final int byteCount1 = storable.getByteCount();
			final byte[] uncompressedWriteBuffer = new byte[byteCount1];
			try {
				storable.write(ByteBuffer.wrap(uncompressedWriteBuffer));
			}
			catch (java.io.IOException e) {
				throw new PDOMException(context.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
					"Could not write the compressed data storable " + storable,
					e);
			}
			compressedWriteByteBuffer = context.getCompressedWriteBuffer(uncompressedWriteBuffer, byteCount1);
			byteCount = compressedWriteByteBuffer.limit();
		}
		return byteCount;
	}

	/**
	 * Precondition: getByteCount() must have run since the last write or reset, because this uses
	 * the buffer it built. No size prefix is written here.
	 */
	@Override
	public void write(ByteBuffer buffer) {
		compressedWriteByteBuffer.rewind();
		buffer.put(compressedWriteByteBuffer.array(), 0, compressedWriteByteBuffer.limit());
		// Drops the cached bytes, so the next getByteCount() compresses again.
		compressedWriteByteBuffer= null;
	}

	@Override
	public void setHasChanged() throws PDOMException {
		storable.setHasChanged();
		// Changed content invalidates the cached compressed form.
		resetByteCount();
	}

	@Override
	public void notifyFlushed() throws PDOMException {
		storable.notifyFlushed();
	}

	@Override
	public int readByteCount(ByteBuffer buffer) throws IOException {
		return storable.readByteCount(buffer);
	}

	@Override
	public void read(ByteBuffer buffer) throws IOException, PDOMException {
		// The size comes from the wrapped object and counts the compressed bytes. Exactly that
		// many are consumed before decompressing.
		final int storableByteCount = readByteCount(buffer);
		final byte[] compressedReadBuffer = new byte[storableByteCount];
		buffer.get(compressedReadBuffer);
		final ByteBuffer uncompressedByteBuffer = context.getDecompressedReadBuffer(compressedReadBuffer, storableByteCount);
		storable.read(uncompressedByteBuffer);
	}

	/**
	 * @return the storable
	 */
	protected T_Storable getStorable() {
		return storable;
	}

	/** Drops the compressed buffer, so that the byte count is computed again on the next call to getByteCount().
	 */
	public void resetByteCount() {
		compressedWriteByteBuffer= null;
	}

}
