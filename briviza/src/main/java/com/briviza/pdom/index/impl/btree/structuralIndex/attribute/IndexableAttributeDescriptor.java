/*
 * Serializes attribute-index keys and entries for the B-tree and reports their sizes in bytes. A
 * key is a short attribute name, a variable-length attribute value and an ordpath. An entry writes
 * the same key bytes and then appends a variable-length node identifier, so its size is the key
 * size plus the identifier's byte count. Subclasses supply createAttributeKey, which both read
 * paths call to build the concrete key. Every other member is final, so this byte layout stays
 * fixed in all subclasses.
 */
package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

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

public abstract class IndexableAttributeDescriptor extends IndexableDescriptor<AttributeKey, IndexableAttribute> {

    @Override
    public final Converter<AttributeKey> getBorderConverter() {
        return new OrdpathConverter<AttributeKey>() {

            @Override
            public void write(final DataOutput dataOutput, final AttributeKey object) throws IOException {
                // The name takes 2 fixed bytes; the value is variable-length, so its width depends
                // on its magnitude, which is why getKeySize asks getByteCount.
                dataOutput.writeShort(object.getAttrName());
                VariableLengthNumber.write(dataOutput, object.getAttrValue());
                // write odrpath
                writeOrdpath(dataOutput, object.getOrdpath());
            }

            @Override
            public AttributeKey read(final DataInput dataInput, final AttributeKey object) throws IOException {
                short paramName = dataInput.readShort();
                int paramValue = VariableLengthNumber.readInt(dataInput);
                Ordpath parentOrdpath = readOrdpath(dataInput);
                // The passed-in object is ignored; the subclass factory builds the key.
                return createAttributeKey(paramName, parentOrdpath, paramValue);
            }
        };
    }

    /**
     * Called on every read of a key or entry; note its argument order (name, ordpath, value)
     * differs from the stream order (name, value, ordpath).
     */
    public abstract AttributeKey createAttributeKey(short paramName, Ordpath parentOrdpath, int paramValue);

    @Override
    public final int getKeySize(final AttributeKey object) {
        // Example: a value needing 2 bytes and an ordpath encoding to 4 bytes gives 2 + 2 + 1 + 4
        // = 9.
        return 2 + VariableLengthNumber.getByteCount(object.getAttrValue()) + 1 + object.getOrdpath().getEncodedBytes().length;
    }

    @Override
    public final Converter<IndexableAttribute> getObjectConverter() {
        return new OrdpathConverter<IndexableAttribute>() {

            @Override
            public final void write(final DataOutput dataOutput, final IndexableAttribute object) throws IOException {
                AttributeKey attrKey = object.getAttributeKey();
                dataOutput.writeShort(attrKey.getAttrName());
                VariableLengthNumber.write(dataOutput, attrKey.getAttrValue());
                // write odrpath
                writeOrdpath(dataOutput, attrKey.getOrdpath());
                // The identifier comes after all key bytes, which lets getObjectSize reuse
                // getKeySize and just add the identifier's length.
                VariableLengthNumber.write(dataOutput, object.getNodeIdentification().getIdentifier());
            }

            @Override
            public final IndexableAttribute read(final DataInput dataInput, final IndexableAttribute object) throws IOException {
                short paramName = dataInput.readShort();
                int paramValue = VariableLengthNumber.readInt(dataInput);
                Ordpath parentOrdpath = readOrdpath(dataInput);

                // Reads in write order: name, value, ordpath, then identifier; the node
                // identification reuses the key's ordpath because only one is stored.
                return new IndexableAttribute(createAttributeKey(paramName, parentOrdpath, paramValue), new OrdpathNodeIdentification(VariableLengthNumber
                        .read(dataInput), parentOrdpath));
            }
        };
    }

    @Override
    public final int getObjectSize(final IndexableAttribute object) {
        // Example: a 9-byte key plus an identifier that encodes in 3 bytes gives 12.
        return getKeySize(object.getAttributeKey()) + VariableLengthNumber.getByteCount(object.getNodeIdentification().getIdentifier());
    }

    @Override
    public final Function<IndexableAttribute, QuickInterval1D<AttributeKey>> getGetDescriptor() {
        return new Function<IndexableAttribute, QuickInterval1D<AttributeKey>>() {
            @Override
            public final QuickInterval1D<AttributeKey> invoke(final IndexableAttribute argument) {
                return argument.getDescriptor();
            }
        };
    }
}
