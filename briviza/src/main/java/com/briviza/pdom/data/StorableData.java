/*
 * Base for records kept in a DataPage. It holds the owning page, the context taken from that page
 * and a running byteCount that subclasses adjust and getByteCount reports. Change flags go to the
 * page, while read, write and readByteCount are left to subclasses.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.DataServer;
import com.briviza.pdom.ds.Readable;
import com.briviza.pdom.ds.Writable;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class StorableData implements Readable, Writable
{   
    protected final DataPage<StorableData> dataPage;
    protected final Context mContext;
    protected int byteCount=0;
    
    protected StorableData(DataPage<StorableData> aDataPage)
    {
        dataPage = aDataPage;
        // The context comes from the page, so the page must be non-null.
        mContext = dataPage.getContext();
    }

    protected DataServer getDataServer() throws PDOMException
    {
        return mContext.getDataServer();
    }

    @Override
    public int getByteCount() throws PDOMException
    {
        return(byteCount);
    }
    
    @Override
    public abstract void write(ByteBuffer aByteBuffer) throws  PDOMException;
    
    @Override
    public abstract void read(ByteBuffer aByteBuffer) throws IOException, PDOMException;
    
        
    /**
     * Does nothing here; subclasses can override it to react to a flush.
     */
    @Override
    public void notifyFlushed()
    {
    }
    
    @Override
    public void setHasChanged() throws  PDOMException
    {
        dataPage.setHasChanged();
    }
    
    
    public String toString()
    {
        // getByteCount can throw a checked PDOMException, which toString cannot declare, so it is
        // wrapped unchecked.
        try
        {
            return("bytecount="+getByteCount());
        }
        catch (PDOMException e)
        {
            throw new PDOMRuntimeException(e);
        }
    }

    @Override
    public abstract int readByteCount(ByteBuffer aByteBuffer);
    
    /**
     * Does nothing unless a subclass overrides it.
     */
    public void remove() throws PDOMException
    {
    } 
}
