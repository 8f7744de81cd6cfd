/*
 * Wraps one CompleteOid holding a node's document oid and parent oid, and exposes both with
 * validity checks. It serializes them as two variable-length numbers, document oid first.
 * getByteCount sizes exactly that pair, and equals and hashCode defer to the CompleteOid, so two
 * infos are equal when their oids are. The flush and change callbacks do nothing here.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Readable;
import com.briviza.pdom.ds.Writable;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * StructuralInfo is dedicated to hold structural nature indicators such as parent class instance oid and the containing document class oid. 
 */
public final class StructuralInfo implements Writable, Readable
{
    /**
     * The reference is final but its contents are not. The setters change it in place, and
     * getCompleteOid hands out this same object.
     */
    protected final CompleteOid completeOid;
    
    public StructuralInfo()
    {
        completeOid = new CompleteOid();
    }
    
    /**
     * Copies the given info: later setters on either instance do not change the other.
     */
    public StructuralInfo(StructuralInfo aStructuralInfo)
    {
        completeOid = new CompleteOid(aStructuralInfo.getDocumentOid(), aStructuralInfo.getParentOid());
    }
    
    /**
     * The second argument becomes the parent oid.
     */
    public StructuralInfo(long aDocumentOid, long aOid)
    {
        completeOid = new CompleteOid(aDocumentOid, aOid);
    }
    
    public long getParentOid()
    {
        return completeOid.getOid();
    }
    
    public void setParentOid(long aOid)
    {
        completeOid.setOid(aOid);
    }
    
    public boolean isParentOidValid()
    {
        return completeOid.isOidValid();
    }
    
    public long getDocumentOid()
    {
        return completeOid.getDocumentOid();
    }
    
    public void setDocumentOid(long aDocumentOid)
    {
        completeOid.setDocumentOid(aDocumentOid);
    }
    
    public boolean isDocumentOidValid()
    {
        return (completeOid.isDocumentOidValid());
    }
    
    
    
    /**
     * @return number of bytes necessary to write oid value to a ByteBuffer.
     */
    @Override
    public int getByteCount()
    {
        // The sum of the two variable-length sizes, matching exactly what write emits.
        return (VariableLengthNumber.getByteCount(completeOid.getDocumentOid()) + VariableLengthNumber.getByteCount(completeOid.getOid()));
    }
    
    @Override
    public void notifyFlushed()
    {
    }
    
    @Override
    public void setHasChanged()
    {
    }
    
    @Override
    public void write(ByteBuffer aByteBuffer) throws  PDOMException
    {
        try
        {
            // Writes the document oid, then the parent oid, and read takes them back in that
            // order.
            VariableLengthNumber.write(aByteBuffer, completeOid.getDocumentOid());
            VariableLengthNumber.write(aByteBuffer, completeOid.getOid());
        }
        catch (IOException e)
        {
            throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
        }
    }
    
    @Override
    public void read(ByteBuffer aByteBuffer)
    {
        completeOid.setDocumentOid(VariableLengthNumber.read(aByteBuffer));
        completeOid.setOid(VariableLengthNumber.read(aByteBuffer));
    }
    
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("document-oid=");
        buf.append(completeOid.getDocumentOid());
        buf.append(" parent-oid=");
        buf.append(completeOid.getOid());
        return(buf.toString());
    }

    public boolean equals(Object o)
    {
        boolean result = false;

        if (o instanceof StructuralInfo)
        {
            StructuralInfo anotherInfo = StructuralInfo.class.cast(o);
            result = this.completeOid.equals(anotherInfo.completeOid);
        }
        return (result);
    }

    public int hashCode()
    {
        return (completeOid.hashCode());
    }

    public boolean isParentAlsoDocument()
    {
        return (completeOid.isParentAlsoDocument());
    }
    
    public CompleteOid getCompleteOid()
    {
        return(completeOid);
    }

    @Override
    public int readByteCount(ByteBuffer aByteBuffer)
    {
        // Always reports 0 without reading the buffer.
        return 0;
    }
}
