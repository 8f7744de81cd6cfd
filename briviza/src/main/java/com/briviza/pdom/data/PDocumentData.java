package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PDocumentTypeImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.Node;

/**
 * Class that represents the persistent data version of a Document or XmlDocument node. 
 */
public final class PDocumentData extends PParentNodeData {

	/** 
	 * Oid of the document type of this document
	 */
	private long documentTypeOid		= -1;
	
	/**
	 * Oid of the root element of the document
	 */
	private long documentElementOid 	= -1;

	/**
	 * Ordpath object
	 */
	protected Ordpath mOrdpath;
	
	/**
	 * Oid of the data holding the Ordpath of the node (-1 if not yet created).
	 */
	private long mOrdpathOid;	
					
	/**
	 * Creates a new document.
	 */
	public PDocumentData(DataPage page, long ordpathOid) {
		super(page, -1);
		mOrdpathOid = ordpathOid;
	}

	public PDocumentData(DataPage page) {
		// -1 marks that no ordpath data has been created yet.
		this(page, -1 /*invalid value*/);
	}

	
	/** 
	 * Set the oid of this document (and its parent oid as well).
	 */
	@Override
	public final void setOid(long oid) {
		super.setOid(oid);
		// A document is its own document and its own parent, so both links take its own oid.
		// getDoctype relies on the document oid.
		structuralInfo.setDocumentOid(oid);
		structuralInfo.setParentOid(oid);
	}

	/**
	 * Sets the oid of this documents type object.
	 */
	public void setDocumentTypeOid(long oid) {
		documentTypeOid = oid;
	}

	/** 
	 * Set the oid of the root element
	 */
	public void setDocumentElementOid(long oid) {
		documentElementOid = oid;
	}

	/** 
	 * Gets the oid of the document type object
	 */
	public long getDocumentTypeOid() {
		return documentTypeOid;
	}

	/**
	 * Gets the document type object containing the DTD definition of the document.
	 */
    public PDocumentTypeImpl getDoctype() {
        return new PDocumentTypeImpl(structuralInfo.getDocumentOid(), getDocumentTypeOid(), mContext);
    }
	
	
	/** 
	 * Get the oid of the root element
	 */
	public long getDocumentElementOid() {
		return documentElementOid;
	}


	/**
	 * @param byteBuffer
	 * 
	 * @throws IndexOutOfBoundsException
	 * @throws PDOMException
	 */
	@Override
	public void write(ByteBuffer byteBuffer) throws IndexOutOfBoundsException, PDOMException {
		byteBuffer.put(NodeHeader.toByte(getNodeType(), false, false, hasChildNodes()));
		
		if ((childNodeOidTypeList.size() != 0)) {
			writeChildNodes(byteBuffer);
		}
		
		// The field order here (child nodes, type oid, element oid, optional ordpath oid,
		// structural info) must match read() exactly.
		try {
			VariableLengthNumber.write(byteBuffer, getDocumentTypeOid());
			VariableLengthNumber.write(byteBuffer, getDocumentElementOid());
			
			// The ordpath oid is stored only when node identification is on. read and getByteCount
			// test the same flag, so the context must report the same setting when writing and
			// reading, or every later field is misaligned.
			if (mContext.isWithNodeIdentification()) {
				VariableLengthNumber.write(byteBuffer, mOrdpathOid);
			}			
		}
		catch (IOException e) {
			throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
		}
		structuralInfo.write(byteBuffer);
	}


	/**
	 * @param byteBuffer
	 */
	@Override
	public void read(ByteBuffer byteBuffer) {
		byteCount += readChildNodes(byteBuffer);
		setDocumentTypeOid(VariableLengthNumber.read(byteBuffer));
		setDocumentElementOid(VariableLengthNumber.read(byteBuffer));		
		if (mContext.isWithNodeIdentification()) {
			mOrdpathOid = VariableLengthNumber.read(byteBuffer);
		}
		// Drops any cached ordpath so getOrdpath reloads it from the freshly read mOrdpathOid.
		mOrdpath = null;
		structuralInfo.read(byteBuffer);
	}
	
    @Override
    public String toString() {
        return new StringBuffer(super.toString()).append("type=").append(PNodeImpl.nodeTypeName(getNodeType()))
        .append(" ").append(structuralInfo).append(" document-element-oid=").append(documentElementOid)
        .append(" document-type-oid=").append(documentTypeOid).toString();
    }

    

	@Override
	public String getNodeName() {
		return "#document";
	}

	/**
	 * For given node type...
	 * 
	 * @return DOCUMENT_NODE
	 */
	@Override
	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

    private void initOrdpath(Ordpath ordpath) throws PDOMException {
        DataPage ordpathPage = getDataServer().getOrCreateNonFullPage(DataPage.Type.ORDPATH);
        mOrdpathOid = ordpathPage.add(new OrdpathData(ordpathPage, ordpath));
        mOrdpath = ordpath;
    }
	
	
	/**
	 * Set the (ordpath) for this document.
	 * 
	 * @param ordpath
	 */
	public final void setOrdpath(Ordpath ordpath) throws PDOMException {
        // -1 means no OrdpathData exists yet, so one is created in a non-full ORDPATH page.
        // Otherwise the existing record is updated in place and keeps its oid.
        if (mOrdpathOid == -1) {
            initOrdpath(ordpath);
        }
        else {
            OrdpathData ordpathData = (OrdpathData) getDataServer().getData(mOrdpathOid);
            ordpathData.setOrdpath(ordpath);
        }	
        // Marks this record dirty, because mOrdpathOid may just have been assigned and must be
        // persisted by write.
        setHasChanged();
        mOrdpath = ordpath;
	}

	/**
	 * Get the ordpath of this data.
	 * The ordpath is lazily load, only when needed.
	 * @return the ordpath, or null if node identification is disabled
	 */
	public final Ordpath getOrdpath() throws PDOMException {
	    // With node identification off, nothing is loaded and null is returned.
	    if (mOrdpath == null && mContext.isWithNodeIdentification()) {
	        OrdpathData ordpathData = (OrdpathData) getDataServer().getData(mOrdpathOid);
		    mOrdpath = ordpathData.getOrdpath();
		}
		return mOrdpath;
	}
	
	/**
	 * Remove the data with the given oid and the document type.
	 */
    public void remove(long oid) throws PDOMException {
        // The document type record, if any, is removed before the given node. -1 means the
        // document has no document type, so nothing is looked up for it.
        if (documentTypeOid != -1) {
            getDataServer().getData(documentTypeOid).dataPage.remove(documentTypeOid);
        }
        PNodeData nodeData = (PNodeData) getDataServer().getData(oid);
        nodeData.dataPage.remove(oid);
    }

    /**
     * @return 1 [node header] + ordpath oid (if node identification) + document element oid
     *         + document type oid + the byte count of the parent data
     * @throws PDOMException 
     */
    @Override
    public int getByteCount() throws PDOMException  {
        // One byte for the node header written first by write().
        int bytecount = 1;
        if (mContext.isWithNodeIdentification()) {
            bytecount += VariableLengthNumber.getByteCount(mOrdpathOid);
        }
        return bytecount + VariableLengthNumber.getByteCount(getDocumentElementOid()) 
                         + VariableLengthNumber.getByteCount(getDocumentTypeOid()) + super.getByteCount();
    }
}
