/*
 * Abstract description of a B-tree's entries: subclasses supply the converters, key and object
 * sizes and the function that maps an object to its key interval, while the concrete methods here
 * measure nodes and index entries in bytes and build the underflow and overflow tests from those
 * sizes.
 */
package com.briviza.pdom.index.impl.btree;

import com.briviza.pdom.index.impl.xxl.indexStructures.PDOMTree;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;

import xxl.core.functions.Function;
import xxl.core.indexStructures.ORTree;
import xxl.core.indexStructures.Tree;
import xxl.core.io.converters.Converter;
import xxl.core.predicates.Predicate;

/**
 * Allows abstracting the BTree types
 * 
 * 
 * @param T_Border
 *            Border Type
 * @param T_Object
 *            Object Type
 */
public abstract class IndexableDescriptor<T_Border extends Comparable<T_Border>, T_Object>
{
	public abstract Converter<T_Border> getBorderConverter();
	public abstract int getKeySize(final T_Border border);
	public abstract Converter<T_Object> getObjectConverter();
	public abstract int getObjectSize(final T_Object object);

	public abstract Function<T_Object, QuickInterval1D<T_Border>> getGetDescriptor();
	
	public int getNodeSize(final Tree.Node node)
	{
		// Nodes must be PDOMTree.Node instances; any other node type fails the cast.
		return ((PDOMTree.Node) node).getByteSize();
	}
	
	public int getIndexEntrySize(ORTree.IndexEntry indexEntry)
	{
		QuickInterval1D<T_Border> descriptor = (QuickInterval1D<T_Border>)indexEntry.descriptor();
		// An index entry's size is the serialized object id plus the sizes of both interval
		// borders.
		return indexEntry.container().objectIdConverter().getSerializedSize() +
			getKeySize(descriptor.border(false)) + getKeySize(descriptor.border(true));
	}
	
	public Predicate getUnderflows(final int blockSize, final double factor)
	{
		// The minimum is truncated to an int, for example 0.5 × 4096 gives 2048.
		final int iMinBlockSize=(int) (factor*blockSize);
		return new Predicate<Tree.Node>()
		{

			@Override
			public boolean invoke(Tree.Node argument) 
			{
				return getNodeSize(argument)<iMinBlockSize;
			}
		}; 
	}
	
	public Predicate getOverflows(final int naBlockSize, final double factor)
	{
		return new Predicate<Tree.Node>()
		{
			@Override
			public boolean invoke(Tree.Node argument) 
			{
				// The factor argument is not used here.
				return getNodeSize(argument)>naBlockSize;
			}
		};
	}


}
