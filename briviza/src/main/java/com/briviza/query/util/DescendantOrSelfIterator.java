package com.briviza.query.util;

import com.briviza.query.NodeIdentification;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The candidates that are one of the context nodes or lie below one, in document order. Both
 * inputs are ascending; they are read once. A subtree is contiguous in document order, so a
 * context node left behind by a candidate outside its subtree is dropped for good.
 */
public final class DescendantOrSelfIterator implements OrderedIterator<NodeIdentification> {

	private final Iterator<? extends NodeIdentification> mContextNodes;
	private final Iterator<? extends NodeIdentification> mCandidates;
	private NodeIdentification mContextNode;
	private NodeIdentification mNext;

	public DescendantOrSelfIterator(Iterator<? extends NodeIdentification> contextNodes,
			Iterator<? extends NodeIdentification> candidates) {
		mContextNodes = contextNodes;
		mCandidates = candidates;
		mContextNode = contextNodes.hasNext() ? contextNodes.next() : null;
		mNext = findNext();
	}

	private boolean isDescendantOrSelf(NodeIdentification candidate) {
		return candidate.equals(mContextNode) || candidate.isDescendantOf(mContextNode);
	}

	private NodeIdentification findNext() {
		while (mContextNode != null && mCandidates.hasNext()) {
			NodeIdentification candidate = mCandidates.next();
			while (mContextNode != null && !isDescendantOrSelf(candidate) && mContextNode.compareTo(candidate) < 0) {
				mContextNode = mContextNodes.hasNext() ? mContextNodes.next() : null;
			}
			if (mContextNode != null && isDescendantOrSelf(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	public boolean hasNext() {
		return mNext != null;
	}

	public NodeIdentification next() {
		if (mNext == null) {
			throw new NoSuchElementException();
		}
		NodeIdentification next = mNext;
		mNext = findNext();
		return next;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
