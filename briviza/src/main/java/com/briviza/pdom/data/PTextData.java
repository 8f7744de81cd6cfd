/*
 * Stores a text node's value and encodes it either at construction or at write time, depending on
 * DEV_LAZY_ENCODING. write emits the structural info and then a length-prefixed value with no
 * header byte. deindex removes the node from the full-text index.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;

/**
 * PTextData holds a text value which exists as a sibling of an element and is a non attribute piece of data.
 */
public final class PTextData extends CharacterDataData
{

    public PTextData(	DataPage<StorableData> aDataPage, StructuralInfo aStructuralInfo, ByteBuffer aValueByteBuffer)
    {
		super(aDataPage, aStructuralInfo, aValueByteBuffer);
	}
    
    public PTextData(DataPage<StorableData> aDataPage, String aValue) throws PDOMException
    {
        super(aDataPage, aValue);
        // With lazy encoding off the value is encoded here; otherwise write encodes it each time.
        if(!DEV_LAZY_ENCODING)
        	encodeValueIntoByteBuffer();
    }

    public PTextData(DataPage<StorableData> aDataPage)
    {
    	super(aDataPage);
    }

    @Override
    public short getNodeType()
    {
        return(PNodeImpl.TEXT_NODE);
    }
    
    @Override
    public void write(ByteBuffer aByteBuffer) throws PDOMException
    {
        structuralInfo.write(aByteBuffer);
        if(DEV_LAZY_ENCODING)
        	encodeValueIntoByteBuffer();
        // Rewinding lets the whole encoded value be written again on every write.
        encodedValueBuffer.rewind();
        
        try
        {
            VariableLengthNumber.write(aByteBuffer, encodedValueBuffer.remaining());
        }
        catch (IOException e)
        {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
        }
        aByteBuffer.put(encodedValueBuffer);        
    }   
    
    @Override
    public int getByteCount() throws PDOMException
    {
        // Reports one byte less than the CharacterDataData count.
        return(super.getByteCount()-1);
    }

	@Override
	public void deindex(PNodeImpl pNode) throws DOMException, PDOMException {
        // Only a full-text-indexed context has a text index entry, which is removed by the node
        // oid together with the current value.
        if(mContext.isFTIndexed()){
        	long nodeOId = pNode.getOid();
            final String  tokenizedString = this.getNodeValue();
        	mContext.getIndexStorage().getTextIndex().remove(nodeOId, tokenizedString);
    	}

	}
    
    
    
}
