package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.index.impl.xxl.indexStructures.PDOMTree;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.util.Ordpath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.functions.Function;
import xxl.core.indexStructures.ORTree;
import xxl.core.indexStructures.Tree;
import xxl.core.io.converters.Converter;
import xxl.core.predicates.Predicate;

/**
 * Describes how to store a given object within an index entry.
 */
public abstract class IndexableDescriptor<T_Border extends Comparable<T_Border>, T_Object>
{

  /**
   * Converter able to write and read an Ordpath as a length byte followed by its encoded bytes.
   */
  public abstract class OrdpathConverter<T> extends Converter<T> {
	  /**
	   * A null Ordpath is written as a single zero length byte. The length is one byte and is read
	   * back signed, so it round-trips only for 1 to 127 encoded bytes.
	   */
	  final void writeOrdpath(DataOutput output, Ordpath ordpath) throws IOException
	  {
		if(ordpath == null) {
			output.writeByte(0);//length
		}
		else {
		    byte[] bytes = ordpath.getEncodedBytes();
			output.writeByte(bytes.length);
			output.write(bytes);
		}
	  }
	  
	  final Ordpath readOrdpath(DataInput input) throws IOException
	  {
		  byte bytesNumber = input.readByte();
		  // A zero length comes back as null, so an Ordpath with an empty encoding also reads back
		  // as null.
		  if(bytesNumber == 0) return null;
		  
		  byte[] bytes = new byte[bytesNumber];
		  input.readFully(bytes);
		  
		  return new Ordpath(bytes);
	  }
  }
	  

  /**
   * Creates an embedded converter for the border of the given object.
   */
  public abstract Converter<T_Border> getBorderConverter();

  /**
   * Returns the size of the given element. The size is the number of bytes used to save the binary representation
   * of the key contained in object passed.
   */
  public abstract int getKeySize(T_Border aObject);

  /**
   * Returns the size of the given index entry.
   */
  public int getIndexEntrySize(ORTree.IndexEntry aObject)
  {
    // Object id size plus both interval borders, each sized by getKeySize.
    QuickInterval1D lQI = (QuickInterval1D) aObject.descriptor();
    return aObject.container().objectIdConverter().getSerializedSize() + getKeySize((T_Border) lQI.border(false)) + getKeySize((T_Border) lQI.border(true));
  }

  /**
   * Creates an embedded converter for the given object.
   */
  public abstract Converter<T_Object> getObjectConverter();

  /**
   * Returns the size of the given object.
   */
  public abstract int getObjectSize(T_Object aObject);

  /**
   * Returns a function that computes the descriptor of a given object.
   */

  public abstract Function<T_Object, QuickInterval1D<T_Border>> getGetDescriptor();

  /**
   * Returns the size of the given node. 
   */
  public int getNodeSize(Tree.Node aNode)
  {
    // Every node must be a PDOMTree.Node; any other node type throws ClassCastException.
    return ((PDOMTree.Node)aNode).getByteSize();
  }

  /**
   * Returns a Predicate that indicates whether the size of a certain node
   * is smaller than <tt>aFactor</tt> times <tt>aBlockSize</tt>.
   */
  public Predicate getUnderflows(final int aBlockSize ,final  double aFactor)
  {
    // The threshold is truncated to int. For example, a block of 4096 with factor 0.5 gives 2048,
    // so a node of 2047 bytes underflows.
    final int lMinBlockSize = (int) (aFactor * aBlockSize);
    return new Predicate<Tree.Node>()
    {
      public boolean invoke(Tree.Node aObject)
      {
        return getNodeSize(aObject) < lMinBlockSize;
      }
    };
  }

  /**
   * Returns a Predicate that indicates whether the size of a certain node
   * exceeds the size specified by <tt>aBlockSize</tt>.
   */
  public Predicate getOverflows(final int aBlockSize, final double aFactor)
  {
    // Overflow means strictly more than aBlockSize bytes. A node of exactly aBlockSize still fits.
    return new Predicate<Tree.Node>()
    {
      public boolean invoke(Tree.Node aObject)
      {
        return getNodeSize(aObject) > aBlockSize;
      }
    };
  }
}
