/*
 * Serializes path-index keys and entries for the B-tree and computes their sizes. A key is an int
 * path id followed by its ordpath. An entry is the path id, a variable-length node identifier and
 * the node's ordpath; on read, that one ordpath serves both the key and the node identification.
 * Both size methods mirror the write layouts and throw IllegalStateException on a null ordpath
 * before they dereference it.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.paths;

import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.btree.IndexableDescriptor;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.io.converters.OrdpathConverter;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.functions.Function;
import xxl.core.io.converters.Converter;

public final class IndexablePathElementDescriptor extends IndexableDescriptor<PathElementKey, IndexablePathElement> {

    @Override
    public Converter<PathElementKey> getBorderConverter() {
        return new OrdpathConverter<PathElementKey>() {
            @Override
            public void write(final DataOutput dataOutput, final PathElementKey object) throws IOException {
                // Path id as a fixed 4-byte int, then the ordpath; read must consume the same
                // order.
                dataOutput.writeInt(object.getPathId());
                writeOrdpath(dataOutput, object.getOrdpath());
            }

            @Override
            public PathElementKey read(final DataInput dataInput, final PathElementKey object) throws IOException {
                int id = dataInput.readInt();
                Ordpath ordpath = readOrdpath(dataInput);
                // The passed-in object is ignored; a new key is built from the stream.
                return new PathElementKey(id, ordpath);
            }
        };
    }

    @Override
    public int getKeySize(final PathElementKey object) {
        // PathElementKey allows a null ordpath, but such a key cannot be sized, so it fails here
        // with a message instead of a NullPointerException.
        if (object.getOrdpath() == null) {
            throw new IllegalStateException("iIndexablePathElement.getIdentifier().getOrdpath() == null");
        }
        // Example: an ordpath encoding to 5 bytes gives 4 + 1 + 5 = 10.
        return 4 + 1 + object.getOrdpath().getEncodedBytes().length;
    }

    @Override
    public Converter<IndexablePathElement> getObjectConverter() {
        return new OrdpathConverter<IndexablePathElement>() {

            @Override
            public void write(final DataOutput dataOutput, final IndexablePathElement object) throws IOException {
                dataOutput.writeInt(object.getElementKey().getPathId());
                // The identifier sits between the path id and the ordpath, and read takes the
                // three fields in that same order.
                VariableLengthNumber.write(dataOutput, object.getIdentifier().getIdentifier());
                writeOrdpath(dataOutput, object.getIdentifier().getOrdpath());
            }

            @Override
            public IndexablePathElement read(final DataInput dataInput, final IndexablePathElement object) throws IOException {
                final int pathId = dataInput.readInt();
                final long identifier = VariableLengthNumber.read(dataInput);
                Ordpath ordpath = readOrdpath(dataInput);
                // The key's ordpath is the node's ordpath, since the entry stores only one.
                return new IndexablePathElement(new PathElementKey(pathId, ordpath), new OrdpathNodeIdentification(identifier, ordpath));
            }
        };
    }

    @Override
    public int getObjectSize(final IndexablePathElement object) {
        if (object.getIdentifier().getOrdpath() == null) {
            throw new IllegalStateException("iIndexablePathElement.getIdentifier().getOrdpath() == null");
        }
        // Example: an identifier that encodes in 2 bytes and a 5-byte ordpath give 4 + 2 + 1 + 5 =
        // 12.
        return 4 + VariableLengthNumber.getByteCount(object.getIdentifier().getIdentifier()) + 1 + object.getIdentifier().getOrdpath().getEncodedBytes().length;
    }

    @Override
    public Function<IndexablePathElement, QuickInterval1D<PathElementKey>> getGetDescriptor() {
        return new Function<IndexablePathElement, QuickInterval1D<PathElementKey>>() {
            @Override
            public QuickInterval1D<PathElementKey> invoke(final IndexablePathElement argument) {
                return argument.getDescriptor();
            }
        };
    }
}
