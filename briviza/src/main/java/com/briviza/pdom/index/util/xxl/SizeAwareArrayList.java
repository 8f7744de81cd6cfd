package com.briviza.pdom.index.util.xxl;

import com.briviza.pdom.index.impl.btree.IndexableDescriptor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.RandomAccess;

import xxl.core.indexStructures.ORTree;

/**
 * The entry list of a B-tree node, which keeps the byte size of its entries: the object sizes in a
 * leaf (level 0), the index entry sizes above. Index entries that are {@link SizeObservable} report
 * their size changes to the list that holds them. Any change sets a flag, so that only changed
 * nodes are stored.
 *
 * @param <E> the entry type
 */
public class SizeAwareArrayList<E> extends AbstractList<E> implements RandomAccess, SizeObserver {

	private final ArrayList<E> mList = new ArrayList<E>();

	private final IndexableDescriptor mDescriptor;

	private final int mLevel;

	private int mByteSize = 0;

	private boolean mHasChanged = false;

	/**
	 * @param descriptor gives the entry sizes
	 * @param level the level of the node, 0 for a leaf
	 */
	public SizeAwareArrayList(IndexableDescriptor descriptor, int level) {
		mDescriptor = descriptor;
		mLevel = level;
	}

	public int getByteSize() {
		return mByteSize;
	}

	public boolean hasChanged() {
		return mHasChanged;
	}

	public void resetHasChangedFlag() {
		mHasChanged = false;
	}

	/**
	 * Also sets the changed flag when delta is 0, because a changed key may keep its size.
	 * modCount is left alone, so iterators over the list stay valid.
	 */
	@Override
	public void sizeChanged(int delta) {
		mByteSize += delta;
		mHasChanged = true;
	}

	@SuppressWarnings("unchecked")
	private int sizeOf(E element) {
		return mLevel == 0 ? mDescriptor.getObjectSize(element) : mDescriptor.getIndexEntrySize((ORTree.IndexEntry) element);
	}

	private void added(E element) {
		// The size is taken before observing, so a change reported later is a change from it.
		mByteSize += sizeOf(element);
		if (element instanceof SizeObservable) {
			((SizeObservable) element).setSizeObserver(this);
		}
		mHasChanged = true;
	}

	private void removed(E element) {
		if (element instanceof SizeObservable) {
			((SizeObservable) element).removeSizeObserver(this);
		}
		mByteSize -= sizeOf(element);
		mHasChanged = true;
	}

	@Override
	public E get(int index) {
		return mList.get(index);
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public void add(int index, E element) {
		mList.add(index, element);
		modCount++;
		added(element);
	}

	@Override
	public E remove(int index) {
		final E element = mList.remove(index);
		modCount++;
		removed(element);
		return element;
	}

	@Override
	public E set(int index, E element) {
		final E old = mList.set(index, element);
		removed(old);
		added(element);
		return old;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		for (int i = fromIndex; i < toIndex; i++) {
			removed(mList.get(i));
		}
		mList.subList(fromIndex, toIndex).clear();
		modCount++;
	}
}
