package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

/**
 * An indexable attribute gathers an attribute name and value with an Ordpath identifier.
 */
public class IndexableAttribute implements Comparable<IndexableAttribute>
{

  private final AttributeKey mAttributeKey;
  private final OrdpathNodeIdentification mIdentifier;
  /**
   * Null until getDescriptor is first called.
   */
  private QuickInterval1D<AttributeKey> mDesc;


  public AttributeKey getAttributeKey()
  {
    return mAttributeKey;
  }

  
  public OrdpathNodeIdentification getIdentifier()
  {
    return mIdentifier;
  }

  public IndexableAttribute(AttributeKey aAttributeKey, OrdpathNodeIdentification aIdentifier)
  {
    mAttributeKey = aAttributeKey;
    mIdentifier = aIdentifier;
  }

  /**
   * Compares this attribute with another by their attribute keys.
   *
   * @param aOther The other indexable attribute.
   * @return a negative value, 0 or a positive value if this attribute is less than, equal to or greater than the other attribute given
   */
  public int compareTo(IndexableAttribute aOther)
  {
    // Only the attribute key decides the order. Attributes with equal keys and different
    // identifiers compare as 0.
    return mAttributeKey.compareTo(aOther.mAttributeKey);
  }
  
  @Override
  public String toString()
  {
  	return "attr(" + mAttributeKey + ", " + mIdentifier + ")";
  }
  
  /**
   * Built once and cached. Both borders are the attribute key, and since that key is final the
   * cached value stays valid.
   */
  public QuickInterval1D<AttributeKey> getDescriptor()
  {
    if(mDesc == null)
    {
      mDesc = new ReadOnlyQuickInterval1D<AttributeKey>(mAttributeKey,IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
    }
    return mDesc;
  }

}
