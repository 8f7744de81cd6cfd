package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.query.NodeIdentification;
import com.briviza.query.util.OrderedIterator;

import java.util.Iterator;

/**
 * This class converts an IndexableAttributes iterator into a NodeIdentification one.
 */
public class AttributeIdentifierIterator implements
        OrderedIterator<NodeIdentification> {

    /**
     * Every call is delegated to this iterator, so the ordering and any removal support come from
     * it.
     */
    private final Iterator<IndexableAttribute> mIndexableAttributeIterator;

    /**
     * Creates a new AttributeIdentifierIterator instance.
     * 
     * @param indexableAttributeIterator
     *            the underlying IndexableAttribute iterator
     */
    public AttributeIdentifierIterator(
            Iterator<IndexableAttribute> indexableAttributeIterator) {
        mIndexableAttributeIterator = indexableAttributeIterator;
    }
    
    public boolean hasNext() {
        return mIndexableAttributeIterator.hasNext();
    }

    /**
     * Gets the identification of the next indexed attribute.
     * 
     * @return Node identification.
     */
    public OrdpathNodeIdentification next() {
        // Consumes one attribute and returns only its identifier; an exhausted underlying iterator
        // fails the way its own next() does.
        return mIndexableAttributeIterator.next().getNodeIdentification();
    }

    /**
     * {@inheritDoc}
     */
    public void remove() {
        mIndexableAttributeIterator.remove();
    }

}
