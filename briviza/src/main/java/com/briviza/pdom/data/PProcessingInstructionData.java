/*
 * Holds a processing instruction's target as a short code from the data server's name dictionary,
 * and its data both as a String and as a UTF-encoded ByteBuffer. The constructors, setData and
 * read keep the two forms in step. write emits a header byte, the name code, the structural info,
 * a variable-length length and the encoded bytes, and getByteCount sizes that same record. Name
 * and parent lookups go through the data server.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

/**
 * PProcessingInstructionData holds the data associated/part of a xml processing instruction node.
 */
public final class PProcessingInstructionData extends PNodeData
{
    
    /**
     * Dictionary code for the target; getNodeName turns it back into the name.
     */
    private short smNameCode;
    private String mData;
    /**
     * Encoded form of mData. Its limit is the byte length that write and getByteCount rely on.
     */
    private ByteBuffer mDataByteBuffer;
    
    public PProcessingInstructionData(DataPage<StorableData> aDataPage, StructuralInfo aStructuralInfo, short aTargetCode, String aData) throws PDOMException
    {
        super(aDataPage,aStructuralInfo);
        smNameCode = aTargetCode;
        mData = aData;
        try
        {
            mDataByteBuffer = mContext.getUtfEncoder().encodeUTF(aData);
        }
        catch (CharacterCodingException e)
        {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
                    "Could not encode PI data " + aData, e);
        }
    }

    /**
     * Registers the target in the dictionary and takes the supplied buffer as the encoded data,
     * with no check against aData.
     */
    public PProcessingInstructionData(String target, String aData, DataPage<StorableData> aDataPage, ByteBuffer aBuffer) throws PDOMException
    {
        super(aDataPage);
        mData = aData;
        smNameCode = getDataServer().getDictionary().insertName(target);
        mDataByteBuffer = aBuffer;
    }

    /**
     * Leaves the fields empty for read to fill.
     */
    public PProcessingInstructionData(DataPage<StorableData> aDataPage)
    {
        super(aDataPage);
    }

    @Override
    public void write(ByteBuffer aByteBuffer) throws PDOMException
    {
        aByteBuffer.put(NodeHeader.toByte(getNodeType(), false, false, false));
        aByteBuffer.putShort(smNameCode);
        
        structuralInfo.write(aByteBuffer);
        
        // Encodes on demand when no buffer exists. Otherwise it rewinds, because the put at the
        // end of an earlier write left the position at the limit and remaining() would be 0.
        if(mDataByteBuffer==null)
        {
            try
            {
                mDataByteBuffer = mContext.getUtfEncoder().encodeUTF(mData);
            }
            catch (CharacterCodingException e)
            {
                throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
                        "Could not encode PI data=" + mData, e);
            }
        }
        else
        {
            mDataByteBuffer.rewind();
        }

        try
        {
            // The length prefix comes first so that read knows how many bytes to take.
            VariableLengthNumber.write(aByteBuffer, mDataByteBuffer.remaining());
        }
        catch (IOException e)
        {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
        }

        aByteBuffer.put(mDataByteBuffer);
    }

    @Override
    public void read(ByteBuffer aByteBuffer) throws IOException
    {
        // Reading starts at the name code, and the header byte that write puts first is not read
        // here.
        smNameCode = aByteBuffer.getShort();
        structuralInfo.read(aByteBuffer);
        
        int nReadByteCount = VariableLengthNumber.readInt(aByteBuffer);
        byte[] aReadByteArray = new byte[nReadByteCount];
        aByteBuffer.get(aReadByteArray);

        // Keeps the raw bytes as the buffer, so a later write or getByteCount needs no
        // re-encoding.
        mDataByteBuffer = ByteBuffer.wrap(aReadByteArray);

        try
        {
            mData = mContext.getUtfDecoder().decodeUTF(aReadByteArray);
        }
        catch (CharacterCodingException e)
        {
            IOException anIOException = new IOException("Could not decode value for PI");
            anIOException.initCause(e);
            throw anIOException;
        }
    }

    @Override
    public String getNodeName()
    {
        String result = null;
        try
        {
            result = getDataServer().getDictionary().getName(smNameCode);
        }
        catch (PDOMException e)
        {
            // getNodeName cannot declare the checked PDOMException, so a dictionary failure is
            // rethrown unchecked.
            throw new PDOMRuntimeException(e);
        }
        return (result);
    }

    @Override
    public String getNodeValue()
    {
        return(getData());
    }

    @Override
    public short getNodeType()
    {
        return (PNodeImpl.PROCESSING_INSTRUCTION_NODE);
    }

    public String getTarget()
    {
        return getNodeName();
    }
    
    public String getData()
    {
        return mData;
    }
    
    public void setData(String aData) throws PDOMException
    {
        mData = aData;

        try
        {
            mDataByteBuffer = mContext.getUtfEncoder().encodeUTF(aData);
        }
        catch (CharacterCodingException e)
        {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY,
                    "Could not encode data value=" + aData, e);
        }
                
        // Marks the data page changed directly.
        dataPage.setHasChanged();
    }

    @Override
    public PNodeImpl getParentNode() throws PDOMException
    {
        // Returns null without a valid parent and the document node when the parent is the
        // document. Otherwise it returns the parent only if it is an element or has type code 10,
        // and null for any other type.
        if (!structuralInfo.isParentOidValid())
        {
            return null;
        }

        if (structuralInfo.isParentAlsoDocument())
        {
            return getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), structuralInfo.getDocumentOid(), PNodeImpl.DOCUMENT_NODE);
        }

        PNodeImpl pNodeImpl = getDataServer().getPNodeImpl(structuralInfo.getParentOid());

        switch (pNodeImpl.getNodeType())
        {
            case PNodeImpl.ELEMENT_NODE:
                return pNodeImpl;

            case 10:
                return pNodeImpl;
        }

        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(" data-buffer=");
        sb.append(mDataByteBuffer);
        sb.append(" target=");
        sb.append(getTarget());
        sb.append(" data=");
        sb.append(getData());
        return (sb.toString());
    }
    
    @Override
    public int getByteCount() throws PDOMException
    {
        /*
         * parent class + a node header byte + a short for the target name code
         * + the length of the encoded data + the encoded data
         */
        int nByteCount = super.getByteCount()+1+2;
        // Uses limit rather than remaining, so the size does not depend on the buffer's position.
        // For example, 5 encoded bytes with a 1-byte length prefix add 1+2+1+5 = 9 to the parent
        // count.
        nByteCount += VariableLengthNumber.getByteCount(mDataByteBuffer.limit());
        nByteCount += mDataByteBuffer.limit();
        return (nByteCount);
    }

}
