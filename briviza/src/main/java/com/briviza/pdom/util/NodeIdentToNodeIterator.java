package com.briviza.pdom.util;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.Context;
import com.briviza.query.NodeIdentification;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * This iterator code allows to deal with query results without exposing internal PNodeImpl.
 * 
 */
public class NodeIdentToNodeIterator implements Iterator<Node> {

    private final Iterator<NodeIdentification> mIdsIterator;
    private final Context                      mContext;

    public NodeIdentToNodeIterator(final Iterator<NodeIdentification> idsIterator, final Context context) {
        mIdsIterator = idsIterator;
        mContext = context;
    }

    public boolean hasNext() {
        return mIdsIterator.hasNext();
    }

    /**
     * Each call looks up the identifier through the data server, first the PNodeImpl and then the
     * DOM Node. Nothing is cached here. A PDOMException is thrown as a PDOMRuntimeException.
     */
    public Node next() {
        try {
            return mContext.getDataServer().getNode(
                    mContext.getDataServer().getPNodeImpl(mIdsIterator.next().getIdentifier()));
        } catch (PDOMException e) {
            throw new PDOMRuntimeException(e);
        }
    }

    public void remove() {
        // Removal is delegated to the underlying identification iterator.
        mIdsIterator.remove();
    }

}
