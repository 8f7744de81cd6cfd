package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

/**
 * An indexable path element gathers a path element with an Ordpath identifier.
 * <br/>
 * It is also a IndexEntry in index
 */
public final class IndexablePathElement implements Comparable<IndexablePathElement>
{

  private final PathElementKey mPathElementKey;
  private final OrdpathNodeIdentification mIdentifier;
  /**
   * Null until getDescriptor is first called.
   */
  private QuickInterval1D<PathElementKey> mDesc;


  /**
   * @return the path element key
   */
  public PathElementKey getElementKey()
  {
    return mPathElementKey;
  }

  /**
   * @return the mIdentifier
   */
  public OrdpathNodeIdentification getIdentifier()
  {
    return mIdentifier;
  }

  public IndexablePathElement(PathElementKey aElementKey, OrdpathNodeIdentification aIdentifier)
  {
    mPathElementKey = aElementKey;
    mIdentifier = aIdentifier;
  }

  /**
   * Compares this path element with another.
   *
   * @param aOther The other indexable path element.
   * @return a negative value, 0 or a positive value if this path element is less than, equal to or greater than the other path element given
   */
  public int compareTo(IndexablePathElement aOther)
  {
    // Elements with equal keys are then ordered by node identification, so different nodes under
    // one key stay distinct.
    int nmCompare = mPathElementKey.compareTo(aOther.mPathElementKey);
    if (nmCompare != 0)
    {
      return nmCompare;
    }
    else
    {
      return mIdentifier.compareTo(aOther.mIdentifier);
    }
  }
  
  @Override
  public String toString()
  {
  	return "path element(" + mPathElementKey + ", " + mIdentifier + ")";
  }
  
  /**
   * Built once and cached. It spans the path key only; the identifier has no part in it.
   */
  public QuickInterval1D<PathElementKey> getDescriptor()
  {
    if(mDesc == null)
    {
      mDesc = new ReadOnlyQuickInterval1D<PathElementKey>(mPathElementKey,IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
    }
    return mDesc;
  }

}
