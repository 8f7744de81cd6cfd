/*
 * Stores variable-length blocks, optionally compressed, in one random-access file named by the
 * prefix plus ".ctr", and keeps in memory a map from block id to offset and size, which
 * writeMetaData and readMetaData persist separately. reserve hands out an id and marks it with the
 * shared EMPTY placeholder; update then writes the bytes, either appending at the end of the file
 * or reusing the block's old slot when the new data fits before the next block; get reads the
 * bytes back and decompresses them. mOffsetToIdMap, rebuilt lazily from the id map, finds
 * neighbouring blocks by offset. The file is opened lazily on first access, and all instances
 * share a static pool of compression buffers.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.Storage;
import com.briviza.pdom.index.impl.BlockData;
import com.briviza.pdom.util.CompressableBytes;
import com.briviza.pdom.util.Synchronizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.DataFormatException;

import xxl.core.collections.containers.AbstractContainer;
import xxl.core.functions.Function;
import xxl.core.io.Block;
import xxl.core.io.JavaFilesystemOperations;
import xxl.core.io.converters.FixedSizeConverter;

public final class CompressableSingleFileContainer extends AbstractContainer implements MetaDataContainer, Synchronizable {

	/**
	 * Each metadata record holds an int id, a long offset and an int size: 4 + 8 + 4 = 16 bytes.
	 */
	private final static int META_DATA_BLOCK_SIZE = 16;
	private final static int DEFAULT_FREE_COMPRESSABLE_BYTES_LIST_SIZE = 10;
	/**
	 * Serves both as the offset of a reserved, unwritten block and as the "no next block" result
	 * of getBoundingBlockOffsets.
	 */
	private static final Long INVALID_OFFSET = -1L;
	/** Default extension for clusters reserved file */
	public final static String CLUSTERS_CONTAINER_FILE_EXTENSION = ".ctr";
	/** Files prefix */
	private final String mPrefix;
	/** This is the single clusters file */
	private RandomAccessFile mClustersContainerFile;
	/** An object used as a lock to prevent concurrent access to the clusters file when (ideally) doing an atomic setFilePointer/read/write
	 * sequence */
	private final Object mFileAccessLock = new int[0];
	/** A map between a block id and the meta datas of this block */
	private TreeMap<Integer, BlockData> mBlocksMap;
	/** Map between block offset and block id */
	private TreeMap<Long, Integer> mOffsetToIdMap;
	/** List of free ids */
	private final List<Integer> mFreeIds;
	/** This is used to represent an unallocated block (i.e. reserved) */
	private static final BlockData EMPTY = new BlockData(INVALID_OFFSET, 0);
	/** The opening mode for the files */
	private final String mFileAccessMode;
	/** List of free compressable bytes */
	private static List<CompressableBytes> mFreeCompressableBytes;
	/**
	 * Guards the one-time creation of the static buffer pool in initFreeCompressableBytes.
	 */
	private static ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private final FixedSizeConverter<Integer> mFixedSizeConverter;
	/**
	 * When true, get holds mFileAccessLock across its seek and read; get is the only method that
	 * consults this flag.
	 */
	private boolean mIsThreadSafe;
	private final boolean mIsCompressed;
	private ECompressionLevel mCompressionLevel;

	static {
		// Fills the shared buffer pool once, when the class is loaded.
		initFreeCompressableBytes();
	}

	/** This constructor takes a prefix for the files this container is using, a <CODE>boolean</CODE> indicating whether the container
	 * has read-write-access (<CODE>true</CODE>) or read-only-access (<CODE>false</CODE>), whether the blocks are compressed and the
	 * compression level.
	 *
	 * @param prefix (in)
	 * @param write should the container accept changes, true = read/write mode, false = read-only mode */
	public CompressableSingleFileContainer(final String prefix, final boolean write, final boolean isCompressed,
			final ECompressionLevel compressionLevel) {

		mPrefix = prefix;
		mIsCompressed = isCompressed;
		mCompressionLevel = compressionLevel;
		mFileAccessMode = Storage.getRandomAccessFileModeString(write);
		mBlocksMap = new TreeMap<Integer, BlockData>();
		mOffsetToIdMap = new TreeMap<Long, Integer>();
		mFreeIds = new ArrayList<Integer>(0);
		mIsThreadSafe = true;
		// Block ids are written as plain 4-byte ints, so the converter declares a fixed size of 4.
		mFixedSizeConverter = new FixedSizeConverter<Integer>(4) {
			@Override
			public Integer read(final DataInput dataInput, final Integer object) throws IOException {
				return Integer.valueOf(dataInput.readInt());
			}

			@Override
			public void write(final DataOutput dataOutput, final Integer object) throws IOException {
				dataOutput.writeInt(object.intValue());
			}
		};
	}

	/** Opens the clusters file if not already open. Does nothing otherwise */
	private void openFiles() {
		// The outer test skips locking once the file is open; the inner test stops two threads
		// from both opening it.
		if (mClustersContainerFile == null) {
			synchronized (mFileAccessLock) {
				if (mClustersContainerFile == null) {
					mClustersContainerFile = JavaFilesystemOperations.DEFAULT_INSTANCE.openFile(mPrefix + CLUSTERS_CONTAINER_FILE_EXTENSION,
							mFileAccessMode);
				}
			}
		}
	}

	@Override
	public void setSynchronizationMode(final Synchronizable.MODE b) {
		// Any mode other than SYNCHRONIZED turns off locking in get.
		if (b == Synchronizable.MODE.SYNCHRONIZED) {
			mIsThreadSafe = true;
		} else {
			mIsThreadSafe = false;
		}

	}

	@Override
	public void readMetaData(final DataInputStream input) throws IOException {
		final int nbBlocks = input.readInt();
		// All records are read in one chunk of nbBlocks * 16 bytes; for example, 3 blocks give 48
		// bytes.
		final byte[] allData = new byte[nbBlocks * META_DATA_BLOCK_SIZE];
		input.readFully(allData);
		final ByteArrayInputStream bais = new ByteArrayInputStream(allData);
		// The caller's stream is closed as soon as the records are buffered.
		input.close();
		final DataInputStream metaDataBlocksInput = new DataInputStream(bais);
		// Persistence meta data are assumed to be correct (a corrupted index and meta data files probably means catastrophic behaviour anyway)
		int lastRead = -1;
		Integer currentBlockId = null;
		BlockData blockData = null;
		Long offset = null;
		Integer bytesCount = null;
		// Records must arrive in ascending id order, as writeMetaData emits them; ids 0 and 3, for
		// example, give lastRead 0, then free ids 1 and 2, then lastRead 3. Ids above the highest
		// stored one are not listed, because reserve reaches them through lastKey() + 1.
		for (int i = 0; i < nbBlocks; i++) {
			currentBlockId = Integer.valueOf(metaDataBlocksInput.readInt());
			offset = Long.valueOf(metaDataBlocksInput.readLong());
			bytesCount = Integer.valueOf(metaDataBlocksInput.readInt());
			blockData = new BlockData(offset, bytesCount);
			mBlocksMap.put(currentBlockId, blockData);
			// ids skipped between two stored blocks are free
			while (lastRead < currentBlockId - 1) {
				lastRead++;
				mFreeIds.add(Integer.valueOf(lastRead));
			}
			lastRead++;
		}
		metaDataBlocksInput.close();
	}

	@Override
	public boolean contains(final Object blockId) {
		openFiles();
		// A reserved but unwritten id gives false here, because getBlockData maps EMPTY to null,
		// although isUsed reports it as used.
		return getBlockData(blockId) != null;
	}

	private final BlockData getBlockData(final Object pBlockId) {
		final BlockData blockData = mBlocksMap.get(pBlockId);
		// This is an identity test against the shared EMPTY instance; a BlockData read from
		// metadata is always a different object.
		if (blockData != EMPTY) {
			return blockData;
		} else {
			return null;
		}
	}

	@Override
	public Object get(final Object pBlockId, final boolean unfix) throws NoSuchElementException {
		openFiles();
		final BlockData blockData = getBlockData(pBlockId);
		if (blockData != null) {
			try {
				final long offset = blockData.getOffset();
				final int bytesCount = blockData.getSize();
				/* Optimisation: avoid unnecessary buffer re-allocations */
				final CompressableBytes compressableBytes = getCompressableBytes();
				compressableBytes.setCompressedDataLength(bytesCount);
				if (mIsThreadSafe) {
					synchronized (mFileAccessLock) {
						readData(offset, bytesCount, compressableBytes.getCompressedData());
					}
				} else {
					readData(offset, bytesCount, compressableBytes.getCompressedData());
				}
				final byte[] data;
				final int dataLen;
				// Compressed blocks are inflated and the decompressed length copied; otherwise the
				// stored bytes are the block content as they are.
				if (mIsCompressed) {
					compressableBytes.decompress();
					dataLen = compressableBytes.getDecompressedDataLength();
					data = new byte[dataLen];
					System.arraycopy(compressableBytes.getDecompressedData(), 0, data, 0, dataLen);
				} else {
					dataLen = bytesCount;
					data = new byte[dataLen];
					System.arraycopy(compressableBytes.getCompressedData(), 0, data, 0, dataLen);
				}
				releaseCompressableBytes(compressableBytes);
				return new Block(data, 0, dataLen);
			} catch (final DataFormatException e) {
				final AssertionError ae = new AssertionError("Error decompressing block " + pBlockId);
				ae.initCause(e);
				throw ae;
			}
		} else {
			throw new NoSuchElementException("Trying to get non-existent block " + pBlockId.toString());
		}
	}

	private void readData(final long offset, final int bytesCount, final byte[] data) {
		try {
			// Seek and read share the file pointer, so they must not interleave with another
			// thread's access; get wraps this call in mFileAccessLock in synchronized mode.
			mClustersContainerFile.seek(offset);
			mClustersContainerFile.readFully(data, 0, bytesCount);
		} catch (final IOException e) {
			final AssertionError ae = new AssertionError("Error reading data offset=" + offset + ", bytescount=" + bytesCount);
			ae.initCause(e);
			throw ae;
		}
	}

	@Override
	public void close() {
		if (mClustersContainerFile != null) {
			try {
				mClustersContainerFile.close();
			} catch (final IOException e) {
				final AssertionError ae = new AssertionError("Error closing file " + mClustersContainerFile + " (prefix=" + mPrefix + ")");
				ae.initCause(e);
				throw ae;
			}
		}
		// Nulling the handle lets openFiles reopen the file on the next access.
		mClustersContainerFile = null;
	}

	@Override
	public void writeMetaData(final DataOutputStream output) throws IOException {
		synchronized (mFileAccessLock) {
			// The buffer is sized for the count int plus 16 bytes per entry; size() also counts
			// reserved ids, so this is an upper bound.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + size() * META_DATA_BLOCK_SIZE);
			final DataOutputStream daos = new DataOutputStream(baos);
			int nbWrittenBlocks = 0;
			// Reserved EMPTY blocks are not counted or written, so readMetaData later treats their
			// ids as free.
			for (final BlockData currentBlockData : mBlocksMap.values()) {
				if (currentBlockData != EMPTY) {
					nbWrittenBlocks++;
				}
			}
			daos.writeInt(nbWrittenBlocks);
			Integer currentId = null;
			BlockData blockData = null;
			// The TreeMap key set iterates in ascending id order, which is what readMetaData's
			// free-id scan needs.
			final Iterator ito = ids();
			while (ito.hasNext()) {
				currentId = (Integer) ito.next();
				blockData = mBlocksMap.get(currentId);
				/* Writing of course is done only on writable blocks, the others are not even referenced and their ids are considered free */
				if (EMPTY != blockData) {
					daos.writeInt(currentId.intValue());
					daos.writeLong(blockData.getOffset());
					daos.writeInt(blockData.getSize());
				}
			}
			daos.flush();
			daos.close();
			output.write(baos.toByteArray());
			output.flush();
			// The caller's output stream is closed here too.
			output.close();

			// The next update rebuilds this map through fillOffsetToIdMap.
			mOffsetToIdMap.clear(); // Manual cleanup (avoid keeping reference to object)
		}
	}

	@Override
	public Iterator<Integer> ids() {
		// The ids include reserved, unwritten blocks.
		return mBlocksMap.keySet().iterator();
	}

	@Override
	public boolean isUsed(final Object blockId) {
		// True for reserved ids as well, so update accepts an id right after reserve.
		return mBlocksMap.containsKey(blockId);
	}

	@Override
	public void remove(final Object objectToRemove) throws NoSuchElementException {
		openFiles();
		final Integer blockNumberToRemove = (Integer) objectToRemove;
		if (!isUsed(objectToRemove)) {
			throw new NoSuchElementException(String.valueOf(blockNumberToRemove));
		}
		if (size() == 0) {
			try {
				mClustersContainerFile.setLength(0);
			} catch (final IOException e) {
				final AssertionError ae = new AssertionError("Error setting length to 0 on " + mClustersContainerFile + " (prefix=" + mPrefix
						+ ")");
				ae.initCause(e);
				throw ae;
			}
			mFreeIds.clear();
			openFiles(); // Reopen but with empty file
		} else {
			final BlockData blockData = mBlocksMap.get(blockNumberToRemove);
			final long offset = blockData.getOffset();
			try {
				// A block that ends the file is cut off: offset 100 with size 20 in a 120-byte
				// file leaves 100 bytes. A block elsewhere leaves a gap that an adjacent block's
				// update can later fill.
				if (offset + blockData.getSize() == mClustersContainerFile.length()) {
					mClustersContainerFile.setLength(offset);
				}
			} catch (final IOException e1) {
				new NoSuchElementException().initCause(new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not get or set file "
						+ mClustersContainerFile + " length to " + offset + " (prefix=" + mPrefix + ")", e1));
			}
			final Long blockOffset = blockData.getOffset();
			// The block leaves both maps, and its id goes to the free list for reserve to reuse.
			mOffsetToIdMap.remove(blockOffset);
			mBlocksMap.remove(blockNumberToRemove);
			mFreeIds.add(blockNumberToRemove);
		}
	}

	@Override
	public Object reserve(final Function f) {
		// Ids come from three sources: 0 when no block exists, lastKey() + 1 when the free list is
		// empty, and otherwise the oldest free id. For example, with ids 0, 1 and 2 stored and 1
		// removed, reserve returns 1.
		Integer retId = null;
		// if completely empty create the first block
		if (mBlocksMap.isEmpty()) {
			retId = Integer.valueOf(0);
			// With no block left every id is free again, so the free list starts over.
			mFreeIds.clear();
		} else if (mFreeIds.isEmpty()) {
			// put the blocknumber to the end of the map
			retId = Integer.valueOf(mBlocksMap.lastKey().intValue() + 1);
		} else {
			// point local variable to first entry
			retId = mFreeIds.get(0);
			// remove from freelist
			mFreeIds.remove(0);
		}

		/* The reserved id is registered right away to keep ids() consistent */
		mBlocksMap.put(retId, EMPTY);

		// The id maps to EMPTY until update writes it; until then get throws
		// NoSuchElementException for it.
		return retId;
	}

	@Override
	public int size() {
		// Reserved blocks are counted too.
		return mBlocksMap.size();
	}

	@Override
	public void update(final Object objectToUpdate, final Object data, final boolean unfix) throws NoSuchElementException {
		openFiles();
		// Rebuilds the offset index if it is empty, for example after writeMetaData cleared it, so
		// that neighbours can be found below.
		fillOffsetToIdMap();
		try {
			if (isUsed(objectToUpdate)) {
				final byte[] sourceData;
				final int posStart = 0;
				final int posStop = ((Block) data).size;
				final int dataLen;
				final CompressableBytes unzippedCompressableBytes;
				if (mIsCompressed) {
					unzippedCompressableBytes = getCompressableBytes();
					// The data is compressed into a pooled buffer, and the compressed length is
					// what gets stored and recorded.
					unzippedCompressableBytes.compress(((Block) data).array, posStart, posStop, mCompressionLevel);
					sourceData = unzippedCompressableBytes.getCompressedData();
					dataLen = unzippedCompressableBytes.getCompressedDataLength();
				} else {
					unzippedCompressableBytes = null;
					sourceData = ((Block) data).array;
					dataLen = ((Block) data).size;
				}
				final Integer id = (Integer) objectToUpdate;
				BlockData blockData = mBlocksMap.get(id);
				Long offset;
				final Long key;
				// A reserved block has no slot yet, so it is appended at the current end of the
				// file.
				if (EMPTY == blockData) {
					offset = mClustersContainerFile.length();
				} else {
					// Example: the previous block is at 0 with 40 bytes, this block is at 40 and
					// the next is at 100, giving offsets {40, 100} and a gap of 60. Data of up to
					// 60 bytes is written at 40; anything larger goes to the end of the file.
					final Long[] offsets = getBoundingBlockOffsets(blockData);
					final long deltaToNextBlock = offsets[1] - offsets[0];
					key = blockData.getOffset();
					// The old offset key is removed before the new one is added, so the block
					// never appears at two offsets.
					mOffsetToIdMap.remove(key);
					/* Reuse the current slot if this block is the last one or the new data fits before the next block */
					if (offsets[1].equals(INVALID_OFFSET) || dataLen <= deltaToNextBlock) {
						// A last block may grow past the current end, because
						// RandomAccessFile.write extends the file.
						offset = offsets[0];
					} else {
						// The old slot is left behind as a gap in the file.
						offset = mClustersContainerFile.length();
					}
				}
				// Both maps record the new location before the bytes are written.
				mOffsetToIdMap.put(offset, id);
				blockData = new BlockData(offset, dataLen);
				mBlocksMap.put(id, blockData);
				mClustersContainerFile.seek(offset);
				mClustersContainerFile.write(sourceData, 0, dataLen);
				if (mIsCompressed) {
					releaseCompressableBytes(unzippedCompressableBytes);
				}
			} else {
				throw new NoSuchElementException("Could not find block id=" + objectToUpdate.toString());
			}
		} catch (final IOException e1) {
			final AssertionError ae = new AssertionError("Could not update block id=" + objectToUpdate + ", object=" + data.toString()
					+ ", unfix=" + unfix);
			ae.initCause(e1);
			throw ae;
		}
	}

	/**
	 * Only the in-memory maps are emptied; the free list and the file stay as they are.
	 */
	public void clear() {
		mBlocksMap.clear();
		mOffsetToIdMap.clear();
	}

	/**
	 * Returns {start of the free space before this block, offset of the next block}. The start is
	 * the end of the nearest lower block, or 0 if there is none, and the next offset is
	 * INVALID_OFFSET when this block is last. floorKey(offset - 1) and ceilingKey(offset + 1) skip
	 * the block's own entry, which update removes only after this call.
	 */
	private Long[] getBoundingBlockOffsets(final BlockData blockToUpdateData) {
		final long blockToUpdateOffset = blockToUpdateData.getOffset();
		final Long previousBlockOffset = mOffsetToIdMap.floorKey(new Long(blockToUpdateOffset - 1));
		final Long nextBlockOffset = mOffsetToIdMap.ceilingKey(new Long(blockToUpdateOffset + 1));
		final Long lowerBoundaryOffset;
		final Long upperBoundaryOffset;
		final BlockData lowerBlock;
		final Long[] retVal = new Long[2];
		if (previousBlockOffset == null) {
			lowerBoundaryOffset = new Long(0);
		} else {
			lowerBlock = mBlocksMap.get(mOffsetToIdMap.get(previousBlockOffset));
			// The previous block at 0 with 40 bytes, for example, gives a lower bound of 40.
			lowerBoundaryOffset = previousBlockOffset + lowerBlock.getSize();
		}
		retVal[0] = lowerBoundaryOffset;
		if (nextBlockOffset == null) {
			upperBoundaryOffset = INVALID_OFFSET;
		} else {
			upperBoundaryOffset = nextBlockOffset;
		}
		retVal[1] = upperBoundaryOffset;
		return retVal;
	}

	@Override
	public FixedSizeConverter<Integer> objectIdConverter() {
		return mFixedSizeConverter;
	}

	/**
	 * Instances share the static pool, so it is locked on itself. An empty pool yields a new
	 * object, and every release adds one back, so the pool can grow beyond its initial ten.
	 */
	private CompressableBytes getCompressableBytes() {
		CompressableBytes tmpZippedCompressableBytes = null;
		synchronized (mFreeCompressableBytes) {
			if (mFreeCompressableBytes.size() > 0) {
				tmpZippedCompressableBytes = mFreeCompressableBytes.remove(mFreeCompressableBytes.size() - 1);
			}
		}
		if (tmpZippedCompressableBytes == null) {
			tmpZippedCompressableBytes = new CompressableBytes();
		}
		return tmpZippedCompressableBytes;
	}

	private void releaseCompressableBytes(final CompressableBytes unzippedCompressableBytes) {
		synchronized (mFreeCompressableBytes) {
			mFreeCompressableBytes.add(unzippedCompressableBytes);
		}
	}

	@SuppressWarnings("unchecked")
	private final void fillOffsetToIdMap() {
		// The map is rebuilt only when empty; EMPTY blocks are skipped because they have no place
		// in the file.
		if (mOffsetToIdMap.isEmpty()) {
			for (final Map.Entry<Integer, BlockData> mapElem : mBlocksMap.entrySet()) {
				final BlockData currentBlockData = mapElem.getValue();
				if (currentBlockData != EMPTY) {
					mOffsetToIdMap.put(mapElem.getValue().getOffset(), mapElem.getKey());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static final void initFreeCompressableBytes() {
		// A read lock cannot be upgraded, so to create the pool the read lock is released and the
		// write lock taken, and the null test is repeated. The read lock is then taken again
		// before the write lock is released, so the final unlock balances either path.
		mLock.readLock().lock();
		if (mFreeCompressableBytes == null) {
			mLock.readLock().unlock();
			mLock.writeLock().lock();
			// it could have been created...
			if (mFreeCompressableBytes == null) {
				mFreeCompressableBytes = new ArrayList<CompressableBytes>(DEFAULT_FREE_COMPRESSABLE_BYTES_LIST_SIZE);
				for (int i = 0; i < DEFAULT_FREE_COMPRESSABLE_BYTES_LIST_SIZE; i++) {
					mFreeCompressableBytes.add(new CompressableBytes());
				}
			}
			mLock.readLock().lock();
			mLock.writeLock().unlock();
		}
		mLock.readLock().unlock();
	}

}
