/*
 * Adapts a cursor over indexed path elements into an iterator of node identifications. Each
 * element's Ordpath identifier is returned in the order the cursor yields it, and hasNext and
 * remove go straight to the cursor.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.paths;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.query.NodeIdentification;
import com.briviza.query.util.OrderedIterator;

import java.util.Iterator;

import xxl.core.cursors.Cursor;

public class PathElementIdentifierIterator implements OrderedIterator<NodeIdentification> {

	private final Iterator<IndexablePathElement> mIndexablePathElementIterator;
	
	public PathElementIdentifierIterator(Cursor<IndexablePathElement> aPathElementIterator) {
		mIndexablePathElementIterator = aPathElementIterator;
	}

	public boolean hasNext() {
		return mIndexablePathElementIterator.hasNext();
	}

	/**
	 * The return type is narrowed to OrdpathNodeIdentification, which covariant return types
	 * allow.
	 */
	public OrdpathNodeIdentification next() {
		return mIndexablePathElementIterator.next().getIdentifier();
	}

	public void remove() {
		mIndexablePathElementIterator.remove();		
	}

}
