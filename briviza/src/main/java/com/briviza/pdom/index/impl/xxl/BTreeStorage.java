/*
 * Wraps an XXL BTree, built as a PDOMTree from the indexable descriptor, over a caller-supplied
 * block container, and saves the tree's root between sessions. readMetaData restores the root
 * entry (height, root descriptor, root node id) and must run before open, which passes that root
 * to BTree.initialize along with a buffered, converting container stack. create clears the root
 * first, so it starts an empty tree. writeMetaData saves the same three values in the order
 * readMetaData expects. Each open creates the LRU buffer, and only setSynchronizationMode and
 * close use it.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.Persistent;
import com.briviza.pdom.index.impl.BTreeConfiguration;
import com.briviza.pdom.index.impl.btree.IndexableDescriptor;
import com.briviza.pdom.index.impl.xxl.containers.PDOMConverterContainer;
import com.briviza.pdom.index.impl.xxl.containers.PDOMTreeBufferedContainer;
import com.briviza.pdom.index.impl.xxl.functions.Constant;
import com.briviza.pdom.index.impl.xxl.indexStructures.PDOMTree;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.util.xxl.SynchronizedLRUBuffer;
import com.briviza.pdom.util.Synchronizable;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;

import xxl.core.collections.containers.Container;
import xxl.core.indexStructures.BTree;
import xxl.core.indexStructures.ORTree;
import xxl.core.io.converters.Converter;

public final class BTreeStorage implements Synchronizable, Persistent, MetaDataContainer {

	/** Defines if the buffered container of the XXL library works in write-back mode */
	private final static boolean XXL_USES_WRITEBACK = true;
	/** the xxl library container used within the btree structure */
	private final Container /* <IndexEntry, Block> */mContainer;
	/** the descriptor of objects stored in the btree */
	private final IndexableDescriptor mIndexableDescriptor;
	/** the configuration used for construcing the btree behaviour */
	private final BTreeConfiguration mConfiguration;
	/** the btree implementation */
	private final BTree mBTree;
	/** the root entry of the btree */
	private ORTree.IndexEntry mRoot = null;
	/** the block and index buffer used within the XXL framework */
	private SynchronizedLRUBuffer mLRUBuffer;

	/** A new BTreeStorage given an explicit container implementation an indexable descriptor and a btree configuration
	 *
	 * @param container the container
	 * @param indexableDescriptor the indexable descriptor
	 * @param bTreeConfiguration the btree configuration */
	@SuppressWarnings("unchecked")
	public BTreeStorage(final Container container, final IndexableDescriptor indexableDescriptor,
			final BTreeConfiguration bTreeConfiguration) {
		mContainer = container;
		mIndexableDescriptor = indexableDescriptor;
		mConfiguration = bTreeConfiguration;
		// The tree exists from construction but has no root, container or split functions until
		// open or create calls initialize.
		mBTree = new PDOMTree(mIndexableDescriptor);
	}

	@Override
	public void setSynchronizationMode(final Synchronizable.MODE bSync) {
		// Before open or create there is no buffer, so the mode is neither applied nor remembered.
		if (mLRUBuffer != null) {
			mLRUBuffer.setSynchronizationMode(bSync);
		}
	}

	@Override
	public void readMetaData(final DataInputStream input) throws IOException {
		// A height of 0 means writeMetaData found an empty tree; mRoot is then left as it is,
		// which is null on a fresh instance.
		final int height = input.readInt();
		if (height != 0) {
			mRoot = (ORTree.IndexEntry) mBTree.createIndexEntry(height);
			// The descriptor is read as two borders, then the node id, matching the write order in
			// writeMetaData.
			mRoot.initialize(getDescriptorConverter(mIndexableDescriptor.getBorderConverter(), IndexStorage.DEFAULT_COMPARATOR_INSTANCE)
					.read(input));
			mRoot.initialize(mContainer.objectIdConverter().read(input));
		}
	}

	@Override
	public void writeMetaData(final DataOutputStream output) throws IOException {
		output.writeInt(mBTree.height());
		if (mBTree.height() > 0) {
			// The current root is cached, so a later open in the same session reinitializes the
			// tree at this root.
			mRoot = (ORTree.IndexEntry) mBTree.rootEntry();
			final QuickInterval1D descriptor = (QuickInterval1D) mBTree.rootDescriptor();
			getDescriptorConverter(mIndexableDescriptor.getBorderConverter(), IndexStorage.DEFAULT_COMPARATOR_INSTANCE).write(output, descriptor);
			mContainer.objectIdConverter().write(output, mBTree.rootEntry().id());
		} else {
			// With no root cached, a following open starts from an empty tree.
			mRoot = null;
		}
		output.flush();
	}

	@Override
	public void create() {
		mRoot = null;
		// Clearing the root first makes open build an empty tree, even if metadata was read
		// earlier.
		open(XXL_USES_WRITEBACK);
	}

	@Override
	public void open() {
		open(XXL_USES_WRITEBACK);
	}

	@SuppressWarnings("unchecked")
	private void open(final boolean useWriteBack)
	{
		// Each open builds a new stack: PDOMConverterContainer turns nodes into raw blocks of
		// mContainer, and PDOMTreeBufferedContainer caches them in a fresh LRU buffer sized by the
		// configuration, in write-back mode when useWriteBack is true.
		final Converter nodeConverter = mBTree.nodeConverter(mIndexableDescriptor.getObjectConverter(),
				mIndexableDescriptor.getBorderConverter(), IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
		mLRUBuffer = new SynchronizedLRUBuffer(mConfiguration.getDefaultBufferCapacity());
		final PDOMTreeBufferedContainer container = new PDOMTreeBufferedContainer(new PDOMConverterContainer(mContainer, nodeConverter),
				mLRUBuffer, useWriteBack);
		final int blkSize = mConfiguration.getBlockSize();
		final double splitMaxRatio = mConfiguration.getSplitMaxRatio();
		final double splitMinRatio = mConfiguration.getSplitMinRatio();
		// Both container functions return the same buffered container; the descriptor builds the
		// underflow and overflow predicates from the block size and the min and max split ratios.
		mBTree.initialize(mRoot, mIndexableDescriptor.getGetDescriptor(), new Constant(container), new Constant(container),
				mIndexableDescriptor.getUnderflows(blkSize, splitMinRatio), mIndexableDescriptor.getOverflows(blkSize,
						splitMaxRatio), new Constant(splitMinRatio), new Constant(splitMaxRatio));
	}

	/** Returns the btree implementation associated to this store.
	 *
	 * @return the btree implementation */
	public BTree getBTree() {
		return mBTree;
	}

	@SuppressWarnings("unchecked")
	private Converter<QuickInterval1D> getDescriptorConverter(
			final Converter<Comparable> borderConverter, final Comparator objectComparator) {
		// read ignores its result argument and always builds a new interval from two borders and
		// the comparator; write emits border(false) and then border(true), the order read
		// consumes.
		return new Converter<QuickInterval1D>() {

			@Override
			public QuickInterval1D read(final DataInput dataInput, final QuickInterval1D result) throws IOException {
				return new QuickInterval1D(borderConverter.read(dataInput, null), borderConverter.read(dataInput, null), objectComparator);
			}

			@Override
			public void write(final DataOutput dataOutput, final QuickInterval1D object) throws IOException {
				borderConverter.write(dataOutput, object.border(false));
				borderConverter.write(dataOutput, object.border(true));
			}

		};
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		out.append("btree-configuration=");
		out.append(mConfiguration);
		out.append("\nbtree=");
		out.append(mBTree);
		out.append("\ncontainer=");
		out.append(mContainer);
		out.append("\nroot=");
		out.append(mRoot);
		out.append("\nindexable-descriptor=");
		out.append(mIndexableDescriptor);
		return out.toString();
	}

	@Override
	public void flush() {
		((Container) mBTree.getContainer.invoke()).flush();

	}

	@Override
	public void close() {
		// Only the buffer reference is dropped; the tree and mContainer are neither flushed nor
		// closed here, so buffered changes reach storage only through flush.
		if (mLRUBuffer != null)
		{
			mLRUBuffer = null;
		}
	}

	@Override
	public boolean exists() {
		// Existence means only that a container was supplied to the constructor.
		return mContainer != null;
	}

	@Override
	public boolean delete() {
		throw new AssertionError("Not applicable");
	}

}
