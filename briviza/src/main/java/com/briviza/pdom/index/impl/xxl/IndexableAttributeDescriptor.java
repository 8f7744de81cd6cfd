/*
 * Serializes attribute keys and indexable attributes for an index tree. A key is written as a
 * 2-byte name, a 4-byte value and a length-prefixed Ordpath. An attribute writes the same fields
 * and then its 8-byte node id. Subclasses decide the key class, and so its ordering, through
 * createAttributeKey, which both read paths call. The size methods must keep matching these
 * layouts.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.util.Ordpath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.functions.Function;
import xxl.core.io.converters.Converter;

/**
 * Describes how to store a {@link IndexableAttribute attribute} within an
 * index entry.
 */
public abstract class IndexableAttributeDescriptor extends IndexableDescriptor<AttributeKey, IndexableAttribute>
{

  /**
   * Creates an embedded converter for the border of the given object.
   */
  @Override
  public Converter<AttributeKey> getBorderConverter()
  {
    return new OrdpathConverter<AttributeKey>()
    {

      @Override
      public void write(DataOutput output, AttributeKey obj) throws IOException
      {
        AttributeKey lAttr = obj;
        output.writeShort(lAttr.getAttrName());
        output.writeInt(lAttr.getAttrValue());
        // Fields are written in the order each read method reads them back, so the two methods
        // must change together.
        writeOrdpath(output, lAttr.getOrdpath());
      }

      @Override
      public AttributeKey read(DataInput input, AttributeKey obj) throws IOException
      {
        short lAttrName = input.readShort();
        int lAttrValue = input.readInt();
        Ordpath op = readOrdpath(input);
        return createAttributeKey(lAttrName, op, lAttrValue);
      }

    };
  }

  @Override
  public int getKeySize(AttributeKey aKey)
  {
    // The total is 2 name bytes, 4 value bytes, 1 Ordpath length byte and the encoded Ordpath
    // bytes. A null Ordpath is written as a lone 0 length byte, so a 3-byte Ordpath gives 10 and
    // null gives 7.
    return 2 + 4 + 1 + (aKey.getOrdpath() == null ? 0 : aKey.getOrdpath().getEncodedBytes().length);
  }

  /**
   * Creates an embedded converter for the given object.
   */
  @Override
  public Converter<IndexableAttribute> getObjectConverter()
  {
    return new OrdpathConverter<IndexableAttribute>()
    {

      @Override
      public void write(DataOutput lOut, IndexableAttribute aObject) throws IOException
      {
        AttributeKey lAttr = aObject.getAttributeKey();
        lOut.writeShort(lAttr.getAttrName());
        lOut.writeInt(lAttr.getAttrValue());
        writeOrdpath(lOut, lAttr.getOrdpath());
        lOut.writeLong(aObject.getIdentifier().getIdentifier());
      }


      @Override
      public IndexableAttribute read(DataInput lIn,IndexableAttribute aObject) throws IOException
      {
        short lAttrName = lIn.readShort();
        int lAttrValue = lIn.readInt();
        Ordpath op = readOrdpath(lIn);
        AttributeKey lKey = createAttributeKey(lAttrName, op, lAttrValue);
        // The Ordpath already read for the key is reused for the node identification, since the
        // stored layout carries only one Ordpath.
        OrdpathNodeIdentification lOrdpathNodeIdentification = new OrdpathNodeIdentification(lIn.readLong(), op);
        return new IndexableAttribute(lKey, lOrdpathNodeIdentification);
      }
    };
  }


  @Override
  public int getObjectSize(IndexableAttribute aObject)
  {
    // The key layout plus the 8-byte node id written last by the object converter.
    return this.getKeySize(aObject.getAttributeKey()) + 8;
  }

  @Override
  public Function<IndexableAttribute, QuickInterval1D<AttributeKey>> getGetDescriptor()
  {
    return new Function<IndexableAttribute, QuickInterval1D<AttributeKey>>()
    {
      public QuickInterval1D<AttributeKey> invoke(IndexableAttribute aObject)
      {
        return aObject.getDescriptor();
      }

    };
  }
  
  /**
   * Both read methods call this to rebuild keys, so the returned key class decides how decoded
   * entries compare.
   */
  public abstract AttributeKey createAttributeKey(short attrName,
			Ordpath ordpath, int attrValue);
  

}
