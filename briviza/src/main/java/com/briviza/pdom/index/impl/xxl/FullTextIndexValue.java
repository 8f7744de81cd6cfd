/*
 * Holds one full-text index entry made of a key, the identification of the text node's parent, and
 * the text node id. compareTo orders by key and then parent identification only. equals also
 * compares the text node id, so two values can compare as 0 and still be unequal. The descriptor
 * is a read-only interval around the key; it is built on first request and then cached.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

public class FullTextIndexValue implements Comparable<FullTextIndexValue>
{

    private final FullTextIndexKey mFullTextKey;
    private final OrdpathNodeIdentification mParentNodeIdentification;
    private final long mTextNodeId;
    /**
     * Left non-final because getDescriptor fills it on first use.
     */
    private QuickInterval1D<FullTextIndexKey> mDesc;

    /**
	 * @return the full text key
	 */
	public FullTextIndexKey getElementKey() {
		return mFullTextKey;
	}

	/**
	 * @return the parent node identification
	 */
	public OrdpathNodeIdentification getNodeIdentification() {
		return mParentNodeIdentification;
	}

	public FullTextIndexValue(FullTextIndexKey fullTextKey,
			OrdpathNodeIdentification parentNodeIdentification, long textNodeId)
	{
		mFullTextKey = fullTextKey;
		mParentNodeIdentification = parentNodeIdentification;
		mTextNodeId = textNodeId;
	}


    public int compareTo(FullTextIndexValue aOther)
    {
        int nmCompare = mFullTextKey.compareTo(aOther.mFullTextKey);
        if (nmCompare != 0)
        {
            return nmCompare;
        }
        else
        {
        	return mParentNodeIdentification.compareTo(aOther.mParentNodeIdentification);
        }
    }

    
    @Override
    public String toString()
    {
    	return "FT indexed element(" + mFullTextKey + ", " + mParentNodeIdentification.toString() + ")";
    }
    
    public QuickInterval1D<FullTextIndexKey> getDescriptor()
    {
      if(mDesc == null)
      {
        // Built only on the first call, and every later call returns the same instance; nothing
        // here synchronizes concurrent first calls.
        mDesc = new ReadOnlyQuickInterval1D<FullTextIndexKey>(mFullTextKey,IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
      }
      return mDesc;
    }

    public long getTextNodeId() {
		return mTextNodeId;
	}


	@Override
	public boolean equals(Object obj) {
		if(obj instanceof FullTextIndexValue) {
			FullTextIndexValue other = (FullTextIndexValue)obj;
			return ((0 == mFullTextKey.compareTo(other.mFullTextKey)) &&
					(mParentNodeIdentification.equals(other.mParentNodeIdentification)) &&
					(mTextNodeId == other.mTextNodeId));
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Mixes the parent's hash with the 64-bit text node id folded into 32 bits. The key is
		// left out, which still agrees with equals because equal values share both parent and id.
		return 31 * mParentNodeIdentification.hashCode() + (int)(mTextNodeId ^ (mTextNodeId >>> 32));
	}

}
