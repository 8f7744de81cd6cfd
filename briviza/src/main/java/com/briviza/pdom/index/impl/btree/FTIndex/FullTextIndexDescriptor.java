/*
 * Tells the B-tree layer how to serialize, size and turn into key intervals the entries of a
 * full-text index. A key is written as an int token code followed by the parent ordpath, and a
 * value as the token code, a fixed 8-byte node id and the node's ordpath. On read, that one
 * ordpath becomes both the key's parent ordpath and the node identification's ordpath. getKeySize
 * and getObjectSize must count exactly the bytes the two converters write. getGetDescriptor hands
 * each value's cached interval to the tree.
 */
package com.briviza.pdom.index.impl.btree.FTIndex;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.btree.IndexableDescriptor;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.io.converters.OrdpathConverter;
import com.briviza.pdom.util.Ordpath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.functions.Function;
import xxl.core.io.converters.Converter;

public class FullTextIndexDescriptor extends IndexableDescriptor<FullTextIndexKey, FullTextIndexValue> {

    private static final boolean DEV_USE_VARIABLE_LENGTH_NUMBERS = false;

    @Override
    public Converter<FullTextIndexKey> getBorderConverter() {
        return new OrdpathConverter<FullTextIndexKey>() {

            @Override
            public void write(final DataOutput dataOutput, final FullTextIndexKey object) throws IOException {
                // Field order here must match read below: token code first, then the ordpath.
                dataOutput.writeInt(object.getFullTextTokenCode());
                // write odrpath
                writeOrdpath(dataOutput, object.getParentOrdpath());
            }

            @Override
            public FullTextIndexKey read(final DataInput dataInput, final FullTextIndexKey object) throws IOException {
                int fullTextTokenCode = dataInput.readInt();
                Ordpath parentOrdpath = readOrdpath(dataInput);
                // The passed-in object is ignored; every read builds a fresh key from the stream.
                return new FullTextIndexKey(fullTextTokenCode, parentOrdpath);
            }
        };
    }

    @Override
    public int getKeySize(FullTextIndexKey object) {
        // Counts 4 bytes for the int token code, 1 byte beside the ordpath, and the encoded
        // ordpath bytes; for example, an ordpath encoding to 3 bytes gives 4 + 1 + 3 = 8.
        return 4 + 1 + object.getParentOrdpath().getEncodedBytes().length;
    }

    @Override
    public Converter<FullTextIndexValue> getObjectConverter() {
        return new OrdpathConverter<FullTextIndexValue>() {

            @Override
            public void write(final DataOutput dataOutput, final FullTextIndexValue object) throws IOException {
                dataOutput.writeInt(object.getElementKey().getFullTextTokenCode());
                // The node id is a fixed 8-byte long here, whereas the attribute and path
                // descriptors write it as a variable-length number.
                dataOutput.writeLong(object.getNodeIdentification().getIdentifier());
                // write odrpath
                writeOrdpath(dataOutput, object.getNodeIdentification().getOrdpath());
            }

            @Override
            public FullTextIndexValue read(final DataInput dataInput, final FullTextIndexValue object) throws IOException {
                int fullTextTokenCode = dataInput.readInt();
                long nodeId = dataInput.readLong();
                Ordpath parentOrdpath = readOrdpath(dataInput);
                // Only the node identification's ordpath is stored, so after a read the key's
                // parent ordpath is always that same ordpath.
                return new FullTextIndexValue(new FullTextIndexKey(fullTextTokenCode, parentOrdpath), new OrdpathNodeIdentification(nodeId, parentOrdpath));
            }
        };
    }

    @Override
    public int getObjectSize(FullTextIndexValue object) {
        // int token code + long node id + ordpath length byte + ordpath bytes
        return 4 + 8 + 1 + object.getNodeIdentification().getOrdpath().getEncodedBytes().length;
    }

    @Override
    public Function<FullTextIndexValue, QuickInterval1D<FullTextIndexKey>> getGetDescriptor() {
        return new Function<FullTextIndexValue, QuickInterval1D<FullTextIndexKey>>() {
            @Override
            public QuickInterval1D<FullTextIndexKey> invoke(final FullTextIndexValue argument) {
                // Returns the value's lazily built interval, so repeated calls for one value reuse
                // one object.
                return argument.getDescriptor();
            }
        };
    }
}
