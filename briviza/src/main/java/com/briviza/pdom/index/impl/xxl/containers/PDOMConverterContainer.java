/*
 * Lets callers store and fetch plain objects in a container that holds byte blocks. Insert and
 * update serialize the object through the converter into a reused in-memory stream, point one
 * reused block at those bytes and pass the block down. Get fetches a block and deserializes its
 * bytes with the same converter. Both insert and update rewrite the same cached stream and block
 * fields.
 */
package com.briviza.pdom.index.impl.xxl.containers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import xxl.core.collections.containers.ConstrainedDecoratorContainer;
import xxl.core.collections.containers.Container;
import xxl.core.functions.Function;
import xxl.core.io.Block;
import xxl.core.io.converters.Converter;
import xxl.core.io.converters.FixedSizeConverter;
import xxl.core.util.WrappingRuntimeException;

/**
 * A decorator, which adds serialization through a converter to the decorated container.
 *
 */
public class PDOMConverterContainer extends ConstrainedDecoratorContainer {
    /**
     * Used in both directions, so whatever format it writes must be readable by it again in get.
     */
    protected Converter converter;

    protected AccessibleByteArrayOutputStream mCachedBaos;
    protected DataOutputStream mCachedDaos;
    protected Block mCachedWriteBlock;

    /**
     * Creates a new container that decorates the specified container by
     * the specified converter.
     */
    public PDOMConverterContainer(Container container, Converter converter) {
        super(container);
        this.converter = converter;

        mCachedBaos = new AccessibleByteArrayOutputStream();
        mCachedDaos = new DataOutputStream(mCachedBaos);
        // Placeholder only; insert and update set its array, offset and size before each use.
        mCachedWriteBlock = new Block(new byte[0]);
    }

    /**
     * @see xxl.core.collections.containers.Container#get(Object, boolean)
     */
    public Object get (Object id, boolean unfix) throws NoSuchElementException {
        try {
        	Block block = (Block)super.get(id, unfix);
            // Reads only block.size bytes starting at block.offset, so any bytes in the array
            // beyond that range are ignored.
            return converter.read(new DataInputStream(new ByteArrayInputStream(block.array, block.offset, block.size)));
        }
        catch(IOException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * @see xxl.core.collections.containers.Container#insert(Object, boolean)
     */
    public Object insert (Object object, boolean fix) {
        try {
            // Clears leftover bytes from an earlier write while keeping the allocated capacity.
            mCachedBaos.reset();
            converter.write(mCachedDaos, object);
            // Ensures every byte written by the converter has reached the byte stream before its
            // size is taken.
            mCachedDaos.flush();
            // The internal buffer can be longer than the data; for example, 10 bytes written into
            // a 32-byte buffer give size 10, and only those 10 bytes form the block.
            mCachedWriteBlock.array = mCachedBaos.getByteArray();
            mCachedWriteBlock.offset = 0;
            mCachedWriteBlock.size = mCachedBaos.size();
            Object result = super.insert(mCachedWriteBlock, fix);
            mCachedBaos.reset();
            return result;
        }
        catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * @see xxl.core.collections.containers.Container#objectIdConverter()
     */
    public FixedSizeConverter objectIdConverter () {
        return container.objectIdConverter();
    }
    
    @Override
    public int getIdSize() {
    	return container.getIdSize();
    }

    /**
     * @see xxl.core.collections.containers.Container#reserve(Function)
     */
    public Object reserve (Function objectGenerator) {
        // The generator argument is ignored and null is passed on instead.
        return super.reserve(null);
    }

    /**
     * @see xxl.core.collections.containers.Container#update(Object, Object, boolean)
     */
    public void update (Object id, Object object, boolean unfix) throws NoSuchElementException {
        try {
            mCachedBaos.reset();
            converter.write(mCachedDaos, object);
            mCachedDaos.flush();
            mCachedWriteBlock.array = mCachedBaos.getByteArray();
            mCachedWriteBlock.offset = 0;
            mCachedWriteBlock.size = mCachedBaos.size();
            super.update(id, mCachedWriteBlock, unfix);
            mCachedBaos.reset();
        }
        catch (IOException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * This class adds a method to get the internal byteArray buffer.
     * 
     */
    private static final class AccessibleByteArrayOutputStream extends ByteArrayOutputStream {
        public AccessibleByteArrayOutputStream () {
            super();
        }

        public byte[] getByteArray () {
            // Returns the stream's own buffer rather than a copy, so its length is its capacity
            // and size() gives the count of valid bytes.
            return buf;
        }
    }

}
