/*
 * Adapts an iterator of full-text index values into an ordered iterator of node identifications.
 * hasNext and remove go straight to the wrapped iterator, so the order comes entirely from the
 * source.
 */
package com.briviza.pdom.index.impl.btree.FTIndex;

import com.briviza.query.NodeIdentification;
import com.briviza.query.util.OrderedIterator;

import java.util.Iterator;

/**
 * FullTextIndexNodeIdentificationIterator is a NodeIdentification iterator.
 * 
 */
public class FullTextIndexNodeIdentificationIterator implements OrderedIterator<NodeIdentification> {
	
	private final Iterator<FullTextIndexValue>  mIndexableFTValue;

	/**
	 * @param IndexableFTValue the full-text index values to iterate over
	 */
	public FullTextIndexNodeIdentificationIterator(Iterator<FullTextIndexValue> IndexableFTValue) {
		mIndexableFTValue = IndexableFTValue;
	}


	public boolean hasNext() {
		return mIndexableFTValue.hasNext();
	}

	public NodeIdentification next() {
		// Each call consumes one underlying value and drops its key and text node id.
		return mIndexableFTValue.next().getNodeIdentification();
	}

	public void remove() {
		mIndexableFTValue.remove();
	}
}
