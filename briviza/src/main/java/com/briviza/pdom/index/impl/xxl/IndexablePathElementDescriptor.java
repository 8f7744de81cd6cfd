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
 * Describes how to store a {@link IndexablePathElement path element} within an
 * index entry.
 * 
 * 
 */
public final class IndexablePathElementDescriptor extends
		IndexableDescriptor<PathElementKey, IndexablePathElement> {

	/**
	 * Creates an embedded converter for the given object.
	 */
	public Converter<IndexablePathElement> getObjectConverter() {
		// Layout is the 2-byte path id, the 8-byte identifier, then the identifier's Ordpath. The
		// key's own Ordpath is not written.
		return new OrdpathConverter<IndexablePathElement>() {
			@Override
			public void write(DataOutput lOut,
					IndexablePathElement aObject) throws IOException {
				lOut.writeShort(aObject.getElementKey().getPathId());
				lOut.writeLong(aObject.getIdentifier().getIdentifier());
				writeOrdpath(lOut, aObject.getIdentifier().getOrdpath());
			}

			@Override
			public IndexablePathElement read(DataInput lIn,
					IndexablePathElement aObject) throws IOException {
				short lPathId = lIn.readShort();
				long lId = lIn.readLong();
				Ordpath lOrd = readOrdpath(lIn);
				try {
					// The single Ordpath read serves both key and identification.
					// An ordpath too long to decode (IllegalArgumentException) is rethrown as an
					// IOException with the original as cause, matching the converter's signature.
					return new IndexablePathElement(new PathElementKey(lPathId, lOrd), new OrdpathNodeIdentification(lId, lOrd));
				}
				catch (IllegalArgumentException e) {
					IOException ioe = new IOException(e.getMessage());
					ioe.initCause(e);
				    throw ioe;
				}
			}
		};
	}

	/**
	 * Returns the size of the given object.
	 */
	public int getObjectSize(IndexablePathElement aObject) {
		Ordpath op = aObject.getIdentifier().getOrdpath();
		// Sizing needs an Ordpath, although the writer accepts null as a zero length.
		if (op == null) {
			throw new IllegalStateException(
					"iIndexablePathElement.getIdentifier().getOrdpath() == null");
		}
		// For example, a 4-byte Ordpath gives 2 + 8 + 1 + 4 = 15.
		return 2 + 8 + 1 + op.getEncodedBytes().length;//2: path, 8: id, 1:len. ord.
	}

	/**
	 * Creates an embedded converter for the border of the given object.
	 */
	public Converter<PathElementKey> getBorderConverter() {
		// Border layout is the path id and the Ordpath, with no identifier.
		return new OrdpathConverter<PathElementKey>() {
			@Override
		      public void write(DataOutput lOut, PathElementKey aObject) throws IOException
		      {
		        lOut.writeShort(aObject.getPathId());
		        writeOrdpath(lOut,aObject.getOrdpath());
		      }

		      @Override
		      public PathElementKey read(DataInput aIn, PathElementKey aObject) throws IOException
		      {
		    	return new PathElementKey(aIn.readShort(), readOrdpath(aIn));
		      }
		    };
	}

	/**
	 * Returns the size of the given key.
	 */
	public int getKeySize(PathElementKey aObject) {
		if(aObject.getOrdpath() == null)
			throw new IllegalStateException("iIndexablePathElement.getIdentifier().getOrdpath() == null");
		// For example, a 4-byte Ordpath gives 2 + 1 + 4 = 7.
		return 2 + 1 + aObject.getOrdpath().getEncodedBytes().length;
	}

	/**
	 * Returns a function that computes the descriptor of a given object.
	 */
	public Function<IndexablePathElement, QuickInterval1D<PathElementKey>> getGetDescriptor() {
		return new Function<IndexablePathElement, QuickInterval1D<PathElementKey>>() {
			public QuickInterval1D<PathElementKey> invoke(
					IndexablePathElement aEntry) {
				return aEntry.getDescriptor();
			}
		};
	}
}
