/*
 * Tells the xxl index structures how to size, serialize and describe full-text index entries. A
 * key is written as a 4-byte token code followed by its encoded parent ordpath. A value is written
 * as token code, 8-byte node identifier, encoded node ordpath, then 8-byte text node id. The size
 * methods count one byte plus the encoded bytes for each ordpath, so they must stay in step with
 * writeOrdpath and the converters' write order.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.OversizedOrdpathException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.functions.Function;
import xxl.core.io.converters.Converter;

/**
 * Descriptor for FullText index
 * 
 */
public class FullTextIndexDescriptor extends IndexableDescriptor<FullTextIndexKey, FullTextIndexValue> {

	@Override
	public Converter<FullTextIndexKey> getBorderConverter() {
		return new OrdpathConverter<FullTextIndexKey>() {

			@Override
			public void write(DataOutput dataOutput, FullTextIndexKey object) throws IOException {
				dataOutput.writeInt(object.getFullTextTokenCode());
				writeOrdpath(dataOutput, object.getParentOrdpath());				
			}

			@Override
			public FullTextIndexKey read(DataInput dataInput, FullTextIndexKey object) throws IOException {
				int fullTextTokenCode = dataInput.readInt();
				// The fields are read back in exactly the order write emits them; reordering
				// either side breaks every stored key.
				Ordpath ordpath = readOrdpath(dataInput);
				return new FullTextIndexKey(fullTextTokenCode, ordpath);
			}
		};
	}

	@Override
	public int getKeySize(FullTextIndexKey object) {
		int result = 0;
		// FullTextIndexKey#mFullTextTokenCode
		result += Integer.SIZE / 8;
		//FullTextIndexKey#mParentOrdpath
		//FullTextIndexKey#mParentOrdpath#getEncodedBytes
		//FullTextIndexKey#mParentOrdpath#getEncodedBytes#length
		result += 1;  
		//FullTextIndexKey#mParentOrdpath#getEncodedBytes#array
		result += object.getParentOrdpath().getEncodedBytes().length;
		// For example, a parent ordpath encoding to 3 bytes gives 4 + 1 + 3 = 8 bytes.
		return result;
	}

	@Override
	public Converter<FullTextIndexValue> getObjectConverter() {
		return new OrdpathConverter<FullTextIndexValue>() {

			@Override
			public void write(DataOutput dataOutput, FullTextIndexValue object) throws IOException {
				// FullTextIndexValue#getElementKey#getFullTextTokenCode, 4 bytes 
				dataOutput.writeInt(object.getElementKey().getFullTextTokenCode());
				//FullTextIndexValue#getNodeIdentification().mIdentifier, 8 bytes
				dataOutput.writeLong(object.getNodeIdentification().getIdentifier());
				// FullTextIndexValue#getNodeIdentification().getOrdpath(), encoded ordpath
				writeOrdpath(dataOutput, object.getNodeIdentification().getOrdpath());
				//FullTextIndexValue#getTextNodeId(),  8 bytes
				dataOutput.writeLong(object.getTextNodeId());
			}

			@Override
			public FullTextIndexValue read(DataInput dataInput, FullTextIndexValue object) throws IOException {
				int ftcode = dataInput.readInt();
				long identifier = dataInput.readLong();
				// Only one ordpath is stored per value, and it serves as both the node ordpath and
				// the key's parent ordpath on read.
				Ordpath ordpath = readOrdpath(dataInput);
				long textId = dataInput.readLong();
				
				try {
					// The key is rebuilt from the stored token code and the node ordpath, not from
					// a separately stored key ordpath.
					return new FullTextIndexValue(new FullTextIndexKey(ftcode, ordpath), 
												new OrdpathNodeIdentification(identifier, ordpath),
												textId);
				} catch (OversizedOrdpathException e) {
					// The cause is kept on the IOException so that the converter's read signature
					// holds without losing the original error.
					IOException exception = new IOException(e.getMessage());
					exception.initCause(e);
					throw exception;
				}
			}
		};
	}

	@Override
	public int getObjectSize(FullTextIndexValue object) {
		int result = 0;
		// FullTextIndexValue#getElementKey#getFullTextTokenCode, 4 bytes 
		result += Integer.SIZE / 8;
		//FullTextIndexValue#getNodeIdentification()#getIdentifier, 8 bytes
		result += Long.SIZE / 8;		
		// FullTextIndexValue#getNodeIdentification()#getOrdpath(); 
		Ordpath o = object.getNodeIdentification().getOrdpath();
		if (o == null) o = null;
		// Ordpath#getEncodedBytes, 1 + encoded bytes bytes
		result += 1;
		// For example, a 3-byte encoded ordpath gives 4 + 8 + 1 + 3 + 8 = 24 bytes.
		result += object.getNodeIdentification().getOrdpath().getEncodedBytes().length;
		//FullTextIndexValue#getTextNodeId(),  8 bytes
		result += Long.SIZE / 8;
		return result;
	}

	@Override
	public Function<FullTextIndexValue, QuickInterval1D<FullTextIndexKey>> getGetDescriptor() {
        return new Function<FullTextIndexValue, QuickInterval1D<FullTextIndexKey>>() {
            public QuickInterval1D<FullTextIndexKey> invoke(FullTextIndexValue object) {
                // The interval used to place a value in the index comes from the value itself.
                return object.getDescriptor();
            }
        };
	}
}
