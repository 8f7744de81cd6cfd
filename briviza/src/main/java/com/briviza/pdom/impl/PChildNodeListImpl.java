/*
 * Live DOM NodeList over a parent node's children: it keeps only the parent oid and on every call
 * fetches the parent's data object under the container lock, so length and items reflect the
 * currently stored children. PDOMException is rethrown as PDOMRuntimeException.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PParentNodeData;
import com.briviza.pdom.ds.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Persistent DOM {@link NodeList} over the children of a parent node.
 * 
 * @see NodeList
 * @see Node
 * 

 */
public final class PChildNodeListImpl implements NodeList {

  final Context mContext ;
  final long parentOid;
  
  public PChildNodeListImpl(Context mContext, long parentOid) {
    super();
    this.mContext = mContext;
    this.parentOid = parentOid;
  }

  @Override
  public Node item(final int index) {
    try {
      try {
        mContext.lockContainer();
        // Index handling, including out-of-range values, is left to getChild.
        return ((PParentNodeData) mContext.getDataServer().getData( parentOid)).getChild( index);
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  @Override
  public int getLength() {
    try {
      try {
        mContext.lockContainer();
        return ((PParentNodeData) mContext.getDataServer().getData( parentOid)).getChildrenCount();
      } finally {
        mContext.unlockContainer();
      }
    } catch( final PDOMException e) {
      throw new PDOMRuntimeException( e);
    }
  }

  @Override
  public String toString() {
    return PNodeListImpl.toString( this);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof NodeList && PNodeListImpl.equals( this, (NodeList) obj);
  }

  @Override
  public int hashCode() {
    // Uses only the child count, so lists of equal length share a hash code.
    return getLength();
  }
}
